package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.settings.Select;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * Provides selection of profile pictures.
 */
public class ProfilePictureSelect extends Select
{
    /**
     * Exposes one stored picture to templates as read-only string properties; unknown names yield
     * null.
     */
    private static final class StoredPictureGetProperty implements GetProperty
    {
        private static final String PROP_NAME_KEY               = "key";
        private static final String PROP_NAME_URL               = "url";
        private static final String PROP_NAME_FILENAME          = "filename";
        private static final String PROP_NAME_OWNERSHIP_SCOPE   = "ownership_scope";
        private static final String PROP_NAME_DISPLAYWIDTH      = "displaywidth";
        private static final String PROP_NAME_DISPLAYHEIGHT     = "displayheight";
        
        private final ProfilePictureManager.StoredPicture stored;
        /**
         * Filled lazily by displayDimensions() and then reused, except after a read failure, which
         * is retried on each call.
         */
        private Dimensions<Integer> displayDimensions;
        
        private StoredPictureGetProperty( ProfilePictureManager.StoredPicture stored )
        {
            this.stored = stored;
        }
        
        @Override
        public final String getProperty( String name )
        {
            // A null name is treated as an empty string, so it matches no case and returns null
            // instead of throwing in the switch.
            switch ( StringUtils.defaultString( name ) )
            {
            case PROP_NAME_KEY:
                return stored.getKey();
            
            case PROP_NAME_URL:
                return stored.getEditUrl();
            
            case PROP_NAME_FILENAME:
                return stored.getFileName();
            
            case PROP_NAME_OWNERSHIP_SCOPE:
                // The ownership scope goes out as its enum ordinal, so reordering that enum
                // changes the values templates see.
                return NativeTypeConversion.intToString( stored.getOwnershipScope().ordinal() );
            
            case PROP_NAME_DISPLAYWIDTH:
                return NativeTypeConversion.intToString( displayDimensions().getWidth() );
            
            case PROP_NAME_DISPLAYHEIGHT:
                return NativeTypeConversion.intToString( displayDimensions().getHeight() );
            }
            return null;
        }
        
        @Override
        public final String[] getPropertyNames()
        {
            return new String[]
            {
                PROP_NAME_KEY,
                PROP_NAME_URL,
                PROP_NAME_FILENAME,
                PROP_NAME_OWNERSHIP_SCOPE,
                PROP_NAME_DISPLAYWIDTH,
                PROP_NAME_DISPLAYHEIGHT,
            };
        }
        
        /**
         * Reads the EDIT version of the picture once and caches its dimensions, bounded by the
         * EDIT maximum.
         */
        private final Dimensions<Integer> displayDimensions()
        {
            if ( displayDimensions == null )
            {
                ProfilePictureFile alt;
                try
                {
                    // On IOException the maximum EDIT dimensions are returned without being
                    // cached, so a later call tries the read again.
                    alt = stored.getVersion( ProfilePicture.DisplayType.EDIT );
                }
                catch (IOException e)
                {
                    // fall back to the maximum edit dimensions
                    return ProfilePicture.DisplayType.EDIT.getMaxDimensions();
                }
                
                // A null result becomes the invalid pixel instance, so later calls never return
                // null and the field stays set.
                displayDimensions
                    = ObjectsUtil.defaultIfNull(
                        alt.getDimensions( ProfilePicture.DisplayType.EDIT.getMaxDimensions() ),
                        Dimensions::getInvalidInstanceInPixels );
            }
            return displayDimensions;
        }
    }
    
    
    // ==========================================================================
    // Template rendering.
    // --------------------------------------------------------------------------
    
