/*
 * Builds an erasure operation in two steps: callers register exact entry versions with add, which
 * groups them by the FQID of each entry's original, and set the project for the erasure record;
 * getOperation then checks these, walks each group's history to keep only versions not yet erased,
 * and packs the results into an Operation. The Operation turns the collected IDs into record
 * fields, link markup and saved properties. It can also delete the attachment directories of
 * originals whose every non-erased version is a target. All file lookups and traversals go through
 * the context held for the builder's lifetime.
 */
package core.traction.sdk.edit;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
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
import java.util.function.Consumer;

import tsi.sdk.Context_;

public final class ErasureOperationBuilder {

	/**
	 * Namespace that receives the comma-joined FQIDs of fully erased originals and their document
	 * IDs in saveProperties.
	 */
	public static final String PROP_NAMESPACE_ERASURE = "erasure";
	/**
	 * Namespace that receives the cross-project flag, the project IDs and the FQID of each erased
	 * version, under the three names that follow.
	 */
	public static final String PROP_NAMESPACE_ERASE_TARGETS = "__erase";
	public static final String PROP_NAME_ERASE_TARGETS_CROSS_PROJECT = "cross_project";
	public static final String PROP_NAME_ERASE_TARGET_PROJECTS = "projects";
	public static final String PROP_NAME_ERASE_TARGET_FQIDS = "targets";

	private final Context_ ctx;
	private final RequestedOperationParameters data;

	/**
	 * Traversal callback that adds the document ID of each non-directory file to a shared
	 * collection; a file with no document ID is logged and skipped rather than stopping the
	 * traversal.
	 */
	private static final class CollectDocIds implements Consumer<File> {

		private final Collection<String> docids;

		private CollectDocIds(Collection<String> docIds) { docids = docIds; }

		@Override
		public final void accept(final File file) {
			if (file.isDirectory()) { return; }
			final String documentId = file.getDocumentId();
			if (documentId == null) {
				Debug.logWarning("Document ID was null for " + file.getPath());
			} else {
				docids.add(documentId);
			}
		}
	}

	/**
	 * Inner (non-static) class so it can reach the builder's ctx; files are deleted as the
	 * traversal reports them, while directories are pushed on a stack and deleted later, most
	 * recently reported first.
	 */
	private final class DeleteFilesAndStackDirectories implements Consumer<File> {

		private final Stack<String> directoryPaths;
		private final ArrayList<String> problems;

		private DeleteFilesAndStackDirectories() {
			directoryPaths = new Stack<String>();
			problems = new ArrayList<String>();
		}

		/**
		 * Clears the stack and problem list so one original's leftovers never carry into the next;
		 * nukeAttachmentsDirectories calls it after every original, including after a failure.
		 */
		public final void reset() {
			directoryPaths.clear();
			problems.clear();
		}

		@Override
		public final void accept(final File file) {
			// The URL is decoded once and that decoded form is used both for logging and for the
			// journal lookup.
			final String url = UrlUtil.getUrlDecoded(file.getURL(null));
			Debug.erase.println("HandleFilesAndStackDirectories::notify(file URL: ", url, ")");
			if (!file.isDirectory()) {
				handleUrl(url);
			} else {
				directoryPaths.push(url);
			}
		}

		public final void handleStackedDirectories() {
			while (!directoryPaths.isEmpty()) {
				final String url = directoryPaths.pop();
				handleUrl(url);
			}
		}

		/**
		 * Any exception from the lookup or the delete is recorded in problems with its message and
		 * logged, so one failing path does not stop the remaining deletions.
		 */
		private final void handleUrl(final String url) {
			try {
				final FileRef ref = getRefFromURL(url);
				ref.delete();
				Debug.erase.println("Successfully erased file ", ref.getUri());
			} catch (Exception e) {
				problems.add(url + ":  " + e.getMessage());
				Debug.logWarning(e, "There was a problem deleting the file for an erasure operation");
			}
		}

		private final FileRef getRefFromURL(final String url) throws AuthenticationException, TractionRuntimeException {
			return ctx.getJournal().getFileRef(url);
		}
	}

