/*
 * Stores each list's member order and separator order as properties on the entry that owns the
 * list, and lists of this type are owned by entries unless configured otherwise. Reads load a list
 * of strings from the owning entry's properties, keep only values that parse to non-negative
 * longs, and throw a ViewCompleteException after a login prompt when access is denied. Writes open
 * the entry's editable property store, save the new list with a localized edit description, and
 * commit it as an admin record. Permission to edit the order follows edit rights on the owning
 * entry. A list context is keyed by the entry's fqid, and none is created for a missing entry or
 * for a preview without updates.
 */
package com.bralatix.sdk.list;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewCompleteException;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class EntryPropertiesListType  extends AbstractConfiguredListType
{
    /**
     * A required configuration property. Its trimmed value names the namespace used for the order
     * property names.
     */
    protected static final String PROP_NAME_PROPERTY_NAMESPACE =
            "property_namespace";

    /**
     * Negative numbers become null and are then dropped by getOrderImpl. For example, "42" maps to
     * 42 and "-5" is discarded.
     */
    protected static final Function<String, Long> STRING_TO_CANDIDATE_FQID = NativeTypeConversion.STRING2LONG
            .andThen(fqidObj -> {
                if (fqidObj < 0L) {
                    return null;
                } else {
                    return fqidObj;
                }
            });

    /**
     * Gives null for text that does not parse and for an fqid the current user cannot read.
     * Otherwise it returns the fqid.
     */
    private static final Function<String,Long> stringToVisibleEntryFqid(
                                                    final Context context)
    {
        return fqidStr -> {
            long fqid =
                    NativeTypeConversion.stringToLong(fqidStr, Long.MIN_VALUE);

            // Long.MIN_VALUE is passed to stringToLong as the fallback and is read here as "not a
            // number".
            if (fqid == Long.MIN_VALUE) {
                return null;
            }

            TractionId id = context.getSdkFactory().createTractionId(fqid);
            if (context.getSecurityManager().checkReadInModeQ(id)) {
                return id.getFqid();
            }
            return null;
        };
    }

    private final String entryPropNamespace;

    public EntryPropertiesListType(Configuration config)
    {
        super(config);
        entryPropNamespace =
                getRequiredNonBlankProperty(
                        config,
                        PROP_NAME_PROPERTY_NAMESPACE).trim();
    }

    @Override
    public String getOrderBasePropertyName()
    {
        return SimplePropertyNameMapper.ns(
                Objects.toString(entryPropNamespace, getName()), "order");
    }

    @Override
    public final boolean checkEditListOrderQ(
            Context context,
            ListContext listContext)
    {
        // Permission to edit the order is edit permission on the entry identified by the list's
        // traction id.
        return context.getSecurityManager().checkEditQ(
                listContext.getTractionId(context));
    }

    @Override
    public final void checkEditListOrderX(
                            Context context,
                            ListContext listContext)
        throws AuthenticationException
    {
        context.getSecurityManager().checkEditX(
                listContext.getTractionId(context));
    }

    @Override
    public final List<Long> getOrder(
                                Context context,
                                ListContext listContext)
    {
        return getOrderImpl(
                context,
                listContext,
                getOrderPropertyName(listContext.getId()),
                STRING_TO_CANDIDATE_FQID);
    }

    @Override
    public final List<Long> getSeparatorOrder(
                                Context context,
                                ListContext listContext)
    {
        return getOrderImpl(
                context,
                listContext,
                getSeparatorOrderPropertyName(listContext.getId()),
                STRING_TO_CANDIDATE_FQID);
    }

    @Override
    protected final void setOrderImpl(
            Context context,
            ListContext list,
            List<Long> newOrder)
            throws AuthenticationException, AdminOperationException
    {
        setOrderImpl(
                context,
                list,
                newOrder,
                getOrderPropertyName(list.getId()),
                "entry_list_order_members_edit_description");
    }

    @Override
    protected final void setSeparatorOrderImpl(
            Context context,
            ListContext list,
            List<Long> newOrder)
            throws AuthenticationException, AdminOperationException
    {
        setOrderImpl(
                context,
                list,
                newOrder,
                getSeparatorOrderPropertyName(list.getId()),
                "entry_list_order_separator_edit_description");
    }

    @Override
    public final ListContext createListContext(Scope scope)
    {
        return super.createListContext(scope);
    }

    @Override
    public ListContext createListContext(
                            Context context,
                            Supplier<? extends Entry> getEntry,
                            Supplier<CJournalRequest> getJrequest,
                            Supplier<? extends User> getUser)
    {
        Entry entry = getEntry.get();
        // && binds tighter than ||, so no context is created when the entry is null or when it is
        // a preview with no updates.
        if (entry ==  null || entry.isPreview() && !entry.hasUpdates()) {
            return null;
        }

        // The list id is the decimal fqid of the owning entry. For example, fqid 1234 gives the id
        // "1234", which getOrder later passes to getOrderPropertyName.
        return context.getSdkFactory().createListContext(
                this,
                String.valueOf(entry.getTractionId().getFqid()));
    }

    @Override
    protected OwningEntityType getDefaultOwningEntityType()
    {
        return ListType.OwningEntityType.ENTRY;
    }

    private final List<Long> getOrderImpl(
                                Context context,
                                ListContext listContext,
                                String propName,
                                Function<String, Long> toFqid)
    {
        // Loads the stored strings, converts each with toFqid and drops the nulls. For example,
        // ["12","-1","7"] becomes [12, 7].
        return SimpleProperties.loadList(
                this.getEntryProperties(context, listContext),
                propName)
                .stream()
                .map(toFqid)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private final GetProperty getEntryProperties(Context context, ListContext listContext)
    {
        try {
            // A clean journal request is used to load the owning entry, whose properties hold the
            // stored orders.
            return context.getJournal().getEntry(
                    listContext.getTractionId(context),
                     context.createCleanJournalRequest()).getProperties();
        } catch (AuthenticationException e) {
            // On an authentication failure the user is sent a login prompt, and view rendering is
            // then ended with ViewCompleteException. Any other journal failure is rethrown
            // unchecked.
            TractionSecurityException.sendLoginPrompt(e, context);
            throw new ViewCompleteException();
        } catch (JournalException e) {
            throw new TractionRuntimeException(e);
        }
    }

    private final void setOrderImpl(
                            Context context,
                            ListContext listContext,
                            List<Long> newOrder,
                            String propName,
                            String commentI18nResource)
            throws AuthenticationException, SettingsChangeException
    {
        PropStore props = getEntryPropStore(context, listContext);
        SimpleProperties.saveList(
                props,
                propName,
                newOrder,
                1,
                true);

        // The edit description is localized from the given resource key, with the list type's
        // short display name as its argument.
        props.putProperty("edit_desc",
            i18n.core(commentI18nResource,
                new String[] { listContext.getType().getShortDisplayName() }));

        int result =
            props.commitChanges(context.getSdkFactory().createAdminRecord());
        // a commit result of 1 means the changes were not saved
        if(result==1) {
            throw new SettingsChangeException("Failed to commit changes.");
        }
    }

    private final PropStore getEntryPropStore(
            Context context, ListContext listContext)
            throws AuthenticationException
    {
        // Unlike reads, an AuthenticationException here is not caught and propagates to the caller
        // of setOrder.
        return context.getSdkFactory().getEditableEntryProperties(
                listContext.getTractionId(context),
                false);
    }
}
