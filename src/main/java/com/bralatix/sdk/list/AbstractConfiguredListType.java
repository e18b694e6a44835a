/*
 * Implements the shared behaviour of a list type that is set up from configuration. At
 * construction it reads the list_membership namespace to build a membership function, and the
 * ownership namespace to choose the owning entity type and the custom entry types allowed to own
 * lists. Member queries, member checks and membership edits are forwarded to that function. When
 * no function is present, queries give an empty or no-change result, Q checks answer false and X
 * checks throw a MessageException. setOrder and setSeparatorOrder hold a lock chosen by
 * getListOrderDataLockKey while they read the current order, let the caller's operator compute a
 * replacement, and pass it to the subclass's setOrderImpl or setSeparatorOrderImpl. Subclasses
 * supply the default owning entity type and the order storage.
 */
package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.OrderedListUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

/**
 * Base {@link ListType} whose list membership function and ownership settings
 * are read from its configuration.
 */
@Beta
public abstract class AbstractConfiguredListType
    extends ConfiguredElement
    implements ListType
{
    /**
     * Namespace of the list configuration in which loadConfiguredListMembershipFunction looks for
     * the "default" and "class" properties.
     */
    public static final String PROP_NAMESPACE_LIST_MEMBERSHIP =
            "list_membership";

    /**
     * Namespace the constructor reads for entity_type and supported_custom_types.
     */
    public static final String PROP_NAMESPACE_OWNERSHIP = "ownership";

    protected static final String PROP_NAME_ENTITY_TYPE = "entity_type";

    /**
     * Names the custom entry types allowed to own a list; isEligibleOwnerType treats an empty set
     * as "any type".
     */
    protected static final String PROP_NAME_SUPPORTED_CUSTOM_TYPES =
            "supported_custom_types";

    /**
     * Loads and creates the {@link ListMembershipFunction} instance that will
     * be used by the configured {@link ListType} to allow modification to its
     * content items/members.
     *
     * @param listMembershipConfig The {@code list_membership} namespace of the list
     *      configuration for a configured {@link ListType} instance.
     * @return The {@link ListMembershipFunction} for the config, or
     *      {@link ListMembershipFunction#DEFAULT} if the config asks for the
     *      default or names no class.
     */
    public final static ListMembershipFunction
        loadConfiguredListMembershipFunction(Configuration listMembershipConfig)
    {
        // A true "default" wins over any class name configured beside it.
        if (listMembershipConfig.getBooleanProperty("default")) {
            return ListMembershipFunction.DEFAULT;
        }

        String className =
                listMembershipConfig.getProperty("class");

        // A missing or blank class name also yields the default function, so an empty
        // list_membership namespace is valid.
        if (StringUtils.isBlank(className)) {
            return ListMembershipFunction.DEFAULT;
        }

        Class<? extends ListMembershipFunction> type;

        try {
            // asSubclass throws ClassCastException when the named class is not a
            // ListMembershipFunction, which the catch below turns into a ConfigurationException.
            type = Class.forName(className).asSubclass(ListMembershipFunction.class);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException(className + " could not be found.", e);
        } catch (ClassCastException e) {
            throw new ConfigurationException(
                className + " does not implement " + ListMembershipFunction.class.getSimpleName());
        }

        try {
            // The Configuration constructor is tried first and receives this same namespace, so
            // the created function can read its own nested settings, as
            // ConfiguredFilteringListMembershipFunction does with "delegate" and "search".
            return type.getConstructor(Configuration.class).newInstance(listMembershipConfig);
        } catch (NoSuchMethodException | IllegalAccessException | SecurityException e) {
            // fallthrough to try the no arg
        } catch (InstantiationException e) {
            throw new ConfigurationException(type.getName() + " is not instantiable.", e);
        } catch (InvocationTargetException e) {
            // A ConfigurationException thrown inside the constructor is rethrown unwrapped, so the
            // caller sees its own message and not a reflection wrapper.
            if (e.getCause() instanceof ConfigurationException ce) {
                throw ce;
            }
            throw new ConfigurationException(e);
        }

        try {
            // Reached only when the Configuration constructor is missing or not accessible. This
            // method therefore returns a new instance or DEFAULT, or it throws, and it never
            // returns null.
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | SecurityException e) {

            // Neither a public (Configuration) constructor nor a public no-arg constructor could
            // be used.
            throw new ConfigurationException("Could not find a supported constructor to create a "
                    + type.getName() + ".");
        } catch (InstantiationException e) {
            throw new ConfigurationException(type.getName() + " is not instantiable.", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ConfigurationException ce) {
                throw ce;
            }
            throw new ConfigurationException(e);
        }
    }

    private final ListMembershipFunction listMembershipFunction;
    private final OwningEntityType owningEntityType;
    private final Set<String> supportedOwnershipEntryTypes;

    public AbstractConfiguredListType(Configuration config)
    {
        super(config);

        // Because this runs inside the constructor, a subclass override of
        // getConfiguredListMembershipFunction runs before the subclass's own fields are assigned.
        this.listMembershipFunction =
                getConfiguredListMembershipFunction(config);

        Configuration ownershipProps =
                config.getNamespace(PROP_NAMESPACE_OWNERSHIP);

        // The value of getDefaultOwningEntityType() is passed as the fallback. Like the call
        // above, this abstract method is invoked during construction.
        this.owningEntityType = ObjectsUtil.enumFromString(OwningEntityType.class,
            ownershipProps.getProperty(PROP_NAME_ENTITY_TYPE),
            getDefaultOwningEntityType());

        // An empty set means isEligibleOwnerType accepts any custom type.
        this.supportedOwnershipEntryTypes = SimpleProperties
                .loadSet(ownershipProps, PROP_NAME_SUPPORTED_CUSTOM_TYPES);
    }

    @Override
    public OwningEntityType getOwningEntityType()
    {
        return owningEntityType;
    }

    @Override
    public boolean canBeOwnedByEntry(Entry entry)
    {
        // All three conditions must hold: a non-null entry, a type owned by entries, and an entry
        // whose custom type passes isEligibleOwnerType.
        if (entry != null
            && OwningEntityType.ENTRY == getOwningEntityType()
            && this.isEligibleOwner(entry)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canBeOwnedByEntry(
                        Context context,
                        LabelName entryTagLabelName)
    {
        // Unlike the Entry overload, the label must also be a system label. Its system type is
        // then checked against the supported types.
        if (entryTagLabelName != null
            && ListType.OwningEntityType.ENTRY == getOwningEntityType()
            && entryTagLabelName.isSystem()
            && this.isEligibleOwner(context, entryTagLabelName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public EntrySet getMembers(ListContext list, CJournalRequest jrequest)
    {
        // The field is null only when an override of getConfiguredListMembershipFunction returns
        // null, because the static loader never does. Such a list simply has no members.
        if (listMembershipFunction == null) {
            return SimpleEntrySet.createEmptyInstance(jrequest);
        }

        return listMembershipFunction.getMembers(list, jrequest);

    }

    @Override
    public Set<ListContext> getMemberOfLists(Entry entry)
    {
        if (listMembershipFunction == null) {
            return ImmutableSet.of();
        }

        return listMembershipFunction.getMemberOfEntryLists(this, entry);
    }

    @Override
    public ListChanges getMemberOfEntryListChanges(
                            Entry entry,
                            Collection<? extends LabelName> addedLabelNames,
                            Collection<? extends LabelName> removedLabelNames)
    {
        if (listMembershipFunction == null) {
            return ListChanges.getInstanceForNoChanges();
        }

        return listMembershipFunction
                .getMemberOfEntryListChanges(
                    this,
                    entry,
                    addedLabelNames,
                    removedLabelNames);
    }

    @Override
    public boolean checkAddMemberQ(Entry entry, ListContext list)
    {
        // The Q checks answer false without a membership function. The X variants below throw
        // instead.
        if (checkModificationsSupportedQ()) {
            return listMembershipFunction.checkAddMemberQ(entry, list);
        }
        return false;
    }

    @Override
    public boolean checkRemoveMemberQ(Entry entry, ListContext list)
    {
        if (checkModificationsSupportedQ()) {
            return listMembershipFunction.checkRemoveMemberQ(entry, list);
        }
        return false;
    }

    @Override
    public boolean checkModifyMembersQ(Context context, ListContext list)
    {
        if (checkModificationsSupportedQ()) {
            return listMembershipFunction.checkModifyMembersQ(context, list);
        }
        return false;
    }

    @Override
    public void checkAddMemberX(Entry entry, ListContext list)
            throws AuthenticationException
    {
        // The check runs first so that a missing function gives a MessageException and not a
        // NullPointerException on the next line.
        checkModificationsSupportedX();
        listMembershipFunction.checkAddMemberX(entry, list);
    }

    @Override
    public void checkRemoveMemberX(Entry entry, ListContext list)
            throws AuthenticationException
    {
        checkModificationsSupportedX();
        listMembershipFunction.checkRemoveMemberX(entry, list);
    }

    @Override
    public void checkModifyMembersX(Context context, ListContext list)
            throws AuthenticationException
    {
        checkModificationsSupportedX();
        listMembershipFunction.checkModifyMembersX(context, list);
    }

    @Override
    public final void setOrder(Context context, ListContext list,
        UnaryOperator<List<Long>> getNewOrder)
        throws AuthenticationException, SubmitException, AdminOperationException
    {
        Objects.requireNonNull(context, "Context"); //$NON-NLS-1$
        Objects.requireNonNull(list, "ListContext"); //$NON-NLS-1$

        // The lock is held across the read, the computation and the write, so the operator works
        // on the same order that setOrderImpl then replaces, as long as every other writer takes
        // the same lock.
        Lock lock = getOrderLock(context, list);
        lock.lock();
        try {
            // The current order comes from the journal, not from this type's getOrder.
            List<Long> currentOrder =
                context.getJournal().getListOrder(list);

            List<Long> newOrder =
                getNewOrder.apply(currentOrder);

            // A null from the operator means "leave the order unchanged". Nothing is written, and
            // the finally block still releases the lock.
            if (newOrder == null) {
                return;
            }

            setOrderImpl(context, list, newOrder);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void setSeparatorOrder(Context context, ListContext list,
        UnaryOperator<List<Long>> getNewOrder)
        throws AuthenticationException, SubmitException, AdminOperationException
    {
        Objects.requireNonNull(context, "Context"); //$NON-NLS-1$
        Objects.requireNonNull(list, "ListContext"); //$NON-NLS-1$

        Lock lock = getSeparatorOrderLock(context, list);
        lock.lock();
        try {
            // The current separator order is read through the list's own type, not through this
            // instance.
            List<Long> currentOrder =
                list.getType().getSeparatorOrder(context, list);

            List<Long> newOrder = getNewOrder.apply(currentOrder);

            if (newOrder == null) {
                return;
            }

            setSeparatorOrderImpl(context, list, newOrder);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void resetOrder(Context context, ListContext list)
        throws AuthenticationException, SubmitException, AdminOperationException
    {
        Objects.requireNonNull(context, "Context"); //$NON-NLS-1$
        Objects.requireNonNull(list, "ListContext"); //$NON-NLS-1$

        // Reset takes the member-order lock, not the separator lock, so it excludes concurrent
        // setOrder calls.
        Lock lock = getOrderLock(context, list);
        lock.lock();
        try {
            resetOrderImpl(context, list);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void modifyMembers(
                    Context context,
                    ListContext list,
                    Set<? extends Entry> add,
                    Set<? extends Entry> remove)
        throws AuthenticationException, SubmitException, AdminOperationException
    {
        checkModificationsSupportedX();
        listMembershipFunction.modifyMembers(context, list, add, remove);
    }

    protected boolean checkModificationsSupportedQ()
    {
        // A null function means this list's membership cannot be modified by authors.
        if(listMembershipFunction == null) {
            return false;
        }
        return true;
    }

    protected final void checkModificationsSupportedX()
    {
        if(!checkModificationsSupportedQ()) {
            throw new MessageException("This type of list does not appear to "
                    + "support authored modifications to list membership.");
        }
    }

    protected ListMembershipFunction
        getConfiguredListMembershipFunction(Configuration config)
    {
        return loadConfiguredListMembershipFunction(
                    config.getNamespace(
                        PROP_NAMESPACE_LIST_MEMBERSHIP));
    }

    protected abstract OwningEntityType getDefaultOwningEntityType();

    protected boolean isEligibleOwner(Entry entry)
    {
        return isEligibleOwnerType(entry.getCustomEntryType());
    }

    protected boolean isEligibleOwner(Context context, LabelName entryTagLabelName)
    {
        return isEligibleOwnerType(entryTagLabelName.getSystemType());
    }

    protected boolean isEligibleOwnerType(String customType)
    {
        // Example: with supported types {"task","bug"}, "task" passes, while null (turned into "")
        // or "note" fails. With an empty set every type passes.
        if (!supportedOwnershipEntryTypes.isEmpty()
            && !supportedOwnershipEntryTypes.contains(
                StringUtils.defaultString(customType))) {
            return false;
        }
        return true;
    }

    protected Lock getOrderLock(Context context, ListContext list)
    {
        // The suffix "o" keeps this lock key apart from the separator key, which uses "s", for
        // lists that are not owned by an entry.
        return OrderedListUtil.getOrderLock(
            getListOrderDataLockKey(context, list, "o")); //$NON-NLS-1$
    }

    protected Lock getSeparatorOrderLock(Context context, ListContext list)
    {
        return OrderedListUtil.getOrderLock(
            getListOrderDataLockKey(context, list, "s")); //$NON-NLS-1$
    }

    protected final String getListOrderDataLockKey(Context context,
                                                   ListContext list,
                                                   String optSuffix)
    {
        final String key;

        OwningEntityType oet = getOwningEntityType();
        // For entry-owned lists the key is "entry_" followed by the original fqid and ignores the
        // suffix, so their order and separator operations share one key. For other owners a list
        // named "favs" gets "favs_o" and "favs_s".
        switch (oet) {
        case ENTRY:
            key = "entry_" + list.getTractionId(context).getOriginal().getFqid(); //$NON-NLS-1$
            break;
        default:
            key = list.getName() + '_' + optSuffix;
            break;
        }

        return key;
    }

    protected abstract void setOrderImpl(Context context,
            ListContext list, List<Long> newOrder)
            throws AuthenticationException, SubmitException,
            AdminOperationException;

    protected abstract void setSeparatorOrderImpl(Context context,
            ListContext list, List<Long> newOrder)
            throws AuthenticationException, SubmitException,
            AdminOperationException;

    protected void resetOrderImpl(Context context, ListContext list)
            throws AuthenticationException, SubmitException,
            AdminOperationException
    {
        // Unless overridden, a reset is a setOrderImpl call with a null order, so implementations
        // reached this way must handle a null newOrder.
        setOrderImpl(context, list, null);
    }
}
