/*
 * Wraps a map holding a Cloudant query body; the handler copies this map, then reads its selector,
 * limit, skip and sort entries.
 */
package com.landador.toolkit.query;

import java.util.Map;

/**
 * Holds all the data for a Simple Cloudant Query
 *
 */
@Deprecated
public class CloudantQuery extends Query {

    private Map<String, Object> cloudantQuery;

    public CloudantQuery(Map<String, Object> cloudantQuery){
        // Keeps the caller's map reference without copying, so later changes to that map affect
        // this query.
        this.cloudantQuery = cloudantQuery;
    }

    public Map<String, Object> getCloudantQuery(){
        return this.cloudantQuery;
    }

    public void setCloudantQuery(Map<String, Object> cloudantQuery){
        this.cloudantQuery = cloudantQuery;
    }
}
