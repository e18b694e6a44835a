package core.traction.db.manager;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.util.log.Debug;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Builds JournalRequest-based native queries for Active Threads.
 */
public class ActiveThreadsQueryBuilder extends NativeQueryBuilder
{
   
   public ActiveThreadsQueryBuilder(final JournalRequest_ jrequest, 
         final RepositoryManager repmgr)
   {
      super(jrequest, repmgr);
   }

   @Override
   public Query getQuery()
   {
     throw new NotQuiteImplementedException();
   }

   /**
    * Determine order by string based on value of sortOrder
    * 
    * @param sortOrder
    * @return the order by clause, latest post first when sortOrder is unknown
    */
   private String activeThreadOrderBy(int sortOrder)
   {
      String order = "";
      
      switch (sortOrder)
      {
         case 6:
            order = "order by latest_post DESC ";
            break;
         case 7:
            order = "order by latest_post ASC ";
            break;
         case 8:
            order = "order by posts DESC ";
            break;
         case 9:
            order = "order by posts ASC ";
            break;
         default:
            Debug.jpa.println("Not handling sortOrder ", sortOrder
                  , " - defaulting to rchron ");
            order = "order by latest_post DESC ";
            break;
      }
   
      return order;
   
   }
}
