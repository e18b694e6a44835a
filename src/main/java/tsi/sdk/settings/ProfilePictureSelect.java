package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.bralatix.settings.Select;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * Setting that operates on a list of StoredPictures, but also has a 'selected'
 * StoredPicture. The options are the keys of the available stored pictures; the
 * selected one may be one of those options.
 * <p/>
 * Persistence-wise, values are saved as {@link ProfilePictureProperty#getEncoding()
 * encoding} strings.
 */
public class ProfilePictureSelect extends Select
{
	/*
	 * Builds the list of StoredPictures available for the given user, sorted into
	 * editing order. It always includes the hard coded default picture.
	 */
	public static final List<StoredPicture> getStoredPictures( Context context, User_ forUser )
		throws IOException
	{
		// A null user is allowed and means the defaults; only a non-null user that is not valid is
		// rejected.
		if( forUser != null && !forUser.isValid() )
		{
			throw new IllegalArgumentException( "Can't load profile pictures for invalid user." );
		}
		
		List<StoredPicture> storedPictures = new ArrayList<>();
		
		/*
		 * No user means the defaults, which are looked up as the visitor user.
		 */
		if( forUser == null )
		{
			forUser = 
				Engine.atoms.getVisitorUser();
		}
		
		Debug.usersetup.println( //$NON-NLS-1$
			"getProfilePictureList for user ", //$NON-NLS-1$
			forUser.isBuiltInAccount()
				? "defaults" //$NON-NLS-1$
				: forUser
		);
		
		/*
		 * The hard coded default picture is always included.
		 */
		storedPictures.add( 
			HardCodedDefaultProfilePictureData.getInstance()
		);
		
		/*
		 * The user's own pictures, if the user is not a built-in account and the current
		 * user may administer that user.
		 */
		if( !forUser.isBuiltInAccount()
			&& context.getSecurityManager().checkUserAdminQ( forUser ) )
		{
			// Added after the hard coded default and before the visitor pictures, so that order
			// survives among pictures the sort ranks equal.
			storedPictures.addAll( 
				forUser.getProfilePictureManager().getPictures() );
		}
		
		/*
		 * The pictures stored for the visitor user, available to everyone.
		 */		
		storedPictures.addAll(
			Engine.atoms.getVisitorUser()
				.getProfilePictureManager()
					.getPictures() );
		
		/*
		 * Sort into the default order for editing.
		 */		
		storedPictures.sort(
			/*
			 * Again, this is a stable sort...
			 */
			StoredPicture.DEFAULT_ORDER_FOR_EDITING );
		
		return storedPictures;
	}
	
	/**
	 * Sets the variable to the edit properties of the property's stored picture, or to
	 * null if the property is null or not valid.
	 *
	 * <p>The edit properties are:</p>
	 *
	 * <ol>
	 *   <li>key: {@link StoredPicture#getKey()}</li>
	 *   <li>url: {@link StoredPicture#getEditUrl()}</li>
	 *   <li>filename: {@link StoredPicture#getFileName()}</li>
	 *   <li>ownership_scope: ordinal of the ownership scope</li>
	 *   <li>displaywidth, displayheight: edit version dimensions</li>
	 * </ol>
	 */
	public static final void 
	setProfilePictureFilePropsForEdit( Scope scope, String varName, ProfilePictureProperty prop )
		throws IOException
	{
		if( prop != null && prop.isValid() )
		{
			setProfilePictureFilePropsForEdit(
				scope,
				varName, 
				prop.getStoredPicture() );
		}
		else
		{
			scope.setVariable( 
				varName, 
				null );		
		}
	}
	
