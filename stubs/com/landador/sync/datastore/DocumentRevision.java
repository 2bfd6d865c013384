/*
 * Stand-in for the datastore library's DocumentRevision, outside code that can't be had here.
 * Written from its callers: a revision's id, revision id and body.
 */
package com.landador.sync.datastore;

import java.util.Map;

public interface DocumentRevision {

    String getId();

    String getRevision();

    Map<String, Object> getBody();
}
