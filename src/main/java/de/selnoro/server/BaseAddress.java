package de.selnoro.server;

import android.net.Uri;
import android.support.annotation.NonNull;

import de.selnoro.server.processors.BitmapProcessor;
import de.selnoro.server.processors.BitmapStreamProcessor;
import de.selnoro.server.processors.FileProcessor;
import de.selnoro.server.processors.FileStreamProcessor;
import de.selnoro.server.processors.JSONArrayProcessor;
import de.selnoro.server.processors.JSONArrayStringProcessor;
import de.selnoro.server.processors.JSONProcessor;
import de.selnoro.server.processors.JSONStringProcessor;
import de.selnoro.server.processors.StreamProcessor;
import de.selnoro.server.processors.StringProcessor;
import de.selnoro.server.processors.StringStreamProcessor;
import de.selnoro.server.producers.FileStreamProducer;
import de.selnoro.server.producers.FormProducer;
import de.selnoro.server.producers.JSONProducer;
import de.selnoro.server.producers.StreamProducer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Collects queries, files, request properties and method flags, then get() hands them to
 * ConnectionManager. The setters return this for chaining.
 */
public abstract class BaseAddress {
	private boolean isDelete;
	private boolean isPut;
	private int priority;
	private int requestCode = -1;
	private StreamProcessor processor;
	private StreamProducer producer;

	/**
	 * LinkedHashMap keeps fields in insertion order. Putting an existing key again replaces the
	 * value but keeps the key's first position.
	 */
	private final Map<String, String> queries = new LinkedHashMap<>();
	private final Map<String, File> files = new LinkedHashMap<>();
	private final Map<String, String> properties = new LinkedHashMap<>();
	/**
	 * converts a map list of unsupported characters to percent-encoded octets
	 * @param queries the unencoded map list of entries
	 * @return a valid, percent-encoded query string
	 */
	@NonNull
	public static String buildQuery(Map<String, String> queries) throws UnsupportedEncodingException {
		// An empty map gives "", which toURL() checks to leave out the "?".
		if (queries.isEmpty())
			return "";
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : queries.entrySet()) {
			// This uses form encoding, so a space becomes "+". For example, {q: "a b", n: "1"}
			// gives "q=a+b&n=1".
			builder.append(URLEncoder.encode(entry.getKey(), "utf-8"));
			builder.append("=");
			builder.append(URLEncoder.encode(entry.getValue(), "utf-8"));
			builder.append("&");
		}
		// Drops the trailing "&". The map is non-empty here, so at least one "&" was appended.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * insert a value to the query
	 * @param key the key of the query
	 * @param value the value of the query
	 * @return whether addition was successful
	 */
	public boolean put(String key, String value) {
		// Null keys and values are rejected, so buildQuery never has to encode a null.
		if (key == null || value == null)
			return false;
		queries.put(key, value);
		return true;
	}
	/**
	 * insert a value to the query
	 * @param key the key of the query
	 * @param file the value of the query
	 * @return whether addition was successful
	 */
	public boolean put(String key, File file) {
		if (key == null || file == null)
			return false;
		files.put(key, file);
		return true;
	}

	/**
	 * sets a property to add as request property
	 * @param key the name of the property
	 * @param value the value of the property
	 * @return whether addition was successful
	 */
	public boolean setProperty(String key, String value) {
		if (key == null || value == null)
			return false;
		properties.put(key, value);
		return true;
	}

	protected String getQuery() throws UnsupportedEncodingException {
		return buildQuery(queries);
	}

	/**
	 * create a new uri of path and query
	 * @return the resulting url
	 */
	public Uri toUri() {
		return Uri.parse(toURL().toString());
	}

