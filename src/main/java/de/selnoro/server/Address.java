package de.selnoro.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * starts a stream query from a {@link URL} address sending and/or receiving data
 */
public class Address extends BaseAddress {
	/**
	 * Fields are final, so port() and path() return new instances rather than changing this one.
	 */
	private final String protocol;

	private final String host;
	private final int port;
	private final String path;

	/**
	 * check whether the device is connected to the internet
	 * @param context context of appliction
	 * @return whether the device is connected to the internet
	 */
	public static boolean networkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * creates a new address using the default port
	 * @param protocol the name of the protocol to use http, https, ftp etc...
	 * @param host host name (e.g. google.com)
	 */
	public Address(String protocol, String host) {
		// A port of -1 makes java.net.URL use the protocol's default port, e.g. 80 for http.
		this(protocol, host, -1);
	}

	/**
	 * creates a new address complemented by a port
	 * @param protocol the name of the protocol to use http, https, ftp etc...
	 * @param host host name (e.g. google.com)
	 * @param port the port (e.g. 1080)
	 */
	public Address(String protocol, String host, int port) {
		this(protocol, host, port, null);
	}

	/**
	 * creates a new address complemented by a port and a path
	 * @param protocol the name of the protocol to use http, https, ftp etc...
	 * @param host host name (e.g. google.com)
	 * @param port the port (e.g. 1080)
	 * @param path the path of the resource
	 */
	public Address(String protocol, String host, int port, String path) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
	}

	/**
	 * create a new address pointing to the given port
	 * @param port the port to use for the query
	 * @return a copy of this address with another port
	 */
	public Address port(int port) {
		return new Address(protocol, host, port, path);
	}

	/**
	 * adds a path to the address
	 * @param path the path to add
	 * @return a copy of this address with another path
	 */
	public Address path(String path) {
		// The path is appended by plain concatenation with no separator, so "/api" + "/users"
		// gives "/api/users" but "/api" + "users" gives "/apiusers". The copy starts with empty
		// queries, files and properties and default settings.
		return this.path != null ? new Address(protocol, host, port, this.path + path) : new Address(protocol, host, port, path);
	}
	/**
	 * create a new url without the query
	 * @return the resulting url
	 */
	@Override
	public URL toBaseURL() {
		try {
			// Returns null when the URL is malformed, and get() then returns null without sending.
			// An address without a path reaches the server's root.
			return new URL(protocol, host, port, path == null ? "/" : path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * create a new url of path and query
	 * @return the resulting url
	 */
	@Override
	public URL toURL() {
		try {
			String query = getQuery();
			// The "?" is only added for a non-empty query. For example, path "/s" with query q =
			// "a b" gives "/s?q=a+b".
			String file = path == null ? "/" : path;
			return new URL(protocol, host, port, query.isEmpty() ? file : (file + "?" + query));
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