	/**
	 * Adds a comma only when the builder already holds text, so two calls with FQIDs 101 and 205
	 * give "101,205" with no leading separator.
	 */
	private static final void includeInProperty(final StringBuilder property, final TractionId id) {
		if (!property.isEmpty()) {
			property.append(',');
		}
		property.append(id.getFqid());
	}

	/**
	 * Mutable request state gathered before getOperation; baseFqid2targets maps the FQID of an
	 * entry's original to the exact versions requested for it.
	 */
	private static final class RequestedOperationParameters {

		private final Map<Long, List<EntryInfo<?, ?, ?, ?, ?, ?, ?>>> baseFqid2targets;
		private Project erasureRecordProject;

		private RequestedOperationParameters() { baseFqid2targets = new HashMap<Long, List<EntryInfo<?, ?, ?, ?, ?, ?, ?>>>(); }

		/**
		 * Lists the base FQIDs, each mapped back through Engine.atoms.getEntryId, joined with
		 * commas in the HashMap's unspecified order.
		 */
		@Override public final String toString() { return StringUtil.join(Iterables.transform(baseFqid2targets.keySet(), Engine.atoms::getEntryId), ','); }

		public final void setProject(final Project proj) { erasureRecordProject = proj; }

		public final void add(final EntryInfo<?, ?, ?, ?, ?, ?, ?> exactVersionToErase) {
			// Keying by the original's FQID puts every requested version of one entry into the
			// same list.
			final long baseFqid = Engine.atoms.getEntryId(exactVersionToErase.getFqid()).getOriginal().getFqid();
			List<EntryInfo<?, ?, ?, ?, ?, ?, ?>> existingTargetVersions = baseFqid2targets.get(baseFqid);
			final TractionId id = exactVersionToErase.getTractionId();
			if (existingTargetVersions == null) {
				existingTargetVersions = new ArrayList<EntryInfo<?, ?, ?, ?, ?, ?, ?>>();
				existingTargetVersions.add(exactVersionToErase);
				baseFqid2targets.put(baseFqid, existingTargetVersions);
				Debug.erase.println("Adding the exact entry ", id, " to the list of entries to be erased," +
						" and initializing the targets for the base FQID ", baseFqid);
			} else if (existingTargetVersions.contains(exactVersionToErase)) {
				Debug.erase.println(id, " has already been added to the list of erase targets for the base FQID ", baseFqid);
			} else {
				// The erased check only applies to later additions for a base; the first version
				// for a base is stored even if erased, and getOperation filters erased versions
				// out regardless.
				if (exactVersionToErase.isErased()) {
					Debug.erase.println(id, " is already marked as erased!");
				} else {
					existingTargetVersions.add(exactVersionToErase);
					Debug.erase.println("Adding the exact entry ", id, " to the list of entries to be erased for the base FQID ", baseFqid);
				}
			}
		}

		/**
		 * Throws MessageException unless a valid project was set and at least one base was added;
		 * getOperation calls it first, so later code can use erasureRecordProject without a null
		 * check.
		 */
		public final void checkReadyX() throws MessageException {
			if (erasureRecordProject == null || !erasureRecordProject.isValid()) {
				throw new MessageException("No valid space has been designated for the erasure entry's space.");
			}
			if (baseFqid2targets.isEmpty()) {
				throw new MessageException("No erasure targets have been designated for the erasure operation.");
			}
		}
	}

	/**
	 * Result of getOperation; it holds the collections built there by reference, and as an inner
	 * class it can use the builder's ctx for deletions.
	 */
	public final class Operation {

		private final List<TractionId> eraseAll;
		private final List<TractionId> uniqueOriginalIds;
		private final Map<TractionId, List<TractionId>> original2versions;
		private final StringBuilder fqids;
		private final Set<String> docids;
		private final StringBuilder eraseTargetRefs;
		private final boolean eraseCrossProj;
		private final Set<Integer> eraseProjs;
		private final List<Long> erasedFqids;

