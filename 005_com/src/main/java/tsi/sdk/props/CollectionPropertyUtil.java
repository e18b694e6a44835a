/*
 * Converts between stored collection settings and the user collections they name. A store value is
 * "user | title", written by getValueForStore and read back through USER_COLLECTION_SPEC, which
 * splits on a single bar; both parts are trimmed. A collection is found by scanning the user's
 * collections for an exact title match. SettingProcessor is a template-method base: a subclass
 * decides whether it manages the setting, supplies the user and collection from the form, and
 * receives the resulting store string, or null when either is missing. In portlet mode the
 * processor writes a CollectionPortletConfig instead of the plain string.
 */
package tsi.sdk.props;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CollectionPortletConfig;

/**
 * Utility functions for interfacing with the configuration property store for collections in a journal or portlet and for handling the updates from the component edit for collection settings.
 */
public final class CollectionPropertyUtil {
    
    public static final String KEY_PORTLET_SIZE = "portletsize";
    public static final String KEY_COLUMN = "column";
    public static final String KEY_COLLECTION_TITLE = "collection_title";
    /**
     * Matches the value that should be stored for a collection property
     */
    public static final Pattern USER_COLLECTION_SPEC = Pattern.compile("^([^|]+)\\|([^|]+)$");
    
    /**
     * Gets the collection named by the collection title in the form.
     */
    public static final CIdCollection getCollectionFromForm( Context context, GetProperty form, User user ) {
        // A missing title field loads as "", which the overload below turns into null.
        return getCollectionFromForm(context, user, SimpleProperties.loadString( form, KEY_COLLECTION_TITLE, "" ));
    }
    
    public static final CIdCollection getCollectionFromForm( Context context, User user, String title ) {
        // Null, invalid and visitor users get null without any collection lookup.
        if(user == null || !user.isValid() || user.isVisitor())
        {
            return null;
        }
        
        // An empty title never matches, so the collection scan is skipped.
        if (StringUtils.isEmpty(title)) {
            return null;
        }
        return getMatchingCollection(context, user, title);
    }
    
    public static final CIdCollection getMatchingCollection(Context context, User user, String title) {

        // Linear scan in iterator order; the first collection whose title equals the given one
        // exactly, case included, is returned, so with duplicate titles only the first is found.
        final CIdCollectionIterator collections = user.getIdCollections(context)
                .getIdCollections();
        
        while (collections.hasNext()) {
            CIdCollection collection = collections.nextIdCollection();
            if (collection.getTitle().equals( title )) {
                return collection;
            }
        }
        
        return null;
    }
    
    @Deprecated
    public static final CollectionPortletConfig getCollectionPortletConfig(String name,
            GetProperty form, User user, CIdCollection collection) {
        // Missing size loads as "" and a missing column as -1.
        final CollectionPortletConfig ret =
            new CollectionPortletConfig(user.getName(),
                                        collection.getTitle(),
                                        SimpleProperties.loadString( form, KEY_PORTLET_SIZE, ""),
                                        SimpleProperties.loadInt( form, KEY_COLUMN, -1 ));
        // The node name is the processor's property name.
        ret.setNodeName(name);
        return ret;
    }
    
    @Deprecated
    public static final CollectionPortletConfig getCollectionPortletConfig( String curValue )
    {
        final CollectionPortletConfig portletCollection =
            new CollectionPortletConfig();
        // Parses a previously stored config value into a fresh object.
        portletCollection.loadInstance(curValue);
        return portletCollection;
    }

    /**
     * @deprecated get the value from the store and process directly
     */
    @Deprecated
    public static final User getUserFromCollectionPortletConfig( String curValue )
    {
        return getCollectionPortletConfig(curValue).getUser();
    }
    
    public static final User getUserFromStoreValue(String curValue) {
        // Blank or malformed values give the invalid-user object rather than null, so callers can
        // always call isValid on the result.
        if (StringUtils.isBlank( curValue)) {
            return Engine.atoms.getInvalidUser();
        }
        // matches needs the whole value to be two non-empty parts around exactly one bar; "u1 |
        // Reading list" gives group 1 "u1 ", trimmed to "u1".
        final Matcher forUser = USER_COLLECTION_SPEC.matcher(curValue);
        if (!forUser.matches()) {
            return Engine.atoms.getInvalidUser();
        }
        return Engine.atoms.getUser( forUser.group( 1 ).trim());
    }

