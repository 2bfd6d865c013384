package com.landador.toolkit.internal.http;

import com.landador.toolkit.internal.DataException;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The HttpException is an exception that occurs when there is an http error
 */
@Deprecated
public class HttpException extends DataException {

	private static final long serialVersionUID = -7790547569948904493L;
	private final String method;
	private final URL url;
	private final Map<String, String> headers;

	/**
	 * An HTTP exception
	 * @param message the error message to report
	 * @param method the HTTP method (e.g. GET,PUT)
	 * @param url the url being requested
	 * @param headers the request headers
	 * @param cause the underlying exception
	 */
	public HttpException(String message, String method, URL url,
			Map<String, String> headers, Throwable cause) {
		// Every instance reports status 400 to DataException, whatever actually failed: a timeout,
		// a refused connection or a broken stream.
		super(400, message, cause);
		this.method = method;
		this.url = url;
		// The map is wrapped, not copied, so later changes to the caller's map show through. A
		// null map throws NullPointerException here.
		this.headers = Collections.unmodifiableMap(headers);
	}

	/**
	 * An HTTP exception
	 * @param message the error message to report
	 * @param method the HTTP method (e.g. GET,PUT)
	 * @param url the url being requested
	 * @param headers the request headers
	 */
	public HttpException(String message, String method, URL url,
			Map<String, String> headers) {
		super(400, message);
		this.method = method;
		this.url = url;
		this.headers = Collections.unmodifiableMap(headers);
	}

	/**
	 * get the Method that was called
	 * @return the HTTP method
	 */
	public String getMethod() {
		return this.method;
	}

	/**
	 * get the URL that was called 
	 * @return the requested url
	 */
	public URL getUrl() {
		return this.url;
	}

	/**
	 * get the headers that were set for this request
	 * @return the request headers
	 */
	public Map<String, String> getHeaders() {
		return this.headers;
	}
}
