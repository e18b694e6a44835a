package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Configuration;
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

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

/**
 * {@inheritDoc}
 * <p>
 * Extenders should invoke {@code setConfiguration} (most likely via {@code super.setConfiguration(Configuration)})
 * during configuration.
 * <p>
 * The properties read from the configuration are as follows.
 * </p>
 * <pre>
 * # Name of a {@link com.bralatix.sdk.list.ListType.OwningEntityType} value.
 * #
 * # With ENTRY, lists of this type are owned by an entry.
 * #
 * # This property is optional and defaults to the value of getDefaultOwningEntityType().
 * ownership.entity_type = &lt;string&gt;
 *
 * # If this list type uses the ENTRY owning entity type,
 * # this controls which custom types of entries are eligible to own lists of this type.
 * #
 * # The default value is empty, which indicates all entry types are eligible.
 * ownership.supported_custom_types = &lt;set-of-strings&gt;
 *
 * # Controls entry membership in lists of this type.
 * #
 * # If this namespace has no "class" property, or if "default" is true,
 * # {@link com.bralatix.sdk.list.ListMembershipFunction#DEFAULT} will be used.
 * #
 * # Otherwise, the "class" property names the ListMembershipFunction to load; if it is
 * # Configurable, it is configured with this namespace.
 * list_membership.class = &lt;string&gt;
 * </pre>
 */
@Beta
public abstract class AbstractConfiguredListType extends ConfiguredElement implements ListType {

   public static final String PROP_NAMESPACE_LIST_MEMBERSHIP = "list_membership";

   public static final String PROP_NAMESPACE_OWNERSHIP = "ownership";

   protected static final String PROP_NAME_ENTITY_TYPE = "entity_type";

   protected static final String PROP_NAME_SUPPORTED_CUSTOM_TYPES = "supported_custom_types";

   /**
    * A true "default" property wins even when "class" is also set. Only a namespace without
    * "default" and with "class" loads a custom function.
    */
   public static final ListMembershipFunction loadConfiguredListMembershipFunction(final Configuration listMembershipConfig) {
      if (listMembershipConfig.getBooleanProperty("default") || !listMembershipConfig.hasProperty("class")) {
         // Default list membership is used
         return ListMembershipFunction.DEFAULT;
      }
      // The null fallback means a class that cannot be loaded yields null, and a null function
      // turns off membership for the list type.
      final ListMembershipFunction candidate = SimpleProperties.loadInstance(
            listMembershipConfig, "class", ListMembershipFunction.class, null);
      // Only Configurable functions get the namespace. Others are used as loaded.
      if (candidate instanceof Configurable) {
         ((Configurable) candidate).setConfiguration(listMembershipConfig);
      }
      return candidate;
   }

   /**
    * Set at configuration time, either to a loaded {@link ListMembershipFunction}
    * or to {@link ListMembershipFunction#DEFAULT}; null if the configured class could not be loaded.
    * When null, requests for list membership return an empty EntrySet and
    * attempts to modify memberships result in a {@link com.bralatix.sdk.MessageException}.
    */
   private volatile ListMembershipFunction listMembershipFunction;

   /**
    * Set at configuration time to indicate the type of entity to which lists of this
    * type can be owned.
    */
   private volatile ListType.OwningEntityType owningEntityType;

   /**
    * Custom entry types eligible to own lists of this type when the owning entity type is ENTRY.
    * An empty set implies all entries are eligible.
    */
   private volatile Set<String> supportedOwnershipEntryTypes;

   protected AbstractConfiguredListType(Configuration config) {
      super(config);
   }

   @Override
   public boolean validateConfiguration(final Configuration config, final PrintWriter errors) {

      // Delegates to the membership check, which prints its reasons to the error stream.
      if (!hasListMembershipFunction(config, errors)) {
         return false;
      }

      return true;
   }

