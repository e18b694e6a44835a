package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

/**
 * Launches the editor or form for creating a new entry.
 */
public class NewArticle extends AbstractNewEntryFormLauncherViewAction
{
  public static final String FORM_FACTORY_PROP_NAME_DIALOG_TYPE = "dialog_type";
  
  /**
   * Default handler
   */
  private final class NewEntryViewRedirectHandler extends RedirectViewActionHandler
  {
    NewEntryViewRedirectHandler(Context context)
    {
      super(context);
    }

    @Override
    protected final String getRedirectUrl()
    {
      return context.getUrl().getUrlGenerator().newentry();
    }

  }

  /**
   * Display class
   */
  protected class NewArticleDisplay extends AbstractNewEntryFormLauncherDisplay
  {
    public NewArticleDisplay(Context context)
    {
      super(context);
    }

    /**
     * Shown only when the user may author entries of the entry class.
     */
    @Override
    public int showToolMode()
    {
      // check restrictions at EntryClass level
      if (context.getSecurityManager().checkAuthorQ(null) && getEntryClass().canAuthor(context, null))
        return -1;
      else
        return 0;
    }

    @Override
    public String getToolDisplayName()
    {
      return getNewEntryActionDisplayText(getEntryClass());
    }

    /**
     * This may be overriden to provide a custom form factory.
     * 
     * @return The <code>FormFactory</code> to be used by the form launcher.
     *         This will be <code>null</code> if the GWT form action should not
     *         be used.
     */
    protected FormFactory getFormFactory()
    {
      // Returns null when the skin lacks GWT action support or the user cannot author this entry
      // class, which turns the GWT form action off.
      return getNewFormFactoryFromEntryClass();
    }
    
    /**
     * This may be overriden to provide a custom form factory but this is unlikely to be required.
     * Can be useful to disable the use of GWT for certain entry classes.
     * 
     * @param entryClass
     * @return The <code>FormFactory</code> to be used by the form launcher.
     *         This will be <code>null</code> if the GWT form action should not
     *         be used.
     */
    protected FormFactory getFormFactory(EntryClass entryClass)
    {
      return entryClass.getNewEntryFormFactory();
    }
    
    /**
     * @return The <code>FormFactory</code> to be used by the form launcher.
     *         This will be <code>null</code> if the GWT form action should not
     *         be used.
     */
    protected final FormFactory getNewFormFactoryFromEntryClass() {
      // make sure the skin supports the gwt actions 
      if (!skinSupportsGwtActions())
        return null;
      
      EntryClass entryClass = this.getEntryClass();
      
      // check restrictions at EntryClass level
      if (!entryClass.canAuthor(context, null))
        return null;
        
      // Reached only after the skin and authoring checks pass; overriding
      // getFormFactory(EntryClass) therefore cannot bypass them.
      return getFormFactory(entryClass);
    }
    
    /**
     * @return whether the GWT action should be used.  This will be true if 
     * we have a valid FormFactory.
     */
    @Override
    public final boolean getUseGwtAction() {
      // Each call recomputes the factory, so the skin and authoring checks run again every time.
      return getFormFactory() != null;
    }

    /**
     * Set the action configuration for 'form' action so that the appropriate form
     * is launched by the GWT UI. 
     */
    @Override
    protected void setGwtActionProperties(GetPutProperty gwtActionProps)
    {
      // With no form factory there is no form to name, so no GWT form properties are written at
      // all.
      FormFactory newFormFactory = getFormFactory();
      if (newFormFactory == null) {
        return;
      }
      // This should be the name of the form to launch
      SimpleProperties.saveString(gwtActionProps, "form", newFormFactory.getName());
      
      // Must come after the null check above, because getFormDialogType reads the form factory's
      // configuration.
      FormDialogType dialogType = getFormDialogType();
      if (dialogType != null) {
        SimpleProperties.saveString(gwtActionProps, "dialogType", dialogType.getGwtFormDialogTypeActionPropertyValue());
      }

      // pass along an "onsave" parameter from the current URL
      String onSave = context.getUrl().getParameter("onsave");
      // Forwarded only when the current URL carries onsave; otherwise the key is left unset rather
      // than written as empty.
      if (onSave != null) {
        SimpleProperties.saveString(gwtActionProps, "onsave", onSave);
      }
      
      setDefaultProjectForGwtAction(gwtActionProps);

      // Runs last, so subclass adjustments can overwrite any property saved above, including
      // onsave.
      modifyNormalGwtActionProperties(gwtActionProps);  
    }