		private Operation(
				final List<TractionId> eraseAll,
				final List<TractionId> uniqueOriginalIds,
				final Map<TractionId, List<TractionId>> original2versions,
				final StringBuilder fqids,
				final Set<String> docids,
				final StringBuilder eraseTargetRefs,
				final boolean eraseCrossProj,
				final Set<Integer> eraseProjs,
				final List<Long> erasedFqids
		) {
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

		public final String getEraseTargetReferences() { return eraseTargetRefs.toString(); }

		/**
		 * The numeric arguments to saveList are passed as given; the erasure namespace gets only
		 * fully erased originals, while the second namespace gets every individual erased version.
		 */
		public final void saveProperties(final GetPutProperty store) {
			GetPutProperty nf = store.getNamespace(PROP_NAMESPACE_ERASURE);
			SimpleProperties.saveString(nf, "fqids", fqids.toString());
			SimpleProperties.saveList(nf, "docids", docids, 3);
			nf = store.getNamespace(PROP_NAMESPACE_ERASE_TARGETS);
			SimpleProperties.saveBoolean(nf, PROP_NAME_ERASE_TARGETS_CROSS_PROJECT, eraseCrossProj);
			SimpleProperties.saveList(nf, PROP_NAME_ERASE_TARGET_PROJECTS, eraseProjs, 1);
			SimpleProperties.saveList(nf, PROP_NAME_ERASE_TARGET_FQIDS, erasedFqids, 1);
		}

		/**
		 * Flattens every version list across all originals into record fields, in the HashMap's
		 * iteration order.
		 */
		public final ArrayList<TractionIdField> getAllTargetsForErasureRecord() throws IllegalStateException {
			final ArrayList<TractionIdField> targetsForRecord = new ArrayList<TractionIdField>();
			for (final List<TractionId> someVersions : original2versions.values()) {
				for (final TractionId id : someVersions) {
					targetsForRecord.add(TractionIdField.fromTractionId(id));
				}
			}
			return targetsForRecord;
		}

		/**
		 * Only originals in eraseAll are processed; for each, the directory removed is the parent
		 * of the original's share URL.
		 */
		public final void nukeAttachmentsDirectories() {
			Debug.erase.println("Deleting attachments and all container directories for erasure targets...");
			final DeleteFilesAndStackDirectories handleFiles = new DeleteFilesAndStackDirectories();
			for (final TractionId originalId : eraseAll) {
				final String attachPath = JavaFileUtil.getParentUri(originalId.getShareURL(null));
				try {
					final FileRef attachRoot = ctx.getJournal().getFileRef(attachPath);
					if (attachRoot.exists()) {
						Debug.erase.println("Deleting attachments and all container directories for ",
								originalId, " at ", attachPath, ".");
						// Files are deleted during this traversal, and the directories it stacked
						// are deleted right after.
						FileUtil.safelyTraverseChildren(ctx, attachPath, handleFiles);
						handleFiles.handleStackedDirectories();
					} else {
						Debug.erase.println("Deleting attachments or other folders to delete for ",
								originalId, " at ", attachPath, ".");
					}
				} catch (final Exception e) {
					// A failure for one original is printed to the debug log and the loop moves on
					// to the next original.
					e.printStackTrace(Debug.log);
				}
				handleFiles.reset(); // Always reset
			}
			Debug.erase.println("Finished deleting attachments and all container directories for erasure targets.");
		}

		/**
		 * Looks up the list keyed by removeItem of the given ID and returns a copy, so callers
		 * cannot change the Operation's map; null when that original had no targets.
		 */
		public final List<TractionId> getVersions(final TractionId id) {
			final List<TractionId> versions = original2versions.get(id.removeItem());
			if (versions == null) { return null; }
			return new ArrayList<TractionId>(versions);
		}

		public final List<TractionId> getRootIds() { return new ArrayList<TractionId>(uniqueOriginalIds); }
	}

	/**
	 * The context supplies the journal used for file lookups and the traversals in getOperation
	 * and the Operation.
	 */
	public ErasureOperationBuilder(final Context_ ctx) {
		this.ctx = ctx;
		data = new RequestedOperationParameters();
	}

	@Override public final String toString() { return data.toString(); }

	public final void setErasureRecordProject(final Project proj) { data.setProject(proj); }

	public final void add(final EntryInfo<?, ?, ?, ?, ?, ?, ?> exactVersionToErase) { data.add(exactVersionToErase); }

