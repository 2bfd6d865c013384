package com.landador.toolkit.internal.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Wraps the request details and the result of an HTTP request.
 */
@Deprecated
public class HttpResponse {

	/**
	 * Plain holder with no locking. HttpHelper fills the request fields on the calling thread and
	 * the rest on a background thread, and hands the object out only once the task completes.
	 */
	private URL requestUrl;
	private String requestMethod;
	/**
	 * The same map the request was sent with, including global headers and the unmasked
	 * Authorization value.
	 */
	private Map<String, String> requestHeaders;
	/**
	 * Left at 0 until the reply's status is read.
	 */
	private int httpResponseCode;
	/**
	 * Already disconnected by the time the response reaches callers.
	 */
	private HttpURLConnection httpConnection;
	private Map<String, List<String>> responseHeaders;
	/**
	 * Null when the body was not a JSON object, in which case only responseString is useful.
	 */
	private Map<String, Object> responseJsonMap;
	/**
	 * Set for every completed reply, JSON or not, with each line ending in "\n".
	 */
	private String responseString;

	/**
	 * get the request url that was used for this response
	 * 
	 * @return the request url
	 */
	public URL getRequestUrl() {
		return this.requestUrl;
	}

	/**
	 * set the request url that was used for this request
	 * 
	 * @param requestUrl
	 *            the url to set
	 */
	void setRequestUrl(URL requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * get the http method that was used for this request
	 * 
	 * @return the method that was invoked
	 */
	public String getRequestMethod() {
		return this.requestMethod;
	}

	/**
	 * set the http method used for this request
	 * 
	 * @param requestMethod
	 *            the method to set
	 */
	void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * get the headers that were set for this request
	 * 
	 * @return the request headers
	 */
	public Map<String, String> getRequestHeaders() {
		return this.requestHeaders;
	}

	/**
	 * set the request headers for this request
	 * 
	 * @param requestHeaders
	 *            the requestHeaders to set
	 */
	void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	/**
	 * Get the http response code returned by this request
	 * 
	 * @return the http response code
	 */
	public int getHttpResponseCode() {
		return this.httpResponseCode;
	}

	/**
	 * set the http response code for this request
	 * 
	 * @param responseCode
	 *            the responseCode to set
	 */
	void setHttpResponseCode(int responseCode) {
		this.httpResponseCode = responseCode;
	}

	/**
	 * set the response headers for this request (if set)
	 * 
	 * @param headers
	 *            the response headers
	 */
	public void setResponseHeaders(Map<String, List<String>> headers) {
		this.responseHeaders = headers;
	}

	/**
	 * get the response headers for this request
	 * 
	 * @return the responseHeaders
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return this.responseHeaders;
	}

	/**
	 * Get the http connection used for this request
	 * 
	 * @return the http connection
	 */
	public HttpURLConnection getHttpConnection() {
		return this.httpConnection;
	}

	/**
	 * set the http connection for this request
	 * 
	 * @param httpConnection
	 *            the http connection
	 */
	void setHttpConnection(HttpURLConnection httpConnection) {
		this.httpConnection = httpConnection;
	}

	/**
	 * set this response as a json map
	 * 
	 * @param responseJsonMap
	 *            the json response map
	 */
	public void setResponseJsonMap(Map<String, Object> responseJsonMap) {
		this.responseJsonMap = responseJsonMap;
	}

	/**
	 * get this response as a json map
	 * 
	 * @return the json response
	 */
	public Map<String, Object> getResponseJsonMap() {
		return this.responseJsonMap;
	}

	/**
	 * set this request as a raw string
	 * 
	 * @param responseString
	 *            the response string
	 */
	void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * get the response string (valid for non-json responses)
	 * 
	 * @return the response string
	 */
	public String getResponseString() {
		return this.responseString;
	}
}
