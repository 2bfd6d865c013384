/*
 * Stand-in for the datastore library's QueryResult, outside code that can't be had here.
 * Written from its callers: the revisions an IndexManager query found, in order.
 */
package com.landador.sync.query;

import com.landador.sync.datastore.DocumentRevision;

import java.util.Iterator;
import java.util.List;

public class QueryResult implements Iterable<DocumentRevision> {

    private final List<DocumentRevision> revisions;

    QueryResult(List<DocumentRevision> revisions) {
        this.revisions = revisions;
    }

    public Iterator<DocumentRevision> iterator() {
        return revisions.iterator();
    }
}