	/**
	 * sets the priority of the request - higher priorities are processed earlier than lower ones
	 * @param priority the priority of the request (default 0)
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * sets the request code of the request
	 * @param requestCode the request code (default -1)
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setRequestCode(int requestCode) {
		this.requestCode = requestCode;
		return this;
	}

	/**
	 * sets the producer that should produce the request - this will automatically set the request method to POST
	 * @param producer the producer to use
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setProducer(StreamProducer producer) {
		// Any non-null producer makes get() send a body to the query-less base URL. Null returns
		// get() to the GET/DELETE path.
		this.producer = producer;
		return this;
	}
	/**
	 * sets the processor that should process the query and return
	 * @param processor the processor that will process the query after retrieving
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setProcessor(StreamProcessor processor) {
		this.processor = processor;
		return this;
	}

	/**
	 * sets the request method to PUT
	 * @param put whether the request is a put request
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setPut(boolean put) {
		this.isPut = put;
		return this;
	}

	/**
	 * sets the request method to DELETE
	 * @param delete whether the request is a delete request
	 * @return this object to continue chaining calls
	 */
	public BaseAddress setDelete(boolean delete) {
		this.isDelete = delete;
		return this;
	}
	/**
	 * sets a producer to produce all files and the queries as form
	 * @return this object to continue chaining calls
	 */
	public BaseAddress postData() {
		// Queries and files go into the request body here, because get() builds the URL without
		// the query once a producer is set.
		return setProducer(new FileStreamProducer(queries, files));
	}
	/**
	 * send a json object to the remote server
	 * @param json the json object to send
	 * @return this object to continue chaining calls
	 */
	public BaseAddress postJSON(JSONObject json) {
		return setProducer(new JSONProducer(json));
	}
	/**
	 * send the queries to the remote server as form data
	 * @return this object to continue chaining calls
	 */
	public BaseAddress postForm() {
		return setProducer(new FormProducer(queries));
	}

	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the results as stream
	 */
	public Future<?> get() {
		ConnectionManager manager = ConnectionManager.getInstance();
		// Without a producer, the queries travel in the URL. DELETE is used if isDelete is set,
		// otherwise GET, and isPut is ignored.
		if (producer == null) {
			URL url = toURL();
			// Returns null instead of a Future when the URL cannot be built, so callers have to
			// check for it.
			if (url == null)
				return null;
			return manager.doInput(url, isDelete ? "DELETE" : "GET", properties, priority, processor, requestCode);
		}
		URL url = toBaseURL();
		if (url == null)
			return null;
		// With a producer, PUT wins over DELETE when both flags are set.
		String method = "POST";
		if (isPut)
			method = "PUT";
		else if (isDelete)
			method = "DELETE";
		return manager.doOutput(url, method, properties, priority, producer, processor, requestCode);
	}

	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the results as string
	 * @param processor the processor to process the retrieved string
	 */
	public Future<?> getString(StringProcessor processor) {
		// This replaces any processor set earlier with setProcessor.
		setProcessor(new StringStreamProcessor(processor));
		return get();
	}
	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the json structure as result
	 * @param processor the processor to process the retrieved json structure
	 */
	public Future<?> getJSON(JSONProcessor processor) {
		return getString(new JSONStringProcessor(processor));
	}
	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the json array as result
	 * @param processor the processor to process the retrieved json array
	 */
	public Future<?> getJSONArray(JSONArrayProcessor processor) {
		return getString(new JSONArrayStringProcessor(processor));
	}

	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the resulting file
	 * @param cache the cache file
	 * @param processor the processor to process the file after downloading
	 */
	public Future<?> getFile(File cache, FileProcessor processor) {
		setProcessor(new FileStreamProcessor(cache, processor));
		return get();
	}

	/**
	 * finishes the query by setting up a connection with the parameters given above, and retrieves the resulting image
	 * @param processor the processor to process the image after downloading
	 */
	public Future<?> getBitmap(BitmapProcessor processor) {
		setProcessor(new BitmapStreamProcessor(processor));
		return get();
	}
	/**
	 * create a new url without the query
	 * @return the resulting url
	 */
	public abstract URL toBaseURL();
	/**
	 * create a new url of path and query
	 * @return the resulting url
	 */
	public abstract URL toURL();
}
