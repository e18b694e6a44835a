/*
 * Base for a resource that holds user-editable settings, wired up by init with a context, a
 * configuration and a name. The configuration's "type" entry picks the SettingType. Its
 * "settingprovider" entry picks the SettingProvider, which is created on first use and then
 * cached. getSettings, getControls and getCollections ask that provider and keep only the items
 * whose appliesToContainer accepts this container. Static helpers turn a name list string, split
 * with a comma separator, into admin objects through the String2 converters, dropping unknown or
 * disallowed names. Subclasses supply the property store, react to applied changes and may call
 * redirect to end the view.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Various resources can contain settings which users can edit.
 * Those settings are held in a property store supplied by the container.
 * <p>
 * An instance is responsible for all the logic surrounding the following:
 * <ul>
 * <li>Determining what settings&#47;controls&#47;collections to display to the user
 * <li>Processing any actions taken with the admin form
 * <li>Executing any final required logic after changes have been applied
 * </ul>
 */
public abstract class SettingContainer {

  /**
   * Configuration keys. PROP_TYPE names the setting type read by getSettingType, and
   * PROP_SETTINGPROVIDER names a provider class read by createSettingProvider.
   */
  public static final String PROP_TYPE= "type";
  public static final String PROP_SETTINGS= "settings";
  public static final String PROP_CONTROLS= "controls";
  public static final String PROP_COLLECTIONS= "collections";
  public static final String PROP_READONLY= "readonly";
  public static final String PROP_SETTINGPROVIDER= "settingprovider";

  /**
   * Set by init and null until then; checkInitializedX reports a null context or config.
   */
  protected Context context;
  protected GetProperty config;
  protected String name;

  /**
   * Created on the first getSettingProvider call and reused for the life of this container.
   */
  private SettingProvider settingProvider;

  /**
   * Maps a name to an admin object of the given SettingType. With requireLicensed set, an object
   * lacking its required license components comes back as null, the same as an unknown name.
   */
  protected static abstract class String2AdminObject< A extends AdminObject > implements Function< String, A >
  {
    protected final SettingType type;
    protected final boolean requireLicensed;

    protected String2AdminObject( SettingType type, boolean requireLicensed )
    {
      this.type= type;
      this.requireLicensed= requireLicensed;
    }

    @Override
    public final A apply(String val)
    {
      // The lookup runs first; a null result skips the license check and is returned as null.
      A ret= getAdminObject( val );

      if ( ret != null && requireLicensed && !ret.hasRequiredLicenseComponents() )
      {
        return null;
      }
      else
      {
        return ret;
      }
    }

    /**
     * Lookup hook that the subclasses below fill with SettingType.getSetting, getControl or
     * getCollection; it may return null for an unknown name.
     */
    protected abstract A getAdminObject( String name );
  }

  protected final static class String2Setting extends String2AdminObject< Setting >
  {
    public String2Setting( SettingType type, boolean requireLicensed )
    {
      super( type, requireLicensed );
    }

    @Override
    protected final Setting getAdminObject( String name )
    {
      return type.getSetting( name );
    }
  }

  protected final static class String2AdminControl extends String2AdminObject< AdminControl >
  {
    public String2AdminControl( SettingType type, boolean requireLicensed )
    {
      super( type, requireLicensed );
    }

    @Override
    protected final AdminControl getAdminObject( String name )
    {
      return type.getControl( name );
    }
  }

  protected final static class String2AdminObjectCollection extends String2AdminObject< AdminObjectCollection >
  {
    public String2AdminObjectCollection( SettingType type, boolean requireLicensed )
    {
      super( type, requireLicensed );
    }

    @Override
    protected final AdminObjectCollection getAdminObject( String name )
    {
      return type.getCollection( name );
    }
  }

  /**
   * These plain getters build converters that skip the license check, while the Licensed variants
   * below set requireLicensed.
   */
  public static final Function< String, Setting > getString2SettingConverter( SettingType type )
  {
    return new String2Setting( type, false );
  }

