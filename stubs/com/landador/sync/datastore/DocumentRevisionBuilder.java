/*
 * Stand-in for the datastore library's DocumentRevisionBuilder, outside code that can't be had
 * here. Written from its callers: it builds a revision from a document's JSON fields and the URI
 * made by RemoteStore.createDocumentRevisionUri, <database>/<escaped id>?rev=<revision>.
 */
package com.landador.sync.datastore;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DocumentRevisionBuilder {

    public static BasicDocumentRevision buildRevisionFromMap(URI uri, Map<String, Object> map)
            throws UnsupportedEncodingException {
        String path = uri.getRawPath();
        String id = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        String revision = uri.getQuery().substring("rev=".length());
        Map<String, Object> body = new HashMap<String, Object>();
        for (Map.Entry<String, Object> field : map.entrySet()) {
            if (!field.getKey().startsWith("_")) {
                body.put(field.getKey(), field.getValue());
            }
        }
        return new BasicDocumentRevision(id, revision, body, Boolean.TRUE.equals(map.get("_deleted")));
    }
}
