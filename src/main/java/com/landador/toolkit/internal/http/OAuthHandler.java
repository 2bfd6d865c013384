package com.landador.toolkit.internal.http;

import bolts.Task;

import java.util.List;
import java.util.Map;

/**
 * Provides an abstraction for loading OAuth implementation
 * from implementation
 * 
 */
@Deprecated
public interface OAuthHandler {
	/**
	 * Obtain the oauth request Authorization header key
	 * @return a task with the Authorization header
	 */
	Task<String> obtainHeader();
	/**
	 * Given an Http Status code and the response headers, determines
	 * if this was an OAuth required error
	 * @param statusCode the status code 
	 * @param headers the response headers
	 * @return true if authorization is required
	 */
	boolean isAuthorizationRequired(int statusCode, Map<String, List<String>> headers );
}
