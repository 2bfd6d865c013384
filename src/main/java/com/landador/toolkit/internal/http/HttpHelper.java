package com.landador.toolkit.internal.http;

import android.util.Base64;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.landador.toolkit.internal.DataException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class for making HTTP requests.
 */
@Deprecated
public class HttpHelper {

	private static final String DEFAULT_CHARSET = "UTF-8";
	private final static Logger LOGGER = Logger.getLogger(HttpHelper.class
			.getCanonicalName());
	/**
	 * One shared instance, created lazily under the class lock in getInstance.
	 */
	private static HttpHelper instance;
	private static final String REQUEST_FAILURE_MESSAGE = "Request to '%s' failed. %s";
	/**
	 * Shared by every request and guarded by locking on the map itself. Each send takes a
	 * snapshot, so changes only reach requests started afterwards.
	 */
	private final Map<String, String> globalHeaders = new HashMap<String, String>();
	/**
	 * When null, a rejected request is returned as is, with no attempt to obtain a new
	 * Authorization header.
	 */
	private OAuthHandler handler;

	private HttpHelper() {
	}

	/**
	 * get an instance of the HttpHelper
	 * 
	 * @return the instance of the HttpHelper
	 */
	public static synchronized HttpHelper getInstance() {
		if (instance == null) {
			instance = new HttpHelper();
		}
		return instance;
	}

	/**
	 * Set an OAuth handler to be used when a request fails as OAuth failure
	 * 
	 * @param handler
	 *            the oauth handler
	 */
	public synchronized void setOAuthHandler(OAuthHandler handler) {
		this.handler = handler;
	}

	/**
	 * Add a global header to every future request
	 * 
	 * @param header
	 *            the header name
	 * @param value
	 *            the header value
	 */
	public void addGlobalHeader(String header, String value) {
		synchronized (globalHeaders) {
			globalHeaders.put(header, value);
		}
	}

	/**
	 * Remove a global header from every future request
	 * 
	 * @param header
	 *            the header to remove
	 */
	public void removeGlobalHeader(String header) {
		synchronized (globalHeaders) {
			globalHeaders.remove(header);
		}
	}

	/**
	 * Perform an HTTP GET request
	 * 
	 * @param url
	 *            the url to issue the request to
	 * @param headers
	 *            the headers to set
	 * @return a task with the response, on error the wrapped exception will an
	 *         HttpException
	 */
	public Task<HttpResponse> sendGet(URL url, Map<String, String> headers) {
		return sendJSONRequest("GET", url, headers, null);
	}

	/**
	 * Perform an HTTP DELETE request
	 * 
	 * @param url
	 *            the url to issue the request to
	 * @param headers
	 *            the headers to set
	 * @return a task with the response, on error the wrapped exception will an
	 *         HttpException
	 */
	public Task<HttpResponse> sendDelete(URL url, Map<String, String> headers) {
		return sendJSONRequest("DELETE", url, headers, null);
	}

	/**
	 * Perform an HTTP PUT request
	 * 
	 * @param url
	 *            the url to issue the request to
	 * @param headers
	 *            the headers to set
	 * @return a task with the response, on error the wrapped exception will an
	 *         HttpException
	 */
	public Task<HttpResponse> sendPut(URL url, Map<String, String> headers,
			Map<String, Object> body) {
		return sendJSONRequest("PUT", url, headers, body);
	}

	/**
	 * Perform an HTTP POST request
	 * 
	 * @param url
	 *            the url to issue the request to
	 * @param headers
	 *            the headers to set
	 * @param body
	 *            the json request body
	 * @return a task with the response, on error the wrapped exception will an
	 *         HttpException
	 */
	public Task<HttpResponse> sendPost(URL url, Map<String, String> headers,
			Map<String, Object> body) {
		return sendJSONRequest("POST", url, headers, body);
	}

