package com.landador.toolkit.internal;

import com.landador.sync.query.IndexManager;
import com.landador.toolkit.Store;

/**
 * A Store whose queries run on the device, through the datastore's IndexManager.
 */
@Deprecated
public class LocalStore extends Store {

	/**
	 * The index manager that local queries run on
	 */
	public final IndexManager indexManager;

	/**
	 * A local store
	 * @param indexManager the index manager of the local datastore
	 */
	public LocalStore(IndexManager indexManager) {
		this.indexManager = indexManager;
	}
}
