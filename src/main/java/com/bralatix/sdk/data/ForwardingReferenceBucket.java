/*
 * Makes a reference bucket whose behaviour comes entirely from another bucket returned by
 * delegate(). Matching, iterating references, parsing and saving form-field relationships, target
 * lookup, type, specificity and default verb all pass straight through with unchanged arguments.
 * delegate() is called again on every forwarded call, so its result is never cached here. Only
 * configuration lookup and toString mix in this bucket's own state.
 */
package com.bralatix.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Collection;
import java.util.List;

/**
 * Every override below is final, so a subclass can change which bucket is used only through
 * delegate(), not how any single call is answered.
 */
public abstract class ForwardingReferenceBucket extends ReferenceBucket {
	public ForwardingReferenceBucket(Configuration config) {
		super(config);
	}
	
	/**
	 *  @return the delegate {@link ReferenceBucket} that this {@link ForwardingReferenceBucket}
	 * uses to implement most (any it chooses not to override) ReferenceBucket methods.
	 */
	public abstract ReferenceBucket delegate();
	
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
		// The text has the form "<runtime class name> (<delegate's toString>):<name>", for example
		// "pkg.MyBucket (pkg.Other:other):mine".
		ret.append(this.getClass().getName());
		ret.append(" (");
		ret.append(delegate().toString());
		ret.append(")");
		ret.append(":");
		ret.append(getName());	

		return ret.toString();
	}
		
	/**
	 * @return this bucket's own {@link Configuration} once bootstrapping is ready, otherwise the delegate's
	 */
	@Override
	public final Configuration getConfiguration() {
		// The choice is made on each call. While bootstrapping is not ready, this bucket reports
		// the delegate's configuration; once it is ready, it reports its own, so the result can
		// change between calls.
		if( BootstrapConfiguration.getInstanceIfReady() != null){
			return super.getConfiguration();
		}else{
			return delegate().getConfiguration();
		}
	}

	@Override
	public final boolean matches(Reference referenceToCompare) {
		return delegate().matches(referenceToCompare);
	}
	
	@Override
	public final boolean matches(Context c, NewRelationship newRelationship, Project currentlySelectedProject) {
		// The selected project is handed on unchanged and does not affect which delegate is
		// chosen.
		return delegate().matches(c, newRelationship, currentlySelectedProject);
	}

	@Override
	public final ReferenceIterator getMatchingReferences(Entry fromEntry, ReferenceIterator inReferences) {
		return delegate().getMatchingReferences(fromEntry, inReferences);
	}

	@Override
	public final void saveToFieldValue(Context context, Collection<? extends NewRelationship> references, GetPutProperty fieldStore) {
		// Writing to the field store is done only by the delegate, so its format decides what
		// parseNewRelationships will later read back.
		delegate().saveToFieldValue(context, references, fieldStore);
	}

	@Override
	public final String getType() {
		return delegate().getType();
	}

	@Override
	public final ReferenceType getReferenceType(Context context) {
		return delegate().getReferenceType(context);
	}

	@Override
	public final boolean isCatchAll() {
		return delegate().isCatchAll();
	}

	@Override
	public final void saveFormFieldProperties(Context context, GetPutProperty bucketStore) {
		delegate().saveFormFieldProperties(context, bucketStore);
	}
	
	@Override
	public final boolean entryLevelOnly() {
		return delegate().entryLevelOnly();
	}

	@Override
	public final List<? extends NewRelationship> parseNewRelationships(Context context, GetProperty formFieldStore) {
		return delegate().parseNewRelationships(context, formFieldStore);
	}

	@Override
	public final int getSpecificity() {
		return delegate().getSpecificity();
	}

	@Override
	public final EntryIterator getTargetOptions(Context c, Project currentlySelectedProject) {
		return delegate().getTargetOptions(c, currentlySelectedProject);
	}

	@Override
	public final String getReferenceValue(Reference reference) {
		return delegate().getReferenceValue(reference);
	}

	@Override
	public final List<? extends TractionId> getTargetIds(Context context, String maybeTargetId) {
		return delegate().getTargetIds(context, maybeTargetId);
	}

	@Override
	public final String getDefaultVerb() {
		return delegate().getDefaultVerb();
	}
	
	

}