	/**
	 * Lazily exposes a stored picture's edit properties to templates by name; unknown or null keys
	 * give null.
	 */
	private static final class StoredPictureGetProperty
		implements GetProperty
	{
		private static final String 
			PROP_NAME_KEY = "key", //$NON-NLS-1$
			PROP_NAME_URL = "url", //$NON-NLS-1$
			PROP_NAME_FILENAME = "filename", //$NON-NLS-1$
			PROP_NAME_OWNERSHIP_SCOPE = "ownership_scope", //$NON-NLS-1$
			PROP_NAME_DISPLAYWIDTH = "displaywidth", //$NON-NLS-1$
			PROP_NAME_DISPLAYHEIGHT = "displayheight"; //$NON-NLS-1$

		private final StoredPicture stored;
		/**
		 * Cached on first use so the edit version is read at most once per instance.
		 */
		private Dimensions<Integer> displayDimensions;
		
		private StoredPictureGetProperty( StoredPicture stored )
		{
			this.stored = stored;
		}


		@SuppressWarnings({
		    "nls"
		})
		@Override
		public final String getProperty( String key )
		{
			// A null key is treated as the empty string, which matches no case and falls to the
			// default.
			switch( StringUtils.defaultString( key ) )
			{
				
				case PROP_NAME_KEY:
					return stored.getKey();
					
				case PROP_NAME_URL:
					return stored.getEditUrl();
					
				case PROP_NAME_FILENAME:
					return stored.getFileName();
					
				case PROP_NAME_OWNERSHIP_SCOPE:
					return NativeTypeConversion.intToString( 
						stored.getOwnershipScope().ordinal() );
					
				case PROP_NAME_DISPLAYWIDTH:
					return NativeTypeConversion.intToString(
						displayDimensions().getWidth() );

				case PROP_NAME_DISPLAYHEIGHT:
					return NativeTypeConversion.intToString(
						displayDimensions().getHeight() );
					
				default:
					return null;
			}
		}

		@Override
		public final Set<String> getPropertyNames()
		{
			return 
				ImmutableSet
					.of( 
						PROP_NAME_KEY,
						PROP_NAME_URL, 
						PROP_NAME_FILENAME,
						PROP_NAME_OWNERSHIP_SCOPE,
						PROP_NAME_DISPLAYWIDTH,
						PROP_NAME_DISPLAYHEIGHT );
		}
		
		/**
		 * On an IOException the edit maximum is returned without caching, so the next call tries
		 * the read again.
		 */
		private final Dimensions<Integer> displayDimensions()
		{
			if( displayDimensions == null )
			{
				ProfilePictureFile editVersion;
				try
				{
					editVersion = stored.getVersion( DisplayType.EDIT );
				}
				catch( IOException e )
				{
					/*
					 * TODO -- announce an error condition somehow ...
					 */
					return 
						DisplayType.EDIT
							.getMaxDimensions();
				}
				// A version without dimensions is cached as the invalid instance, so it is not
				// looked up again.
				displayDimensions =
					ObjectsUtil.defaultIfNull( 
						editVersion
						   .getDimensions( 
							   DisplayType.EDIT
							   	  .getMaxDimensions() ),
						Dimensions::getInvalidInstanceInPixels );
			}
			return displayDimensions;
		}
	}
	
	
	public static final void 
	setProfilePictureFilePropsForEdit( Scope scope, String varName, StoredPicture stored )
	{
		scope.setVariable(
			varName,
			new StoredPictureGetProperty( stored ) );
	}
	
	public static final void
	setHardCodedDefaultProfilePictureFilePropsForEdit( Scope scope )
	{
		setProfilePictureFilePropsForEdit(
			scope, 
			"hardCodedDefaultProfilePicture", //$NON-NLS-1$
			HardCodedDefaultProfilePictureData.getInstance() );		
	}

	
	public static final void setDefaultProfilePictureFilePropsForEdit( Scope scope )
		throws IOException
	{
		// Loads the configured default picture from the read-only user defaults; nothing is set if
		// it or its stored picture is missing.
		ProfilePictureProperty defaultProfilePictureProp = 
			ProfilePictureProperty.loadInstanceFromStoredEncoding( 
				MasterPropStore.getUserDefaultsReadOnly()
					.getNamespace( "profile_picture" ), //$NON-NLS-1$
				/*
				 * Default behavior ... (hack)!
				 */
				-1 );

		if( defaultProfilePictureProp != null )
		{
			StoredPicture defaultPictureStored =
				defaultProfilePictureProp.getStoredPicture();
			if( defaultPictureStored != null )
			{
				setProfilePictureFilePropsForEdit(
					scope,
					"defaultProfilePicture", //$NON-NLS-1$
					defaultPictureStored );
			}
		}
	}
	
	/**
	 * Sets the `pictureList` variable to the edit properties of the stored pictures
	 * available for the user.
	 */
	public static final void setProfilePictureList( Scope scope, User_ forUser )
		throws IOException
	{

		// Each picture is wrapped in a property view, keeping the order from getStoredPictures.
		scope.setVariable(
			"pictureList", //$NON-NLS-1$
			getStoredPictures( scope.getContext(), forUser )
				.stream()
				.map( StoredPictureGetProperty::new )
				.collect( Collectors.toList() ) );
	}