   @Override
   public void setConfiguration(final Configuration config) {
      // The base configuration is applied before the derived fields are read from it.
      super.setConfiguration(config);

      this.listMembershipFunction = getConfiguredListMembershipFunction(config);

      final Configuration ownershipProps = config.getNamespace(PROP_NAMESPACE_OWNERSHIP);
      // A missing or unrecognised entity_type falls back to getDefaultOwningEntityType().
      this.owningEntityType = (ListType.OwningEntityType) ObjectsUtil.enumFromString(ListType.OwningEntityType.class,
            ownershipProps.getProperty(PROP_NAME_ENTITY_TYPE), getDefaultOwningEntityType());
      // An empty set here means any custom entry type may own a list. See isEligibleOwnerType.
      this.supportedOwnershipEntryTypes = SimpleProperties.loadSet(ownershipProps, PROP_NAME_SUPPORTED_CUSTOM_TYPES);
   }

   @Override
   public ListType.OwningEntityType getOwningEntityType() {
      return owningEntityType;
   }

   @Override
   public boolean canBeOwnedByEntry(final Entry entry) {
      // Only list types whose owning entity type is ENTRY can be owned by an entry. A null entry
      // is never an owner.
      if (entry == null || ListType.OwningEntityType.ENTRY != getOwningEntityType()) {
         return false;
      }
      return isEligibleOwner(entry);
   }

   @Override
   public boolean canBeOwnedByEntry(final Context context, final LabelName entryTagLabelName) {
      if (entryTagLabelName == null || ListType.OwningEntityType.ENTRY != getOwningEntityType()) {
         return false;
      }
      // Only system labels can name an owning entry. Any other label is rejected before the type
      // check.
      return entryTagLabelName.isSystem() && isEligibleOwner(context, entryTagLabelName);
   }

   @Override
   public boolean isValid() {
      return true;
   }

   @Override
   public EntrySet getMembers(final ListContext list, final CJournalRequest jrequest) {
      // With no membership function, the list reads as empty instead of failing.
      if (listMembershipFunction == null) {
         return SimpleEntrySet.createEmptyInstance(jrequest);
      }
      return listMembershipFunction.getMembers(list, jrequest);
   }

   @Override
   public Set<ListContext> getMemberOfLists(final Entry entry) {
      if (listMembershipFunction == null) {
         return ImmutableSet.of();
      }
      return listMembershipFunction.getMemberOfEntryLists(this, entry);
   }

   @Override
   public ListChanges getMemberOfEntryListChanges(final Entry entry, final Collection<? extends LabelName> addedLabelNames,
         final Collection<? extends LabelName> removedLabelNames) {
      // Reports no changes when membership is not configured, so callers need no null check.
      if (listMembershipFunction == null) {
         return ListChanges.getInstanceForNoChanges();
      }
      return listMembershipFunction.getMemberOfEntryListChanges(this, entry, addedLabelNames, removedLabelNames);
   }

   @Override
   public boolean checkAddMemberQ(final Entry entry, final ListContext list) {
      // The Q forms answer false when no function is configured. The X forms throw instead.
      if (checkModificationsSupportedQ()) {
         return listMembershipFunction.checkAddMemberQ(entry, list);
      }
      return false;
   }

   @Override
   public boolean checkRemoveMemberQ(final Entry entry, final ListContext list) {
      if (checkModificationsSupportedQ()) {
         return listMembershipFunction.checkRemoveMemberQ(entry, list);
      }
      return false;
   }

   @Override
   public boolean checkModifyMembersQ(final Context context, final ListContext list) {
      if (checkModificationsSupportedQ()) {
         return listMembershipFunction.checkModifyMembersQ(context, list);
      }
      return false;
   }

   @Override
   public void checkAddMemberX(final Entry entry, final ListContext list) throws AuthenticationException {
      // This throws MessageException before the delegate is used, so a null function is never
      // dereferenced.
      checkModificationsSupportedX();
      listMembershipFunction.checkAddMemberX(entry, list);
   }

   @Override
   public void checkRemoveMemberX(final Entry entry, final ListContext list) throws AuthenticationException {
      checkModificationsSupportedX();
      listMembershipFunction.checkRemoveMemberX(entry, list);
   }

   @Override
   public void checkModifyMembersX(final Context context, final ListContext list) throws AuthenticationException {
      checkModificationsSupportedX();
      listMembershipFunction.checkModifyMembersX(context, list);
   }

