package com.landador.toolkit.internal;

import com.landador.toolkit.Store;
import com.landador.toolkit.internal.http.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A Store whose queries run on a remote document database.
 */
@Deprecated
public class RemoteStore extends Store {

	private final URL remoteUrl;

	/**
	 * A remote store
	 * @param remoteUrl the url of the remote database
	 */
	public RemoteStore(URL remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	/**
	 * get the url of the remote database
	 * @return the remote url
	 */
	public URL getRemoteUrl() {
		return this.remoteUrl;
	}

	/**
	 * get the helper that sends requests to the remote database
	 * @return the shared HttpHelper
	 */
	public HttpHelper getHttpHelper() {
		return HttpHelper.getInstance();
	}

	/**
	 * Create the URI of a document revision: the document under the remote url, with the
	 * revision as its rev query. Both are escaped.
	 * @param docId the document id
	 * @param revisionId the revision id
	 * @return the revision's URI
	 * @throws UnsupportedEncodingException never, as UTF-8 is always supported
	 */
	public URI createDocumentRevisionUri(String docId, String revisionId)
			throws UnsupportedEncodingException {
		return URI.create(String.format("%s/%s?rev=%s", this.remoteUrl, encode(docId),
				encode(revisionId)));
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
}
