package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;

public interface IndexingContext<B extends Batch> {
	
	public SearchEngine getEngine();
	
	
	public Context getContext();
	
	
	public B getBatch();
	
	
	//	whether the document data is to be included while indexing
	public abstract boolean includeData();
	
}