   /**
    * Low-level implementation for entry order mutation against this list type.
    * <p>
    * On invocation, {@code newOrder} represents the new list order to be set or
    * null to reset it. It is invoked while holding the lock from
    * {@link #getOrderLock(Context, ListContext)}.
    */
   protected abstract void setOrderImpl(Context context, ListContext list, List<Long> newOrder)
         throws AuthenticationException, SubmitException, AdminOperationException;

   /**
    * Low-level implementation for separator order mutation against this list type.
    * <p>
    * It is invoked while holding the lock from
    * {@link #getSeparatorOrderLock(Context, ListContext)}.
    */
   protected abstract void setSeparatorOrderImpl(Context context, ListContext list, List<Long> newOrder)
         throws AuthenticationException, SubmitException, AdminOperationException;

   /**
    * {@inheritDoc}
    * <p>
    * The current order is read and the new order applied while holding the lock
    * from {@link #getOrderLock(Context, ListContext)}, so concurrent order changes
    * do not conflict. If the operator yields null, the order is left unchanged.
    * <p>
    * This implementation invokes {@link #setOrderImpl(Context, ListContext, List)}.
    */
   @Override
   public final void setOrder(final Context context, final ListContext list,
         final UnaryOperator<List<Long>> getNewOrder) throws AuthenticationException, SubmitException, AdminOperationException {
      Objects.requireNonNull(context, "Context");
      Objects.requireNonNull(list, "ListContext");
      // The lock covers both the read and the write, so two concurrent callers cannot apply
      // changes based on the same stale order.
      final Lock lock = getOrderLock(context, list);
      lock.lock();
      try {
         // The entry order is read from the journal, while the separator order below is read
         // through the list's type.
         final List<Long> currentOrder = context.getJournal().getListOrder(context, list);
         final List<Long> newOrder = getNewOrder.apply(currentOrder);
         // A null result leaves the order untouched. The finally block still releases the lock.
         if (newOrder == null) {
            return;
         }
         setOrderImpl(context, list, newOrder);
      } finally {
         lock.unlock();
      }
   }

   /**
    * {@inheritDoc}
    * <p>
    * The current separator order is read and the new order applied while holding the lock
    * from {@link #getSeparatorOrderLock(Context, ListContext)}, so concurrent order changes
    * do not conflict. If the operator yields null, the order is left unchanged.
    * <p>
    * This implementation invokes {@link #setSeparatorOrderImpl(Context, ListContext, List)}.
    */
   @Override
   public final void setSeparatorOrder(final Context context, final ListContext list,
         final UnaryOperator<List<Long>> getNewOrder) throws AuthenticationException, SubmitException, AdminOperationException {
      Objects.requireNonNull(context, "Context");
      Objects.requireNonNull(list, "ListContext");
      // Uses the separator lock, which differs from the order lock only for non-ENTRY owning
      // types. See getListOrderDataLockKey.
      final Lock lock = getSeparatorOrderLock(context, list);
      lock.lock();
      try {
         final List<Long> currentOrder = list.getType().getSeparatorOrder(context, list);
         final List<Long> newOrder = getNewOrder.apply(currentOrder);
         if (newOrder == null) {
            return;
         }
         setSeparatorOrderImpl(context, list, newOrder);
      } finally {
         lock.unlock();
      }
   }

   /**
    * {@inheritDoc}
    * <p>
    * The reset is performed while holding the lock from {@link #getOrderLock(Context, ListContext)}.
    * <p>
    * This implementation invokes {@link #resetOrderImpl(Context, ListContext)}.
    */
   @Override
   public final void resetOrder(final Context context, final ListContext list) throws AuthenticationException, SubmitException,
         AdminOperationException {
      Objects.requireNonNull(context, "Context");
      Objects.requireNonNull(list, "ListContext");
      final Lock lock = getOrderLock(context, list);
      lock.lock();
      try {
         // Runs under the same lock as setOrder, so a reset cannot interleave with an order
         // change.
         resetOrderImpl(context, list);
      } finally {
         lock.unlock();
      }
   }

