/*
 * Tells the cache how to build grammar vectors: createInstance turns a TractionId_ key into a new
 * GrammarVector, saveInstance saves nothing, and onLoadInstance pins the class to the SERVER
 * container.
 */
package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;

import tsi.GrammarVector;
import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;

public class GrammarVectorClass extends CacheableClass
{


	public GrammarVectorClass(String name)
	{
		super(name);
	}


	@Override
	public CacheableObject createInstance(CacheKey key)
	{
		try {
			// A key of any other type throws ClassCastException, which is logged and turned into a
			// null result instead of propagating.
			TractionId_ msg = (core.traction.journal.atom.TractionId_)key;
			GrammarVector vector = new GrammarVector(msg.fqid(), false);
			return vector;
		} catch (ClassCastException e) {
			Debug.logError(e, "Bad GrammarVectorClass key?" + key);
			return null;
		}
	}
 
	@Override
	public boolean saveInstance(CacheableObject obj, CacheKey key, AdminRecord rec, int adminUserId)
	{
		// Returns false without touching obj, key or rec, so nothing is written back.
		return false;
	}

	/**
	 * Simple verification of valid cache placement.
	 */
	@Override
	protected void onLoadInstance(GetProperty properties)
	{
		// Any other container is reported on Debug.err and replaced, so a misconfigured placement
		// still loads.
		if(this.getContainerType() != BuiltInCacheContainerType.SERVER)
		{
			Debug.err.println(" GrammarVectors may only be cached on the SERVER cache.");
			Debug.err.println(" Their container was specified as: " + this.getContainerType());
			Debug.err.println(" They will be cached on the SERVER cache.");
			this.containerType = BuiltInCacheContainerType.SERVER;
		}
	}

}
