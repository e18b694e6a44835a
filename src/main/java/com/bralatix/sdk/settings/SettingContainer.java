package com.bralatix.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides easy access to the settings for the current user or the current journal.
 * <p>
 * A setting is basically a {@link Setting} that can be adjusted by the user. See
 * {@link SettingType} for the setting types.
 *
 */
public abstract class SettingContainer {
  public static final String PROP_TYPE = "type";
  public static final String PROP_SETTINGS = "settings";
  public static final String PROP_CONTROLS = "controls";
  public static final String PROP_COLLECTIONS = "collections";
  public static final String PROP_READONLY = "readonly";
  public static final String PROP_SETTINGPROVIDER = "settingprovider";


  /**
   * The string to setting AdminObject converter.
   * @param <A> the type of AdminObject
   */
  protected static abstract class String2AdminObject<A extends AdminObject>
    implements Function<String, A> {

    protected final SettingType type;
    protected final boolean requireLicensed;

    protected String2AdminObject(final SettingType type, final boolean requireLicensed) {
      this.type = type;
      this.requireLicensed = requireLicensed;
    }


    /**
     * A name that resolves to nothing gives null; with requireLicensed, an unlicensed object is
     * also turned into null, so callers must skip nulls.
     */
    @Override
    public final A apply(final String val) {
      final A ret = getAdminObject(val);

      if (ret != null) {
        if (requireLicensed && !ret.hasRequiredLicenseComponents()) {
          return null;
        }
      }
      return ret;
    }

    
    /**
     * 
     * @param name the name of the admin object.
     * @return the admin object
     */
    protected abstract A getAdminObject(final String name);

  }


  /** The converter instance. */
  protected static final class String2Setting
      extends String2AdminObject<Setting> {

    /**
     * Creates a string to setting converter for the given setting type.
     */
    public String2Setting(final SettingType type, final boolean requireLicensed) {
      super(type, requireLicensed);
    }


    @Override
    protected final Setting getAdminObject(final String name) {
      return type.getSetting(name);
    }

  }


  /**
   * The converter instance.
   */
  protected static final class String2AdminControl
      extends String2AdminObject<AdminControl> {

    /**
     * Creates a string to control converter for the given setting type.
     */
    public String2AdminControl(final SettingType type, final boolean requireLicensed) {
      super(type, requireLicensed);
    }


    @Override
    protected final AdminControl getAdminObject(final String name) {
      return type.getControl(name);
    }

  }

  
  /**
   * The converter instance.
   */
  protected static final class String2AdminObjectCollection extends String2AdminObject<AdminObjectCollection> {

    /**
     * Creates a string to collection converter for the given setting type.
     */
    public String2AdminObjectCollection(final SettingType type, final boolean requireLicensed) {
      super(type, requireLicensed);
    }


    @Override
    protected final AdminObjectCollection getAdminObject(final String name) {
      return type.getCollection(name);
    }

  }

  
  /**
   * Gets a string to `Setting` converter instance.
   * @param type the settings of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, Setting> getString2SettingConverter(final SettingType type) {
    return new String2Setting(type, false);
  }


  /**
   * Gets a string to `AdminControl` converter instance.
   * @param type the controls of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, AdminControl> getString2AdminControlConverter(final SettingType type) {
    return new String2AdminControl(type, false);
  }

  
  /**
   * Gets a string to `AdminObjectCollection` converter instance.
   * @param type the collections of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, AdminObjectCollection> getString2AdminObjectCollectionConverter(final SettingType type) {
    return new String2AdminObjectCollection(type, false);
  }


  /**
   * Gets a string to `Setting` converter instance that only accepts licensed settings.
   * @param type the settings of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, Setting> getString2LicensedSettingConverter(final SettingType type) {
    return new String2Setting(type, true);
  }


  /**
   * Gets a string to `AdminControl` converter instance that only accepts licensed controls.
   * @param type the controls of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, AdminControl> getString2LicensedAdminControlConverter(final SettingType type) {
    return new String2AdminControl(type, true);
  }


  /**
   * Gets a string to `AdminObjectCollection` converter instance that only accepts licensed collections.
   * @param type the collections of this type will be looked up.
   * @return the converter.
   */
  public static final Function<String, AdminObjectCollection> getString2LicensedAdminObjectCollectionConverter(final SettingType type) {
    return new String2AdminObjectCollection(type, true);
  }


  /**
   * Extracts the settings for the container.
   * @param container from where we take the user or journal for which the settings are retrieved
   * @param str a comma list of string representing settings.
   * @return the list.
   */
  public static final List<? extends Setting> string2settings(final SettingContainer container, final String str) {
    final ArrayList<Setting> ret = new ArrayList<Setting>();

    string2settings(container, str, ret);
    return ret;
  }


  /**
   * Place the settings for the container in the given collection.
   * @param container from where we take the user or journal for which the settings are retrieved
   * @param str a comma list of string representing settings.
   * @param fill the collection into which the settings must be added.
   */
  public static final void string2settings(
      final SettingContainer container, final String str, final Collection<Setting> fill) {
    // The static helpers always use the unlicensed converters, so license components are not
    // checked here, only isAllowed.
    string2admin(container, str, fill, new String2Setting(container.getSettingType(),false));
  }


