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
 * Handles draft tracking for Flat File-based installations.  An instance of this
 * table maintains a list of pending 'Draft' records for a single user.
 *
 */
@Deprecated
public class

DraftTable
{
	/**
	 * The manifest path is the draft directory path with the user id appended, so the id appears
	 * both in the directory lookup and as the file name.
	 */
	public static final File  getUserDraftManifest( int userId       )
	{
		return( new File( TsiDbAdminFactory.getCurrentTsiDbJournalInfo().files().getDraftPath( userId ) + userId ) );
	}

	public static final DraftTable  loadTable( User_ user )
	{
		return( loadTable( user.getId() ) );
	}

	/**
	 * Never returns null: if loading fails, an empty table for the same user is returned instead
	 * of the partly filled one.
	 */
	public static final DraftTable  loadTable( int userId        )
	{
		final DraftTable  ret;

		ret = new DraftTable( userId );
		if( ret.loadTable() )
			return( ret );

		return( new DraftTable( userId ) );
	}

	private DraftTable( int userId        )
	{
		this.userId = userId;
	}

	public final int  getUserId()
	{
		return( userId );
	}

	/**
	 * Appends to any drafts already held, so calling this twice on one instance duplicates
	 * entries.
	 */
	public final boolean  loadTable()
	{
		final File              userDraftManifest;

		userDraftManifest = getUserDraftManifest( userId );
		try {
			final Properties  p;

			p = new Properties();
			PropertiesUtil.loadPropertiesAllowError( p,userDraftManifest );
			// Only properties under the "drafts." namespace are read; anything else in the
			// manifest is ignored.
			drafts.addAll( XMLTagPropertyList.toComplexPropertyList( SimpleProperties.asGetProperty(p).getNamespace(DRAFTS,'.'), XMLTagProperty.class,Draft.class ).getList() );
			// Must run after the list is filled, since it assigns each draft its position and
			// builds the id lookup from that order.
			fixUpDrafts();
		} catch ( IOException exc ) {
			Debug.logError( exc,"Unable to load draft table for user " + userId + " from " + userDraftManifest );
			return false;
		}

		return true;
	}

	/**
	 * A duplicate id overwrites the lookup entry, leaving the earlier draft reachable only through
	 * getAllDrafts.
	 */
	public boolean  addDraft( User_ user,String filename,String title,String id )
	{
		drafts.addElement( new Draft( user,filename,title,id ) );
		id2index.put( id,drafts.size()-1 );
		return true;
	}

	public boolean  removeDraftWithID( String id,boolean removetemps )
	{
		final Integer  index;

		index = id2index.get( id );
		if( (index == null) || (index < 0) || ( index >= drafts.size()) )
			return false;

		// Removal shifts later drafts down, so the removed id's entry is dropped and the later
		// id2index entries are shifted down to match.
		drafts.removeElementAt( index );
		id2index.remove( id );
		id2index.replaceAll( (k,v) -> v > index ? v - 1 : v );
		/*- TODO The "removetemps" argument is unused, so temp files are not
		      removed here.  If that is intended, rename the argument. -*/

		return true;
	}

	public Draft  getDraft( String id )
	{
		final Integer idx;

		idx = id2index.get( id );
		if( idx != null )
			return drafts.get( idx );

		return null;
	}

	/**
	 * Returns a copy, so callers may modify the list without affecting the table.
	 */
	public final List<Draft>  getAllDrafts()
	{
		return( new ArrayList<Draft>( drafts ) );
	}

	private final void  fixUpDrafts()
	{
		int  draftNumber;

		draftNumber = 0;
		for( Draft d:drafts ) {
			// The draft number passed here is the same index recorded in id2index on the next
			// line.
			d.onLoadFromManifest( this,draftNumber );
			id2index.put( d.getId(),draftNumber );
			++draftNumber;
		}
	}

	private static final String  DRAFTS = "drafts";

	public static final String  ATTACHMENTS = "attachments";

	private final Vector<Draft>  drafts = new Vector<>();
	private final Map<String,Integer>  id2index = new ConcurrentHashMap<>();

	private final int  userId;
}