  public static final Function< String, AdminControl > getString2AdminControlConverter( SettingType type )
  {
    return new String2AdminControl( type, false );
  }

  public static final Function< String, AdminObjectCollection > getString2AdminObjectCollectionConverter( SettingType type )
  {
    return new String2AdminObjectCollection( type, false );
  }

  public static final Function< String, Setting > getString2LicensedSettingConverter( SettingType type )
  {
    return new String2Setting( type, true );
  }

  public static final Function< String, AdminControl > getString2LicensedAdminControlConverter( SettingType type )
  {
    return new String2AdminControl( type, true );
  }

  public static final Function< String, AdminObjectCollection > getString2LicensedAdminObjectCollectionConverter( SettingType type )
  {
    return new String2AdminObjectCollection( type, true );
  }

  /**
   * Returns a fresh list; the overload below appends into a collection the caller supplies
   * instead.
   */
  public static final List< ? extends com.bralatix.sdk.settings.Setting > string2settings(SettingContainer container, String str )
  {
    ArrayList< Setting > ret= new ArrayList<>();
    string2settings( container, str, ret );
    return ret;
  }

  public static final void string2settings( SettingContainer container, String str, Collection< Setting > fill )
  {
    // Uses the container's own setting type and the non-licensed converter, so an item without
    // license components is kept if isAllowed accepts it.
    string2admin( container, str, fill, new String2Setting( container.getSettingType(), false ) );
  }

  public static final List< ? extends AdminControl> string2controls( SettingContainer container, String str )
  {
    List< AdminControl > ret= new ArrayList<>();
    string2controls( container, str, ret );

    return ret;
  }

  public static final void string2controls( SettingContainer container, String str, Collection< AdminControl > fill )
  {
    string2admin( container, str, fill, new String2AdminControl( container.getSettingType(), false ) );
  }

  public static final List< ? extends AdminObjectCollection> string2collections( SettingContainer container, String str )
  {
    List< AdminObjectCollection > ret= new ArrayList<>();
    string2collections( container, str, ret );

    return ret;
  }

  public static final void string2collections( SettingContainer container, String str, Collection< AdminObjectCollection > fill )
  {
    string2admin( container, str, fill, new String2AdminObjectCollection( container.getSettingType(), false ) );
  }

  /**
   * Parses into a temporary list first, then copies across only the non-null entries the container
   * allows. Names that convert to null are dropped without notice, fill never receives a null, and
   * whatever fill already holds is kept.
   */
  private static final < T extends AdminObject > void string2admin( SettingContainer container, String str, Collection< T > fill, Function< String, T > converter )
  {
    List< T > list= new ArrayList<>();
    // Hands the string, the converter and a comma separator to NativeTypeConversion.string2list.
    NativeTypeConversion.string2list( str, list, true, converter, "," );

    for ( T cur : list )
    {
      if( cur != null && cur.isAllowed( container ) )
      {
        fill.add( cur );
      }
    }
  }

  /**
   * Must run before getSettingProvider, which throws through checkInitializedX while context or
   * config is null.
   */
  public void init( Context context, GetProperty config, String name )
  {
    this.context= context;
    this.config= config;
    this.name= name;
  }

  public final void checkInitializedX()
  {
    if ( context == null || config == null ) throw new ConfigurationException( "Container not yet initialized." );
  }

  public String getName()
  {
    return name;
  }

  public Context getContext()
  {
    return context;
  }

  /**
   * Publishes container.userid and container.projectid only when getUser or getProject returns
   * non-null. Both return null in this class, so nothing is set unless a subclass overrides them.
   */
  public void modifyScope( Scope scope )
  {
    User u= getUser();

    if ( u != null )
    {
      scope.setVariable( "container.userid", String.valueOf( u.getId() ) );
    }

    Project p= getProject();

    if ( p != null )
    {
      scope.setVariable( "container.projectid", String.valueOf( p.getId() ) );
    }
  }

