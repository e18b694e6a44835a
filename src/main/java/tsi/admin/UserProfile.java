/*
 * Builds a fixed, position-indexed snapshot of one user's profile from a UserDataInterpreter and
 * serves it through two lookups: by property name and by column position. The constructor copies
 * the user id and name from the user object, and the remaining columns from the interpreter's
 * non-default property store, into the data array. Name lookups go back to the user or store on
 * each call. Position lookups read only the snapshot.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.GetPropertyAt;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

final class UserProfile implements GetPropertyAt, GetProperty2
{
	/**
	 * Order matters: position i in data holds the value for PROP_NAMES[i], so reordering this
	 * array changes which column each value lands in.
	 */
	protected static final String[] PROP_NAMES = 
	{
		"userid","username","profile_firstname","profile_lastname","emails",
		"profile_jobtitle","profile_org_type","profile_org_name","profile_org_address",
		"profile_org_city","profile_org_state","profile_org_postalcode",
		"profile_org_country","profile_phone"
	};
	
	protected final User_ user;
	protected final UserDataInterpreter userData;
	protected final GetProperty store;
	protected final String[] data;
	
	
	protected UserProfile( UserDataInterpreter userData )
	{
		user = userData.getUser();
		this.userData = userData;
		store = userData.getPropertiesNoDefaults();
		data = new String[ UserCreationLogger.COLUMNS ];
		data[0] = String.valueOf( user.getId() );
		data[1] = user.getName();
		// Starts at 2 because positions 0 and 1 hold the id and name taken from the user rather
		// than from the store.
		for ( int i = 2; i < UserCreationLogger.COLUMNS; i++ )
		{
			data[i] = store.getProperty( PROP_NAMES[i] );
		}
	}
	
	
	@Override
	public final java.util.Set<String> getPropertyNames()
	{
		return com.google.common.collect.ImmutableSet.copyOf( PROP_NAMES );
	}
	
	
	@Override
	public final String getProperty( String name )
	{
		// Any name other than these two is passed straight to the store, including names not
		// listed in PROP_NAMES.
		if ( "userid".equals( name ) )
		{
			return String.valueOf( user.getId() );
		}
		else if ( "username".equals( name ) )
		{
			return user.getName();
		}
		else
		{
			return store.getProperty( name );
		}
	}

	
	@Override
	public final Object getPropertyAt( int index )
	{
		// No bounds check, so an index outside data throws ArrayIndexOutOfBoundsException.
		return data[ index ];
	}

	/** Both views have a size; this one counts the positions that hold values. */
	@Override
	public final int size()
	{
		return GetPropertyAt.super.size();
	}

	@Override
	public final boolean isEmpty()
	{
		return GetPropertyAt.super.isEmpty();
	}

	@Override
	public final java.util.Set<Integer> getPropertyNumbers()
	{
		// A TreeSet returns the positions in ascending order; positions whose store value was null
		// at construction are skipped.
		final java.util.Set<Integer> ret = new java.util.TreeSet<Integer>();
		for ( int i = 0; i < data.length; i++ )
		{
			if ( data[i] != null ) ret.add( i );
		}
		return ret;
	}
}
