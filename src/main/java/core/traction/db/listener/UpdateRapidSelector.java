/*
 * After a committed transaction, calls Engine.meta.updateRapidSelector and logs the time taken on
 * the db debug channel; other results do nothing. Callers share the single instance created on the
 * first getInstance call.
 */
package core.traction.db.listener;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;

/**
 * Updates the rapid selector once a transaction has been committed.
 */
public class UpdateRapidSelector implements TransactionListener
{
   private static UpdateRapidSelector instance;
   
   private UpdateRapidSelector(){}
   
   public static final UpdateRapidSelector getInstance()
   {
      if (instance == null)
      {
         instance = new UpdateRapidSelector();
      }
      
      return instance;
   }

   @Override
   public void notify(TransactionEvent e)
   {
      if (e.result == TransactionResult.COMMIT)
      {
         // The value returned by timedStart is passed to timedEnd so the elapsed time can be
         // reported.
         final long s = Debug.db.timedStart("UpdateRapidSelector...");
         Engine.meta.updateRapidSelector();
         Debug.db.timedEnd(s);
      }
   }
}
