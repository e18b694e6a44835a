/*
 * Holds one portlet's settings (user name, collection name, portlet size and column) both as
 * fields and as entries in the property map of its XMLTagProperty base. The filled-in constructors
 * copy their arguments into the fields and then write them to the map through
 * storePropertiesInMap. loadInstanceFromMap goes the other way, refilling the fields from the map
 * after the base class loads. getCollection resolves the named user through Engine.atoms and looks
 * up the named collection in that user's collection set.
 */
package tsi.admin;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;

import core.traction.Engine;
import core.traction.journal.atom.User_;

@Deprecated
public final class CollectionPortletConfig extends XMLTagProperty
{
	public static final String USERNAME = "username";
	public static final String COLLECTION = "collection";
	public static final String PORTLET_SIZE = "portletsize";
	public static final String COLUMN = "column";
	public static final int COLUMN_LEFT = 1;
	public static final int COLUMN_RIGHT = 2;
	
	private String username = null;
	private String collection = null;
	private String portletsize = null;
	private int column = COLUMN_LEFT;

	public CollectionPortletConfig()
	{
	}

	/**
	 * Builds a blank entry for the given column using empty strings instead of null, so all four
	 * keys reach the map but isValid reports false.
	 */
	public CollectionPortletConfig(int column)
	{
		this.username = "";
		this.collection = "";
		this.portletsize = "";
		this.column = column;
		storePropertiesInMap();
	}
	
	public CollectionPortletConfig(String username, String collection, String portletsize, int column)
	{
		this.username = username;
		this.collection = collection;
		this.portletsize = portletsize;
		this.column = column;
		storePropertiesInMap();
	}
	@Override
	public String toString()
	{
		return getUsername() + ":" + getCollectionName();			
	}
	  
	/**
	 * Must run after the fields are assigned because it copies their current values; the column is
	 * saved with -1 passed as the integer default argument.
	 */
	private void storePropertiesInMap()
	{
		SimpleProperties.saveString(this, USERNAME, this.username);
		SimpleProperties.saveString(this, COLLECTION, this.collection);
		SimpleProperties.saveString(this, PORTLET_SIZE, this.portletsize);
		SimpleProperties.saveInt(this, COLUMN, this.column, -1);
		saveOtherPropertiesToMap();
	}

	/**
	 * Called last by storePropertiesInMap; here it stores nothing.
	 */
	protected void saveOtherPropertiesToMap() { }

	/**
	 * Returns null when the user is invalid, which includes a null username, or when the user has
	 * no collection set.
	 */
	public CIdCollection getCollection()
	{
		User_ user = getUser();
		if (!user.isValid())
		{			
			return null;
		}		
		IdCollectionSet collections = user.getIdCollections(null);
		if (collections != null)
		{
			return collections.getCollection(this.collection);
		}
		return null;		
	}
	
	
	public String getUsername()
	{
		return this.username;
	}

	/**
	 * A null username maps to the engine's invalid user rather than to a lookup by name.
	 */
	public User_ getUser()
	{
		if (this.username == null)
		{
			return Engine.atoms.getInvalidUser();
		}
		return Engine.atoms.getUser(this.username);
	}
	
	public final String getTitle() { return getCollectionName(); }
	public String getCollectionName()
	{
		return this.collection;
	}

	
	public String getPortletSize()
	{
		return this.portletsize;
	}


	public int getColumn()
	{
		return this.column;
	}
	
	/**
	 * Empty strings count as unset, so an entry made by the single-column constructor is never
	 * valid.
	 */
	public boolean isValid()
	{
		return (this.username != null && this.username.length() > 0) && (this.collection != null && this.collection.length() > 0);			
	}
	
	@Override
	public boolean loadInstanceFromMap()
	{
		// The base load must come first so the map is filled before the fields are read back from
		// it; the column is read with -1 as the default argument, not COLUMN_LEFT.
		super.loadInstanceFromMap();
		this.username = SimpleProperties.loadString(this, USERNAME);
		this.collection = SimpleProperties.loadString(this, COLLECTION);
		this.portletsize = SimpleProperties.loadString(this, PORTLET_SIZE);
		this.column = SimpleProperties.loadInt(this, COLUMN, -1);
		return true;
	}
}