	/**
	 * Single select editor over the stored pictures available for the container user.
	 */
	protected static class Editor extends Select.SingleSelectEditor
	{
	    protected final User_ containerUser;
	    private Exception pictureListError;


		protected Editor( SettingContainer container, Setting setting )
		{
			super( container, setting );
			
			// May be null when the container edits the defaults rather than a user.
			containerUser = (User_) container.getUser();
			
			/*
			 * Same ordering as presented in editor
			 */
	        try
	        {
	        	// Options are added in the same order that getStoredPictures sorts them into.
	        	getStoredPictures( 
						container.getContext(), 
						containerUser )
	        		.forEach( picture -> addOption(
	        			picture.getKey(),
	        			picture.getFileName() ) );
	        }
	        catch( IOException | RuntimeException e )
	        {
	        	/**
	        	 * The error is reported by modifyScope.
	        	 */
	        	pictureListError = e;
	        }
		}
	
		/*
		 * NOTE: the default picture is selected by removing the stored value.
		 */
	    @Override
        public boolean process( GetProperty form, GetPutProperty store )
        {
            // No submitted value leaves the stored value unchanged and counts as success.
            String currentValue = SimpleProperties.loadString( form, null );
            if ( currentValue == null )
            {
                return true;
            }
            
            /*
             * Values with the default prefix select the default picture.
             */
            if ( currentValue.startsWith( "def-val-" ) ) //$NON-NLS-1$
            {
           		Debug.usersetup.println( 
           			"Using default profile picture for user ", //$NON-NLS-1$
           			containerUser == null
	           			? "defaults" //$NON-NLS-1$
	           			: containerUser.getId() );
           		
                // Removing the stored value lets the default picture apply, rather than saving a
                // copy of it.
                store.removeProperty( 
                	null );
                
                return true;
            }
            
            ProfilePictureProperty fromValue = 
            	ProfilePictureProperty
            		.loadInstanceForSettingValue(
            			containerUser,
            			getContext(),
            			currentValue );
            
            // Only a valid picture is saved, as its encoding; otherwise nothing is stored and the
            // form fails.
            if( fromValue.isValid() )
            {
	            store.putProperty( 
	            	null, 
	            	fromValue.getEncoding() );

	            Debug.usersetup.println( 
	            	"Set user profile picture ", //$NON-NLS-1$
	            	fromValue );
	            
	            return true;
            }
            else
            {
            	Debug.usersetup.println( 
            		"User profile picture option was not valid." ); //$NON-NLS-1$
            	
            	mainErrorMessage =
            		"The selected picture didn't seem to be valid."; //$NON-NLS-1$
            	
            	return false;
            }
        }
	    
	    /**
	     * The method exists as an override point for subclasses.
	     */
	    protected ProfilePictureProperty getSelectedPicture( GetProperty store )
	    {
	    	return
	    		ProfilePictureProperty.loadInstanceForSettingEditor(
		            containerUser,
		            store );
	    }
	    

        @Override
        public boolean modifyScope( Scope scope, GetProperty store )
        {
            if( super.modifyScope( scope, store ) )
            {
            	// Scope variables are set only when the picture list loaded; otherwise its error
            	// message is shown and false returned.
            	if( pictureListError == null )
            	{
            		setHardCodedDefaultProfilePictureFilePropsForEdit( 
	                	scope );
            		
		            try
		            {
		                setDefaultProfilePictureFilePropsForEdit( 
		                	scope );
		                
		            	setProfilePictureFilePropsForEdit( 
		            		scope, 
		            		"selectedProfilePicture", //$NON-NLS-1$
		            		getSelectedPicture( 
		            			store ) );          
		            	
		            	return true;
		            }
		            catch( IOException e )
		            {
		                mainErrorMessage = 
		                	e.getMessage();
		            }
            	}
            	else
            	{
            		mainErrorMessage =
            			pictureListError.getMessage();
            	}
            }
            
            // Reached when the base editor fails, the list failed to load or an IOException
            // occurred.
            return false;
        }
	}


    public ProfilePictureSelect( Configuration config )
    {
		super( config );
	}


	@Override
	public SettingEditor getEditor( SettingContainer container )
	{
		return
			new Editor( container, this );
	}
}
