package com.landador.toolkit.query.handler;

import com.landador.toolkit.Store;

/**
 * Base class of the handlers that work on a Store.
 */
@Deprecated
public abstract class StoreHandler {

    private Store store;

    /**
     * Get the store this handler works on
     * @return the store, or null when none was set
     */
    public Store getStore(){
        return this.store;
    }

    /**
     * Set the store this handler works on
     * @param store the store to use
     */
    public void setStore(Store store){
        this.store = store;
    }
}
