package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.sdk.IdCollection_;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import tsi.admin.TsiDbAdminFactory;

/**
 * Utility class that provides access / update operations for working with
 * ID Collections, is a {@link ComplexProperty} so it can load from
 * and store to properties.
 */
public final class FileIdCollectionSetData implements ComplexProperty {
	/**
	 * Attempts to load an ID collection set from the specific ID's
	 * local cache directory.  If it is unable to populate from the cache,
	 * it will create an empty set.
	 * @param aUser the user ID to lookup the ID collection set for
	 * @return an instance filled with data loaded from file if possible
	 */
	public static FileIdCollectionSetData load(User_ aUser) {
		// Determine the location and name of our file
		final String dirpath = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files().getDraftPathByNameOrId(aUser);
		// The file name is fixed, so each user directory holds at most one collection set file.
		final String filename = COLLECTION_FILE;
		final File f = new File(dirpath, filename);
		
		// A missing or unreadable file yields an empty set rather than an exception, so callers
		// never get null.
		return load(f);
	}
	
	@VisibleForTesting
	protected static FileIdCollectionSetData load(File f) {
		// Do we have something to work with?
		if (f.exists()) {
			try {
				// Attempt to load properties
				final Properties p = new Properties();
				// Per its name, load errors are tolerated here; an IOException that still escapes
				// is logged and the empty set is returned.
				PropertiesUtil.loadPropertiesAllowError(p, f);

				// Clear and update our collections with persisted values
				final FileIdCollectionSetData ret = new FileIdCollectionSetData();
				// loadInstance replaces any existing state, so starting from a fresh instance
				// means a partial load never mixes with other data.
				if (ret.loadInstance(SimpleProperties.asGetProperty(p))) {
					return ret;
				} // else we will fall through and create a blank set
			} catch (final IOException e) {
				Debug.logError(e, "Unable to load ID collection set data from " + f);
			}
		}

		// If all else fails return a blank collection
		return new FileIdCollectionSetData();
	}

	private static final String COLLECTION_FILE = "collections";
	private static final String CURRENT = "current";
	private static final String SAVED = "saved";

	/**
	 * Volatile so the reference is visible across threads, but all reads and writes that must stay
	 * consistent with saved_ go through synchronized methods.
	 */
	private volatile IdCollection_ current_;
	/**
	 * Saved collections are looked up by title; entries with a null title never match
	 * findCollectionIndex.
	 */
	private final Vector<IdCollection_> saved_ = new Vector<IdCollection_>();

	@Override
	public String toString() {
		// Reads both fields without the lock, so the output may mix states during a concurrent
		// update.
		return "** current: " + current_ + " saved: " + saved_;
	}

	/**
	 * Generates the next "untitled" name for an ID Collection.
	 * The title is determined by checking the existing
	 * titles to see if any are in the
	 * untitled pattern: [untitled-prefix][number, i.e. untitled1]
	 * We then return the max number found + 1.
	 * @return the next available untitled name for our new IDs
	 */
	public synchronized String nextUntitledName() {
		// Starting at zero makes the first generated name end in 1 when no untitled entries exist.
		int max = 0;
		for (final Iterator<IdCollection_> iter = saved_.iterator(); iter.hasNext();) {
			// Titles that are not untitled return -1 and never raise max. For titles with suffixes
			// 1 and 4, the result ends in 5; gaps are not reused.
			final int curnum = isUntitled(iter.next().getTitle());
			if (max < curnum) max = curnum;
		}

		return i18n.core("untitled_entity_prefix") + (max + 1);
	}

	/**
	 * Helper method, checks if a given title is an untitled name
	 * @param title the ID Collection title name to check
	 * @return the numeric suffix found, or -1 to signify it is not untitled
	 */
	public static int isUntitled(final String title) {
		// A suffix of "-3" or "0" parses, so those titles also count as untitled with that number.
		int ret = -1;
		final String untitled_prefix = i18n.core("untitled_entity_prefix");
		if (title != null && title.startsWith(untitled_prefix)) {
			try {
				// An empty suffix (the bare prefix) throws NumberFormatException and is treated as
				// not untitled.
				ret = Integer.parseInt(title.substring(untitled_prefix.length()));
			} catch (final NumberFormatException e) {
				// Ignore, it is not untitled
			}
		}
		return ret;
	}

	/**
	 * Creates an empty IDCollection, renames it so it is "untitled"
	 * with the next available name, then sets it to be the "current"
	 * 
	 * @return a new, empty, and "current" id collection
	 */
	public synchronized IdCollection_ newCurrent() {
		// The new title is computed from saved_ only, so a current collection not yet in saved_
		// does not reserve its number.
		current_ = new IdCollection_();
		current_.setTitle(nextUntitledName());

		// If we have no saved collections, add the current as default
		if (saved_.isEmpty()) {
			// Only the first collection is auto-added; later new currents stay out of saved_ until
			// saved through setCollectionWithTitle or updateCollection.
			saved_.addElement(current_);
		}
		return current_;
	}

