package com.bralatix.view.action;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * An abstract superclass for a {@link ViewAction} which launches a form.
 *
 */
public abstract class AbstractFormLauncherViewAction extends ViewAction {
  /**
   * The name of the property value specifying what to do when the form is saved. (string).
   */
  public static final String GWT_ACTION_PROP_NAME_ON_SAVE = "onsave";

  /** The name of the property specifying the form title. */
  public static final String GWT_ACTION_PROP_NAME_TITLE = "title";
  
  /** The name of the property value specifying the form name, whenever a form name can be specified. */
  public static final String GWT_ACTION_PROP_NAME_FORM_NAME = "form";

  /** The name of the property value specifying the <code>form</code> to instantiate. (string). */
  public static final String GWT_ACTION_KEY_FORM = "form";

  /**
   * The name of the namespace specifying the form template.
   */
  public static final String GWT_ACTION_PROP_NAMESPACE_TEMPLATE = "template";

  /**
   * The name of the namespace holding the values to copy.
   */
  public static final String GWT_ACTION_PROP_NAMESPACE_COPY = "copy";

  /** The form dialog type (i.e. the dialog type). */
  public static final String GWT_ACTION_PROP_NAME_FORM_DIALOG_TYPE = "dialogType";

  /**
   * The namespace used to continue passing GWT action properties along to the next GWT action to
   * load. (string).
   */
  public static final String GWT_ACTION_PROP_NAME_SETUP_FORM_NEXT_NAMESPACE = "next";
  
  /** The name of the property specifying the "html" caption of the form. */
  public static final String GWT_ACTION_PROP_NAME_FORM_CAPTION = "html";

  /**
   * The action config prop name for the display name of the tool (menu entry). In most places it
   * may be more appropriate to use {@link ViewActionDisplay#getToolDisplayName()}.
   */
  public static final String ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME = "tooldisplayname";
  
  /**
   * Dialog kinds, each mapped to the string sent as the dialogType GWT action property.
   */
  public static enum FormDialogType {
    ENTRY("entry"),

    FORM_SETUP("formsetup"),

    TASK_ITEM("taskitem"),

    EVENT_ITEM("eventitem"),
    
    PROXY("proxy"),
    
    NAVIGATION("navigation");

    private final String gwtFormDialogTypeActionPropertyValue;
    private FormDialogType(String gwtFormDialogTypeActionPropertyValue) {
      this.gwtFormDialogTypeActionPropertyValue = gwtFormDialogTypeActionPropertyValue;
    }
    
    public final String getGwtFormDialogTypeActionPropertyValue() {
      return this.gwtFormDialogTypeActionPropertyValue;
    }
  }

  /**
   * Namespace holding the values the launched form starts with.
   */
  protected static final GetPutProperty getGwtActionPropertiesFormDefaults(GetPutProperty gwtActionProps) {
    return gwtActionProps.getNamespace("default");
  }

  /**
   * Namespace holding the form template settings.
   */
  protected static final GetPutProperty getGwtActionPropertiesFormTemplate(GetPutProperty gwtActionProps) {
    return gwtActionProps.getNamespace(GWT_ACTION_PROP_NAMESPACE_TEMPLATE);
  }
  
  protected abstract class AbstractFormLauncherDisplay extends ViewActionDisplay {
  }
  
  /**
   * Looks up a form factory by name from the server's data factory.
   */
  protected static final FormFactory getFormFactoryForName(String name) {
    return ServerConfiguration.getInstance().getDataFactory().getFormFactory(name);
  }
}