  /**
   * Extracts the controls for the container.
   * @param container from where we take the user or journal for which the controls are retrieved
   * @param str a comma list of string representing controls.
   * @return the list.
   */
  public static final List<? extends AdminControl> string2controls(final SettingContainer container, final String str) {
    final List<AdminControl> ret = new ArrayList<AdminControl>();

    string2controls(container, str, ret);
    return ret;
  }


  /**
   * Place the controls for the container in the given collection.
   * @param container from where we take the user or journal for which the controls are retrieved
   * @param str a comma list of string representing controls.
   * @param fill the collection into which the controls must be added.
   */
  public static final void string2controls(
      final SettingContainer container,
      final String str,
      final Collection<AdminControl> fill) {
    string2admin(container, str, fill, new String2AdminControl(container.getSettingType(),false));
  }

  
  /**
   * Extracts the collections for the container.
   * @param container from where we take the user or journal for which the collections are retrieved
   * @param str a comma list of string representing collections.
   * @return the list.
   */
  public static final List<? extends AdminObjectCollection> string2collections(final SettingContainer container, final String str) {
    final List<AdminObjectCollection> ret = new ArrayList<AdminObjectCollection>();

    string2collections(container, str, ret);
    return ret;
  }


  /**
   * Place the collections for the container in the given collection.
   * @param container from where we take the user or journal for which the collections are retrieved
   * @param str a comma list of string representing collections.
   * @param fill the collection into which the collections must be added.
   */
  public static final void string2collections(
      final SettingContainer container,
      final String str,
      final Collection<AdminObjectCollection> fill) {
    string2admin(container, str, fill, new String2AdminObjectCollection(container.getSettingType(),false));
  }


  /**
   * Gets the setting factory.
   * @return the factory.
   */
  protected static final SettingFactory getSettingFactory() {
    return ServerConfiguration.getInstance().getSettingFactory();
  }


  /**
   * Converts a comma list into admin objects, keeping those allowed for the container.
   * @param container from where we take the user or journal for which the settings are retrieved
   * @param str a comma list of string representing settings.
   * @param fill the collection into which the settings must be added.
   * @param converter The converter.
   */
  private static final <T extends AdminObject> void string2admin(
      final SettingContainer container,
      final String str,
      final Collection<T> fill,
      final Function<String,T> converter) {

    // Conversion goes into a scratch list so null results from unknown or unlicensed names can be
    // dropped before touching fill.
    final List<T> list = new ArrayList<T>();

    // The string is split on commas; the true flag is passed straight through to string2list.
    NativeTypeConversion.string2list(str, list, true, converter, ",");
    for (final T cur : list) {
      // Entries are added in list order; duplicates in the string are kept as duplicates.
      if (cur != null) {
        if (cur.isAllowed(container)) {
          fill.add(cur);
        }
      }
    }
  }

  protected final Context context;
  protected final GetProperty config;

  private SettingProvider settingProvider;



  /**
   * The default constructor.
   * @param context the Traction context.
   * @param config the settings configuration, whose name is in fact used to access the
   *          properties which contain the values for the user and journal.
   */
  public SettingContainer(
      final Context context,
      final Configuration config) {

    // Name is required too, since getName and the derived property names depend on it.
    Objects.requireNonNull(context, "Context");
    Objects.requireNonNull(config, "Configuration");
    Objects.requireNonNull(config.getName(), "Configuration name");

    this.context = context;
    this.config = config;
  }


  /**
   * Gets the name of the configuration used to create this container. This can be useful
   * when dealing with collections of settings containers since the names will identify the
   * various containers making it easy to switch between them.
   * Eg user, project, server etc.
   * @return the name of the configuration used to create this container.
   */
  public String getName() {
    return config.getName();
  }

  /**
   * Gets the context used to create the settings.
   * @return the context.
   */
  public Context getContext() {
    return context;
  }


  /**
   * Modifies the scope to be used to evaluate visibility/readonly expressions
   * based on the context associated with this setting.
   * @param scope the scope to modify.
   */
  public void modifyScope(final Scope scope) {
    // Only variables for a present user or project are set; an absent one leaves any earlier value
    // in the scope untouched.
    final User u = getUser();

    if (u != null) {
      scope.setVariable("container.userid", String.valueOf(u.getId()));
    }

    final Project p = getProject();

    if (p != null) {
      scope.setVariable("container.projectid", String.valueOf(p.getId()));
    }
  }


  /**
   * Gets the configuration used to create this container. This can be useful to pass along to
   * the settings to be created.
   * @return the configuration used to create this container.
   */
  public GetProperty getConfiguration() {
    return config;
  }


  /**
   * Gets the setting type used when none is configured.
   * @return the default setting type, null by default.
   */
  public SettingType getDefaultSettingType() {
    return null;
  }

