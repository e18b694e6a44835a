/*
 * Combines the journal's server-wide custom label actions with a user's own choices, which are
 * stored as property lists of activated and deactivated action ids. When no user ids have been
 * loaded, every lookup is delegated to the server set. Otherwise loadInstance reads and filters
 * both id lists, and active_actions turns them into a cached list of actions. The finder, name
 * lookup and id-set methods all read that list. saveInstance writes the lists back in a form that
 * loadInstance reads the same way.
 */
package core.traction.sdk;

import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import tsi.admin.ServerAdmin;

/**
 * User-specific Custom Label Actions
 *
 */
public class          UserCustomLabelActionSet_
   implements CustomLabelActionSet,
              ComplexProperty
{

   /**
    * The server-wide action set that all lookups go through; loadInstance replaces it whenever a
    * current database exists.
    */
   private CustomLabelActionSet_ set = null;

   // lazily computed per-user list of active actions
   private Vector<CustomLabelAction_> activeActions_ = null;

   // activeIds_ is null when the server defaults are used;
   // otherwise it holds the ids the user has activated, and inactiveIds_ the ids the user has deactivated
   private Vector<String> activeIds_ = null;
   private Vector<String> inactiveIds_  = null;

   public static final UserCustomLabelActionSet_ getDefaultUserCustomLabelActionSet()
   {
      final UserCustomLabelActionSet_ ret = new UserCustomLabelActionSet_();
      ret.set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet();
      return ret;
   }

   private final boolean use_defaults()
      { return null == this.activeIds_; }

   private final Vector<CustomLabelAction_> active_actions()
   {
      //find all active actions
      if ((null == this.activeActions_) && (null != this.activeIds_))
      {
         final Vector<CustomLabelAction_> keepActions = new Vector<>();

         //the ones the user has activated
         final Iterator<String> myActiveIds = this.activeIds_.iterator();
         while (myActiveIds.hasNext())
         {
            final String curid = myActiveIds.next();
            // Ids that no longer resolve to an action are skipped rather than added as null.
            final CustomLabelAction_ cur = this.set.findCustomLabelAction(curid, false);
            if (null != cur)
            {
               keepActions.add(cur);
            }
         }

         //plus the default actions that were not deactivated
         final Iterator<CustomLabelAction_> defaultActive = this.set.getActiveActions().iterator();
         while (defaultActive.hasNext())
         {
            final CustomLabelAction_ cur = defaultActive.next();
            final String curid = cur.getUniqueId();
            // Example: activeIds [B], inactiveIds [C], server active [A,B,C] gives [B] from the
            // first loop, then A is added, B is already present and C is deactivated, so the
            // result is [B, A].
            if (!keepActions.contains(cur) && (null != this.inactiveIds_) && !this.inactiveIds_.contains(curid))
               { keepActions.add(cur); }
         }

         this.activeActions_ = keepActions;
      }
      return this.activeActions_;
   }

   @Override
   public CustomLabelAction findCustomLabelAction(final String uniqueId)
   {
      if (this.use_defaults())
         { return this.set.findCustomLabelAction(uniqueId); }

      // An action that exists on the server but is not in the user's active list yields null here.
      final CustomLabelAction_ ret = this.set.findCustomLabelAction(uniqueId, true);
      if (this.active_actions().contains(ret))
         { return ret; }

      return null;
   }

   @Override
   public CustomLabelAction[] getCustomLabelActions()
   {
      if (this.use_defaults())
         { return this.set.getCustomLabelActions(); }

      final List<CustomLabelAction_> a = this.active_actions();
      return a.toArray(new CustomLabelAction[a.size()]);
   }

   @Override
   public CustomLabelAction findCustomLabelActionByName(final String name)
   {
      // A linear scan over whichever list applies, defaults or user, and the first match wins; a
      // null name throws NullPointerException.
      for (final CustomLabelAction cur : this.getCustomLabelActions())
         { if (name.equals(cur.getName())) { return cur; } }
      return null;
   }

   @Override
   public CustomLabelAction getTodoAction()
      { return this.findCustomLabelActionByName("To Do"); }

   @Override
   public CustomLabelAction getDoneAction()
      { return this.findCustomLabelActionByName("Done"); }

   public Set<String> getActiveActionIds()
   {
      if (this.use_defaults())
         { return this.set.getActiveActionIds(); }

      // LinkedHashSet keeps the order of active_actions, so user-activated ids come before the
      // remaining defaults.
      final Set<String> ret = new LinkedHashSet<>();
      for (final CustomLabelAction_ cur : this.active_actions())
         { ret.add(cur.getUniqueId()); }
      return ret;
   }

   public boolean isServerDefaults()
   {
      return this.use_defaults();
   }

   @Override
   public boolean loadInstance(final GetProperty namespace)
   {
      //re-initialize from server settings
      if (ServerAdmin.getDbList().hasCurrent())
         { this.set = Engine.journal.getJournalDataInterpreter().getCustomLabelActionSet(); }
      if (null == this.set)
         { return false; }

      // If no "active" value is stored, activeIds_ stays null and the instance keeps using server
      // defaults.
      if (null == SimpleProperties.loadString(namespace, "active", null))
         { return true; }

      this.activeIds_ = new Vector<String>();
      SimpleProperties.loadList(namespace, "active", this.activeIds_, 1);

      this.inactiveIds_ = new Vector<String>();
      SimpleProperties.loadList(namespace, "inactive", this.inactiveIds_, 1);

      //validate with current set of custom label actions
      this.validate(this.activeIds_, this.set.getActiveActionIds());
      this.validate(this.inactiveIds_, this.set.getAllActionIds());

      return true;
   }

   private final void validate(final Vector<String> ids, final Set<String> allow)
   {
      // Iterator.remove lets entries be dropped during the traversal without a
      // ConcurrentModificationException.
      final Iterator<String> idIter = ids.iterator();
      while (idIter.hasNext())
      {
         final String id = idIter.next();
         if (!allow.contains(id))
            { idIter.remove(); }
      }
   }

   @Override
   public void saveInstance(final GetPutProperty namespace)
   {
      if (null == this.activeIds_)
      {
         // Writing null means a later loadInstance finds no "active" value and stays on the server
         // defaults.
         SimpleProperties.saveString(namespace, "active", null);
      }
      else
      {
         SimpleProperties.saveList(namespace, "active", this.activeIds_, 1, false);
      }

      SimpleProperties.saveList(namespace, "inactive", this.inactiveIds_, 1, true);
   }

} // end-of-class