    /**
     * Collects the stored pictures that can be chosen for the given user.
     * 
     * @param context the current context
     * @param forUser if <code>null</code>, the visitor user is used.
     * 
     * @return a non-<code>null</code> list of stored pictures, sorted for
     *  editing.
     * 
     * @throws IllegalArgumentException if <code>forUser</code> is not
     *  valid.
     */
    public static final List<ProfilePictureManager.StoredPicture>
    getStoredPictures( Context context, User_ forUser ) throws IOException
    {
        // Validity is checked before the null substitution, so the visitor user that replaces a
        // null is never checked here.
        if ( (forUser != null) && !forUser.isValid() )
        {
            throw new IllegalArgumentException(
                "Can't load profile pictures for invalid user." );
        }
        List<ProfilePictureManager.StoredPicture> storedPictures
            = new ArrayList<>();
        
        if ( forUser == null )
        {
            forUser = Engine.atoms.getVisitorUser();
        }
        
        // Built-in accounts are logged as "defaults" because their pictures are the shared
        // defaults.
        Debug.usersetup.println(
            "getProfilePictureList for user ",
            forUser.isBuiltInAccount() ? "defaults" : forUser );
        
        // Include default pictures first.
        storedPictures.add( HardCodedDefaultProfilePictureData.getInstance() );
        
        // Users with admin rights over a non-built-in user can see
        // the options in that user's profile picture manager.
        if (    (    !forUser.isBuiltInAccount()
                  && context.getSecurityManager().checkUserAdminQ( forUser ) )
            )
        {
            storedPictures.addAll(
                forUser.getProfilePictureManager().getPictures() );
        }
        // Everyone can see the choices in the visitor user's picture
        // manager.
        storedPictures.addAll(
            Engine.atoms.getVisitorUser().getProfilePictureManager()
                .getPictures() );
        
        // Order follows the editing comparator, not the order in which pictures were added.
        storedPictures.sort( ProfilePictureManager.StoredPicture.DEFAULT_ORDER_FOR_EDITING );
        
        return storedPictures;
    }
    
    /**
     * Places a <code>GetProperty</code> implementation representing
     * the stored picture of the supplied property in the scope, or
     * <code>null</code> if the property is missing or invalid.
     * 
     * @param scope scope to be modified
     * @param variableName name of the variable under which to place
     *  the <code>GetProperty</code> object
     * @param prop the profile picture property, may be <code>null</code>
     */
    public static final void setProfilePictureFilePropsForEdit(
            Scope scope,
            String variableName,
            ProfilePictureProperty prop )
    throws IOException
    {
        // A null or invalid property clears the variable, so templates never see a stale picture
        // from an earlier render.
        if ( (prop != null) && prop.isValid() )
        {
            setProfilePictureFilePropsForEdit(
                scope, variableName, prop.getStoredPicture() );
        }
        else
        {
            scope.setVariable( variableName, null );
        }
    }
    
    /**
     * Places a <code>GetProperty</code> implementation representing
     * the supplied <code>StoredPicture</code> object in the
     * corresponding <code>Scope</code> object.
     * 
     * @param scope scope to be modified
     * @param variableName name of the variable under which to place
     *  the <code>GetProperty</code> object
     * @param stored the stored picture to be represented
     */
    public static final void setProfilePictureFilePropsForEdit(
            Scope scope,
            String variableName,
            ProfilePictureManager.StoredPicture stored )
    {
        scope.setVariable( variableName, new StoredPictureGetProperty( stored ) );
    }
    
    /**
     * Places a hard-coded default profile picture object at body
     * template scope variable "hardCodedDefaultProfilePicture".
     * 
     * @param scope the scope to be modified
     */
    public static final void setHardCodedDefaultProfilePictureFilePropsForEdit(
            Scope scope )
    {
        setProfilePictureFilePropsForEdit(
            scope,
            "hardCodedDefaultProfilePicture",
            HardCodedDefaultProfilePictureData.getInstance() );
    }
    
    /**
     * Places any default selected profile picture at the body
     * template variable name "defaultProfilePicture".
     * 
     * @param scope the scope to be modified
     */
    public static final void setDefaultProfilePictureFilePropsForEdit(
            Scope scope )
    throws IOException
    {
        // The -1 user id loads the default without checking it against any user.
        ProfilePictureProperty defaultProfilePictureProp
            = ProfilePictureProperty.loadInstanceFromStoredEncoding(
                MasterPropStore.getUserDefaultsReadOnly()
                    .getNamespace( "profile_picture" ),
                -1 /* don't validate against a particular user */ );
        
        // If no default is stored, the variable is left unset rather than set to null.
        if ( defaultProfilePictureProp != null )
        {
            ProfilePictureManager.StoredPicture defaultPictureStored
                = defaultProfilePictureProp.getStoredPicture();
            if ( defaultPictureStored != null )
            {
                setProfilePictureFilePropsForEdit(
                    scope,
                    "defaultProfilePicture",
                    defaultPictureStored );            
            }
        }
    }
    
