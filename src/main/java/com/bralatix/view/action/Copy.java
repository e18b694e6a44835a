package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Copy - copy an entry.  Redirects to a new entry edit page with the
 * source entry loaded as a template.
 */
public class Copy
    extends AbstractSingleExistingEntryFormLauncherViewAction {

  /**
   * Constructor - used to support interface.
   *
   * @param config Current configuration
   */
  public Copy( Configuration config ) {
    super( config );
  }

  /**
   * The new entry view is built from a copy of the current URL. "edit_action" tells the edit form
   * to load the template named by "edit_load_template_id".
   */
  protected static final TractionUrl getCreateWithTemplateUrl( Entry template ) {
    final Context context = template.getContext();

    TractionUrl url = context.getUrl().copy();

    // Save original view type, in case user wants to come
    // back.
    url.setParameter( "origtype",
                      context.getUrl().getType() );

    final EntryClass entryClass = template.getEntryClass();
    // The type and entry class come from the template's class by default; subclasses overwrite
    // both afterwards.
    url.setType( entryClass.getNewEntryViewType( context ) );

    // Set entry class fqid.
    EditFormParser.setEntryClass( url,
                                  entryClass );

    // Set template.
    url.setParameter( "edit_load_template_id",
                      template.getTractionId().getName() );
    url.setParameter( "edit_action",
                      EditFormParser.Action.LOAD_TEMPLATE.getValue() );
    return url;
  }

  /**
   * The display implementation.
   */
  protected class Display
      extends AbstractSingleExistingEntryFormLauncherDisplay {

    /**
     * Constructor.
     */
    protected Display( Context context ) {
      super( context );
    }

    @Override
    public final boolean showForItems() {
      return false;
    }

    @Override
    public final boolean showForEntries() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return false;
      }
      else {
        return true;
      }
    }

    @Override
    public final boolean showForView() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return false;
      }
      else {
        return true;
      }
    }

    @Override
    public final int showToolMode() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return 0;
      }
      else {
        return 1;
      }
    }

    @Override
    public String getItemDisplayName() {
      return getToolDisplayName();
    }

    @Override
    public String getEntryDisplayName() {
      return getToolDisplayName();
    }

    @Override
    public String getViewDisplayName() {
      return getToolDisplayName();
    }

    @Override
    public String getToolDisplayName() {
      return i18n.core( "Copy" );
    }

    /**
     * Without GWT action support in the skin there is no form factory, which turns off the GWT
     * path.
     */
    private final FormFactory getCopyFormFactoryFromEntryClass( Entry entry ) {
      if ( !skinSupportsGwtActions() ) {
        return null;
      }
      return getEntryClass( entry ).getNewEntryFormFactory();
    }

    @Override
    public final boolean getUseGwtAction() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return false;
      }

      if ( getCopyFormFactoryFromEntryClass( entry ) == null ) {
        return false;
      }
      else {
        return true;
      }
    }

    @Override
    protected final void setGwtActionProperties( GetPutProperty gwtActionProps ) {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return;
      }
      final FormFactory copyFormFactory = getCopyFormFactoryFromEntryClass( entry );
      if ( copyFormFactory == null ) {
        return;
      }
      gwtActionProps.putProperty( "form",
                                  copyFormFactory.getName() );

      // Set source entry fqid inside copy namespace.
      final GetPutProperty copyNS = gwtActionProps.getNamespace( "copy" );
      // The source fqid goes under the "copy" namespace, apart from the top-level "form" and
      // "onsave" keys.
      copyNS.putLongProperty( "fqid",
                              getEntry().getTractionId().getFqid() );

      // The "onsave" property is left out when the current URL carries no onsave parameter.
      final String onSave = getOnSaveAction();
      if ( onSave != null ) {
        gwtActionProps.putProperty( "onsave",
                                    onSave );
      }

      // Set form title HTML
      gwtActionProps.putProperty( "html",
                                  i18n.core( "form_title_copy_default",
                                             new String[] { entry.getTractionId().getName() } ) );

      // A hook allowing subclasses to add their own properties.
      modifyGwtActionProperties( gwtActionProps,
                                 entry,
                                 copyFormFactory );
    }

    /**
     * Hook for subclasses to modify form properties.
     *
     * @param gwtActionProps Props going to JavaScript
     * @param entry Entry being copied
     * @param copyFormFactory Form factory being used to create new entry
     */
    protected void modifyGwtActionProperties( GetPutProperty gwtActionProps,
                                              Entry entry,
                                              FormFactory copyFormFactory ) {
    }

    /**
     * If the copy action should specify an onsave parameter, that goes in here.
     *
     * @return View type to redirect to after save, or null if no preference
     */
    protected String getOnSaveAction() {
      final CTractionUrl url = context.getUrl();
      return url.getParameter( "onsave" );
    }

    @Override
    public final String getGwtActionKey() {
      return "form";
    }

    /**
     * Allows subclasses to customize type of new entry.
     *
     * @param entry The entry being duplicated
     *
     * @return Entry class to use
     */
    protected EntryClass getEntryClass( Entry entry ) {
      return Copy.this.getEntryClass( entry );
    }

    @Override
    public final String getWindowUrl() {
      final Entry template = getEntry();
      if ( template == null ) {
        return null;
      }

      TractionUrl url = getCreateWithTemplateUrl( template );
      final EntryClass entryClass = getEntryClass( template );
      url.setType( entryClass.getNewEntryViewType( context ) );
      EditFormParser.setEntryClass( url,
                                    entryClass );
      modifyNormalUrl( url );
      return url.toString();
    }

    /**
     * Hook for subclasses to modify open redirection.
     *
     * @param url Redirect URL
     */
    protected void modifyNormalUrl( TractionUrl url ) {
    }

    protected final String getWindowFeaturesFromEntryClass() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return null;
      }

      final EntryClass entryClass = getEntryClass( entry );
      // Without a features key the entry class gives the features directly; with one, the user
      // agent setting under that key is used, falling back to its new entry specs.
      final String key = entryClass.getEditorWindowFeaturesKey( context );
      if ( key == null ) {
        return entryClass.getEditorWindowFeatures( context );
      }
      else {
        return SimpleProperties.loadString( context.getUserAgent(),
                                            key,
                                            context.getUserAgent()
                                                   .getNewEntrySpecs() );
      }
    }

    @Override
    public String getWindowFeatures() {
      return getWindowFeaturesFromEntryClass();
    }

    protected final String getWindowNameFromEntryClass() {
      final Entry entry = getEntry();
      if ( entry == null ) {
        return null;
      }

      final EntryClass entryClass = getEntryClass( entry );
      return entryClass.getEditorWindowName( context );
    }

    @Override
    public String getWindowName() {
      final String fromEntryClass = getWindowNameFromEntryClass();
      if ( fromEntryClass != null ) {
        return fromEntryClass;
      }
      return super.getWindowName();
    }

  }

  /**
   * User has clicked on link. Sends the user to the new entry page.
   */
  protected class Handler
      extends AbstractSingleExistingEntryRedirectHandler {

    public Handler( Context context ) {
      super( context );
    }

    @Override
    protected final String getRedirectUrl() throws AuthenticationException {
      try {
        // A document load failure is turned into a message exception that is shown to the user.
        return getUrl( getEntry() ).toString();
      }
      catch ( DocumentLoadFailedException e ) {
        throw new MessageException( e.getMessage() );
      }
    }

    /**
     * Hook for subclasses to change the redirection URL before it's calculated.
     *
     * @param template Entry being copied
     *
     * @return URL to use
     */
    protected TractionUrl getUrl( Entry template ) {
      return getCreateWithTemplateUrl( template );
    }

  }

  @Override
  public ViewActionDisplay createActionDisplay( Context context ) {
    return new Display( context );
  }

  @Override
  public ViewActionHandler createActionHandler( Context context ) {
    return new Handler( context );
  }

  @Override
  protected boolean isApplicable( Entry entry ) {
    // Copying needs general author permission, author permission on the entry class, and a class
    // that allows copying.
    if ( !entry.getContext().getSecurityManager().checkAuthorQ( null ) ) {
      return false;
    }

    final EntryClass entryClass = getEntryClass( entry );
    if ( ( !entryClass.canAuthor( entry.getContext(),
                                  null ) )
         || ( !entryClass.isCopyActionTarget() ) ) {
      return false;
    }

    return true;
  }

  protected EntryClass getEntryClass( Entry entry ) {
    return entry.getEntryClass();
  }

}
