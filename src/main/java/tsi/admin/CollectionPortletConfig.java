package tsi.admin;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a collection's portlet configuration.
 * A collection's portlet configuration consists of
 * <ul>
 * <li>the name of the collection's owner,</li>
 * <li>the name of the collection whose portlet is being configured,</li>
 * <li>the portlet's size (see {@link #getPortletSize})</li>
 * <li>the portlet's column (see {@link #getColumn})</li>
 * </ul>
 * If the owner name is {@code null}, no collection is found for this configuration.
 *
 */
@Deprecated
public final class CollectionPortletConfig extends XMLTagProperty
{
    /**
     * The name of the owner of the collection whose info is being stored
     */
    public static final String USERNAME="username";

    /**
     * The name of the collection
     */
    public static final String COLLECTION="collection";

    /**
     * The portlet's size
     */
    public static final String PORTLET_SIZE = "portletsize";

    /**
     * The portlet's column
     */
    public static final String COLUMN = "column"; 

    /**
     * Column 1
     */
    public static final int COLUMN_LEFT = 1;

    /**
     * Column 2
     */
    public static final int COLUMN_RIGHT = 2;

    private String username = null;
    private String collection = null;
    private String portletsize = null;
    /**
     * The default is COLUMN_LEFT, but loading from the map without a stored column gives -1.
     */
    private int column = COLUMN_LEFT; 

    public CollectionPortletConfig() { }

    /**
     * An empty configuration that just puts the given portlet in the given column.
     * @param column The portlet's column, one of {@link #COLUMN_LEFT} or {@link #COLUMN_RIGHT}.
     */
    public CollectionPortletConfig(int column) {
        // Empty strings, not nulls, so getUser looks up the empty name instead of returning the
        // invalid user, and isValid is false.
        username = "";
        collection = "";
        portletsize = "";
        this.column = column;
        storePropertiesInMap();
    }

    /**
     * Config is valid iff username and collection are non blank
     * @param username The name of the collection's owner
     * @param collection The name of the collection
     * @param portletsize The portlet's size
     * @param column The portlet's column, one of {@link #COLUMN_LEFT} or {@link #COLUMN_RIGHT}.
     * @see #getPortletSize
     */
    public CollectionPortletConfig(String username, String collection, String portletsize, int column)
    {
        this.username = username;
        this.collection = collection;
        this.portletsize = portletsize;
        this.column = column; 
        storePropertiesInMap();
    }

    @Override
    public String toString() {
        return getUsername() + ":" + getCollectionName();
    }

    private void storePropertiesInMap()
    {
        SimpleProperties.saveString(this, USERNAME, username);
        SimpleProperties.saveString(this, COLLECTION, collection);
        SimpleProperties.saveString(this, PORTLET_SIZE, portletsize);
        // -1 is the default passed along with the column when saving; loadInstanceFromMap uses the
        // same -1 as its fallback.
        SimpleProperties.saveInt(this, COLUMN, column,
            -1);
    }

    /**
     * Retrieves the collection for this config
     * @return
     *    the collection for this config, or null if no collection exists for the given config
     */
    public CIdCollection getCollection()
    {
        User_ user=getUser();
        // An unknown or blank owner yields no collection, not an exception.
        if(!user.isValid())
            return null;

        IdCollectionSet cs = user.getIdCollections(null);
        if(cs!=null) {
            return cs.getCollection(collection);
        } else
            return null;
    }

    /**
     * Retrieves the username for this config
     *
     * @return Returns the username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Retrieves the owner of the collection for this config
     *
     * @return the owner, or the invalid user if no username is set.
     */
    public User_ getUser() {
        // Only null maps directly to the invalid user. A blank name still goes through the normal
        // user lookup.
        if(username==null)
            return Engine.atoms.getInvalidUser();
        else
            return Engine.atoms.getUser(username);
    }

    /**
     * Retrieves the collection name
     * @return the collection name
     */
    public final String getCollectionName() { return collection; }

    /**
     * Retrieves the portlet's size
     * @return
     *   the portlet's size, possibly empty or null
     */
    public final String getPortletSize() { return portletsize; }

    /**
     * Retrieves the portlet's column
     * @return
     *   COLUMN_LEFT | COLUMN_RIGHT
     */
    public final int getColumn() { return column; }

    /**
     * Determines if this is a valid configuration.
     * A valid configuration has a non blank username and collection.
     *
     * The portlet size is not checked.
     *
     * @return
     *       true iff this is a valid CollectionPortletConfig
     */
    public final boolean isValid() {
        if(StringUtils.isNotBlank(username) &&
   StringUtils.isNotBlank(collection))
            return true;
        else
            return false;
    }

    @Override
    public boolean loadInstanceFromMap() {
        // The superclass fills the map first; the fields below are then read from it. The method
        // always returns true, even when values are missing.
        super.loadInstanceFromMap();
        username=SimpleProperties.loadString(this, USERNAME);
        collection=SimpleProperties.loadString(this,COLLECTION);
        portletsize=SimpleProperties.loadString(this,PORTLET_SIZE);
        column=SimpleProperties.loadInt(this, COLUMN, -1);
        return true;

    }

}
