/*
 * Callback that receives a string together with an integer code.
 */
package de.selnoro.server.processors;

public interface StringProcessor {
    void processString(String s, int code);
}
