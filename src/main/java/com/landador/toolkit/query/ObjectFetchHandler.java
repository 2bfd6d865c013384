package com.landador.toolkit.query;

/**
 * An objectFetchHandler will receive objects as fetched from a Store. After a Query is performed,
 * before the results of a Query are returned to a listener, each Object fetched from the store is
 * sent to an objectFetchHandler.
 */
@Deprecated
public interface ObjectFetchHandler {

    /**
     * All Objects fetched during a query are handed to this method.
     * @param object the object fetched from a store
     */
    void handleObjectFetch(Object object);
}
