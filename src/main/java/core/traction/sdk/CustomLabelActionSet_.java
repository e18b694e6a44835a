/*
 * Keeps an ordered list of custom label actions, a set of the unique ids that count as active, and
 * a counter maxid used to number new default actions. Instances come from the journal data
 * interpreter and are filled either from a stored namespace (loadInstance) or from a posted form
 * (getCollectionFromForm). Both paths clear the list and active set, read maxid, fill the actions
 * and active ids, then raise maxid to the highest action id. saveInstance writes the reverse:
 * tagged action entries, the active ids and maxid, or a "none" marker when the list is empty.
 * Lookups check the list against the active set, so a stored but inactive action is hidden from
 * name lookups and active-only lookups.
 */
package core.traction.sdk;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CustomLabelActionSet_ implements CustomLabelActionSet,
        ComplexProperty {

    /**
     * Strings that parse as ints sort by numeric value, and unparsable ones map to
     * Integer.MAX_VALUE so they sort after numbers; for example "10", "x", "2" orders as "2",
     * "10", "x". Only when both fail to parse are they compared as case-insensitive text.
     */
    public static final Comparator<String> STRING_AS_INTEGER_ASCENDING_ORDER = new Comparator<String>() {
        private final int toInt(final String val) {
            return NativeTypeConversion.stringToInt(val, Integer.MAX_VALUE);
        }

        public final int compare(final String val1, final String val2) {
            final int int1 = toInt(val1);
            final int int2 = toInt(val2);
            if (int1 == Integer.MAX_VALUE && int2 == Integer.MAX_VALUE) {
                // both not ints
                return String.CASE_INSENSITIVE_ORDER.compare(val1, val2);
            } else {
                return Integer.compare(int1, int2);
            }
        }
    };

    public static final String INACTIVE = "inactive";

    public static final String ACTIVE = "active";

    public static final String MAXID = "maxid";

    public static final String NONE = "none";

    public static final String USE_DEFAULT = "usedefault";

    /**
     * Holds every action, active or not, in load order; activity is decided only by membership in
     * activeIds.
     */
    private final List<CustomLabelAction_> actions = new ArrayList<CustomLabelAction_>();

    /**
     * Insertion order is kept, and after a load that order is ascending numeric id because the
     * loaded ids are sorted first.
     */
    private final Set<String> activeIds = new LinkedHashSet<String>();

    // last greatest used id in array, does not get reset if element deleted
    private int maxid = -1;

    /**
     * Takes a collection from the journal data interpreter and overwrites its state from the
     * posted form.
     */
    public static final CustomLabelActionSet_ getCollectionFromForm(
            final GetProperty input) {
        final CustomLabelActionSet_ collection =
                Engine.journal.getJournalDataInterpreter()
                        .getCustomLabelActionSet();
        collection.loadFromForm(input);
        return collection;
    }

    public static final CustomLabelActionSet_ getDefaultActionSet() {
        final CustomLabelActionSet_ collection =
                Engine.journal.getJournalDataInterpreter()
                        .getCustomLabelActionSet();
        setDefaults(collection);
        return collection;
    }

    /**
     * maxid is not reset here, so the two defaults take the next two numbers: from -1 they get 0
     * and 1, and from 5 they get 6 and 7. Both defaults become active.
     */
    private static final void setDefaults(
            final CustomLabelActionSet_ collection) {
        collection.actions.clear();
        collection.maxid++;
        collection.actions.add(CustomLabelAction_.defaultTodo(collection.maxid));
        collection.maxid++;
        collection.actions.add(CustomLabelAction_.defaultDone(collection.maxid));

        collection.activeIds.clear();
        for (final CustomLabelAction_ action : collection.actions) {
            collection.activeIds.add(action.getUniqueId());
        }

    }

    /**
     * Only the first action whose unique id matches is considered; with activeOnly set, an
     * inactive first match gives null without a search for later duplicates.
     */
    protected CustomLabelAction_ findCustomLabelAction(
            final String uniqueId, final boolean activeOnly) {
        if (uniqueId == null) {
            return null;
        }
        for (final CustomLabelAction_ action : this.actions) {
            final String uid = action.getUniqueId();
            if (uniqueId.equals(uid)) {
                if (activeOnly && !this.activeIds.contains(uid)) {
                    // user only wants active one, but this one is not active
                    return null;
                } else {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Results follow the order of the actions list, not the order of activeIds.
     */
    public CustomLabelAction[] getCustomLabelActions() {
        List<CustomLabelAction_> ret = new ArrayList<CustomLabelAction_>();
        for (CustomLabelAction_ action : this.actions) {
            if (this.activeIds.contains(action.getUniqueId())) {
                ret.add(action);
            }
        }
        return ret.toArray(new CustomLabelAction[ret.size()]);
    }

    /**
     * The first action with an equal name decides the result; if it is inactive the answer is null
     * even when a later active action has the same name. name must be non-null.
     */
    public CustomLabelAction findCustomLabelActionByName(final String name) {
        for (final CustomLabelAction_ action : this.actions) {
            if (name.equals(action.getName())) {
                if (this.activeIds.contains(action.getUniqueId())) {
                    return action;
                } else {
                    // require active
                    return null;
                }
            }
        }
        return null;
    }

    public CustomLabelAction getTodoAction() {
        return findCustomLabelActionByName("To Do");
    }

    public CustomLabelAction getDoneAction() {
        return findCustomLabelActionByName("Done");
    }

    /**
     * loadCommon must run first so the list and set are empty before loading, and ensureValidMax
     * last so maxid is at least every loaded id.
     */
    public boolean loadInstance(final GetProperty namespace) {
        loadCommon(namespace);
        loadInstanceImpl(namespace);
        ensureValidMax();
        return true;
    }

    private final void loadCommon(final GetProperty namespace) {
        this.actions.clear();
        this.activeIds.clear();
        // When the namespace has no maxid entry, the current value is kept as the fallback.
        this.maxid = SimpleProperties.loadInt(namespace, MAXID, this.maxid);
    }

    private final void loadInstanceImpl(final GetProperty namespace) {
        // A root value of "none", as written by saveInstance for an empty list, leaves both
        // collections empty and skips the fallback to defaults.
        final String none =
                SimpleProperties.loadString(namespace, null, null);
        if (NONE.equals(none)) {
            return;
        }
        final List<XMLTagProperty> propList =
                new ArrayList<XMLTagProperty>();
        final XMLTagPropertyList<XMLTagProperty> prop =
                new XMLTagPropertyList<XMLTagProperty>(propList,
                        XMLTagProperty.class);
        prop.loadInstance(namespace);
        loadActionsAndActive(
                prop.toComplexPropertyList(CustomLabelAction_.class)
                        .getList(), namespace);
    }

    private final void loadActionsAndActive(
            final List<CustomLabelAction_> loadedActionList,
            final GetProperty namespace) {
        this.actions.addAll(loadedActionList);
        // An empty loaded list is replaced by the two default actions, which are all active.
        if (this.actions.isEmpty()) {
            revertToDefaults();
        } else {
            final List<String> loadedIds = new ArrayList<String>();
            // Each loaded id is kept only if it parses as an int and matches the unique id of some
            // loaded action, active or not. For example, with "3", "abc", "9" and only action 3
            // present, just "3" remains.
            SimpleProperties.loadList(namespace, ACTIVE, loadedIds, 1);
            for (final Iterator<String> activeIdIter =
                    loadedIds.iterator(); activeIdIter.hasNext();) {
                final String idStr = activeIdIter.next();
                final int id =
                        NativeTypeConversion.stringToInt(idStr,
                                Integer.MIN_VALUE);
                if (id != Integer.MIN_VALUE) {
                    if (findCustomLabelAction(idStr, false) != null) {
                        // didn't delete
                        continue;
                    }
                }
                activeIdIter.remove();
            }
            // Sorting here fixes the iteration order of activeIds, which saveInstance writes back
            // out.
            loadedIds.sort(STRING_AS_INTEGER_ASCENDING_ORDER);
            this.activeIds.addAll(loadedIds);
        }

    }

    private final void loadFromForm(final GetProperty namespace) {
        loadCommon(namespace);
        // With USE_DEFAULT set, the posted actions are ignored. As in loadInstance, maxid is then
        // raised to at least the highest loaded action id.
        if (SimpleProperties.loadBoolean(namespace, USE_DEFAULT, false)) {
            setDefaults(this);
        } else {
            // The posted actions are read from the serialized root property of the form namespace.
            loadActionsAndActive(
                    ComplexPropertyList.getListFromSerialization(namespace
                            .getProperty(null),
                            CustomLabelAction_.class), namespace);
        }
        ensureValidMax();
    }

    private final void revertToDefaults() {
        setDefaults(this);
    }

    /**
     * Compares each action's numeric id with maxid. This keeps new default numbers above every
     * existing id even when the stored maxid is missing or stale.
     */
    private final void ensureValidMax() {
        for (final CustomLabelAction_ action : this.actions) {
            if (action.getId() > this.maxid) {
                this.maxid = action.getId();
            }
        }
    }

    /**
     * An empty list is saved as the "none" root marker with an empty active entry, so a reload
     * gives an empty set rather than the defaults. Otherwise each action is saved under the
     * "customlabelaction" tag along with the active ids.
     */
    public void saveInstance(final GetPutProperty namespace) {
        if (this.actions.isEmpty()) {
            SimpleProperties.saveString(namespace, null, NONE);
            SimpleProperties.saveString(namespace, ACTIVE, "");
        } else {
            XMLTagPropertyList.fromComplexPropertyList(
                    this.actions, "customlabelaction",
                    XMLTagProperty.class).saveInstance(namespace);
            SimpleProperties
                    .saveList(namespace, ACTIVE, this.activeIds, 1, true);
        }
        // maxid is written in both branches so that numbering carries on after a reload.
        SimpleProperties.saveInt(namespace, MAXID, this.maxid);

    }

    /**
     * find an active custom label that matches unique id
     * 
     * @param uniqueId
     *            id to search for
     * @return custom label object if found, null if not found
     */
    public final CustomLabelAction
            findCustomLabelAction(final String uniqueId) {
        return findCustomLabelAction(uniqueId, true);
    }

    /**
     * map custom label id to name, handling null case
     * 
     * @param id
     *            id of the custom label, active or not
     * @return name of the custom label, null if not found
     */
    public String id2name(final String id) {
        // Inactive actions are included, so ids of actions that were turned off still resolve to
        // names.
        final CustomLabelAction action = findCustomLabelAction(id, false);
        if (action == null) {
            return null;
        } else {
            return action.getName();
        }

    }

    /**
     * @return a copy of the active custom label action Ids
     */
    public final Set<String> getActiveActionIds() {
        // Returned as a new set, so changes by the caller do not reach activeIds.
        return new LinkedHashSet<String>(this.activeIds);
    }

    public final List<CustomLabelAction_> getActiveActions() {
        final List<CustomLabelAction_> activeActions =
                new ArrayList<CustomLabelAction_>();
        for (final CustomLabelAction_ action : this.actions) {
            if (this.activeIds.contains(action.getUniqueId())) {
                activeActions.add(action);
            }
        }
        return activeActions;
    }

    /**
     * Follows the order of the actions list and covers inactive actions too.
     */
    public final Set<String> getAllActionIds() {
        final Set<String> ret = new LinkedHashSet<String>();
        for (final CustomLabelAction_ action : this.actions) {
            ret.add(action.getUniqueId());
        }
        return ret;
    }

    /**
     * Ids from the actions list that are missing from activeIds, in list order.
     */
    public final Set<String> getInactiveActionIds() {
        final Set<String> ret = new LinkedHashSet<String>();
        for (final CustomLabelAction_ action : this.actions) {
            String uid = action.getUniqueId();
            if (!this.activeIds.contains(uid)) {
                ret.add(uid);
            }
        }
        return ret;
    }

    public final boolean isServerDefaults() {
        return false;
    }

    public final List<CustomLabelAction_> getAll() {
        // A new list holding the same action objects, so adding to or removing from it leaves this
        // set unchanged.
        return new ArrayList<CustomLabelAction_>(this.actions);
    }

    public final int getMaxId() {
        return this.maxid;
    }

}
