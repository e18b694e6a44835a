/*
 * Turns requested entry versions into an erasure operation, with the versions grouped by the FQID
 * of each entry's original. getOperation first requires a valid record project and at least one
 * target. It then walks each group's history and keeps the unerased versions that were requested.
 * It also notes whether every unerased version is being erased, which projects hold the targets,
 * and builds link markup and FQID lists. For wholly erased entries it also gathers document IDs
 * from the entry and the files under its parent share path. The returned Operation saves these
 * results as properties, lists record fields, maps originals to erased versions and deletes
 * attachment files and directories.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.EntryType;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.record.TractionIdField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import tsi.file.FileManager;
import tsi.sdk.Context_;

public final class ErasureOperationBuilder
{
      /**
       * Subspace that saveProperties fills with the comma-separated original FQIDs and the
       * collected document IDs.
       */
      public static final String PROP_NAMESPACE_ERASURE = "erasure";

      /**
       * This is the namespace containing references to the erased versions.
       */
      public static final String PROP_NAMESPACE_ERASE_TARGETS = "__erase";
      /** True if the erasure performed by this erasure entry included entries from other projects. */
      public static final String PROP_NAME_ERASE_TARGETS_CROSS_PROJECT = "cross_project";
      /** IDs of the projects which contain erased items from this erasure. */
      public static final String PROP_NAME_ERASE_TARGET_PROJECTS = "projects";
      /** Fully qualified IDs of the versions erased in this erasure entry. */
      public static final String PROP_NAME_ERASE_TARGET_FQIDS = "targets";

   /**
    * Used to traverse share paths in getOperation and to resolve file references when Operation
    * deletes attachments, since Operation is an inner class.
    */
   private final Context_ ctx;
   /**
    * Accumulates the record project and targets across add calls; each getOperation call reads its
    * current state.
    */
   private final RequestedOperationParameters data;


   /**
    * Traversal callback that adds each non-directory file's document ID to the given collection;
    * getOperation passes a Set, so repeated IDs collapse into one.
    */
   private static final class CollectDocIds implements FileUtil.FileCallback
   {
      private final Collection<String> docids;

      private CollectDocIds(Collection<String> docids)
      {
         this.docids = docids;
      }

      @Override
      public final void notify(File file, int currentCount)
      {
         if (file.isDirectory()) return;
         String documentId = file.getDocumentId();
         // A file without a document ID is logged and skipped rather than adding null to the
         // collection.
         if (documentId == null)
         {
            Debug.logWarning("Document ID was null for " + file.getRequestedURL());
            return;
         }
         else
         {
            docids.add(documentId);
         }
      }
   }


   /**
    * Builds a comma-separated FQID list, with the comma only before items after the first:
    * appending FQIDs 101 then 205 gives "101", then "101,205".
    */
   private static final void includeInProperty(StringBuilder property, TractionId id)
   {
      if (property.length() != 0) property.append(',');
      property.append(id.getFqid());
   }


   private static final class RequestedOperationParameters
   {
      /** maps original item ids to erasure targets */
      private final Map<Long, List<EntryInfo<?,?,?,?,?,?,?>>> baseFqid2targets = new HashMap<Long, List<EntryInfo<?,?,?,?,?,?,?>>>();
      /**
       * Must be non-null and valid before checkReadyX passes; getOperation compares each group's
       * project to it to set the cross-project flag.
       */
      private Project erasureRecordProject;


      public final void setProject(Project erasureRecordProject)
      {
         this.erasureRecordProject = erasureRecordProject;
      }


      public final void add(EntryInfo<?,?,?,?,?,?,?> exactEntry)
      {
         // Resolves the exact FQID to its id, then to the original's FQID, which is the grouping
         // key.
         long baseId = Engine.atoms.getEntryId(exactEntry.getFqid()).getOriginal().getFqid();
         List<EntryInfo<?,?,?,?,?,?,?>> targets4base = baseFqid2targets.get(baseId);
         TractionId id = Engine.atoms.getEntryId(exactEntry.getFqid());
         
         // The first target for a base is stored without the isErased check applied below;
         // getOperation later drops erased versions by skipping them while walking the history.
         if (targets4base == null)
         {
            targets4base = new ArrayList<EntryInfo<?,?,?,?,?,?,?>>();
            targets4base.add(exactEntry);
            baseFqid2targets.put(baseId, targets4base);
            Debug.erase.println("Adding the exact entry ", id, " to the list of entries to be erased, and initializing the targets for the base FQID ", baseId);
         }
         else
         {
            // List.contains relies on EntryInfo equality, so adding the same version twice keeps
            // one copy.
            if (targets4base.contains(exactEntry))
            {
               Debug.erase.println(id, " has already been added to the list of erase targets for the base FQID ", baseId);
            }
            else
            {
               if (exactEntry.isErased())
               {
                  Debug.erase.println(id, " is already marked as erased!");
               }
               else
               {
                  targets4base.add(exactEntry);
                  Debug.erase.println("Adding the exact entry ", id, " to the list of entries to be erased for the base FQID ", baseId);
               }
            }
         }
      }

      /**
       * Throws IllegalStateException when the project is missing or invalid, checked before the
       * empty-target case, so a missing project is reported even when no targets exist either.
       */
      public final void checkReadyX() throws IllegalStateException
      {
         if (erasureRecordProject == null || !erasureRecordProject.isValid())
         {
            throw new IllegalStateException("No valid space has been designated for the erasure entry's space.");
         }

         else if (baseFqid2targets.isEmpty())
         {
            throw new IllegalStateException("No erasure targets have been designated for the erasure operation.");
         }
      }
   }


   public ErasureOperationBuilder(Context_ ctx)
   {
      this.ctx = ctx;
      // Starts with no project and no targets; both must be supplied before getOperation.
      this.data = new RequestedOperationParameters();
   }

   public final void setErasureRecordProject(Project project)
   {
      data.setProject(project);
   }

   public final void add(EntryInfo<?,?,?,?,?,?,?> exactEntry)
   {
      data.add(exactEntry);
   }

   public final Operation getOperation() throws IllegalStateException
   {
      // Fails before any lookups or traversal if the project or targets are missing.
      data.checkReadyX();

      List<TractionId> eraseAll = new ArrayList<TractionId>();
      List<TractionId> uniqueOriginalIds = new ArrayList<TractionId>();
      Map<TractionId, List<TractionId>> original2versions = new HashMap<TractionId, List<TractionId>>();
      StringBuilder fqids = new StringBuilder();
      Set<String> docids = new HashSet<String>();

      StringBuilder eraseTargetRefs = new StringBuilder();
      boolean eraseCrossProj = false;
      Set<Integer> eraseProjs = new HashSet<Integer>();
      List<Long> erasedFqids = new ArrayList<Long>();

      for (Map.Entry<Long, List<EntryInfo<?,?,?,?,?,?,?>>> cur : data.baseFqid2targets.entrySet())
      {
         List<EntryInfo<?,?,?,?,?,?,?>> targets4base = cur.getValue();
         // add always creates a list holding one entry, so this guard only skips lists that are
         // empty by other means.
         if (targets4base.isEmpty())
         {
             Debug.erase.println("There were no versions for base ID ", cur.getKey(), " marked for erasure.");
             continue;
         }

         // All versions from history.
         List<? extends EntryInfo<?,?,?,?,?,?,?>> currentHistory = targets4base.get(0).getHistory();
         // Targets to be erased.
         List<EntryInfo<?,?,?,?,?,?,?>> realTargets = new ArrayList<EntryInfo<?,?,?,?,?,?,?>>();
         // Starts true and is cleared by any unerased history version not requested; already
         // erased versions are ignored. Example: history v1 (erased), v2, v3 with targets {v2, v3}
         // stays true, while targets {v3} makes it false.
         boolean erasingAllVersions = true;
         for (EntryInfo<?,?,?,?,?,?,?> extantVersion : currentHistory)
         {
            if (extantVersion.isErased()) continue;
            // This is not included in the targets, so somebody was not trying to erase it.
            if (!targets4base.contains(extantVersion))
            {
               // The user is not erasing every version of this entry.
               erasingAllVersions = false;
            }
            else
            {
               // Collected in history order, not in the order add received them.
               realTargets.add(extantVersion);
            }
         }

         // Make sure all the versions were not already erased.
         if (realTargets.isEmpty())
         {
             Debug.erase.println("There were no versions for base ID ", cur.getKey(), " marked for erasure that were not already erased.");
             continue;
         }

         {
            // Grab the project of this item.
            Project entryProject = Engine.atoms.getEntryId(realTargets.get(0).getFqid()).getProject();
            // Once true the flag stays true; each group's project is taken from its first real
            // target.
            if (!eraseCrossProj)
            {
               // This has not yet been set, so if this entry belongs to another project, then set it to true.
               if (!data.erasureRecordProject.equals(entryProject))
               {
                  eraseCrossProj = true;
               }
            }
            // A Set, so each project ID is saved once however many groups it holds.
            eraseProjs.add(entryProject.getId());
         }

         List<TractionId> targetIds = new ArrayList<TractionId>();
         for (EntryInfo<?,?,?,?,?,?,?> target : realTargets)
         {
            // Receives every real target, including those of partially erased entries, unlike
            // fqids, which lists only wholly erased originals.
            erasedFqids.add(Long.valueOf(target.getFqid()));

            TractionId targetId = Engine.atoms.getEntryId(target.getFqid());

            // Appends one bracketed link expression per target, containing the target ID followed
            // by '#'.
            eraseTargetRefs.append("[[ /");
            eraseTargetRefs.append("It3y3It");
            eraseTargetRefs.append(" link ");
            eraseTargetRefs.append(targetId);
            eraseTargetRefs.append(" '#' ]] ");

            targetIds.add(targetId);
         }

         // Ends each group's links with a line break, giving one line per original entry in the
         // reference text.
         eraseTargetRefs.append("<br>");
         // The original taken from the first history version becomes the key that getVersions
         // looks up through removeItem.
         TractionId originalId = Engine.atoms.getEntryId(currentHistory.get(0).getFqid()).getOriginal();
         uniqueOriginalIds.add(originalId);
         original2versions.put(originalId, targetIds);

         // Only wholly erased entries drive fqids, docids and attachment deletion.
         if (erasingAllVersions)
         {
            eraseAll.add(originalId);
         }
      }


      //
      //  Bulk of the property setting work, collecting additional lists that 
      //  are not prepared by the calling code.
      //
      for (TractionId target : eraseAll)
      {
         includeInProperty(fqids, target);
         // Adds the entry's own document ID alongside those of the files found under its folder.
         docids.add(EntryType.getDocumentId(target, true));

         String sharepath = target.getShareURL(null);
         // The parent of the entry's share URL is the folder whose children are traversed for
         // further document IDs.
         String entrypath = FileUtil.getParentUri(sharepath);
         Debug.erase.println("Collecting document IDs for ", target, " at ", entrypath);

         // Collect the document IDs of the files under the entry's path.
         FileUtil.safelyTraverseChildren(this.ctx, entrypath, new CollectDocIds(docids));
      }

      // The collections built above are handed over as they stand; Operation keeps them as its
      // state.
      return new Operation(eraseAll, uniqueOriginalIds, original2versions, fqids, docids, eraseTargetRefs, eraseCrossProj, eraseProjs, erasedFqids);
   }

   /**
    * Result of one getOperation call; as an inner class it uses the builder's ctx for file access.
    */
   public final class Operation
   {
      private final List<TractionId> eraseAll;
      private final List<TractionId> uniqueOriginalIds;
      private final Map<TractionId, List<TractionId>> original2versions;

      /** fully qualified original item IDs */
      private final StringBuilder fqids;
      /**
       * Document IDs of wholly erased entries and of the files under their folders.
       */
      private final Set<String> docids;

      /**
       * Link markup for every real target, one line per original.
       */
      private final StringBuilder eraseTargetRefs;
      private final boolean eraseCrossProj;
      /**
       * IDs of every project that holds a real target.
       */
      private final Set<Integer> eraseProjs;
      /**
       * FQIDs of every version being erased, whole or partial.
       */
      private final List<Long> erasedFqids;

      private Operation(List<TractionId> eraseAll, List<TractionId> uniqueOriginalIds, Map<TractionId, List<TractionId>> original2versions,
                        StringBuilder fqids, Set<String> docids, StringBuilder eraseTargetRefs, boolean eraseCrossProj, Set<Integer> eraseProjs, List<Long> erasedFqids)
      {
         this.eraseAll = eraseAll;
         this.uniqueOriginalIds = uniqueOriginalIds;
         this.original2versions = original2versions;
         this.fqids = fqids;
         this.docids = docids;
         this.eraseTargetRefs = eraseTargetRefs;
         this.eraseCrossProj = eraseCrossProj;
         this.eraseProjs = eraseProjs;
         this.erasedFqids = erasedFqids;
      }

      /**
       * Empty when every group was skipped because its versions were already erased.
       */
      public final String getEraseTargetReferences()
      {
         return this.eraseTargetRefs.toString();
      }

      public final void saveProperties(PropStore store)
      {
         // The fqids string goes in as one value, already comma-joined by includeInProperty.
         PropStore erasureProperties = store.getSubSpace(PROP_NAMESPACE_ERASURE);
         SimpleProperties.saveString(erasureProperties, "fqids", this.fqids.toString());
         SimpleProperties.saveList(erasureProperties, "docids", this.docids, 3);

         // The cross-project flag, project IDs and erased FQIDs go in a separate subspace from the
         // document IDs.
         PropStore eraseTargetProperties = store.getSubSpace(PROP_NAMESPACE_ERASE_TARGETS);
         SimpleProperties.saveBoolean(eraseTargetProperties, PROP_NAME_ERASE_TARGETS_CROSS_PROJECT, this.eraseCrossProj);
         SimpleProperties.saveList(eraseTargetProperties, PROP_NAME_ERASE_TARGET_PROJECTS, this.eraseProjs, 1);
         SimpleProperties.saveList(eraseTargetProperties, PROP_NAME_ERASE_TARGET_FQIDS, this.erasedFqids, 1);
      }


      /**
       * Flattens every original's erased versions into record fields; the order across originals
       * follows HashMap iteration, so it is not fixed.
       */
      public final ArrayList<TractionIdField> getAllTargetsForErasureRecord() throws IllegalStateException
      {
         ArrayList<TractionIdField> targetsForRecord = new ArrayList<TractionIdField>();
         for (List<TractionId> someVersions : this.original2versions.values())
         {
            for (TractionId id : someVersions)
            {
               targetsForRecord.add(TractionIdField.fromTractionId(id));
            }
         }
         return targetsForRecord;
      }


      /**
       * Nukes all attachments of erased targets, and if necessary, 
       * the filesystem directory which should only contain the particular 
       * target's attachments.
       * 
       * No exceptions should escape. 
       */
      public final void nukeAttachmentsDirectories()
      {
         Debug.erase.println("Deleting attachments and all container directories for erasure targets...");

         // One callback is reused for all originals and is reset after each one so directories
         // left on its stack are not carried over.
         DeleteFilesAndStackDirectories handleFiles = new DeleteFilesAndStackDirectories();
         for (TractionId originalId : this.eraseAll)
         {
            {
               String sharePath = originalId.getShareURL(null);
               String attachPath = FileUtil.getParentUri(sharePath);
               try
               {
	               //
	            	//  First check if there is an attachments folder...if not, move on.
	               //
	               FileRef attachRoot = FileManager.getFileRef_(attachPath, ctx);
	               // Skips entries with no folder at their share path instead of traversing a
	               // missing location.
	               if (attachRoot.exists())
	               {
	                  Debug.erase.println("Deleting attachments and all container directories for ", originalId, " at ", attachPath, ".");
	                  FileUtil.safelyTraverseChildren(ctx, attachPath, handleFiles);
	                  // Directories are deleted only after traversal has deleted the files, so
	                  // they are emptied first.
	                  handleFiles.handleStackedDirectories();
	               }
	               else
	               {
	                  Debug.erase.println("Deleting attachments or other folders to delete for ", originalId, " at ", attachPath, ".");
	               }
               }
               catch (Exception e)
               {
            	   	// Failures for one original are logged and the loop goes on to the next, so no
            	   	// exception leaves this method.
            	   	e.printStackTrace(Debug.log);
               }
               
               handleFiles.reset();
            }
         }

         Debug.erase.println("Finished deleting attachments and all container directories for erasure targets.");
      }
      
      
      /**
       * Traversal callback that deletes files at once and stacks directories for deletion after
       * the traversal ends.
       */
      private final class DeleteFilesAndStackDirectories implements FileUtil.FileCallback
      {
         /**
          * LIFO, so the last directory pushed is deleted first.
          */
         private Stack<String> directoryPaths = new Stack<String>();
         /**
          * Holds one "url:  message" entry per failed deletion until reset clears it.
          */
         private ArrayList<String> problems = new ArrayList<String>();

         public final void reset()
         {
            directoryPaths.clear();
            problems.clear();
         }

         @Override
         public final void notify(File file, int currentCount)
         {
            // The URL is decoded before it is logged and resolved to a file reference.
            String url = FormUtil.decodeURL(file.getURL(null));
            Debug.erase.println("HandleFilesAndStackDirectories::notify(file URL: ", url, ")");
            if (!file.isDirectory())
            {
               handleUrl(url);
            }
            else
            {
               directoryPaths.push(url);
            }
         }

         public final void handleStackedDirectories()
         {
            // Pops until empty, so each stacked directory gets one delete attempt in reverse order
            // of discovery.
            while (!directoryPaths.isEmpty())
            {
               String url = directoryPaths.pop();
               handleUrl(url);
            }
         }

         /**
          * Deletion errors are recorded and logged, not rethrown, so one failed file does not stop
          * the rest.
          */
         private final void handleUrl(String url)
         {
            FileRef ref = getRefFromURL(url);
            try
            {
               ref.delete();
               Debug.erase.println("Successfully erased file ", ref.getUri());
            }
            catch (Exception e)
            {
               this.problems.add(url + ":  " + e.getMessage());
               Debug.logWarning(e, "There was a problem deleting the file for an erasure operation");
            }
         }
         
         private final FileRef getRefFromURL(String url)
         {
            return FileManager.getFileRef_(url, ctx);
         }
      }


      public final List<TractionId> getVersions(TractionId id)
      {
         // Looks up by the id with its item removed, matching the original IDs used as keys.
         List<TractionId> versions = this.original2versions.get(id.removeItem());
         // For not found.
         if (versions == null) 
         {
            // Null when no erased versions were recorded for that original.
            return null;
         }
         // Returns a copy, so callers cannot change the stored mapping.
         return new ArrayList<TractionId>(versions);
      }
      /**
       * Returns a copy of the originals in processing order, one for each group that had versions
       * to erase.
       */
      public final List<TractionId> getRootIds()
      {
         return new ArrayList<TractionId>(this.uniqueOriginalIds);
      }

   }
}
