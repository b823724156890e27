package de.selnoro.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.selnoro.server.processors.StreamProcessor;
import de.selnoro.server.processors.StringStreamProcessor;
import de.selnoro.server.producers.StreamProducer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * a connection manager to manage http requests on a thread pool executor that allows create requests and manage
 * queue of requests by adding priority to each request
 */
public class ConnectionManager {
	/**
	 * Lazily created singleton. shutdown() clears it, so the next getInstance() builds a new
	 * manager with a fresh pool.
	 */
	private static ConnectionManager instance;
	/**
	 * Eight worker threads share one priority queue.
	 */
	private PriorityExecutor executor = new PriorityExecutor(8);

	private ConnectionManager() {}
	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public static boolean networkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * clears the thread pool executor of any remaining requests
	 * @param mayInterruptIfRunning whether the threads should be interrupted even if they are actually doing something useful
	 */
	public void clear(boolean mayInterruptIfRunning) {
		executor.clear(mayInterruptIfRunning);
	}
	/**
	 * shuts down the thread pool executor
	 */
	public void shutdown() {
		instance = null;
		if (!executor.isShutdown())
			executor.shutdown();
	}

	/**
	 * get some data from the server with the given parameters
	 * @param url the url to query
	 * @param method the connection method to use get, post, put, delete etc...
	 * @param properties the connection properties to use
	 * @param priority the priority of this request (default 0)
	 * @param processor the processor to process the result
	 * @param reason the reason of the request can be used to identify the request after processing (default -1)
	 */
	public Future<?> doInput(final URL url, final String method, final Map<String,String> properties, int priority, final StreamProcessor processor, final int reason) {
		// Returns null after shutdown instead of a Future.
		if (executor.isShutdown())
			return null;
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				InputStream in = null;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					// Reads time out after 10 seconds. The connect timeout keeps its default.
					urlConnection.setReadTimeout(10000);
					urlConnection.setRequestMethod(method);
					for (Map.Entry<String, String> entry : properties.entrySet())
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					urlConnection.connect();
					// For a status of 400 or higher, the error body goes to a separate
					// StringStreamProcessor, and in stays null, so the caller's processor receives
					// null.
					if (urlConnection.getResponseCode() >= 400) {
						BufferedInputStream error = new BufferedInputStream(urlConnection.getErrorStream());
                        new StringStreamProcessor(null).process(error, reason);
                        error.close();
					} else
						in = new BufferedInputStream(urlConnection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The processor is called exactly once, with null after an IOException or an
					// error status. The stream is closed right after process returns.
					if (processor != null)
						processor.process(in, reason);
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		}, priority);
	}

	/**
	 * send data to the server with the given parameters and get the response
	 * @param url the url to query
	 * @param method the connection method to use get, post, put, delete etc...
	 * @param properties the connection properties to use
	 * @param priority the priority of this request (default 0)
	 * @param producer the producer to write the request body
	 * @param processor the processor to process the result
	 * @param reason the reason of the request can be used to identify the request after processing (default -1)
	 */
	public Future<?> doOutput(final URL url, final String method, final Map<String,String> properties, int priority, final StreamProducer producer, final StreamProcessor processor, final int reason) {
		if (executor.isShutdown())
			return null;
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				OutputStream out = null;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setReadTimeout(10000);
					// setup runs before the caller's properties are applied, so a property set
					// here is replaced by one of the same name from the map.
					if (producer != null)
						producer.setup(urlConnection);
					urlConnection.setRequestMethod(method);
					for (Map.Entry<String, String> entry : properties.entrySet())
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					urlConnection.connect();
					out = new BufferedOutputStream(urlConnection.getOutputStream());
				} catch (IOException e) {
					// After an IOException, out stays null, so the producer and the processor each
					// get null below.
					e.printStackTrace();
				} catch (Throwable e) {
					// For any other Throwable, the producer and the processor each receive null,
					// the connection is dropped, and the error is rethrown so the Future records
					// it.
					if (producer != null)
						producer.produce(null);
					if (processor != null)
						processor.process(null, reason);
					if (urlConnection != null)
						urlConnection.disconnect();
					throw e;
				}
				// The producer is called exactly once, with null when connecting failed.
				if (producer != null)
					producer.produce(out);
				InputStream in = null;
				if (out != null) {
					try {
						// The body must be closed before getResponseCode() reads the response.
						out.close();
						// Unlike doInput, the error body is passed to the caller's processor here.
						if (urlConnection.getResponseCode() >= 400)
							in = new BufferedInputStream(urlConnection.getErrorStream());
						else
							in = new BufferedInputStream(urlConnection.getInputStream());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (processor != null)
							processor.process(in, reason);
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (urlConnection != null)
							urlConnection.disconnect();
					}
				} else {
					if (processor != null)
						processor.process(null, reason);
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		}, priority);
	}
}