    /**
     * @deprecated get the value from the store and process directly
     */
    @Deprecated
    public static final CIdCollection getCollectionFromCollectionPortletConfig( String curValue)
    {
        return getCollectionPortletConfig(curValue).getCollection();
    }
    
    public static final CIdCollection getCollectionFromStoreValue( Context ctx, String curValue)
    {
        // Null is checked first; other bad values are caught by the user lookup below.
        if (curValue == null) {
            return null;
        }
        
        final User user = getUserFromStoreValue(curValue);
        if (!user.isValid()) {
            return null;
        }

        // The pattern is anchored at both ends, so find accepts the same values as matches did in
        // getUserFromStoreValue.
        final Matcher forCollectionTitle = USER_COLLECTION_SPEC.matcher(curValue);
        if (!forCollectionTitle.find()) {
            return null;
        }
        // Group 2 of "u1 | Reading list" is " Reading list", trimmed to "Reading list" before
        // matching titles.
        return getMatchingCollection( ctx, user, forCollectionTitle.group( 2 ).trim() );
    }
    
    public static final String getValueForStore( User user, CIdCollection collection ) {
        // The parser allows only one bar, so a stored value reads back only when neither the user
        // name nor the title contains one.
        return user.getName() + " | " + collection.getTitle();
    }

    public abstract static class SettingProcessor {

        /**
         * Used only as the node name of the portlet config.
         */
        private final String propName;
        /**
         * Chooses between the plain "user | title" string and a CollectionPortletConfig as the
         * stored form.
         */
        private final boolean forPortlet;
        
        protected SettingProcessor(String propName, boolean forPortlet) {
            this.propName = propName;
            this.forPortlet = forPortlet;
        }
        
        /**
         * @return true if the subclass wants to manage the collection setting
         */
        protected abstract boolean checkCanManageSettingQ();

        protected abstract User getUser(GetProperty form);

        protected abstract CIdCollection getCollection(GetProperty form, User user);     

        /**
         * @param value will be null if there is no user/collection pair
         */
        protected abstract void storeProcessedValue(GetProperty form, GetPutProperty store, String value);
    
        /**
         * Gets the user and collection from the form and stores the
         * resulting value, if the subclass can manage the setting.
         * 
         * @return true if the value was processed
         */
        public final boolean process(GetProperty form, GetPutProperty store) {
            // Returning false tells the caller that nothing was stored.
            if (!checkCanManageSettingQ()) {
                return false;
            }
            
            // getCollection receives the user just loaded, which may be null.
            final User user = getUser(form);        
            final CIdCollection collection = getCollection( form, user );
            
            storeProcessedUserAndCollection( form, store, forPortlet, user, collection );
            return true;
        }
        
        private final void storeProcessedUserAndCollection(GetProperty form,
                                                           GetPutProperty store,
                                                           boolean forPortlet,
                                                           User user,
                                                           CIdCollection collection) {
            
            // A missing user or collection always yields a null value, in portlet mode too, so the
            // subclass decides how to clear the setting.
            if (user == null || collection == null) {
                storeProcessedValue(form, store, null);
                return;
            }
            
            if (forPortlet) {
                storeProcessedValueForPortlet( form, store, user, collection );
                return;
            }

            storeProcessedValue( form, store, CollectionPropertyUtil.getValueForStore( user, collection ));
        }
        
        @SuppressWarnings("deprecation")
        private final void storeProcessedValueForPortlet(GetProperty form,
                                                         GetPutProperty store, 
                                                         User user,
                                                         CIdCollection collection) {
            // The portlet config takes its size and column from the same form.
            final CollectionPortletConfig config =
                CollectionPropertyUtil.getCollectionPortletConfig( this.propName, form, user, collection );
            CollectionPropertyUtil.storeProcessedCollectionPortletConfig( store, config );
        }
    }
    
    @Deprecated
    public static final void storeProcessedCollectionPortletConfig( GetPutProperty store,
                                                                    CollectionPortletConfig collectionXML)
    {
        // The config writes its own properties into the store.
        collectionXML.saveInstance(store);
    }
}
