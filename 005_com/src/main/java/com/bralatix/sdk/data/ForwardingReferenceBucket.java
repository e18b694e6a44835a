/*
 * Wraps a reference bucket and forwards every bucket query to delegate(). All forwarded methods
 * are final, so subclasses can change which bucket is wrapped but not how any single query is
 * answered. Unlike the label-name wrapper, there is no choice of delegate per project; project
 * arguments are handed on to the one delegate. The inherited helpers getMatchingReferences(Entry)
 * and getNewRelationshipMatcher call the forwarded methods, so they also resolve against the
 * delegate. The configuration, toString and bucket name come from the wrapper itself.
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
 * A view over and around an existing bucket instance that forwards its
 * behaviour to the underlying "real" bucket.
 */
public abstract class ForwardingReferenceBucket extends ReferenceBucket {
	/**
	 * Public here, so callers outside the hierarchy can reach the wrapped bucket; each forwarded
	 * method calls it afresh, so a subclass that later returns a different bucket changes every
	 * later answer.
	 */
	public abstract ReferenceBucket delegate();

	@Override
	public String toString() {
		// Builds the same "ClassName (delegate text):name" form as the label-name wrapper.
		final StringBuilder ret = new StringBuilder();
		ret.append(getClass().getName());
		ret.append(" (");
		ret.append(delegate().toString());
		ret.append(")");
		ret.append(":");
		ret.append(getName());
		return ret.toString();
	}

	@Override
	public final Configuration getConfiguration() {
		// Same bootstrap check as in the label-name wrapper; because the method is final,
		// subclasses cannot redirect configuration lookups.
		if ( BootstrapConfiguration.getInstanceIfReady() != null ){
			return super.getConfiguration();
		}

		return delegate().getConfiguration();
	}

	@Override
	public final boolean matches(final Reference reference) {
		return delegate().matches(reference);
	}

	@Override
	public final boolean matches(final Context context, final NewRelationship candidate,
			final Project project) {
		return delegate().matches(context, candidate, project);
	}

	@Override
	public final ReferenceIterator getMatchingReferences(final Entry parent, final ReferenceIterator references) {
		// Also reached from the inherited single-argument getMatchingReferences(Entry), which
		// passes the entry's level-2 significant references, so both entry points filter through
		// the delegate.
		return delegate().getMatchingReferences(parent, references);
	}

	@Override
	public final void saveToFieldValue(final Context context,
			final Collection<? extends NewRelationship> rels, final GetPutProperty fieldValueStore) {
		delegate().saveToFieldValue(context, rels, fieldValueStore);
	}

	@Override
	public final String getType() {
		return delegate().getType();
	}

	@Override
	public final ReferenceType getReferenceType(final Context context) {
		return delegate().getReferenceType(context);
	}

	@Override
	public final boolean isCatchAll() {
		return delegate().isCatchAll();
	}

	@Override
	public final void saveFormFieldProperties(final Context context, final GetPutProperty store) {
		delegate().saveFormFieldProperties(context, store);
	}

	@Override
	public final boolean entryLevelOnly() {
		return delegate().entryLevelOnly();
	}

	@Override
	public final List<? extends NewRelationship> parseNewRelationships(final Context context, final GetProperty formFieldStore) {
		return delegate().parseNewRelationships(context, formFieldStore);
	}

	@Override
	public final int getSpecificity() {
		return delegate().getSpecificity();
	}

	@Override
	public final EntryIterator getTargetOptions(final Context context, final Project currentSelectedProject) {
		// Depends on the project, yet always goes to the single delegate whatever project is
		// given.
		return delegate().getTargetOptions(context, currentSelectedProject);
	}

	@Override
	public final String getReferenceValue(final Reference ref) {
		return delegate().getReferenceValue(ref);
	}

	@Override
	public final List<? extends TractionId> getTargetIds(final Context context, final String input) {
		return delegate().getTargetIds(context, input);
	}

	@Override
	public final String getDefaultVerb() {
		return delegate().getDefaultVerb();
	}
}
