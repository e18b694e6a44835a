/*
 * Backs a form that changes the labels on one item of an entry. The static getTarget finds the
 * entry and item from the form definition's properties, and each source keeps that target for its
 * lifetime. To show the form, getValues writes the project id and the item's current label names
 * into the form store, first reading any submitted values into the operation builder. On submit,
 * setValues reads the values into the builder, which works out which labels to remove and add,
 * copies them onto a NewSingleReclassify operation and submits it. The builder and its label
 * grouper are created lazily once per source and shared by getValues, setValues and
 * getLabelGrouper.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.data.entry.EntryFormUtil;

/**
 * DataSource for a form which changes the labels of a single item of an entry.
 */
public final class SingleReclassifySource extends AbstractDataSource {
	
	
	/**
	 * Wraps the item being reclassified and derives its entry, project and ids from the item's
	 * TractionId; the removable label names are computed on first request and cached.
	 */
	public static final class ReclassificationTarget {
		private final Item item;
		/**
		 * Null until getCurrentRemovableLabelNames first runs, then an immutable snapshot, so
		 * later label changes on the item are not seen through this target.
		 */
		private ImmutableSet<LabelName> currentLabelNames;
		
		private ReclassificationTarget(Item item) {
			this.item = item;
		}
		
		public final Item getItem() {
			return item;
		}
		
		public final Entry getEntry() {
			return item.getEntry();
		}
		
		public final TractionId getId() {
			return item.getTractionId();
		}
		
		public final TractionId getEntryId() {
			// removeItem drops the item part of the id, giving the containing entry's id, which
			// setValues uses to create the reclassify operation.
			return getId().removeItem();
		}
		
		public final Project getProject() {
			return getId().getProject();
		}
		
		public final int getItemId() {
			return getId().getId();
		}
		
		public final boolean isTitle() {
			return item.isTitle();
		}
		
		/**
		 * Keeps only labels for which the security manager's checkReclassifyQ passes, in the
		 * unsorted (NONE) order of the item's label set.
		 */
		public final Set<LabelName> getCurrentRemovableLabelNames() {
			if (currentLabelNames == null) {
				currentLabelNames = ImmutableSet.copyOf(getCurrentRemovableLabelNamesIterator());
			}
			return currentLabelNames;
		}
		
		private final Iterator<LabelName> getCurrentRemovableLabelNamesIterator() {
			return item.getLabels().getAll(LabelSet.StandardSortOrder.NONE).stream().map(Label::getLabelName).filter(this::couldRemove).iterator();
		}
		
		private final boolean couldRemove(LabelName labelName) {
			return item.getEntry().getContext().getSecurityManager().checkReclassifyQ(labelName);
		}
		
	}
	
	/**
	 * Holds the label changes computed from form values; readForm must run before
	 * applyToOperation, which only copies what readForm stored.
	 */
	private final class NewSingleReclassifyOperationBuilder {
		
		private final LabelGrouper labelGrouper;
		/**
		 * LinkedHashSet keeps the computed order and drops duplicates, so each label name is
		 * removed or added at most once.
		 */
		private final Set<LabelName> removes = new LinkedHashSet<>();
		private final Set<LabelName> adds = new LinkedHashSet<>();
		
		private NewSingleReclassifyOperationBuilder(LabelGrouper labelGrouper) {
			this.labelGrouper = labelGrouper;
		}
		
		public final LabelGrouper getLabelGrouper() {
			return labelGrouper;
		}
		
		public final void readForm(GetProperty values) {
			// Clearing first makes a repeated readForm replace earlier results instead of adding
			// to them.
			removes.clear();
			adds.clear();
			if (labelGrouper != null) {
				labelGrouper.computeReclassify(getCurrentRemovableLabelNames(), values, SingleReclassifySource.this::getFormFieldNamespaceForLabelNameBucket, removes, adds);
			}
			EntryFormUtil.applyTodoOrDoneAction(target.getItem(), values, SingleReclassifySource.this, removes, adds);
		}
		
