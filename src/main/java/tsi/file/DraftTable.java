package tsi.file;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import tsi.admin.TsiDbAdminFactory;

/**
 * The user's draft table.
 
 * @see Draft
 */
@Deprecated
public class DraftTable
{
	// ---
	// ---
	// ---  Load Draft Table

	/**
	 * Returns the Draft manifest file for the corresponding {@code userId}.
	 * The manifest may or may not exist.
	 

	@param userId The ID of the user to return the draft manifest file of.
	

	@return The user draft manifest file.
	
	@see TsiDbAdminFactory
	 */
	public static final File getUserDraftManifest(int userId)
	{
		// The user ID is appended straight onto the draft path string with no separator added, so
		// the result depends on whether getDraftPath ends with one.
		return new File(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files().getDraftPath(userId)
				+ userId);
	}

	/**
	 * Loads the draft table for the specified user.
	 

	@param  user The user to load the draft table for, which can not be null.
	

	@return The user's draft table, which can not be null.
	
	@throws NullPointerException If {@code user} was null.
	 */
	public static final DraftTable loadTable(User_ user)
	{
		return loadTable(user.getId());
	}

	/**
	 * Loads the draft table for the specified user.
	 

	@param userId The ID of the user to load the draft table for.
	

	@return The user's draft table, which can not be null.
	 */
	public static final DraftTable loadTable(int userId)
	{
		DraftTable ret = new DraftTable(userId);

		// On failure a fresh empty table is returned, because the failed one may already hold part
		// of the drafts.
		if (ret.loadTable())
			return ret;

		return new DraftTable(userId);
	}

	private final int userId;

	/**
	 * Constructs an instance.
	 

	@param userId The ID of this user's draft table.
	 */
	private DraftTable(int userId)
	{
		this.userId = userId;
	}

	/**
	 * Returns the user ID.
	 

	@return The user ID of this draft table.
	 */
	public final int getUserId()
	{
		return userId;
	}

	/**
	 * Loads the drafts of this table's user from the user's manifest file.
	 

	@return true if successful, false if not
	
	@see #getUserDraftManifest(int)
	 */
	public final boolean loadTable()
	{
		File userDraftManifest = getUserDraftManifest(userId);

		try
		{
			Properties p = new Properties();

			// A missing or bad manifest file does not throw here, so it yields an empty draft
			// table.
			PropertiesUtil.loadPropertiesAllowError(p, userDraftManifest);

			drafts.addAll(XMLTagPropertyList.toComplexPropertyList(SimpleProperties.asGetProperty(p)
					.getNamespace(DRAFTS, '.'), XMLTagProperty.class, Draft.class).getCollection());
			// IDs are only known once each draft reads its file, so the index map is built after
			// all drafts are loaded.
			fixUpDrafts();
			return true;
		}
		catch (IOException e)
		{
			Debug.logError(e, "Unable to load draft table for user " + userId + " from "
					+ userDraftManifest);
			return false;
		}
	}

	// ---
	// ---
	// ---  Members

	private static final String DRAFTS = "drafts";

	private final Vector<Draft> drafts = new Vector<>();

	/**
	 * Maps draft IDs to their index in {@link #drafts}.
	 */
	private final Map<String, Integer> id2index = new ConcurrentHashMap<>();

	// ---
	// ---
	// ---  Add Draft

	public static final String ATTACHMENTS = "attachments";

	/**
	 * Adds a new draft to the users's table.
	 

	@param user Short-term; not retained in memory long-term.
	@param filename The file's content location, relative to the user's {@link Draft drafts}
					directory of this table.
	@param title The draft's metadata title, provided by the user-agent.
	@param id The draft's arbitrary ID, provided by the user-agent.
	

	@return true - Always.
	
	@see Draft
	 */
	public boolean addDraft(User_ user, String filename, String title, String id)
	{
		drafts.addElement(new Draft(user, filename, title, id));
		// A duplicate ID takes over the map entry; the older draft stays in the vector but can no
		// longer be reached by ID.
		id2index.put(id, drafts.size() - 1);

		return true;
	}

	// ---
	// ---
	// ---  Remove Draft

	/**
	 * Removes the Draft with the specified draftid from the table.
	 

	@param id         The arbitrary ID to the draft to remove.
	

	@return           true if successful, false if not
	
	@see Draft
	 */
	public boolean removeDraftWithID(String id,
									 boolean removetemps)
	{
		Integer index = id2index.get(id);

		if (index != null && index >= 0 && index < drafts.size())
		{
			drafts.removeElementAt(index);
			id2index.remove(id);
			// drafts after the removed one moved down by one
			id2index.replaceAll((key, value) -> value > index ? value - 1 : value);
			return true;
		}

		return false;
	}

	// ---
	// ---
	// ---  Get Draft

	/**
	 * Returns the Draft from the current table for the specified draft ID.
	 *
	 * @param id          The arbitrary ID of the draft to return.
	 *
	 * @return           The draft, or null if none exists.
	 *
	 * @see Draft
	 */
	public Draft getDraft(String id)
	{
		Integer idx = id2index.get(id);

		if (idx != null)
			return drafts.get(idx);
		else
		{
			return null;
		}
	}

	// ---
	// ---
	// ---  All Drafts

	/**
	 * Returns all drafts in this table.
	 

	@return The current set of all drafts managed by this object.
	 */
	public final List<Draft> getAllDrafts()
	{
		return new ArrayList<>(drafts);
	}

	private final void fixUpDrafts()
	{
		int draftNumber = 0;

		for (Draft d : drafts)
		{
			d.onLoadFromManifest(this, draftNumber);
			// Drafts sharing an ID keep only the last index.
			id2index.put(d.getId(), draftNumber);
			++draftNumber;
		}
	}
}
