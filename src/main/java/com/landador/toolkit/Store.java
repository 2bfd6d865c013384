package com.landador.toolkit;

import com.landador.toolkit.mapper.ObjectMapper;

/**
 * Base class of the stores a QueryHandler runs against, local or remote.
 */
@Deprecated
public abstract class Store {

    private ObjectMapper mapper;

    /**
     * Get the mapper that turns fetched revisions into objects
     * @return the mapper of this store, or null when revisions are handed over as they are
     */
    public ObjectMapper getMapper(){
        return this.mapper;
    }

    /**
     * Set the mapper that turns fetched revisions into objects
     * @param mapper the mapper to use, or null for none
     */
    public void setMapper(ObjectMapper mapper){
        this.mapper = mapper;
    }
}
