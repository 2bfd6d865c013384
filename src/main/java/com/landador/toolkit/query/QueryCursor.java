package com.landador.toolkit.query;

/**
 * Encapsulates a Query that has been performed, and an offset
 */
@Deprecated
public class QueryCursor {


    private Query query;
    private int offset;

    /**
     * Construct an object with a query and integer offset
     * @param query the query that has been performed
     * @param offset the location in the resultset
     */
    public QueryCursor(Query query, int offset){
        // Offset is the count of results already returned for this query; CloudantQueryHandler
        // writes it into the query as the skip value when continuing.
        this.query = query;
        this.offset = offset;
    }

    /**
     * Get the query for which this cursor applies
     * @return the query for this cursor
     */
    public Query getQuery(){
        return this.query;
    }

    /**
     * Get the offset of this cursor.
     * @return the offset of this cursor in the result set of the query
     */
    public int getOffset(){
        return this.offset;
    }
}
