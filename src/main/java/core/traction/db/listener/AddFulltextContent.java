package core.traction.db.listener;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaEntryItem;
import core.traction.db.jpa.JpaItem;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;
import core.traction.db.sdk.DbEntry;

import java.util.Iterator;

import tsi.sdk.JournalRequest_;

/**
 * Listener for JpaEntry updates that injects new fulltext columns.
 */
public final class AddFulltextContent implements TransactionListener
{
   private final JpaEntry jpaEntry;
   private final JournalRequest_ jreq;
   
   /**
    * Instantiate a new AddFulltextContent object associated with the specified
    * JpaEntry and JournalRequest_.
    * 
    * @param jpaEntry the entry whose items get their fulltext set
    * @param jreq the request used to render the entry; must not be null
    */
   public AddFulltextContent(JpaEntry jpaEntry,JournalRequest_ jreq)
   {
      this.jpaEntry = jpaEntry;
      // Fails fast at construction so a missing request never reaches the post-commit update,
      // where there would be no caller left to report it to.
      if(jreq == null)
      {
         throw new IllegalArgumentException(
               "JournalRequest is required for a full-text content update.");
      }
      
      this.jreq = jreq;
   }
   
   @Override
   public final void notify(TransactionEvent e)
   {
      // Work is done only after a successful commit; any other result leaves the entry's items
      // untouched.
      if (e.result == TransactionResult.COMMIT)
      {
         doFtUpdate(e.rm);
      }
   }
   
   private final void doFtUpdate(RepositoryManager rm)
   {
      final long start = Debug.db.timedStart("AddFulltextContent...");
      addFulltextRendering(rm);
      Debug.db.timedEnd(start);
   }
   
   private final void addFulltextRendering(RepositoryManager rm)
   {
     addFulltextRendering(rm,jpaEntry,jreq);
   }
   
   /**
    * Add the fulltext representation to a JpaEntry that has been saved to the
    * database. Runs in its own transaction on the supplied RepositoryManager.
    * 
    * @param rm
    * @param jpaEntry
    * @param jreq
    */
   public static final void addFulltextRendering(final RepositoryManager rm, 
         JpaEntry jpaEntry,JournalRequest_ jreq)
   {
      // Mutates the caller's request: after this call it renders with the "fulltext" renderer and
      // volume 'n', which persists if the same request object is reused.
      jreq.setRenderer("fulltext");
      jreq.setVolume('n');
      rm.startTransaction();
      // The entry may come from an already finished transaction, so it is merged to get a managed
      // copy before its items are read and updated.
      jpaEntry = rm.mergeObject(jpaEntry);
      DbEntry entry = DbEntry.newSingle(DbEngine.getCurrentDbJournalInfo(),
            jpaEntry,jreq);
      Iterator<JpaEntryItem> entryItems = jpaEntry.getEntryItems().iterator();
      while (entryItems.hasNext())
      {
         final JpaEntryItem entryItem = entryItems.next();
         final Item item = entry.getItemByNumber(entryItem.getItemNumber());
         // An item row with no matching rendered item is logged and skipped; the rest of the entry
         // is still updated and committed.
         if (item == null)
         {
            Debug.ftupdate.println(
                  "WARNING: Could not find item number ",
                  entryItem.getItemNumber(), " in ",
                  entry.getTractionId().toString(),
                  " even though a JpaEntryItem exists with this number.");
            continue;
         }
         final JpaItem jpaItem = entryItem.getItem();
         final String content = item.getContent();
         jpaItem.setFullText(content);
         if (Debug.ftupdate.enabled())
         {
            Debug.ftupdate.println("Adding fulltext update for ",
                  entry.getTractionId(), ".0", jpaItem.getItemId(), ": ",
                  content);
         }
         rm.updateObject(jpaItem);
      }
      // One commit covers every item of the entry, so all fulltext updates land together.
      rm.commitTransaction();
   }
}