		public final void applyToOperation(NewSingleReclassify recat) throws AuthenticationException {
			final int itemId = target.getItemId();
			// Removals are put on the operation before additions.
			for (LabelName r : removes) {
				recat.remove(itemId, r);
			}
			for (LabelName a : adds) {
				recat.add(itemId, a);
			}
		}
		
		protected final LabelNameBucket getBucketForField(String fieldName) {
			return getFormDefinition().getLabelNameBucketForField(fieldName);
		}
		
		protected final Set<LabelName> getCurrentRemovableLabelNames() {
			return target.getCurrentRemovableLabelNames();
		}
		
		public final void populateForm(GetPutProperty values) {
			// Passes a fresh LinkedHashSet copy rather than the cached immutable set.
			EntryFormUtil.groupLabels(getContext(), SingleReclassifySource.this, values, labelGrouper, new LinkedHashSet<>(getCurrentRemovableLabelNames()), false);
		}
		
	}
	
	protected final GetProperty formSourceConfig;
	protected final ReclassificationTarget target;
	private LabelGrouper labelGrouper;
	private NewSingleReclassifyOperationBuilder operationBuilder;
	
	/**
	 * Reads the entry id from the property under fqidKey and the item id under itemIdKey, with the
	 * item id defaulting to 0 when absent. Throws MessageException when fqidKey is missing, the
	 * entry is out of range, or the entry has no such item; other journal errors are logged and
	 * rethrown as TractionRuntimeException.
	 */
	public static final ReclassificationTarget getTarget(final Context context, final FormDefinition definition, final String fqidKey, final String itemIdKey) throws AuthenticationException {
		GetProperty formProps = definition.getFormProperties().toReadOnly();
		if (!formProps.hasProperty(fqidKey)) {
			throw new MessageException("No target entry could be determined for this tag change form.");
		}
		final long fqid = SimpleProperties.loadLong(formProps, fqidKey);
		// Turns the stored long into an entry TractionId_, from which the item id is built below.
		final TractionId_ entryId = Engine.atoms.getEntryId(fqid);
		final int itemId = SimpleProperties.loadInt(formProps, itemIdKey, 0);
		try {
			final Entry entry = context.getJournal().getEntry(entryId, context.createCleanJournalRequest());
			final Item item = entry.getItem(entryId.getItemId(itemId));
			if (item == null) {
				throw new MessageException(entryId + " does not have an item with ID " + itemId + ".");
			}
			/*
			 * Require only the general X permission to be able to re-classify.
			 */
			context.getSecurityManager().checkReclassifyX((Project)null);
			return new ReclassificationTarget(item);
		} catch (EntryOutOfRangeException e) {
			throw new MessageException("No such entry " + entryId + ".");
		} catch (JournalException e) {
			Debug.logError(e, "Unexpected error attempting to load " + entryId + ".");
			throw new TractionRuntimeException("Failed to load the entry " + entryId + ".");
		}
	}
	
	/**
	 * Resolves the target before construction, so each instance is built only around an item that
	 * was found and loaded.
	 */
	public static final SingleReclassifySource createInstance(Context context, Configuration sourceFactoryConfig, final FormDefinition definition, final GetProperty formSourceConfig, final String fqidKey, final String itemIdKey) throws AuthenticationException {
		final ReclassificationTarget target = getTarget(context, definition, fqidKey, itemIdKey);
		return new SingleReclassifySource(context, sourceFactoryConfig, definition, formSourceConfig, target);
	}
	
	protected SingleReclassifySource(Context context, Configuration sourceFactoryConfig, FormDefinition definition, final GetProperty formSourceConfig, final ReclassificationTarget target) {
		super(context, sourceFactoryConfig, definition);
		this.formSourceConfig = formSourceConfig;
		this.target = target;
	}
	
	@Override
    public final boolean isReadOnly() {
	    return false;
    }
	
