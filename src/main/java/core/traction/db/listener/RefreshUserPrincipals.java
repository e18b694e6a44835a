/*
 * Transaction listener that, only when a transaction commits, asks the event's repository manager
 * for its user manager and refreshes user principals and then effective permissions, logging
 * progress on the rdb debug channel. Callers share the single instance created on the first
 * getInstance call.
 */
package core.traction.db.listener;

import com.bralatix.sdk.util.log.Debug;

import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;

/**
 * Singleton listener class for refreshing the user principals and effective
 * permissions after a user is changed.
 */
public class RefreshUserPrincipals implements TransactionListener
{
   private static RefreshUserPrincipals instance;
   
   private RefreshUserPrincipals(){}
   
   public static final RefreshUserPrincipals getInstance()
   {
      if (instance == null)
      {
         instance = new RefreshUserPrincipals();
      }
      
      return instance;
   }

   @Override
   public void notify(TransactionEvent e)
   {
      // Any result other than COMMIT leaves principals and permissions as they were.
      if (e.result == TransactionResult.COMMIT)
      {
         Debug.rdb.print("RefreshUserPrincipals...");
         e.rm.getUserManager().refreshUserPrincipals();
         e.rm.getUserManager().refreshEffectivePermissions();
         Debug.rdb.println("done.");
      }
   }
}