	private Task<HttpResponse> sendJSONRequest(final String method, final URL url,
			final Map<String, String> headers, Map<String, Object> body) {
		// Copy the headers so that adding Accept and Content-Type never changes the caller's map.
		// A null map is treated as empty.
		Map<String, String> actualHeaders = headers == null ? new HashMap<String, String>()
				: new HashMap<String, String>(headers);
		// Overrides any Accept the caller set. Content-Type is added only when there is a body.
		actualHeaders.put("Accept", "application/json");
		JSONObject jsonBody = null;
		if (body != null) {
			actualHeaders.put("Content-Type", "application/json; charset="
					+ DEFAULT_CHARSET);
			jsonBody = new JSONObject(body);
		}
		return sendSecureRequest(method, url, actualHeaders, jsonBody);
	}

	private Task<HttpResponse> sendSecureRequest(final String method,
			final URL initialUrl, final Map<String, String> originalHeaders,
			final JSONObject body) {
		LOGGER.finest("sendSecureRequest()");
		// Keeps the first response so the second step can return it when no new header is needed.
		final Capture<HttpResponse> originalResponse = new Capture<HttpResponse>(
				null);
		InputStream payload = null;
		if (body != null) {
			try {
				// The body becomes a fresh stream for each send because sending consumes it. The
				// retry below builds its own stream.
				payload = new ByteArrayInputStream(body.toString().getBytes(
						DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				return Task.forError(e);
			}
		}
		return sendRequest(method, initialUrl, originalHeaders, payload)
				.onSuccessTask(new Continuation<HttpResponse, Task<String>>() {
					public Task<String> then(Task<HttpResponse> task)
							throws Exception {
						LOGGER.finest("secure request sent");
						originalResponse.set(task.getResult());
						HttpResponse response = task.getResult();
						// The handler decides from the status and response headers whether to
						// fetch a header. Returning null here makes the next step see a null
						// header and hand back the original response.
						if (handler != null
								&& handler.isAuthorizationRequired(
										response.getHttpResponseCode(),
										response.getResponseHeaders())) {
							LOGGER.finest("secure request sent, oauth failure detected -- obtain header");
							return handler.obtainHeader();
						} else {
							LOGGER.finest("secure request sent -- no oauth failure");
							return null;
						}
					}
				}).onSuccessTask(new Continuation<String, Task<HttpResponse>>() {

					public Task<HttpResponse> then(Task<String> task) throws Exception {
						LOGGER.finest("followup to secure header");
						if (task.getResult() != null) {
							LOGGER.finest("obtained a secure header, adding it");
							// The header is stored globally, so it is sent with every later
							// request as well, not just this retry. The retry happens once, and
							// its response is returned without asking the handler again.
							addGlobalHeader("Authorization", task.getResult());
							LOGGER.finest("resending request");
							InputStream payload = null;
							if (body != null) {
								try {
									payload = new ByteArrayInputStream(body
											.toString().getBytes(DEFAULT_CHARSET));
								} catch (UnsupportedEncodingException e) {
									return Task.forError(e);
								}
							}
							return sendRequest(method, initialUrl, originalHeaders,
									payload);
						} else {
							LOGGER.finest("Returning original response");
							return Task.forResult(originalResponse.get());
						}
					}
				});
	}

	private Task<HttpResponse> sendRequest(final String method,
			final URL initialUrl, final Map<String, String> originalHeaders,
			final InputStream payload) {
		final Task<HttpResponse>.TaskCompletionSource taskSrc = Task.create();
		try {
			// build the URI from the URL without its user info. A URL that is already legal, percent
			// escapes included, is kept as it is; the URI constructor escapes one that is not.
			URI encodedUri;
			try {
				String ref = initialUrl.getRef() == null ? "" : "#" + initialUrl.getRef();
				encodedUri = new URL(initialUrl.getProtocol(), initialUrl.getHost(),
						initialUrl.getPort(), initialUrl.getFile() + ref).toURI();
			} catch (URISyntaxException e) {
				encodedUri = new URI(initialUrl.getProtocol(),null,initialUrl.getHost(),
						initialUrl.getPort(),initialUrl.getPath(),initialUrl.getQuery(),initialUrl.getRef());
			}
			final URL url = encodedUri.toURL();
			final String userInfo = initialUrl.getUserInfo();
			final Map<String, String> headers = originalHeaders != null ? new HashMap<String, String>(
					originalHeaders) : new HashMap<String, String>();
			// Applied after the per-call headers, so a global header replaces a caller header of
			// the same name.
			synchronized (globalHeaders) {
				headers.putAll(globalHeaders);
			}
			if (userInfo != null) {
				// URL user info such as "user:pass" becomes "Basic dXNlcjpwYXNz" and replaces any
				// Authorization header from the caller or the global headers. NO_WRAP keeps the
				// value on one line, which a header needs.
				String userHeader = "Basic "
						+ Base64.encodeToString(userInfo.getBytes(),
								Base64.NO_WRAP);
				headers.put("Authorization", userHeader);
			}
			LOGGER.finest("sendRequest()");
			final HttpResponse ibmResponse = new HttpResponse();
			ibmResponse.setRequestUrl(url);
			ibmResponse.setRequestMethod(method);
			ibmResponse.setRequestHeaders(headers);
			logRequest(method, url, headers);
			// Runs on a background thread. Every path must set an error or a result on taskSrc
			// before returning, or the task handed back never completes.
			Task.callInBackground(new Callable<Void>() {
				public Void call() throws Exception {
					HttpURLConnection httpURLConnection = null;
					OutputStream outputStream = null;
					InputStream responseStream = null;
					try {
						URLConnection connection = url.openConnection();
						// Rejects URLs whose scheme does not give an HTTP connection, such as file
						// URLs.
						if (!(connection instanceof HttpURLConnection)){
							throw new RuntimeException(
								"Invalid URLConnection.  Only HTTP requests are allowed.");
						}
						httpURLConnection = (HttpURLConnection) connection;
						// Must be set before connect. Only requests with a body open an output
						// stream.
						httpURLConnection.setDoOutput(payload != null);
						
						// Add all request headers
						for(Map.Entry<String, String> entry : headers.entrySet()){
							httpURLConnection.addRequestProperty(entry.getKey(), entry.getValue());						
						}
						// With no method, the connection keeps its default of GET.
						if (method != null) {
							httpURLConnection.setRequestMethod(method);
						}
						LOGGER.finest("Connecting to "
								+ httpURLConnection.getURL());
						try {
							httpURLConnection.connect();
						} catch (SocketTimeoutException e) {
							LOGGER.log(
									Level.SEVERE,
									String.format(REQUEST_FAILURE_MESSAGE,
											url.toString(),
											e.getLocalizedMessage()));
							HttpException ibmException = new HttpException(
									"Timeout expired before connection could be established",
									method, url, headers, e);
							logHttpException(ibmException);
							taskSrc.setError(ibmException);
							return null;
						} catch (IOException e) {
							HttpException ibmException = new HttpException(
									"Failed to connect", method, url, headers, e);
							logHttpException(ibmException);
							taskSrc.setError(ibmException);
							return null;
						}
						if (payload != null) {
							try {
								outputStream = httpURLConnection
										.getOutputStream();
							} catch (IOException e) {
								HttpException ibmException = new HttpException(
										"Failed to create output stream",
										method, url, headers, e);
								logHttpException(ibmException);
								taskSrc.setError(ibmException);
								return null;
							}
							int length = 0;
							try {
								length = copyStream(payload, outputStream);
							} catch (IOException e) {
								HttpException ibmException = new HttpException(
										"Failed to copy content stream to output stream",
										method, url, headers, e);
								logHttpException(ibmException);
								taskSrc.setError(ibmException);
								return null;
							}
							LOGGER.finest("Sent " + length
									+ " bytes as request body");
							// Closing the stream ends the body before the response is read.
							outputStream.close();
						}
						try {
							responseStream = httpURLConnection.getInputStream();
						} catch (SocketTimeoutException e) {
							HttpException ibmException = new HttpException(
									"Read timeout expired before data was able to be read",
									method, url, headers, e);
							logHttpException(ibmException);
							taskSrc.setError(ibmException);
							return null;
						} catch (IOException error) {
							// An HTTP error status makes getInputStream throw, so the body of a
							// 4xx or 5xx reply is read from the error stream instead.
							responseStream = httpURLConnection
									.getErrorStream();
							LOGGER.log(Level.FINEST,
									"Error Stream being set as Response Stream",
									error);
						}
						// Stays -1 only if getResponseCode throws, in which case the task fails
						// below.
						int responseCode = -1;
						try {
							responseCode = httpURLConnection.getResponseCode();
							// An error status with no body gives no error stream
							if (responseStream == null && responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
								responseStream = new ByteArrayInputStream(new byte[0]);
							}
							// set response headers			
							ibmResponse.setResponseHeaders(httpURLConnection.getHeaderFields());
							// set the response code
							ibmResponse.setHttpResponseCode(responseCode);
							switch (responseCode) {
							// The body is read here only for the log line, then rewrapped so it
							// can be read again below. The exception is logged, never thrown; the
							// 401 response still completes the task so the OAuth handler can
							// inspect it.
							case HttpURLConnection.HTTP_UNAUTHORIZED:							
							{
								String serviceMessage = "CloudantToolkit";
								BufferedInputStream bis = new BufferedInputStream(
										responseStream);
								String masResponse = readStream(bis);
								bis.close();
								responseStream = new ByteArrayInputStream(
										masResponse.getBytes());
								DataException securityException = new DataException(
										500, String
										.format("Request by %s was unauthorized.  Status=%d, Response=%s.",
												serviceMessage,
												responseCode,
												masResponse));
								LOGGER.log(
										Level.SEVERE,
										String.format(REQUEST_FAILURE_MESSAGE,
												url.toString(),
												securityException
												.getLocalizedMessage()));
								break;
							}
							}
						} catch (IOException e) {
							HttpException ibmException = new HttpException(
									"Could not retrieve the response code",
									method, url, headers, e);
							logHttpException(ibmException);
							taskSrc.setError(ibmException);
							return null;
						}
						LOGGER.finest("Response Code: " + responseCode);
						// set results
						LOGGER.finest("Setting result...");
						// connection
						ibmResponse.setHttpConnection(httpURLConnection);
						// response string and json map
						String jsonString = readStream(responseStream);
						JSONTokener jt = new JSONTokener(jsonString);
						try {
							ibmResponse.setResponseString(jsonString);
							// Only a top-level JSON object fills the map. An array, plain text or
							// an empty body leaves the map null and only the string set.
							JSONObject jsonObject = new JSONObject(jt);
							// walk the JSON and convert it to plain maps and lists
							Map<String, Object> jsonMap = convertJsonToMap(jsonObject);
							ibmResponse.setResponseJsonMap(jsonMap);
						} catch (JSONException e) {
							// the json is not valid so set the response
							// string
							ibmResponse.setResponseString(jsonString);
						}
						taskSrc.setResult(ibmResponse);
					} catch (Throwable t) {
						// Any other failure, including runtime errors, ends the task as an
						// HttpException with this same message.
						HttpException ibmException = new HttpException(
								"Could not retrieve the response code",
								method, url, headers, t);
						logHttpException(ibmException);
						taskSrc.setError(ibmException);
					} finally {
						try{
							if(httpURLConnection != null){
								LOGGER.finest("Disconnecting HttpURLconnection");
								httpURLConnection.disconnect();
							}
							closeQuietly(responseStream, outputStream,
									payload);
						}catch(Throwable t){
							taskSrc.setError(new RuntimeException(t));
						}
					}
					return null;
				}
			});
		} catch (Throwable t) {
			// Failures before the background work starts, such as a malformed URI, end the task as
			// a RuntimeException rather than an HttpException.
			taskSrc.setError(new RuntimeException(t));
		}
		return taskSrc.getTask();
	}

	/**
	 * Copies until end of stream and returns the byte count, which is used only for logging.
	 */
	private static int copyStream(InputStream in, OutputStream out)
			throws IOException {
		int totalLength = 0;
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			totalLength += len;
		}
		return totalLength;
	}

	/**
	 * Logs the details of an HTTP request
	 * 
	 * @param method
	 *            the HTTP method
	 * @param url
	 *            the request url
	 * @param headers
	 *            the request headers
	 */
	private void logRequest(String method, URL url,
			Map<String, String> headers) {
		StringBuilder message = new StringBuilder();
		message.append("HTTP request sent\n");
		message.append("URL: " + url.toString() + "\n");
		message.append("Method: " + method + "\n");
		message.append("Headers: \n");
		for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
			String headerName = headerEntry.getKey();
			String headerValue = headerEntry.getValue();
			// credentials are not written to the log
			if ("Authorization".equalsIgnoreCase(headerName)) {
				headerValue = "****";
			}
			message.append("\t" + headerName + " : ");
			message.append(headerValue + ", ");
		}
		// Drops the trailing space of the last ", ", so "Accept : application/json, " becomes
		// "Accept : application/json,\n". With no headers, it removes the newline after "Headers:
		// " and puts it back.
		message.deleteCharAt(message.length() - 1).append("\n");
		LOGGER.finest(message.toString());
	}