	/**
	 * For each base, a version counts as a target only if it is in the group and not erased; e.g.
	 * history v1 (erased), v2, v3 with targets v2 gives realTargets [v2] and leaves the original
	 * out of eraseAll because v3 survives, while targets v2 and v3 put both in and add the
	 * original to eraseAll.
	 */
	public final Operation getOperation() throws MessageException {
		data.checkReadyX();

		final List<TractionId> eraseAll = new ArrayList<TractionId>();
		final List<TractionId> uniqueOriginalIds = new ArrayList<TractionId>();
		final Map<TractionId, List<TractionId>> original2versions = new HashMap<TractionId, List<TractionId>>();
		final StringBuilder fqids = new StringBuilder();
		final Set<String> docids = new HashSet<String>();
		final StringBuilder eraseTargetRefs = new StringBuilder();
		boolean eraseCrossProj = false;
		final Set<Integer> eraseProjs = new HashSet<Integer>();
		final List<Long> erasedFqids = new ArrayList<Long>();

		for (final Map.Entry<Long, List<EntryInfo<?, ?, ?, ?, ?, ?, ?>>> cur : data.baseFqid2targets.entrySet()) {
			final List<EntryInfo<?, ?, ?, ?, ?, ?, ?>> targets4base = cur.getValue();
			if (targets4base.isEmpty()) {
				Debug.erase.println("There were no versions for base ID ", cur.getKey(), " marked for erasure.");
				continue;
			}
			// The history of the first requested version stands in for the whole group, since all
			// versions in a group share one original.
			final List<? extends EntryInfo<?, ?, ?, ?, ?, ?, ?>> currentHistory = targets4base.getFirst().getHistory();
			final List<EntryInfo<?, ?, ?, ?, ?, ?, ?>> realTargets = new ArrayList<EntryInfo<?, ?, ?, ?, ?, ?, ?>>();
			boolean erasingAllVersions = true;
			for (final EntryInfo<?, ?, ?, ?, ?, ?, ?> extantVersion : currentHistory) {
				if (extantVersion.isErased()) {
					continue;
				}
				if (targets4base.contains(extantVersion)) {
					realTargets.add(extantVersion);
				} else {
					erasingAllVersions = false;
				}
			}
			// A group whose requested versions were all already erased adds nothing to any result
			// collection.
			if (realTargets.isEmpty()) {
				Debug.erase.println("There were no versions for base ID ", cur.getKey(), " marked for erasure that were not already erased.");
				continue;
			}
			final Project entryProject = realTargets.getFirst().getTractionId().getProject();
			// The flag turns true once any group's project, taken from its first real target,
			// differs from the erasure record's project, and then stays true.
			if (!eraseCrossProj && !data.erasureRecordProject.equals(entryProject)) {
				eraseCrossProj = true;
			}
			eraseProjs.add(entryProject.getId());
			final List<TractionId> targetIds = new ArrayList<TractionId>();
			for (final EntryInfo<?, ?, ?, ?, ?, ?, ?> target : realTargets) {
				erasedFqids.add(target.getFqid());
				final TractionId targetId = target.getTractionId();
				// Each target adds one bracketed link token followed by a space, and each group
				// ends with a "<br>".
				eraseTargetRefs.append("[[ /").append("It3y3It").append(" link ")
				.append(targetId).append(" '#' ]] ");
				targetIds.add(targetId);
			}
			eraseTargetRefs.append("<br>");
			final TractionId originalId = currentHistory.getFirst().getTractionId().getOriginal();
			uniqueOriginalIds.add(originalId);
			original2versions.put(originalId, targetIds);
			if (erasingAllVersions) {
				eraseAll.add(originalId);
			}
		}

		// Second pass over fully erased originals: each adds its FQID to the property, its own
		// search document ID, and the document IDs of every file under its share URL's parent; the
		// HashSet drops duplicates.
		for (final TractionId originalId : eraseAll) {
			includeInProperty(fqids, originalId);
			docids.add(EntryType.getEntryDocumentIdForSearchIndex(originalId, true));
			final String sharepath = originalId.getShareURL(null);
			final String entrypath = JavaFileUtil.getParentUri(sharepath);
			Debug.erase.println("Collecting document IDs for ", originalId, " at ", entrypath);
			FileUtil.safelyTraverseChildren(ctx, entrypath, new CollectDocIds(docids));
		}

		return new Operation(eraseAll, uniqueOriginalIds, original2versions, fqids, docids, eraseTargetRefs, eraseCrossProj, eraseProjs, erasedFqids);
	}
}
