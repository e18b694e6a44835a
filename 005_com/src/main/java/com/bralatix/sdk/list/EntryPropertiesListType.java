package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides common functionality for lists types whose order is stored
 * in the properties of their "owning" entries.
 * 
 * <h3>Configuration properties</h3>
 * <p>The following configuration properties are supported by this
 * list type in addition to the configuration properties provided by
 * {@link AbstractConfiguredListType}:
 * <p>
 *  
 * <dl>
 * 
 * <dt>property_namespace</dt>
 * <dd>The namespace of the entry properties from which the order of the list
 *     will be loaded and to which changes to the order will be saved.
 *     (Defaults to the name of the list type.)</dd>
 * 
 * </dl>
 * 
 */
@Beta
public class EntryPropertiesListType extends AbstractConfiguredListType {
    
    /**
     * Configuration key naming the namespace for the order properties; when it is absent or blank
     * after trimming, getOrderBasePropertyName() falls back to the list type's name.
     */
    protected static final String
        PROP_NAME_PROPERTY_NAMESPACE = "property_namespace";
    
    /**
     * Parses a stored ID and maps any negative value to null, so getOrderImpl drops it. For
     * example, "42" becomes 42, "-1" becomes null, and the result of STRING2LONG is passed through
     * unchanged otherwise.
     */
    protected static final Function<String, Long>
        STRING_TO_CANDIDATE_FQID =
            NativeTypeConversion.STRING2LONG
                .andThen(fqidObj ->
                    (fqidObj < 0L) ? null : fqidObj
                );

    // Computed by setConfiguration()
    private volatile String entryPropNamespace;

    public EntryPropertiesListType(Configuration config) {
        super(config);
        // Default no-arg constructor.
    }
    
    /**
     * Builds a converter that keeps only IDs the context may read. Long.MIN_VALUE is the
     * parse-failure marker, so a stored value equal to it is dropped as well.
     */
    private static final Function<String, Long> stringToVisibleEntryFqid(Context context) {
        return fqidStr -> {
            long fqid = NativeTypeConversion.stringToLong(fqidStr, Long.MIN_VALUE);
            if (fqid == Long.MIN_VALUE) {
                return null;
            }
            // A TractionId is built for every parsed value so that the read check runs on the same
            // ID that is returned.
            TractionId id = context.getSdkFactory().createTractionId(context, fqid);
            return (context.getSecurityManager().checkReadQ(id)) ? id.getFqid() : null;
        };
    }

    /**
     * Runs the superclass checks first so that all of their errors get printed, even though this
     * method adds a check of its own.
     */
    @Override
     public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        boolean superProblem = super.validateConfiguration(config, errorStream);
        boolean problem;
        
        // Uses the same default as the class documentation, the configuration name, so a missing
        // property only fails when that name is itself blank.
        final String ns =
            SimpleProperties.loadString(config, PROP_NAME_PROPERTY_NAMESPACE, config.getName());
        if (StringUtils.isBlank(ns)) {
            problem = true;
            errorStream.println("The " + PROP_NAME_PROPERTY_NAMESPACE + " property must not be empty/whitespace.");
        }
        else {
            problem = false;
        }
        