	@Override
	public final void getValues(final Map<String,String> defaultValues, final GetPutProperty formStore) {
		final GetProperty baseValues = EntryFormUtil.getFormValuesWithDefaults(getFormDefinition().getFormProperties().toReadOnly(),
		                                                                       defaultValues,
		                                                                       getCookieValues(),
		                                                                       getPreferenceValues().toReadOnly(),
		                                                                       formStore);
		// An empty store means the form is being shown for the first time, so there are no
		// submitted values to read.
		if (!formStore.isEmpty()) {
			// if form has been submitted, read state from the target element
			operationBuilder().readForm(baseValues);
		}
		// The target's project id is stored as a string under "project".
		formStore.putProperty("project", NativeTypeConversion.intToString(target.getProject().getId()));
		// regardless of how data has been submitted or not, populate the listed label names
		operationBuilder().populateForm(formStore);
	}

	@Override
	public final void setValues(final GetProperty values, final GetPutProperty errors) {
		setCookieValues(values);
		setPreferenceValues(values);
		try {
			// Any exception from create, readForm, apply or submit that is one of the caught types
			// is handled below.
			final NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(target.getEntryId(), context);
			operationBuilder().readForm(values);
			operationBuilder().applyToOperation(recat);
			// NoLabelChangesException is only logged and adds nothing to errors, so submitting a
			// form without label changes is not reported as a failure.
			recat.submit();
		} catch (NoLabelChangesException e) {
			Debug.logWarning(Debug.forms, e, "No label changes to be performed.");
		} catch (AuthenticationException | JournalException | SubmitException e) {
			Debug.logWarning(Debug.forms, e, "Single reclassify operation failed");
			// Falls back to a fixed message when the exception carries none.
			errors.putProperty("_entry", e.getMessage() != null ? e.getMessage() : "Single reclassify operation failed");
		}
	}

	@Override
	public final String getDraftDisplayTitle(GetProperty formValues) {
		// we never do drafts
		return null;
	}

	@Override
	public final PersonalDraftType getDraftType(GetProperty formValues) {
		// we never do drafts
		return null;
	}

	@Override
	public Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
		// No field's value depends on another, so nothing is ever recomputed.
		return ImmutableMap.of();
	}

	public final ReclassificationTarget getTarget() {
		return target;
	}
	
	public final LabelGrouper getLabelGrouper() {
		// May build the operation builder, and with it the label grouper, on first call.
		return operationBuilder().getLabelGrouper();
	}
	
	/**
	 * @return a new LabelGrouper for the label name buckets of this form, or <code>null</code>
	 *         if the form defines no buckets
	 */
	protected LabelGrouper createLabelGrouper() {
		final List<LabelNameBucket> useBuckets = definition.getLabelNameBuckets();
		if (useBuckets.isEmpty()) {
			// if there are no buckets to use at all, then there is no way we can classify
			return null;
		}
		// The grouper resolves labels within the target's project.
		return new LabelGrouper_(context, useBuckets, target.getProject());
	}
	
	private final NewSingleReclassifyOperationBuilder operationBuilder() {
		// Caching the builder means createLabelGrouper runs at most once per source.
		if (operationBuilder == null) {
			operationBuilder = createOperationBuilder();
		}
		return operationBuilder;
	}
	
	private final NewSingleReclassifyOperationBuilder createOperationBuilder() {
		return new NewSingleReclassifyOperationBuilder(createLabelGrouper());
	}
	
	private final Collection<LabelName> getParsedLabelNames(final String rsFormatted) {
		try {
			// Parses a rapid selector string into label names of the target's project; an
			// unrecognized label becomes an unchecked TractionRuntimeException.
			return ImmutableSet.copyOf(context.getRapidSelector().parseLabelNames(rsFormatted, target.getProject()));
		} catch (UnrecognizedLabelException e) {
			throw TractionRuntimeException.fromException(e);
		}
	}

}