	private void logHttpException(HttpException e) {
		LOGGER.log(Level.SEVERE,
				String.format(REQUEST_FAILURE_MESSAGE, e.getUrl().toString(),
						e.getLocalizedMessage()));
	}

	/**
	 * Converts the input stream into a string
	 * 
	 * @param is
	 *            the input stream
	 * @return the string
	 * @throws IOException
	 *             if there was an error reading the input stream
	 */
	private String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				DEFAULT_CHARSET));
		String line = null;
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Closes the given {@link Closeable} instances, suppressing any exception
	 * that occurs. Calling with null does nothing. Calling with a
	 * non-{@code Closeable} instance is not allowed.
	 * 
	 * @param closeables
	 *            the instances to close, which must be instances of
	 *            {@code Closeable}
	 */
	public void closeQuietly(Closeable... closeables) {
		// Null entries are skipped. Any failure while closing is logged at FINEST and does not
		// stop the remaining closes.
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Throwable e) {
					LOGGER.log(Level.FINEST, "Unable to close stream", e);
				}
			}
		}
	}
	
	/**
	 * The following two methods are used to convert a JSONObject into a Map and JSONArray to a list 
	 * Example to convert a JSONObject into a map.
	 * 
	 * JSONObject object = new JSONObject("{\"p\": \"1\", \"a\": [{\"k\": 3}, \"j\", 2], \"k\": {\"y\": 2}, \"x\": [1,2,3]}");
	 * map = convertJsonToMap(object);
	 * map.toString();
	 * 
	 * output would be
	 * "{k={y=2}, p=1, x=[1, 2, 3], a=[{k=3}, j, 2]}"
	 * 
	 * @param jsonObject
	 * @return a map representation of the JSON object
	 * @throws JSONException
	 */
	private Map<String, Object> convertJsonToMap(JSONObject jsonObject)
			throws JSONException {
		// Keys land in a HashMap, so JSON key order is not kept. Nested objects and arrays are
		// converted recursively, while JSONObject.NULL is left as is rather than turned into null.
		Map<String, Object> jsonAsMap = new HashMap<String, Object>();
		Iterator<String> keyIterator = jsonObject.keys();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject) {
				value = convertJsonToMap((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = convertJsonToArray((JSONArray) value);
			}
			jsonAsMap.put(key, value);
		}
		return jsonAsMap;
	}

	/**
	 * The following two methods are used to convert a JSONObject into a Map and JSONArray to a list 
	 * Example to convert JSONArray to a list.
	 * 
	 * JSONArray object = new JSONArray("[\"boo\", \"belle\", \"boddy\", {\"k\": \"3\"}, [1,2,3]]");
	 * list = convertJsonToArray(object);
	 * list.toString();
	 * the output would be
	 * [boo, belle, boddy, {k=3}, [1, 2, 3]]
	 * @param jsonArray
	 * @return list of Object
	 * @throws JSONException
	 */
	private List<Object> convertJsonToArray(JSONArray jsonArray)
			throws JSONException {
		List<Object> jsonAsList = new ArrayList<Object>();
		// Element order is kept. Nested values are converted the same way as in convertJsonToMap.
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			if (value instanceof JSONObject) {
				value = convertJsonToMap((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = convertJsonToArray((JSONArray) value);
			}
			jsonAsList.add(value);
		}
		return jsonAsList;
	}
}
