package core.traction.sdk;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * This interface replaces a full {@link Context_} object to provide access to the
 * limited functions needed by classes that don't need the full Context, but need access
 * to the user and security settings.
 *
 */
public interface UserContext
{

   /**
    * Get the parent context
    *
    * @return {@link Context_} parent context
    */
   public Context_ getContext();

   /**
    * Get the {@link core.traction.journal.atom.User_}
    * @return {@link core.traction.journal.atom.User_}
    */
   public core.traction.journal.atom.User_ getUser();

   /**
    * Get the {@link TractionSecurityManager_}
    * @return {@link TractionSecurityManager_} for user
    */
   public TractionSecurityManager_ getSecurityManager();

   /**
    * Get the {@link ProjectSet_}
    * @return {@link ProjectSet_} the user's project set
    */
   public ProjectSet_ getProjects();

   /**
    * Determine if the action performed was self-induced, as reported by the parent context.
    * @return boolean true if self-induced; false when there is no parent context
    */
   public default boolean isSelfInduced()
   {
      // Without a parent context, the action is reported as not self-induced.
      final Context_ ctx = this.getContext();
      if (ctx == null)
         { return false; }
      return ctx.isSelfInduced();
   }

   /**
    * Determine if interactive or not, as reported by the parent context.
    * @return boolean true if interactive; false when there is no parent context
    */
   public default boolean isInteractive()
   {
      // Without a parent context, the action is reported as not interactive.
      final Context_ ctx = this.getContext();
      if (ctx == null)
         { return false; }
      return ctx.isInteractive();
   }

} // end-of-class
