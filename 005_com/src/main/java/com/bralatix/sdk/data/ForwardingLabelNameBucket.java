/*
 * Wraps another label-name bucket and answers nearly every bucket query by calling the same method
 * on it. Subclasses supply the wrapped bucket through delegate(), and may override
 * delegate(Project) to choose a different bucket for each project. The project-taking calls
 * (matching, listing label names, form-field options and loading from a form field) go through
 * that overload, while the rest use delegate(). The configuration, toString and bucket name come
 * from the wrapper itself. The inherited asLabelPredicate and asLabelNamePredicate call matches,
 * so they too end up matching through delegate(project).
 */
package com.bralatix.sdk.data;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Collection;
import java.util.List;

/**
 * A view over and around an existing bucket instance that forwards its
 * behaviour to the underlying "real" bucket, with the ability for subclasses
 * to provide different values for various properties.
 */
public abstract class ForwardingLabelNameBucket extends LabelNameBucket {
	/**
	 * Every forwarded call dereferences this result at once, so a null here fails with a
	 * NullPointerException at the first query.
	 */
	protected abstract LabelNameBucket delegate();

	/**
	 * Returns the delegate bucket to be used for the given project.
	 * Default behavior is the same as {@link #delegate()}.
	 *
	 * @param project Project that will be used.
	 * @return Delegate bucket.
	 */
	protected LabelNameBucket delegate(final Project project) {
		return delegate();
	}

	@Override
	public String toString() {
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
	public Configuration getConfiguration() {
		// Once the bootstrap configuration is ready, the wrapper's own configuration from the
		// superclass is returned; before that, calls read the delegate's configuration instead.
		if ( BootstrapConfiguration.getInstanceIfReady() != null ){
			return super.getConfiguration();
		}

		return delegate().getConfiguration();
	}

	@Override
	public String getType() {
		return delegate().getType();
	}

	@Override
	public boolean supportsMultipleValues() {
		return delegate().supportsMultipleValues();
	}

	@Override
	public boolean matches(final Context context, final LabelName necessaryTag, final Project project) {
		// Going through delegate(project) lets a subclass route matching for each project to a
		// different bucket; the project is passed on unchanged, including null.
		return delegate(project).matches(context, necessaryTag, project);
	}

	@Override
	public String getLabelNameDisplayText(final LabelName labelName, final CJournalRequest jrequest) {
		return delegate().getLabelNameDisplayText(labelName, jrequest);
	}

	@Override
	public String getLabelNameLocalDisplayText(final LabelName labelName, final CJournalRequest jrequest) {
		return delegate().getLabelNameLocalDisplayText(labelName, jrequest);
	}

	@Override
	public boolean isSystem() {
		return delegate().isSystem();
	}

	@Override
	public boolean isCatchAll() {
		return delegate().isCatchAll();
	}

	@Override
	public void saveFormFieldProperties(final Context context, final GetPutProperty store) {
		delegate().saveFormFieldProperties(context, store);
	}

	@Override
	public LabelNameIterator getLabelNamesForFormFieldOptions(final Context context, final Project currentlySelectedProject) {
		return delegate(currentlySelectedProject).getLabelNamesForFormFieldOptions(context, currentlySelectedProject);
	}

	@Override
	public LabelNameIterator getLabelNames(final Context context, final Project project) {
		// The inherited one-argument getLabelNames(ctx) calls this with a null project, so
		// delegate(Project) receives null in that case; the default implementation ignores its
		// argument.
		return delegate(project).getLabelNames(context, project);
	}

	@Override
	public List<? extends LabelName> loadFromFormField(final Context context, final GetProperty store, final Project project) {
		// The whole form-field load is forwarded, so the comma, space and semicolon splitting in
		// the superclass's loadFromFormField does not run here; the chosen delegate's own parsing
		// applies.
		return delegate(project).loadFromFormField(context, store, project);
	}

	@Override
	public List<? extends LabelName> getLabelNames(final Context context, final String input, final Project project) {
		return delegate(project).getLabelNames(context, input, project);
	}

	@Override
	public void saveToFormField(final Context context, final Collection<? extends LabelName> names, final GetPutProperty fieldStore) {
		// Saving takes no project, so it always uses delegate() rather than delegate(Project).
		delegate().saveToFormField(context, names, fieldStore);
	}

	@Override
	public int getSpecificity() {
		return delegate().getSpecificity();
	}
}