        // The result is true when a problem was found, in either the superclass or here.
        return (superProblem || problem);
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Keeps null rather than a blank string, so getOrderBasePropertyName() can tell "unset"
        // apart from a value and fall back to getName().
        entryPropNamespace = StringUtils.trimToNull(config.getProperty(PROP_NAME_PROPERTY_NAMESPACE));
    }

    /**
     * Returns the base name of the entry properties in which the order of
     * this list's entries is stored in the owning entry.
     * <p>
     * The value returned by this method is the <tt>order</tt> name within the
     * namespace given by the <tt>property_namespace</tt> configuration property,
     * or by the list type's name if that property is not set.  Subclasses
     * may override this method, but, if so, such overrides must return
     * the same value.
     */
    @Override
    public String getOrderBasePropertyName() {
        // For example, a namespace "tasks" gives ns("tasks", "order"). If entryPropNamespace is
        // null, the type name is used instead.
        return SimplePropertyNameMapper.ns(
            Objects.toString(entryPropNamespace, getName()), "order");
    }

    /**
     * {@inheritDoc}
     * This method implementation returns whether this list's owning entry can be edited in the
     * current context.
     * 
     * <p><b>Important!!</b>  This method may be called with a list context for a list other than this list.</p>
     */    
     @Override
     public final boolean checkEditListOrderQ(Context context, ListContext listContext) {
        // The check goes against listContext's own owning entry, not this type's, because the
        // context may belong to another list.
        return context.getSecurityManager().checkEditQ(
                listContext.getTractionId(context));
    }    

    /**
     * {@inheritDoc}
     * This method implementation ensures that this list's owning entry can be edited in the current
     * context.
     * 
     * <p><b>Important!!</b>  This method may be called with a list context for a list other than this list.</p>
     */    
     @Override
     public final void checkEditListOrderX(Context context,
             ListContext listContext) throws AuthenticationException {
         // Same target as checkEditListOrderQ; it fails by throwing instead of returning false.
         context.getSecurityManager().checkEditX(
                 listContext.getTractionId(context));
     }

    /**
     * {@inheritDoc}
     * <p>
     * This method implementation loads the order from the properties of
     * the entry owning this list, using the list type's namespace (see
     * {@link #getOrderBasePropertyName()}) and the list's ID
     * (see {@link ListContext#getId()}).  The order is filtered so that
     * it only contains non-negative IDs.
     * 
     * <p><b>Important!!</b>  This method may be called with a list context for a list other than this list.</p>
     */
     @Override
     public final List<Long> getOrder(Context context,
             ListContext listContext) {
         // Order and separator order differ only in the property name they read, and both drop
         // negative or unparsable IDs.
         return getOrderImpl(context, listContext,
             getOrderPropertyName(listContext.getId()),
             STRING_TO_CANDIDATE_FQID);
     }

    /**
     * {@inheritDoc}
     * <p>
     * This method implementation loads the separator order from the properties of
     * the entry owning this list, using the list type's namespace (see
     * {@link #getOrderBasePropertyName()}) and the list's ID
     * (see {@link ListContext#getId()}).  The order is filtered so that
     * it only contains non-negative IDs.
     * 
     * <p><b>Important!!</b>  This method may be called with a list context for a list other than this list.</p>
     */
     @Override
     public final List<Long> getSeparatorOrder(Context context,
             ListContext listContext) {
         return getOrderImpl(context, listContext,
             getSeparatorOrderPropertyName(listContext.getId()),
             STRING_TO_CANDIDATE_FQID);
     }

    /**
     * {@inheritDoc}
     * <p>
     * This method implementation stores the order in the properties of
     * the entry owning this list, using the list type's namespace (see
     * {@link #getOrderBasePropertyName()}) and the list's ID
     * (see {@link ListContext#getId()}).
     * <p>
     * <b>Important!</b>  This method assumes that the caller previously
     * ensured that the current context is authorized to edit this
     * relationship's owning entry.
     */
     @Override
     protected final void setOrderImpl(Context context, ListContext list,
             List<Long> newOrder)
     throws AuthenticationException, AdminOperationException {
        // The i18n key tags the commit so order edits can be told apart from separator edits in
        // the entry's history.
        setOrderImpl(context, list, newOrder,
                getOrderPropertyName(list.getId()),
                "entry_list_order_members_edit_description");
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method implementation stores the separator order in the properties of
     * the entry owning this list, using the list type's namespace (see
     * {@link #getOrderBasePropertyName()}) and the list's ID
     * (see {@link ListContext#getId()}).
     * <p>
     * <b>Important!</b>  This method assumes that the caller previously
     * ensured that the current context is authorized to edit this
     * relationship's owning entry.
     */
     @Override
     protected final void setSeparatorOrderImpl(Context context, ListContext list,
             List<Long> newOrder)
     throws AuthenticationException, AdminOperationException {
        setOrderImpl(context, list, newOrder,
                getSeparatorOrderPropertyName(list.getId()),
                "entry_list_order_separator_edit_description");
    }


    /**
     * {@inheritDoc}
     * This method implementation simply delegates to the superclass.
     */
    @Override
    public final ListContext createListContext(Scope scope) {
        // Overridden only so it can be made final; subclasses cannot change how scope-based
        // contexts are built.
        return super.createListContext(scope);
    }

    @Override
    public ListContext createListContext(Context context,
            Supplier<? extends Entry> getEntry,
            Supplier<CJournalRequest> getJrequest,
            Supplier<? extends User> getUser) {
        // Returns no list context when there is no entry, or when the entry is a preview without
        // updates.
        final Entry entry = getEntry.get();
        if (entry == null || (entry.isPreview() && !entry.hasUpdates())) {
            return null;
        }
        // The list ID is the owning entry's FQID written in decimal. The order and separator
        // property names are derived from that ID.
        return context.getSdkFactory().createListContext(this, String.valueOf(entry.getTractionId().getFqid()));
    }

    /**
     * {@inheritDoc}
     * This default implementation returns ListType.OwningEntityType.ENTRY.
     * Subclasses may override this method to augment or replace the default
     * implementation.  In this class, however, a subclass's override's super call
     * must return ListType.OwningEntityType.ENTRY.
     */
    @Override
    protected OwningEntityType getDefaultOwningEntityType() {
        return OwningEntityType.ENTRY;
    }

    /**
     * Processes this list's order from the properties of
     * the entry owning this list, using the list type's namespace (see
     * {@link #getOrderBasePropertyName()}) and the list's ID
     * (see {@link ListContext#getId()}).
     * <p>
     * <b>Important!</b>  This method assumes that the caller previously
     * ensured that the current context is authorized to view this
     * list's owning entry.
     * 
     * @param context        the current context
     * @param listContext    the list context for this list
     * @param propName       the name of the entry property containing the comma delimited list of FQIDs
     * @param toFqid         converts a string from the list into an FQID or null
     */
    private final List<Long> getOrderImpl(Context context, ListContext listContext, String propName, Function<String, Long> toFqid) {
        
        // Authentication failures here end the view after a login prompt, and journal failures
        // become unchecked exceptions.
        final GetProperty props = getEntryProperties(context, listContext);
        final List<String> rawIds = SimpleProperties.loadList(props, propName);
        // Nulls from toFqid are filtered out, so a malformed or negative element simply disappears
        // and leaves no gap. An empty property yields an empty list.
        return rawIds.stream().map(toFqid)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());  // NOT same as toList...
    }    

    /**
     * Locates the entry whose entry properties contain the data about this list's order or membership.
     * <p>
     * <b>Important!</b>  This method assumes that the caller previously
     * ensured that the current context is authorized to edit this
     * list's owning entry.
     * 
     * @param context        the current context
     * @param listContext    the list context for this list
     */
   private final GetProperty getEntryProperties(Context context,
            ListContext listContext) {
        // A clean journal request is used so filters on the caller's request cannot hide the
        // owning entry.
        try {
            return context.getJournal()
                .getEntry(listContext.getTractionId(context),
                    context.createCleanJournalRequest()).getProperties();
        }
        catch (AuthenticationException ex) {
            // The login prompt is sent before ViewCompleteException, which ends the current view
            // instead of returning.
            TractionSecurityException.sendLoginPrompt(ex, context);
            throw new ViewCompleteException();
        }
        catch (JournalException ex) {
            throw new TractionRuntimeException(ex);
        }
    }


    /**
     * Implements {@link #setOrderImpl(Context, ListContext, List)}
     * and {@link #setSeparatorOrderImpl(Context, ListContext, List)}.
     * This method assumes the caller has already verified that the
     * current context is authorized to access the properties
     * of this relationship's owning entry.
     * 
     * @param context          the current context
     * @param listContext      the list context for this list
     * @param newOrder         the new order, not null
     * @param entryPropName    the name of the property in which to save the order
     * @param commentI18nResource
     *                         the i18n resource for the comment with which the
     *                         update is to be tagged
     */
    private final void setOrderImpl(Context context, ListContext listContext,
            List<Long> newOrder, String entryPropName,
            String commentI18nResource) {
        // The list is staged first, then the edit description; both are committed together in the
        // single commit below.
        final PropStore props = getEntryPropStore(context, listContext);
        SimpleProperties.saveList(
            props, entryPropName, newOrder, 1, true);
        // Now we need to create an update and submit it.
        props.putProperty("edit_desc", i18n.core(
                commentI18nResource,
                listContext.getType().getShortDisplayName()));
        // A result of 1 is treated as a failed commit; any other value counts as success.
        final int result = props.commitChanges(
                context.getSdkFactory().createAdminRecord());
        if (result == 1) {
            throw new MessageException("Failed to commit changes.");
        }
    }

    /**
     * Returns an instance of a class that implements {@link PropStore}
     * that can be used to store updates to the properties of this
     * relationship's owning entry.
     * <p>
     * <b>Warning!</b>  This method assumes that the current context
     * is authorized to edit the properties of this relationship's
     * owning entry.
     * 
     * @param context        the current context
     * @param listContext    the list context for this list
     */
    private final PropStore getEntryPropStore(Context context,
            ListContext listContext) {
        // The false flag is passed through to the SDK factory as given.
        try {
            return context.getSdkFactory().getEditableEntryProperties(
                context, listContext.getTractionId(context), false);
        }
        catch (AuthenticationException ex) {
            // Handled the same way as in getEntryProperties: a login prompt is sent, then the view
            // ends.
            TractionSecurityException.sendLoginPrompt(ex, context);
            throw new ViewCompleteException();
        }
    }

}