  /**
   * Returns the property store associated with the setting container.
   * @return the property store associated with the setting container.
   * @throws AuthenticationException if an error occurred processing the request.
   */
  public abstract PropStore getPropertyStore() throws AuthenticationException;


  /**
   * Notifies the setting container that the user user wants to apply the new settings.
   * @param dirtySettings a configuration containing the dirty settings.
   */
  public abstract void notifyApplyChanges(final GetProperty dirtySettings);



  /**
   * Gets the type of the setting types.
   * @return the type, null if impossible to get it.
   */
  public SettingType getSettingType() {
    // A blank or missing type falls back to getDefaultSettingType, which is null unless a subclass
    // overrides it.
    final String typeName = SimpleProperties.loadString(config, PROP_TYPE);

    if (StringUtils.isNotBlank(typeName)) {
      return context.getSettingManager().getSettingType(typeName);
    }

    return getDefaultSettingType();
  }


  /**
   * Gets the setting provider of this container, creating it on first use.
   * @return the setting provider.
   */
  public final SettingProvider getSettingProvider() {
    // Created lazily and not synchronized; concurrent first calls may each create a provider.
    if (settingProvider == null) {
      settingProvider = createSettingProvider();
    }

    return settingProvider;
  }


  /**
   * Gets the settings from the setting provider that apply to this container.
   * @return the settings
   */
  public final List<? extends Setting> getSettings() {
    // Recomputed on every call, so hasSettings and getSettings each query the provider separately.
    return getFilteredList(getSettingProvider().getSettings(this));
  }


  /**
   * Tests if there are settings.
   */
  public final boolean hasSettings() {
    if (CollectionsUtil.size(getSettings()) > 0) {
      return true;
    }

    return false;
  }

  
  /**
   * Gets the controls that apply to this container.
   * @return controls the controls
   */
  public final List<? extends AdminControl> getControls() {
    return getFilteredList(getSettingProvider().getControls(this));
  }


  /**
   * Tests if the container exposes controls.
   */
  public final boolean hasControls() {
    if (CollectionsUtil.size(getControls()) > 0) {
      return true;
    }

    return false;
  }
  
  
  /**
   * Gets the collections of admin menus.
   * @return the menu
   */
  public final List<? extends AdminObjectCollection> getCollections() {
    return getFilteredList(getSettingProvider().getCollections(this));
  }


  /**
   * Tests if there are collections.
   */
  public final boolean hasCollections() {
    if (CollectionsUtil.size(getCollections()) > 0) {
      return true;
    }

    return false;
  }
  
  
  /**
   * Filter the list by checking whether each admin object applies to this container.
   * @param <T> the type of admin object
   * @param originalList the list to filter, may be null
   * @return the filtered list, never null
   */
  protected final <T extends AdminObject> List<T> getFilteredList(final List<? extends T> originalList) {
    // A null list from the provider becomes an empty list, so callers never get null.
    final List<T> filteredSettings = new ArrayList<>();

    if (originalList != null) {
      for (final T t : originalList) {
        // This filter is separate from the isAllowed check done when names are converted; both
        // must pass.
        if (t.appliesToContainer(this)) {
          filteredSettings.add(t);
        }
      }
    }

    return filteredSettings;
  }

  
  /**
   * Reads the setting provider from the config, falling back to a config setting provider.
   * @return the setting provider
   */
  protected SettingProvider createSettingProvider() {
    // A configured provider class wins; without one, settings come from the container
    // configuration.
    final SettingProvider candidate = SimpleProperties.loadInstance(this.config, PROP_SETTINGPROVIDER, SettingProvider.class, null);
    if (candidate == null) {
      return new ConfigSettingProvider();
    } else {
      return candidate;
    }
  }


  /**
   * Gets the user asssociated with the setting container.
   * @return the user asssociated with the setting container.
   */
  public User getUser() {
    return null;
  }


  /**
   * Gets the project asssociated with the setting container.
   * @return the project asssociated with the setting container.
   */
  public Project getProject() {
    return null;
  }


  /**
   * Redirects the browser back to the right page.
   */
  protected final void redirect() {
    // An IOException is only logged; the ViewCompleteException below is thrown either way, so this
    // method never returns normally.
    try {
      context.getResponse().sendRedirect(getRedirectUrl());
    } catch (final IOException e) {
      Debug.logInfo(Debug.setup, e, "Redirect after user settings changes applied failed");
    }

    throw new ViewCompleteException();
  }


  /**
   * The default redirect URL. This uses the default setting of the cancel button.
   * @return the redirect URL
   */
  protected String getRedirectUrl() {
    return context.getUrl().getUrlGenerator().cancel(context);
  }


  /**
   * Adds a message.
   * @param message to display to the user.
   */
  protected void addConfirmationMessage(final String message) {
    context.getTractionView().addConfirmationMessage(message);
  }


  /**
   * Adds an error message.
   * @param message to display to the user.
   */
  protected void addErrorMessage(final String message) {
    context.getTractionView().addErrorMessage(message);
  }

}