   /**
    * {@inheritDoc}
    * <p>
    * The implementation fails with a {@link MessageException} if no {@link ListMembershipFunction}
    * is configured, and otherwise delegates to it.
    */
   @Override
   public void modifyMembers(final Context context, final ListContext list, final Set<? extends Entry> add,
         final Set<? extends Entry> remove) throws AuthenticationException, SubmitException, AdminOperationException {
      // Throws MessageException when no function is configured, before any delegation.
      checkModificationsSupportedX();
      listMembershipFunction.modifyMembers(context, list, add, remove);
   }

   protected boolean checkModificationsSupportedQ() {
      if (listMembershipFunction == null) {
         return false;
      }
      return true;
   }

   protected final void checkModificationsSupportedX() {
      if (!checkModificationsSupportedQ()) {
         throw new MessageException("This type of list does not appear to support authored modifications to list membership.");
      }
   }

   /**
    * Implicit default configurations pass. A class that fails to load prints the fully qualified
    * property and its value to errors.
    */
   protected boolean hasListMembershipFunction(final Configuration config, final PrintWriter errors) {
      final Configuration listMembershipConfig = config.getNamespace(PROP_NAMESPACE_LIST_MEMBERSHIP);
      if (listMembershipConfig.getBooleanProperty("default") || !listMembershipConfig.hasProperty("class")) {
         // Implicitly-defined configurations for ListMembershipFunction.DEFAULT are considered valid
         return true;
      }
      final ListMembershipFunction candidate = SimpleProperties.loadInstance(
            listMembershipConfig, "class", ListMembershipFunction.class, null);
      if (candidate == null) {
         errors.println("Failed to load a ListMembershipFunction instance corresponding to "
               + listMembershipConfig.fullyQualify("class")
               + "=" + listMembershipConfig.getProperty("class") + ".");
         return false;
      }
      if (candidate instanceof Configurable) {
         // Nested configuration must also be valid
         if (!((Configurable) candidate).validateConfiguration(listMembershipConfig, errors)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Reads the list_membership namespace of the given configuration.
    */
   protected ListMembershipFunction getConfiguredListMembershipFunction(final Configuration config) {
      return loadConfiguredListMembershipFunction(config.getNamespace(PROP_NAMESPACE_LIST_MEMBERSHIP));
   }

   protected abstract ListType.OwningEntityType getDefaultOwningEntityType();

   protected boolean isEligibleOwner(final Entry entry) {
      return isEligibleOwnerType(entry.getCustomEntryType());
   }

   protected boolean isEligibleOwner(final Context context, final LabelName entryTagLabelName) {
      return isEligibleOwnerType(entryTagLabelName.getSystemType());
   }

   protected boolean isEligibleOwnerType(final String customType) {
      // A null custom type is compared as "", so with supported types {"task"} an entry with no
      // custom type is rejected. With an empty set, every type passes.
      if (!supportedOwnershipEntryTypes.isEmpty() && !supportedOwnershipEntryTypes.contains(StringUtils.defaultString(customType))) {
         return false;
      }
      return true;
   }

   /**
    * The "o" suffix separates the order lock from the separator lock ("s") for lists keyed by
    * name.
    */
   protected Lock getOrderLock(final Context context, final ListContext list) {
      return OrderedListUtil.getOrderLock(getListOrderDataLockKey(context, list, "o"));
   }

   protected Lock getSeparatorOrderLock(final Context context, final ListContext list) {
      return OrderedListUtil.getOrderLock(getListOrderDataLockKey(context, list, "s"));
   }

   protected final String getListOrderDataLockKey(final Context context, final ListContext list, final String optSuffix) {
      switch (getOwningEntityType()) {
         case ENTRY:
            return "entry_" + list.getTractionId(context).getOriginal().getFqid();
         default:
            return list.getName() + "_" + optSuffix;
      }
   }

   /**
    * By default, passes null to {@link #setOrderImpl(Context, ListContext, List)}.
    */
   protected void resetOrderImpl(final Context context, final ListContext list) throws AuthenticationException,
         SubmitException, AdminOperationException {
      // Null is the reset signal that setOrderImpl receives.
      setOrderImpl(context, list, null);
   }

}
