package de.selnoro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the update server, which lies outside the project: an HTTP server on this machine's
 * loopback address that serves the files of a folder, and 404 for a file it lacks. The app keeps
 * its own server address; proxy() points the JVM's standard HTTP proxy setting at this server.
 */
public class UpdateServer {
  private final HttpServer server;

  public UpdateServer(final File folder) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath());
      boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
      byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  /** Sends the JVM's plain HTTP requests for other hosts through this server. */
  public void proxy() {
    System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  public void stop() {
    server.stop(0);
  }
}
