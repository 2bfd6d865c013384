package com.landador.toolkit.query;

/**
 * Base class for all Query implementations of the toolkit.
 */
@Deprecated
public class Query {

    /**
     * Construct a basic Query
     */
    public Query(){}
}
