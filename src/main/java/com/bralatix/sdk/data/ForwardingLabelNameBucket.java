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
import java.util.SequencedSet;

/**
 * A {@link LabelNameBucket ForwardingLabelNameBucket} is a {@link LabelNameBucket} that forwards some, or all,
 * methods calls to another {@link LabelNameBucket} returned by the method {@link #delegate()}.<br>
 * Most {@link LabelNameBucket} types that use multiple sub-buckets can be expressed this way.
 */
public abstract class ForwardingLabelNameBucket extends LabelNameBucket {
	/**
	 * The bucket's own configuration is used only after bootstrapping; see getConfiguration.
	 */
	public ForwardingLabelNameBucket(Configuration config) {
		super(config);
	}
	
	/**
	 *  @return the delegate {@link LabelNameBucket} that this {@link ForwardingLabelNameBucket}
	 * uses to implement most (any it chooses not to override) LabelNameBucket methods.
	 */
	protected abstract LabelNameBucket delegate();
	
	/**
	 * returns the delegate to use for the provided <code>Project</code>; by default this is
	 * {@link #delegate()} and the {@link Project} parameter is not used at all.
	 */
	protected LabelNameBucket delegate(Project currentlySelectedProject) {
		// Override this to pick a delegate per project; methods given a Project route through
		// here.
		return delegate();
	}
	
	/**
	 * Calls delegate(), so the delegate must be available whenever this is printed.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		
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
	public Configuration getConfiguration() {
		// Before bootstrapping is ready, the delegate's configuration is used instead.
		if( BootstrapConfiguration.getInstanceIfReady() != null){
			return super.getConfiguration();
		}else{
			return delegate().getConfiguration();
		}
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
	public boolean matches(Context context, LabelName labelNameToCompare, Project currentlySelectedProject) {
		// Routed by project, unlike display and save methods, which always use the default
		// delegate.
		return delegate(currentlySelectedProject).matches(context, labelNameToCompare, currentlySelectedProject);
	}

	@Override
	public String getLabelNameDisplayText(LabelName labelName, CJournalRequest requestForContext) {
		return delegate().getLabelNameDisplayText(labelName, requestForContext);
	}

	@Override
	public String getLabelNameLocalDisplayText(LabelName labelName, CJournalRequest requestForContext) {
		return delegate().getLabelNameLocalDisplayText(labelName, requestForContext);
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
	public void saveFormFieldProperties(Context context, GetPutProperty formFieldStore) {
		delegate().saveFormFieldProperties(context, formFieldStore);
	}
	
	@Override
	public LabelNameIterator getLabelNamesForFormFieldOptions(Context context, Project project) {
		return delegate(project).getLabelNamesForFormFieldOptions(context, project);
	}

	@Override
	public LabelNameIterator getLabelNames(Context context, Project project) {
		return delegate(project).getLabelNames(context, project);
	}

	@Override
	public List<? extends LabelName> loadFromFormField(Context context, GetProperty formFieldStore, Project project) {
		return delegate(project).loadFromFormField(context, formFieldStore, project);
	}

	@Override
	public SequencedSet<? extends LabelName> getLabelNames(Context context, String id, Project project) {
		return delegate(project).getLabelNames(context, id, project);
	}

	@Override
	public void saveToFormField(Context context, Collection<? extends LabelName> labelNames, GetPutProperty fieldStore) {
		// Always uses the default delegate, even if other methods chose a per-project one.
		delegate().saveToFormField(context, labelNames, fieldStore);
	}

	@Override
	public int getSpecificity() {
		return delegate().getSpecificity();
	}

	
	
}
