/*
 * On commit, runs a second transaction on the event's repository manager in which a
 * PrincipalChanges in EVERYONE_GROUP_UPDATE mode updates the Everyone group and applies the
 * result, timing the work on the db debug channel. Callers share the single instance created on
 * the first getInstance call.
 */
package core.traction.db.listener;

import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.acl.PrincipalChanges;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;

/**
 * Updates users in the effective permissions table for permissions 
 * which are global to these repositories through <tt>Everyone</tt>
 * group membership.
 */
public class UpdateEveryoneGroup implements TransactionListener
{
   private static UpdateEveryoneGroup instance;
   
   private UpdateEveryoneGroup(){}
   
   public static final UpdateEveryoneGroup getInstance()
   {
      if (instance == null)
      {
         instance = new UpdateEveryoneGroup();
      }
      
      return instance;
   }

   @Override
   public void notify(TransactionEvent e)
   {
      if (e.result == TransactionResult.COMMIT)
      {
         final long s = Debug.db.timedStart("UpdateEveryoneGroup...");
         // The start and commit calls bracket the PrincipalChanges work, so the changes gathered
         // by updateEveryoneGroup and written by apply commit together; apply comes after
         // updateEveryoneGroup so it has the changes to apply.
         e.rm.startTransaction();
         PrincipalChanges c = new PrincipalChanges(e.rm,
               PrincipalChanges.Mode.EVERYONE_GROUP_UPDATE);
         c.updateEveryoneGroup();
         c.apply();
         e.rm.commitTransaction();
         Debug.db.timedEnd(s);
      }
   }
}