  public GetProperty getConfiguration()
  {
    return config;
  }

  /**
   * Fallback that getSettingType uses when the configuration has no usable type entry; null in
   * this class.
   */
  public SettingType getDefaultSettingType()
  {
    return null;
  }

  public abstract PropStore getPropertyStore() throws AuthenticationException;

  public abstract void notifyApplyChanges( GetProperty administrationChanges );

  /**
   * A missing or blank type entry, such as whitespace only, falls back to getDefaultSettingType.
   * Otherwise the setting manager resolves the name, so type=user asks it for "user". Needs init
   * to have set config and context.
   */
  public SettingType getSettingType()
  {
    String typeName= SimpleProperties.loadString( config, PROP_TYPE );

    if ( StringUtils.isNotBlank( typeName ) )
    {
      return context.getSettingManager().getSettingType( typeName );
    }

    return getDefaultSettingType();
  }

  /**
   * Creates the provider on the first call and caches it, so later configuration changes do not
   * replace it.
   */
  public final SettingProvider getSettingProvider()
  {
    checkInitializedX();

    if ( settingProvider == null )
    {
      settingProvider= createSettingProvider();
    }

    return settingProvider;
  }

  /**
   * Each call asks the provider afresh and returns a new filtered list.
   */
  public final List< ? extends Setting > getSettings()
  {
    return getFilteredList( getSettingProvider().getSettings( this ) );
  }

  public final List< ? extends AdminControl > getControls()
  {
    return getFilteredList( getSettingProvider().getControls( this ) );
  }

  public final List< ? extends AdminObjectCollection > getCollections()
  {
    return getFilteredList( getSettingProvider().getCollections( this ) );
  }

  /**
   * A null input gives an empty list, so a provider may return null. Otherwise the order is kept
   * and items whose appliesToContainer rejects this container are left out.
   */
  protected final < T extends AdminObject > List< T > getFilteredList( List< ? extends T > originalList )
  {
    List< T > filteredSettings= new ArrayList< T >();

    if ( originalList != null )
    {
      for ( T t : originalList )
      {
        if ( t.appliesToContainer( this ) )
        {
          filteredSettings.add( t );
        }
      }
    }

    return filteredSettings;
  }

  protected SettingProvider createSettingProvider()
  {
    // Loads an instance named by the settingprovider entry, with null as the default; when none is
    // configured, a ConfigSettingProvider is used.
    SettingProvider candidate= SimpleProperties.loadInstance( config, PROP_SETTINGPROVIDER, SettingProvider.class, null );

    if ( candidate == null )
    {
      return new ConfigSettingProvider();
    }
    else
    {
      return candidate;
    }

  }

  public User getUser()
  {
    return null;
  }

  public Project getProject()
  {
    return null;
  }

  /**
   * Never returns normally: it always ends by throwing ViewCompleteException, even when sending
   * the redirect fails, so code after a call to it does not run.
   */
  protected final void redirect()
  {
    try
    {
      context.getResponse().sendRedirect( getRedirectUrl() );
    }
    catch( IOException e )
    {
      // A failed redirect is only logged, and the view still completes.
      Debug.logInfo( Debug.setup, e, "Redirect after user settings changes applied failed" );
    }

    throw new ViewCompleteException();
  }

  /**
   * Target of redirect: the URL generator's cancel URL for the current context, unless a subclass
   * overrides it.
   */
  protected String getRedirectUrl()
  {
    return context.getUrl().getUrlGenerator().cancel( context );
  }

  /**
   * Both message helpers post to the context's view.
   */
  protected void addConfirmationMessage( String message )
  {
    context.getTractionView().addConfirmationMessage( message );
  }

  protected void addErrorMessage( String message )
  {
    context.getTractionView().addErrorMessage( message );
  }
}