	/**
	 * Returns the current collection, creating an untitled one if none is set
	 * @return the current id collection
	 */
	public synchronized IdCollection_ getCurrent() {
		// Auto-generate untitled if needed...
		if (current_ == null) newCurrent();
		// Never returns null, since a null current triggers creation of an untitled one.
		return current_;
	}

	/**
	 * Sets the current collection
	 * @param aCollection the id collection to set as current;
	 * ignored if null
	 */
	public synchronized void setCurrent(IdCollection_ aCollection) {
		if (aCollection != null) {
			// Does not add the collection to saved_; it may be current without being listed.
			current_ = aCollection;
		}
	}

	/**
	 * Returns the vector of currently registered user collections
	 * @return the vector of saved collections
	 */
	public synchronized Vector<IdCollection_> getCollections() {
		// Returns the live internal vector, so caller changes affect this set directly.
		return saved_;
	}

	/**
	 * Returns the first collection that matches the given name
	 * @param aTitle the title name to search
	 * @return the first matching collection, or null if nothing found
	 */
	public synchronized IdCollection_ getCollectionByTitle(final String aTitle) {
		for (final Iterator<IdCollection_> iter = saved_.iterator(); iter.hasNext();) {
			final IdCollection_ cur = iter.next();
			// A saved entry with a null title throws NullPointerException here, unlike
			// findCollectionIndex, which skips it.
			if (cur.getTitle().equals(aTitle)) return cur;
		}

		// Not found
		return null;
	}

	/**
	 * Sets the ID collection to the given name.
	 * If the name changes, this will update the internal collection
	 * list to reflect the new name.
	 * Makes no changes if the source title is null.
	 * @param aCollection the collection to add or update with
	 * the data in this instance
	 */
	public synchronized void setCollectionWithTitle(final IdCollection_ aCollection) {
		// If the title is undefined we do nothing...
		if (aCollection.getTitle() == null) return;

		// Otherwise, see if we need to rename and move this collection
		int existingIndex = findCollectionIndex(aCollection.getOldTitle());
		// Comparing the two lookups decides between an in-place update and a rename.
		int newIndex = findCollectionIndex(aCollection.getTitle());
		// Equal indexes mean either no rename happened or neither title is present; -1 for both
		// means a plain append.
		if (existingIndex == newIndex) {
			// we can just add or set to this element
			if (newIndex == -1) {
				saved_.addElement(aCollection);
			} else {
				saved_.setElementAt(aCollection, newIndex);
			}
		} else {
			// Remove the old if found
			if (existingIndex != -1) {
				// Removing shifts later entries down by one, so the index of the new title must be
				// looked up again.
				saved_.removeElementAt(existingIndex);
				// recheck new index (may have changed)
				newIndex = findCollectionIndex(aCollection.getTitle());
			}

			// Add if it didn't exist otherwise replace...
			if (newIndex == -1) {
				// A rename to an unused title ends up at the end of the list, not at the old
				// position.
				saved_.addElement(aCollection);
			} else {
				// A rename onto an existing title overwrites that entry, so two titles collapse
				// into one.
				saved_.setElementAt(aCollection, newIndex);
			}
		}
	}

	/**
	 * Updates the corresponding entry in the saved collections
	 * with this instance.  Makes no changes if the source title is null.
	 * @param aCollection the collection to add or update with
	 * the data in this instance
	 */
	public synchronized void updateCollection(final IdCollection_ aCollection) {
		// If the title is undefined we do nothing...
		if (aCollection.getTitle() == null) return;

		// Otherwise, see which entry we need to replace
		final String replace;
		// A collection that was untitled is matched by its old name, so giving it a real title
		// replaces the placeholder instead of adding a second entry.
		if (isUntitled(aCollection.getOldTitle()) != -1) {
			// If it is untitled, replace the old untitled name
			replace = aCollection.getOldTitle();
		} else {
			// Otherwise we replace the current title
			replace = aCollection.getTitle();
		}
		// A collection that was titled before is matched by its current title; a renamed titled
		// collection therefore adds a new entry and leaves the old one.
		final int index = findCollectionIndex(replace);
		if (index == -1) {
			saved_.addElement(aCollection);
		} else {
			saved_.setElementAt(aCollection, index);
		}
	}

