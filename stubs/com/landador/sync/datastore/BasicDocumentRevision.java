/*
 * Stand-in for the datastore library's BasicDocumentRevision, outside code that can't be had here.
 * Written from its callers: a DocumentRevision that may be deleted.
 */
package com.landador.sync.datastore;

import java.util.Map;

public class BasicDocumentRevision implements DocumentRevision {

    private final String id;
    private final String revision;
    private final Map<String, Object> body;
    private final boolean deleted;

    public BasicDocumentRevision(String id, String revision, Map<String, Object> body, boolean deleted) {
        this.id = id;
        this.revision = revision;
        this.body = body;
        this.deleted = deleted;
    }

    public String getId() {
        return id;
    }

    public String getRevision() {
        return revision;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
