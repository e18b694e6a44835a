/*
 * Holds an ordered list of custom label actions, the set of unique ids that are active, and a
 * running maximum numeric id used to number new actions. Instances are taken from the journal's
 * data interpreter and then filled either from a form store (loadFromForm) or from a saved
 * property namespace (loadInstance). Both paths first clear the state and read maxid, then load
 * actions and active ids or fall back to defaults, and finally raise maxid to cover the loaded
 * ids. saveInstance writes the reverse: either a "none" marker or the actions as XML tags,
 * followed by the active id list and maxid. Most lookups expose only active actions.
 */
package core.traction.sdk;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CustomLabelActionSet_
  implements CustomLabelActionSet, ComplexProperty
{
  /**
   * Strings that parse as integers sort numerically, so "9" comes before "10". Unparseable strings
   * map to Integer.MAX_VALUE, so "abc" sorts after "5".
   */
  public static final Comparator<String> STRING_AS_INTEGER_ASCENDING_ORDER =
    new Comparator<String>() {
      private final int toInt(String s1) {
        return NativeTypeConversion.stringToInt(s1, Integer.MAX_VALUE);
      }
      public final int compare(String s1, String s2) {
        final int i1 = toInt(s1);
        final int i2 = toInt(s2);

        // Only when neither string parses does the comparison fall back to text, ignoring case.
        if (i1 == Integer.MAX_VALUE && i2 == Integer.MAX_VALUE) {
          return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
        }

        return Integer.compare(i1, i2);
      }
    };
  public static final String INACTIVE = "inactive";
  public static final String ACTIVE = "active";
  public static final String MAXID = "maxid";
  public static final String NONE = "none";
  public static final String USE_DEFAULT = "usedefault";

  private final List<CustomLabelAction_> actions = new ArrayList<CustomLabelAction_>();
  private final Set<String> activeIds = new LinkedHashSet<String>();
  /**
   * On a fresh instance, setDefaults numbers the two default actions 0 and 1.
   */
  private int maxid = -1;

  /**
   * Reuses the interpreter's instance rather than creating one, so its previous contents are
   * overwritten.
   */
  public static final CustomLabelActionSet_ getCollectionFromForm(ReadOnlyPropStore form) {
    CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
    set.loadFromForm(form);
    return set;
  }

  public static final CustomLabelActionSet_ getDefaultActionSet() {
    CustomLabelActionSet_ set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
    setDefaults(set);
    return set;
  }

  /**
   * Does not reset maxid, so ids keep climbing: with maxid 4, To Do gets 5 and Done gets 6. Both
   * defaults are then marked active.
   */
  private static final void setDefaults(CustomLabelActionSet_ set) {
    set.actions.clear();
    set.maxid++;
    set.actions.add(CustomLabelAction_.defaultTodo(set.maxid));
    set.maxid++;
    set.actions.add(CustomLabelAction_.defaultDone(set.maxid));
    set.activeIds.clear();
    for (CustomLabelAction_ action : set.actions) {
      set.activeIds.add(action.getUniqueId());
    }
  }

  /**
   * Find the first CustomLabelAction that has the provided uniqueId.
   * If a CustomLabelAction is found but is not active and onlyActive
   * is true, return null.
   **/
  protected CustomLabelAction_ findCustomLabelAction(String uniqueId, boolean onlyActive) {
    // A null id matches nothing. With onlyActive set, an inactive first match yields null without
    // searching for later duplicates.
    if (uniqueId == null)
      return null;
    for (CustomLabelAction_ action : actions) {
      String uid = action.getUniqueId();
      if (uniqueId.equals(uid) ) {
        if (onlyActive && ! activeIds.contains(uid))
          return null;
        return action;
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  public CustomLabelAction[] getCustomLabelActions() {
    List<CustomLabelAction_> ret = new ArrayList<>();

    for (CustomLabelAction_ action : actions) {
      if (activeIds.contains(action.getUniqueId())) {
        ret.add(action);
      }
    }

    return ret.toArray(new CustomLabelAction[ret.size()]);
  }

  /** {@inheritDoc} */
  public CustomLabelAction findCustomLabelActionByName(String name) {
    // name must not be null, since equals is called on it. The first action with this name decides
    // the result: if that action is inactive, null is returned even when a later active action has
    // the same name.
    for (CustomLabelAction_ action : actions) {
      if (name.equals(action.getName())) {
        if (! activeIds.contains(action.getUniqueId())) {
          return null;
        }
        return action;
      }
    }
    return null;
  }

  /** {@inheritDoc} */
  public CustomLabelAction getTodoAction() {
    // Matching is exact and case-sensitive, so only an action named "To Do" qualifies.
    return findCustomLabelActionByName("To Do");
  }

  /** {@inheritDoc} */
  public CustomLabelAction getDoneAction() {
    return findCustomLabelActionByName("Done");
  }

  //////////////////////////////////////////////////////////////////////////
  //
  //  ComplexProperty implementation:
  //
  //////////////////////////////////////////////////////////////////////////

  public boolean loadInstance(ReadOnlyPropStore namespace) {
    // loadCommon must run first because it clears the old state. ensureValidMax runs last so that
    // maxid covers every loaded id. The method always returns true.
    loadCommon(namespace);
    loadInstance_(namespace);
    ensureValidMax();
    return true;
  }

  private final void loadCommon(ReadOnlyPropStore namespace) {
    actions.clear();
    activeIds.clear();
    // If the store has no maxid entry, the current value is kept.
    maxid = SimpleProperties.loadInt(namespace, MAXID, maxid);
  }

  private final void loadInstance_(ReadOnlyPropStore namespace) {
    // A null key reads the value stored under the namespace's own key, which saveInstance sets to
    // "none" for an empty set.
    String none = SimpleProperties.loadString(namespace,
                                              null, // i.e. get value of Complex<T>List based on the key you sent in from the parent.
                                              null);
    // On the "none" marker the set stays empty; defaults are not applied on this path.
    if (NONE.equals(none)) {
      return; // drop out of here leaving this empty
    }
    else {
      List<XMLTagProperty> propList = new ArrayList<>();
      XMLTagPropertyList<XMLTagProperty> prop = new XMLTagPropertyList<>(propList, XMLTagProperty.class);
      // XMLTagProperty parses any of the standard XML tags, so the list is read
      // generically first and converted to actions afterwards.
      prop.loadInstance(namespace);
      loadActionsAndActive(prop.toComplexPropertyList(CustomLabelAction_.class).getList(), namespace);
    }
  }

  private final void loadActionsAndActive(List<CustomLabelAction_> loadedActionList, ReadOnlyPropStore namespace) {
    // what did we get
    actions.addAll(loadedActionList);

    // if there are no actions defined in namespace then set defaults
    if (actions.isEmpty()) {
      // setDefaults also fills activeIds, so the ACTIVE entry is never read in this case.
      revertToDefaults();
      return;
    }

    List<String> loadedIds = new ArrayList<String>();
    SimpleProperties.loadList(namespace, ACTIVE, loadedIds, 1);

    /*
     * Every ID in loadedIds must be a valid number and must name an
     * existing action.  Anything else is removed from the list that is
     * going to be loaded into activeIds.
     */
    for (Iterator<String> activeIdIter = loadedIds.iterator(); activeIdIter.hasNext(); ) {
      String idStr = activeIdIter.next();
      int id = NativeTypeConversion.stringToInt(idStr, Integer.MIN_VALUE);
      // An id is dropped if it is not numeric or if no action, active or not, has that unique id.
      // For example, "x" is always dropped, and "7" is kept only if some action's unique id is
      // "7".
      if (id == Integer.MIN_VALUE || findCustomLabelAction(idStr, false) == null) {
        activeIdIter.remove();
      }
    }

    // Sorting makes the insertion order of activeIds numeric, so ["10","2"] becomes "2","10". The
    // LinkedHashSet drops duplicates.
    Collections.sort(loadedIds, STRING_AS_INTEGER_ASCENDING_ORDER);
    activeIds.addAll(loadedIds);
  }

  private final void loadFromForm(ReadOnlyPropStore namespace) {
    loadCommon(namespace);

    // When usedefault is true, any actions in the form are ignored and replaced by the two
    // defaults.
    if (SimpleProperties.loadBoolean(namespace, USE_DEFAULT, false)) {
      setDefaults(this);
    }
    else {
      loadActionsAndActive(ComplexPropertyList.getListFromSerialization(namespace
                                                                        .getProperty(null),
                                                                        CustomLabelAction_.class,
                                                                        "CustomLabelActionSet_"
                                                                        ),
                           namespace
                           );
    }
    ensureValidMax();
  }

  private final void revertToDefaults() {
    setDefaults(this);
  }

  /**
   * Makes sure that maxid is at least as large as the id of every
   * loaded action.
   **/
  private final void ensureValidMax() {
    // make sure that the maxid is valid
    for (CustomLabelAction_ a : actions) {
      // maxid is only ever raised: with maxid 3 and an action id of 8 it becomes 8, and it never
      // drops below its loaded value.
      if (a.getId() > maxid) {
        maxid = a.getId();
      }
    }
  }

  public void saveInstance(ReadWritePropStore namespace) {
    if (actions.isEmpty()) {
      // Writing the "none" marker lets loadInstance_ restore an empty set instead of defaults.
      SimpleProperties.saveString(namespace, null, NONE);
      SimpleProperties.saveString(namespace, ACTIVE, "");
    }
    else {
      XMLTagPropertyList.fromComplexPropertyList(actions, "customlabelaction", XMLTagProperty.class).saveInstance(namespace);
      SimpleProperties.saveList(namespace, ACTIVE, activeIds, 1, true);
    }
    // maxid is saved in both branches so that numbering continues after a reload.
    SimpleProperties.saveInt(namespace, MAXID, maxid);
  }

  public final CustomLabelAction findCustomLabelAction(String uniqueId) {
    return findCustomLabelAction(uniqueId, true);
  }

  public String id2name(String id) {
    // Looks the action up whether it is active or not, so inactive ids still resolve to names.
    CustomLabelAction a = findCustomLabelAction(id, false);
    if (a == null)
      return null;
    return a.getName();
  }

  public final Set<String> getActiveActionIds() {
    // Returns a copy in the same order, so changes by callers do not affect activeIds.
    return new LinkedHashSet<String>(activeIds);
  }

  public final List<CustomLabelAction_> getActiveActions() {
    List<CustomLabelAction_> activeActions = new ArrayList<CustomLabelAction_>();
    for (CustomLabelAction_ action : actions) {
      if (activeIds.contains(action.getUniqueId()))
        activeActions.add(action);
    }
    return activeActions;
  }

  public final Set<String> getAllActionIds() {
    Set<String> ret = new LinkedHashSet<String>();
    for (CustomLabelAction_ action : actions) {
      ret.add(action.getUniqueId());
    }
    return ret;
  }

  public final Set<String> getInactiveActionIds() {
    Set<String> ret = new LinkedHashSet<String>();
    for (CustomLabelAction_ action : actions) {
      String uid = action.getUniqueId();
      if (!activeIds.contains(uid)) {
        ret.add(uid);
      }
    }
    return ret;
  }

  public final boolean isServerDefaults() {
    return false;
  }

  public final List<CustomLabelAction_> getAll() {
    // The list is copied, but the action objects in it are shared with this set.
    return new ArrayList<CustomLabelAction_>(actions);
  }

  public final int getMaxId() {
    return maxid;
  }
}
