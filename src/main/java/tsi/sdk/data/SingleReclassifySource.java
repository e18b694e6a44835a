/*
 * Backs a tag-change form for one item of an entry. createInstance resolves the target item from
 * the form properties through getTarget. getValues fills the form store with the item's removable
 * labels and its project id. setValues reads the submitted values into remove and add sets,
 * applies them to a NewSingleReclassify operation and submits it. A lazily built operation builder
 * holds the label grouper and those two sets, and every readForm call clears and refills them.
 */
package tsi.sdk.data;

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
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.data.entry.EntryFormUtil;

/**
 * A change tags form data source for a single item of an entry.
 */
public final class SingleReclassifySource
extends AbstractDataSource
{
    
    /**
     * Wraps the target item; every id accessor derives from the item's TractionId, and getEntryId
     * strips the item part from it.
     */
    public static final class ReclassificationTarget
    {
        private final Item item;
        /**
         * Filled on first use and then reused for the life of this target, so later label or
         * permission changes are not seen.
         */
        private ImmutableSet<LabelName> currentLabelNames;
        
        /**
         * Private constructor; instances come only from getTarget, after the entry and permission
         * checks.
         */
        private ReclassificationTarget(Item item)
        {
            this.item = item;
        }

        public final Item getItem()
        {
            return item;
        }

        public final Entry getEntry()
        {
            return item.getEntry();
        }

        public final TractionId getId()
        {
            return item.getTractionId();
        }

        public final TractionId getEntryId()
        {
            return getId().removeItem();
        }

        public final Project getProject()
        {
            return getId().getProject();
        }

        public final int getItemId()
        {
            return getId().getId();
        }

        public final boolean isTitle()
        {
            return item.isTitle();
        }
        
        public final Set<LabelName> getCurrentRemovableLabelNames()
        {
            if (currentLabelNames == null) {
                currentLabelNames = ImmutableSet.copyOf(getCurrentRemovableLabelNamesIterator());
            }
            return currentLabelNames;
        }
        
        private final Iterator<LabelName> getCurrentRemovableLabelNamesIterator()
        {
            // Labels are taken in the order the label set returns them without sorting. Only
            // labels that the security manager allows this user to reclassify are kept.
            return item.getLabels().getAll(LabelSet.StandardSortOrder.NONE).stream()
                    .map(Label::getLabelName)
                    .filter(this::couldRemove)
                    .iterator();
        }
        
        private final boolean couldRemove(LabelName labelName)
        {
            return item.getEntry().getContext().getSecurityManager().checkReclassifyQ(labelName);
        }
    }
    
    /**
     * Inner class; it reads the outer source's target and form definition.
     */
    private final class NewSingleReclassifyOperationBuilder
    {
        private final LabelGrouper labelGrouper;
        
        /**
         * Insertion-ordered sets; a label named twice is removed or added only once.
         */
        private final Set<LabelName> removes;
        private final Set<LabelName> adds;
        
        private NewSingleReclassifyOperationBuilder(LabelGrouper labelGrouper)
        {
            this.removes = new LinkedHashSet<>();
            this.adds = new LinkedHashSet<>();
            this.labelGrouper = labelGrouper;
        }
        
        public final LabelGrouper getLabelGrouper()
        {
            return labelGrouper;
        }
        
        public final void readForm(GetProperty values)
        {
            // Cleared first, so repeated readForm calls on the same builder do not pile up
            // changes.
            removes.clear();
            adds.clear();
            if (labelGrouper != null) {
                labelGrouper.computeReclassify(getCurrentRemovableLabelNames(), values,
                        SingleReclassifySource.this::getFormFieldNamespaceForLabelNameBucket,
                        removes, adds);
            }
            
            // Runs after the grouper and receives the same remove and add sets.
            EntryFormUtil.applyTodoOrDoneAction(
                    target.getItem(), values,
                    SingleReclassifySource.this, removes, adds);
        }
        
        public final void applyToOperation(NewSingleReclassify recat) throws AuthenticationException
        {
            // Every change targets this single item id, and all removes are queued before any
            // adds.
            int itemId = target.getItemId();
            
            for (LabelName removed : removes) {
                recat.remove(itemId, removed);
            }
            for (LabelName added : adds) {
                recat.add(itemId, added);
            }
        }
        
        private final LabelNameBucket getBucketForField(String fieldName)
        {
            return getFormDefinition().getLabelNameBucketForField(fieldName);
        }

        
        private final Set<LabelName> getCurrentRemovableLabelNames()
        {
            return target.getCurrentRemovableLabelNames();
        }
        
        public final void populateForm(GetPutProperty values)
        {
            // Passes a mutable copy, because the cached label names are an ImmutableSet.
            EntryFormUtil.groupLabels(
                    getContext(), SingleReclassifySource.this, values, labelGrouper,
                    new LinkedHashSet<>(getCurrentRemovableLabelNames()), false);
        }
    }
    
    /**
     * Reads the entry's fqid from the form properties and fails with a MessageException if it is
     * missing. The item id falls back to 0 when absent. The method loads the entry, resolves the
     * item and checks reclassify permission before wrapping the item.
     */
    public static final ReclassificationTarget getTarget(Context context,
            FormDefinition definition,
            String fqidKey,
            String itemIdKey) throws AuthenticationException
    {
        GetProperty formProps = definition.getFormProperties().toReadOnly();
        if (!formProps.hasProperty(fqidKey)) {
            throw new MessageException("No target entry could be determined for this tag change form.");
        }
        long fqid = SimpleProperties.loadLong(formProps, fqidKey);
        TractionId_ entryId = Engine.atoms.getEntryId(fqid);
        
        int itemId = SimpleProperties.loadInt(formProps, itemIdKey, 0);
        
        try {
            Entry entry = context.getJournal().getEntry(entryId, context.createCleanJournalRequest());
            // Builds the item-level id from the entry id and the item number; a missing item
            // yields a readable message instead of a null target.
            Item item = entry.getItem(entryId.getItemId(itemId));
            if (item == null) {
                throw new MessageException(entryId + " does not have an item with ID " + itemId + ".");
            }
            
            // Permission is checked before a target exists; if this check throws, no target is
            // returned.
            context.getSecurityManager().checkReclassifyX((Project)null);
            
            return new ReclassificationTarget(item);
        }
        catch (EntryOutOfRangeException e) {
            throw new MessageException("No such entry " + entryId + ".");
        }
        catch (JournalException e) {
            Debug.logError(e, "Unexpected error attempting to load " + entryId + ".");
            throw new TractionRuntimeException("Failed to load the entry " + entryId + ".");
        }
    }
    
    public static final SingleReclassifySource createInstance(Context context,
            Configuration sourceFactoryConfig,
            FormDefinition definition,
            GetProperty formSourceConfig,
            String fqidKey,
            String itemIdKey) throws AuthenticationException
    {
        // getTarget runs before the constructor, so a source is never created without a loaded
        // item.
        ReclassificationTarget target = getTarget(context, definition,
                fqidKey, itemIdKey);
        
        return new SingleReclassifySource( context, sourceFactoryConfig, definition, formSourceConfig, target );
    }
    
    private final GetProperty formSourceConfig;
    private final ReclassificationTarget target;
    
    private LabelGrouper labelGrouper;
    /**
     * Created on first use by operationBuilder().
     */
    private NewSingleReclassifyOperationBuilder operationBuilder;
    
    /**
     * @param context the Traction Context from which this was created
     * @param sourceFactoryConfig the configuration of the factory that created this instance
     * @param definition the original form definition
     */
    private SingleReclassifySource( Context context,
            Configuration sourceFactoryConfig,
            FormDefinition definition,
            GetProperty formSourceConfig,
            ReclassificationTarget target )
    {
        super( context, sourceFactoryConfig, definition );
        this.formSourceConfig = formSourceConfig;
        this.target = target;
    }

    @Override
    public final boolean isReadOnly()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.DataSource#getValues(java.util.Map, com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public final void getValues(Map<String, String> defaultValues, GetPutProperty formStore)
    {
        GetProperty baseValues = EntryFormUtil.getFormValuesWithDefaults(
                getFormDefinition().getFormProperties().toReadOnly(), defaultValues, getCookieValues(), getPreferenceValues().toReadOnly(), formStore);
        
        // The builder reads values only when the store already holds some. populateForm below
        // builds the fields from the current removable labels, not from the remove and add sets.
        if (!formStore.isEmpty()) {
            operationBuilder().readForm(baseValues);
        }
        
        // The target's project id is stored as a string under "project".
        formStore.putProperty("project", NativeTypeConversion.intToString(target.getProject().getId()));
        
        operationBuilder().populateForm(formStore);
    }

    @Override
    public final void setValues(GetProperty values, GetPutProperty errors)
    {
        // Cookies and preferences are saved before the submit, so they persist even when the
        // submit fails.
        setCookieValues(values);
        setPreferenceValues(values);
        // Having no label changes is logged and ignored. Other failures are logged and reported
        // under "_entry" in errors, so a failed submit does not look like success to the caller.
        try {
            // The operation is created for the entry id; applyToOperation supplies the item id for
            // each label.
            NewSingleReclassify recat = ctx.getSdkFactory().createNewSingleReclassify(target.getEntryId());
            operationBuilder().readForm(values);
            operationBuilder().applyToOperation(recat);
            recat.submit();
        } catch (NoLabelChangesException e) {
            Debug.logWarning(Debug.forms, e, "No label changes to be performed.");
        } catch (AuthenticationException | JournalException | SubmitException e) {
            Debug.logWarning(Debug.forms, e, "Single reclassify operation failed");
            errors.putProperty("_entry", e.getMessage() != null ? e.getMessage() : "Single reclassify operation failed");
        }
    }

    // No dependent values
    @Override
    public Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName)
    {
        return Collections.emptyMap();
    }

    public final ReclassificationTarget getTarget()
    {
        return target;
    }
    
    public final LabelGrouper getLabelGrouper()
    {
        return operationBuilder().getLabelGrouper();
    }
    
    /**
     * Returns null when the definition has no label name buckets; the builder then skips label
     * grouping.
     */
    private final LabelGrouper createLabelGrouper()
    {
        List<LabelNameBucket> useBuckets = definition.getLabelNameBuckets();
        if (useBuckets.isEmpty()) {
            return null;
        }
        return new LabelGrouper_(ctx, useBuckets, target.getProject());
    }
    
    
    /**
     * The builder is created once and reused by getValues, setValues and getLabelGrouper, so they
     * all share its grouper and sets.
     */
    private final NewSingleReclassifyOperationBuilder operationBuilder()
    {
        if (operationBuilder == null) {
            operationBuilder = createOperationBuilder();
        }
        return operationBuilder;
    }
    
    private final NewSingleReclassifyOperationBuilder createOperationBuilder()
    {
        return new NewSingleReclassifyOperationBuilder(createLabelGrouper());
    }
    
    private final Collection<LabelName> getParsedLabelNames(String rsFormatted)
    {
        try {
            return ImmutableSet.copyOf(ctx.getRapidSelector().parseLabelNames(rsFormatted, target.getProject()));
        } catch (UnrecognizedLabelException e) {
            throw TractionRuntimeException.fromException(e);
        }
    }
}