    /**
     * Sets the list of profile picture options available for the
     * given user at the body template variable "pictureList".
     * 
     * @param scope the scope to be modified
     * @param user the user being edited, may be <code>null</code>
     */
    public static final void setProfilePictureList( Scope scope, User_ user )
    throws IOException
    {
        List<GetProperty> picturesForEdit
            = getStoredPictures( scope.getContext(), user ).stream()
                .map( StoredPictureGetProperty::new )
                .collect( Collectors.toList() );
        
        scope.setVariable(
            "pictureList",
            picturesForEdit );
    }
    
    // ==========================================================================
    // Editor.
    // --------------------------------------------------------------------------
    
    @SuppressWarnings("javadoc")
    protected static class Editor extends Select.SingleSelectEditor
    {
        protected final Context context;
        protected final User_ containerUser;
        
        /**
         * Holds the failure from init so that modifyScope can report it; a list that failed to
         * load still yields an editor.
         */
        private Exception pictureListError;
        
        protected Editor( Context context, User_ containerUser )
        {
            this.context = context;
            this.containerUser = containerUser;
        }
        
        
        @Override
        public final void init( Setting newSetting )
        {
            super.init( newSetting );
            try
            {
                // Options use the picture key as value and the file name as label; the same list
                // is rebuilt for templates in setProfilePictureList.
                getStoredPictures( context, containerUser ).forEach(
                    pict -> addOption( pict.getKey(), pict.getFileName() ) );
            }
            catch ( IOException | RuntimeException e )
            {
                pictureListError = e;
            }
        }
        
        @Override
        public boolean process( GetProperty form, GetPutProperty store )
        {
            String currentValue = SimpleProperties.loadString( form, null );
            if ( currentValue == null )
            {
                // Absent form value means nothing was submitted; the stored value is kept.
                return true;
            }
            // Values starting with "def-val-" pick the default, so the stored value is removed and
            // the inherited default applies.
            if ( currentValue.startsWith( "def-val-" ) )
            {
                Debug.usersetup.println(
                    "Using default profile picture for user ",
                    ( containerUser == null ) ? "defaults" : containerUser.getId() );
                store.removeProperty( null );
                return true;
            }
            
            ProfilePictureProperty fromValue
                = ProfilePictureProperty.loadInstanceForSettingValue(
                    containerUser, context, currentValue );
            if ( fromValue.isValid() )
            {
                store.putProperty( null, fromValue.getEncoding() );
                Debug.usersetup.println( "Set user profile picture ", fromValue );
                
                return true;
            }
            
            Debug.usersetup.println(
                "User profile picture option was not valid." );
            // Returning false with this message keeps the previous stored value.
            mainErrorMessage = "The selected picture didn't seem to be valid.";
            return false;
        }
        
        /**
         * @param store store of set/selected property values
         * 
         * @return the picture to be displayed as selected on the form
         */
        protected ProfilePictureProperty getSelectedPicture( GetProperty store )
        {
            return ProfilePictureProperty.loadInstanceForSettingEditor(
                containerUser, store );
        }
        
        @Override
        public boolean modifyScope( Scope scope, GetProperty store )
        {
            // Extra variables are set only when the base scope succeeded and the picture list
            // loaded; any failure leaves mainErrorMessage set and returns false.
            if ( super.modifyScope( scope, store ) )
            {
                if ( pictureListError == null )
                {
                    setHardCodedDefaultProfilePictureFilePropsForEdit( scope );
                    try
                    {
                        setDefaultProfilePictureFilePropsForEdit( scope );
                        setProfilePictureFilePropsForEdit(
                            scope, "selectedProfilePicture",
                            getSelectedPicture( store ) );
                        return true;
                    }
                    catch ( IOException e )
                    {
                        mainErrorMessage = e.getMessage();
                    }
                }
                else
                {
                    mainErrorMessage = pictureListError.getMessage();
                }
            }

            return false;
        }
    }

    @Override
    public SettingEditor getEditor( SettingContainer container )
    {
        // The container user may be null when defaults are edited, in which case getStoredPictures
        // uses the visitor user.
        Editor ret = new Editor(
            container.getContext(), (User_) container.getUser() );
        ret.init( this );
        return ret;
    }
}
