package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * An extension of the copy action allowing the user to change entry classes.
 *
 */
public class CopyWithNewEntryClass
    extends Copy {

  public static final String FIELD_NAME_CONVERSION_TARGETS = "convert_articles_to_entryclass_checklist";

  /**
   * Constructor - used to support interface.
   *
   * @param config Current configuration
   */
  public CopyWithNewEntryClass( Configuration config ) {
    super( config );
  }

  /**
   * The display implementation.
   */
  protected class Display
      extends Copy.Display {

    /**
     * Constructor.
     */
    protected Display( Context context ) {
      super( context );
    }

    @Override
    protected EntryClass getEntryClass( Entry entry ) {
      // The target class comes from the context, not from the entry being copied, so window
      // features, form and name follow the new class.
      return CopyWithNewEntryClass.this.getEntryClass( context );
    }

    @Override
    protected String getOnSaveAction() {
      // After saving, the copy always goes to "rv", whatever onsave parameter the URL carries.
      return "rv";
    }

  }

  /**
   * User has clicked on link. Sends the user to the edit page.
   */
  protected class Handler
      extends Copy.Handler {

    public Handler( Context context ) {
      super( context );
    }

    @Override
    protected TractionUrl getUrl( Entry template ) {
      // Make it a copy.
      final TractionUrl url = getCreateWithTemplateUrl( template );

      // Also set the target entry class.
      final EntryClass entryClass = CopyWithNewEntryClass.this.getEntryClass( context );

      // Overwrites the type and entry class set from the template's own class, while keeping the
      // template parameters.
      url.setType( entryClass.getNewEntryViewType( context ) );

      // Set entry class fqid.
      EditFormParser.setEntryClass( url,
                                    entryClass );
      return url;
    }

  }

  @Override
  public ViewActionDisplay createActionDisplay( Context context ) {
    return new CopyWithNewEntryClass.Display( context );
  }

  @Override
  public ViewActionHandler createActionHandler( Context context ) {
    return new CopyWithNewEntryClass.Handler( context );
  }

}
