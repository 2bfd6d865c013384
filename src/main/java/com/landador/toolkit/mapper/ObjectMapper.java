package com.landador.toolkit.mapper;

import com.landador.sync.datastore.DocumentRevision;

/**
 * Turns the document revisions fetched from a Store into the caller's objects.
 */
@Deprecated
public interface ObjectMapper {

    /**
     * Map a document revision to an object
     * @param revision the revision fetched from a store
     * @return the object the revision stands for
     */
    Object documentToObject(DocumentRevision revision);
}