    /**
     * Uses the "form" action key when a form factory is available.
     */
    @Override
    public String getGwtActionKey()
    {
      FormFactory newFormFactory = getFormFactory();
      if (newFormFactory == null) {
        // Without a form factory the inherited action key is used, matching getUseGwtAction
        // returning false.
        return super.getGwtActionKey();
      }
      return "form";
    }

    /**
     * Can be implemented by subclasses to provide additional adjustments to
     * the normal GWT action configuration. 
     * 
     * @param gwtActionProps
     */
    protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
    {
      setPMEntryTagDefaults(gwtActionProps); 
    }

    /**
     * @return the <code>EntryClass</code> to use when computing the appropriate
     *         defaults.
     */
    protected EntryClass getEntryClass()
    {
      // Falls back to the default entry class when none is configured, so callers in this display
      // never see a null entry class from here.
      return ObjectsUtil.defaultIfNull(NewArticle.this.getEntryClass(context), EntryClass::getDefaultEntryClass);
    }

    /**
     * @return a view type defined in the {@link EntryClass} to handle new
     *         entries or <code>null</code> if none is specified.
     */
    protected final String getNewViewFromEntryClass()
    {
      return getEntryClass().getNewEntryViewType(context);
    }
    
    /**
     * @return the view type to use when not using the TIP window.
     */
    protected String getNewViewType()
    {
      String fromEntryClass = getNewViewFromEntryClass();
      if (fromEntryClass == null) {
        // "newentry" is the fallback view type when the entry class names none.
        return "newentry";
      }
      return fromEntryClass;
    }

    /**
     * @return a URL to the TIP client, or null if the user has no
     *         client protocol configured
     */
    protected String getTIPNewUrl()
    {
      if (useTIP()) {
        PublisherClientSettings clientSettings = this.context.getPersonal().getPublisherClientSettings();
        
        if (clientSettings.getProtocol() != null) {
          // A TIP URL is produced only when the user has a client protocol configured; otherwise
          // the normal URL is used.
          return clientSettings.getNewEntryUrl(this.getClientUrl(), null, null);
        }
      }

      // by default return null
      return null;
    }
    
    /**
     * @return true if we should attempt to use the TIP window
     */
    protected boolean useTIP() {
      return true;
    }
    
    /**
     * @return the URL to use with the TIP client. 
     */
    protected CTractionUrl getClientUrl()
    {
      return this.context.getUrl();
    }
  
    /**
     * @return either the TIP URL or the normal (non-TIP) new URL
     */
    @Override
    public final String getWindowUrl()
    {
      // A non-null TIP URL always wins over the normal new-entry URL.
      String tipNewUrl = getTIPNewUrl();
      if (tipNewUrl != null) {
        return tipNewUrl;
      }
      return getNormalNewUrl();
    }

    /**
     * @return the non-TIP URL
     */
    protected final String getNormalNewUrl()
    {
      TractionUrl url = context.getUrl().copy();
      // The original view type is recorded before setType replaces it on the copy; reversing these
      // two lines would record the new view type instead.
      url.setParameter("origtype", this.context.getUrl().getType()); // maintain 'current' view we were on when clicking the action
      url.setType(this.getNewViewType());
      // Subclass changes are applied after the type is set, so they see and may alter the final
      // URL.
      this.modifyNormalNewUrl(url);
      return url.toString();
    }
    
