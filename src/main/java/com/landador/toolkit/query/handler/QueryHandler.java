package com.landador.toolkit.query.handler;

import bolts.Task;

import com.landador.toolkit.query.ObjectFetchHandler;
import com.landador.toolkit.query.Query;
import com.landador.toolkit.query.QueryCursor;

/**
 * A QueryHandler provides a way to perform queries on Stores. Interactions with a store
 * that return multiple results will do so via a QueryHandler. Because provisions must be made
 * for Stores that might potentially return a huge number of results, we only return a
 * QueryCursor representing the next place in the resultset.
 *
 * The QueryHandler class is abstract, allowing different kinds of queries to be supported on your
 * Store.
 *
 * Depending on the implementation of the Store, native language queries might be performed locally,
 * or in situations where this is not possible, the queries will be performed remotely.
 *
 * Each QueryHandler allows for an objectFetchHandler.  During the performQuery execution, any
 * fetched objects will be sent to the FetchHandler before any listeners are notified of a result.
 * This is a useful mechanism if predicates need to be applied to results of a Query, and callback
 * where a Store is caching the queried Objects into memory.
 */
@Deprecated
public abstract class QueryHandler extends StoreHandler {

    /**
     * The option to use for specifying a result limit
     */
    protected static final String OPTION_LIMIT = "limit";
    /**
     * The option to use for specifying result skips
     */
    protected static final String OPTION_SKIP = "skip";
    /**
     * The option to use for specifying result sorts
     */
    protected static final String OPTION_SORT = "sort";

    /**
     * Null only when the handler was built with a null query or from a cursor holding a null
     * query.
     */
    private Query query;

    /**
     * Null when built from a query; CloudantQueryHandler only sets a skip when a cursor is
     * present.
     */
    private QueryCursor cursor;
    private ObjectFetchHandler objectFetchHandler;

    private static final int QueryDefaultMaximumResults = -1; //By default no maximum

    /**
     * Construct an Abstract QueryHandler for a specific Query on a Store.
     * @param query the query to perform against the store
     */
    protected QueryHandler(Query query){
        this.query = query;
    }

    /**
     * Construct a QueryHandler which will continue a query from a QueryCursor
     * @param cursor the cursor to reference, and use to iterate for more Objects from the Store.
     */
    protected QueryHandler(QueryCursor cursor){
        // A null cursor throws NullPointerException here. The query comes from the cursor, so a
        // continued query reuses the query that produced the cursor.
        this.cursor = cursor;
        this.query = this.cursor.getQuery();
    }

    /**
     * Retrieve the query for this QueryHandler. Depending on how this handler was constructed, the
     * query may be null.
     * @return the query for this queryHandler or null if the query was omitted at construction time.
     */
    public Query getQuery(){
        return this.query;
    }

    /**
     * Retrieve the cursor for this QueryHandler. Depending on how the handler was created, this
     * could be null.
     * @return the cursor for this query handler or null if the cursor was omitted at creation time.
     */
    public QueryCursor getCursor(){
        return this.cursor;
    }

    /**
     * Retrieve the ObjectFetchHandler for this QueryHandler. Each QueryHandler can have a single
     * ObjectFetchHandler.
     * @return the objectFetchHandler for this QueryHandler.
     */
    public ObjectFetchHandler getObjectFetchHandler(){
        return this.objectFetchHandler;
    }

    /**
     * Set the ObjectFetchHandler for this QueryHandler.  Each QueryHandler can have a single
     * ObjectFetchHandler.
     * @param objectFetchHandler the ObjectFetchHandler to use during the Query execution.
     */
    public void setObjectFetchHandler(ObjectFetchHandler objectFetchHandler){
         // Set this before performQuery; CloudantQueryHandler reads it once when the query starts,
         // so a later change does not affect a query already running.
         this.objectFetchHandler = objectFetchHandler;
    }

    /**
     * Perform the defined query on the specific store.  The Task returned by this method will
     * return upon completion of the Query. The query must be valid for the specific Store
     * implementation, otherwise an error will be returned in the Task.
     * @return a Bolts Task which will complete upon successful completion of the Query and return
     *         an updated QueryCursor to iterate over the next set of results, or forward a
     *         Throwable object describing the error that occurred.
     */
    public abstract Task<QueryCursor> performQuery();
}