	/**
	 * Removes the first collection matching the given name title
	 * @param aTitle the title of the collection to remove
	 * @return the removed collection, or null if not found
	 */
	public synchronized IdCollection_ removeCollection(final String aTitle) {
		IdCollection_ ret = null;
		final int index = findCollectionIndex(aTitle);
		if (index != -1) {
			// Remove from the array and make sure we have a reasonable replacement...
			ret = saved_.elementAt(index);
			// Removal is by index, so only the first entry with this title goes.
			saved_.removeElementAt(index);

			// Are we deleting the current instance?  if so we will need to reset it...
			if (areTheSame(ret, current_)) {
				// We need to set the current to a reasonable one...
				final int sz = saved_.size();
				// The element after the removed one has now shifted into index; if the last one
				// was removed, index equals sz and the new last element is used. E.g. removing
				// index 2 of 3 leaves sz 2, so index 1 becomes current.
				if (sz > 0) {
					// Set current to the element at the removed index, or if truncated the last element
					setCurrent(saved_.elementAt(index >= sz ? sz - 1 : index));
				} else {
					// There aren't any left, so we have to create one...
					newCurrent();
				}
			}
		}

		// Null when the title was not found or was null.
		return ret;
	}

	/**
	 * Checks if the given collections share the same "title" name
	 * @param aCollection check the name against this collection as well
	 * @param otherCollection check against the name of this collection
	 * @return true if title is same
	 */
	private boolean areTheSame(final IdCollection_ aCollection, final IdCollection_ otherCollection) {
		// Compares titles only, not identity; a null title on the first argument is never a match.
		// A null second argument throws NullPointerException.
		return (aCollection.getTitle() != null && aCollection.getTitle().equals(otherCollection.getTitle()));
	}

	/**
	 * Used to lookup the index of a collection based on the collection name
	 * @param aTitle the title of the collection to find
	 * @return -1 if title is null or not found in collection;
	 * collection title index >= 0
	 */
	private int findCollectionIndex(final String aTitle) {
		if (aTitle != null) {
			// saved_ is final and initialized, so the null check never takes effect.
			final int sz = (saved_ != null ? saved_.size() : 0);
			for (int i = 0; i < sz; ++i) {
				final IdCollection_ cur = saved_.elementAt(i);
				if (aTitle.equals(cur.getTitle())) return i;
			}
		}

		// Not found
		return -1;
	}

	/**
	 * Persists our data as a
	 * "[collection_file]" collection file (properties) in our journal "drafts" data store
	 * @param aUser the user whose collections are saved
	 * @return true on success, false otherwise
	 */
	public synchronized boolean save(final User_ aUser) {
		// Determine the location and name of our file
		final String dirpath = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files().getDraftPath(aUser);
		// The draft path here comes from getDraftPath, while load uses getDraftPathByNameOrId;
		// both must resolve to the same directory for a save to be reloaded.
		final String filename = COLLECTION_FILE;
		final File dir = new File(dirpath);

		// mkdirs may throw SecurityException; that and any other failure is logged and reported as
		// false.
		try {
			// Check and make sure the path is good
			if (!dir.exists() && !dir.mkdirs()) return false;
		} catch (final Exception e) {
			Debug.logWarning(e, "Unable to create or find directory " + dir + " for " + aUser + " ID collection");
			return false;
		}

		// Set the file to be written
		final File f = new File(dir, filename);

		try {
			// Convert to properties
			final Properties p = new Properties();
			// saveInstance dereferences current_, so make sure a current exists first.
			getCurrent();
			saveInstance(SimpleProperties.asGetPutProperty(p));

			// Attempt to store
			PropertiesUtil.savePropertiesAllowError(p, f, "ID collection for " + aUser.getId());

			// Done...
			return true;
		} catch (final IOException e) {
			// IOException from the write is reported as false without logging.
			return false;
		}
	}

	/**
	 * Save this object's state as a namespaced sub-object
	 * 
	 * @param store the object to save this object's state into
	 */
	@Override
	public synchronized final void saveInstance(final GetPutProperty store) {
		// Requires current_ to be non-null; call getCurrent first if none may be set.
		current_.saveInstance(store.getNamespace(CURRENT, '.'));

		// Save list of saved objects
		ComplexPropertyList.saveList(SAVED, store, IdCollection_.class, saved_, '.');
	}

	/**
	 * Load this object's state as a namespaced sub-object
	 * 
	 * @param store the object to load this object's state from
	 */
	@Override
	public synchronized final boolean loadInstance(final GetProperty store) {
		// Create the current collection
		current_ = new IdCollection_();
		// The current collection is stored separately from saved_, so after loading it is a
		// distinct object even if an equal entry is in the list.
		current_.loadInstance(store.getNamespace(CURRENT, '.'));

		// Clear and load any extra we may have
		saved_.clear();

		// Load list of saved objects
		ComplexPropertyList.loadList(SAVED, store, IdCollection_.class, saved_, '.');

		// Always true, so load(File) only falls back to an empty set when an exception occurs.
		return true;
	}
}