    /**
     * Overrides may override this method to add, remove, or modify URL parameters prior to
     * retrieving the URL string.
     * 
     * @param url the URL, to be modified.
     */
    protected void modifyNormalNewUrl(final TractionUrl url)
      {
      EntryClass entryClass = this.getEntryClass();
      
      if (entryClass != null) {
        // The class name goes into exactly one of two parameters, depending on whether the entry
        // class prefers a custom entry type.
        if (entryClass.preferCustomEntryType()) {
          url.setParameter("edit_custom_entry_type", entryClass.getName());
        } else {
          url.setParameter("edit_property__class", entryClass.getName());
        }
      }
    }
    
    /**
     * @return the window features from the entry class.
     */
    protected final String getWindowFeaturesFromEntryClass()
    {
      EntryClass entryClass = getEntryClass();
      String key = entryClass.getEditorWindowFeaturesKey(context);
      if (key == null) {
        return entryClass.getEditorWindowFeatures(context); 
      }
      // When a per-user-agent key exists, that property is read, with the user agent's new-entry
      // specs as the default.
      return SimpleProperties.loadString(context.getUserAgent(), key, context.getUserAgent().getNewEntrySpecs());
    }

    @Override
    public String getWindowFeatures()
    {
      return getWindowFeaturesFromEntryClass();
    }
    
    /**
     * @return the name to use for the launched window, or <code>null</code> to
     *         use the default.
     */
    protected final String getWindowNameFromEntryClass()
      {
      return getEntryClass().getEditorWindowName(context);
      }
    
    @Override
    public String getWindowName() {
      String fromEntryClass = getWindowNameFromEntryClass();
      if (fromEntryClass != null) {
        return fromEntryClass;
      }
      // An entry-class window name takes precedence; the inherited name is used only when it is
      // null.
      return super.getWindowName();
    }
    
    /**
     * Assumes getFormFactory() is non-null; an unknown or missing dialog_type value yields null.
     */
    protected FormDialogType getFormDialogType() {
      return ObjectsUtil.enumFromString(
          FormDialogType.class, 
          SimpleProperties.loadString(this.getFormFactory().getConfiguration(), FORM_FACTORY_PROP_NAME_DIALOG_TYPE),
          null);
    }

    /**
     * Utility method for setting the appropriate property names to ensure that a template is used. 
     * @param gwtActionProps
     * @param templateId
     * @param superimpose
     */
    protected void setTemplate(GetPutProperty gwtActionProps, TractionId templateId, boolean superimpose) {
      // Nothing is written for a null or invalid template ID, so the superimpose flag is ignored
      // in that case.
      if (templateId != null && templateId.isValid()) {
        // template includes the fully qualified entry ID
        SimpleProperties.saveLong(getGwtActionPropertiesFormTemplate(gwtActionProps), "fqid", templateId.getFqid());
        
        // whether the new entry is superimposed on the template
        SimpleProperties.saveBoolean(gwtActionProps.getPrefix("edit"), "edit_superimpose_on_template", superimpose);
      }
    }
    
  }

  public NewArticle(Configuration config)
  {
    super(config);
  }

  @Override
  public ViewActionDisplay createActionDisplay(Context context)
  {
    return new NewArticleDisplay(context);
  }

  @Override
  public ViewActionHandler createActionHandler(Context context)
  {
    if (!supportsViewBasedEntryCreation()) {
      return new UnsupportedViewActionHandler(context);
    }
    return new NewEntryViewRedirectHandler(context);
  }

  /**
   * Whether the action may create its entry through the "newentry" view, outside a GWT action;
   * subclasses that need a target entry return false.
   */
  protected boolean supportsViewBasedEntryCreation()
  {
    return true;
  }


  public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
  {
    // Always reports the configuration as not valid.
    return false;
  }

  /**
   * @return whether the 'first' configuration property is set
   */
  protected boolean isFirst() {
    // Defaults to false when the 'first' property is absent.
    return this.getConfiguration().getBooleanProperty("first", false);
  }
  
}
