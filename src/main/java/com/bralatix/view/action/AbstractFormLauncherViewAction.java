package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewAction;

/**
 * Base class for Traction actions (acting upon items/articles) that launch Traction Forms.
 */
public abstract class AbstractFormLauncherViewAction extends ViewAction
{

    /**
     * GWT action property name for on save
     */
    public static final String GWT_ACTION_PROP_NAME_ON_SAVE = "onsave";

    /**
     * The gwt action property key for the title of the window for the pop up
     */
    public static final String GWT_ACTION_PROP_NAME_TITLE = "title";

    /**
     * The gwt action property key for the form name
     */
    public static final String GWT_ACTION_PROP_NAME_FORM_NAME = "form";
    
    /**
     * The property name of the top level form name property
     */
    public static final String GWT_ACTION_KEY_FORM = "form";
    
    /**
     * GWT action property namespace for specifying a template for an entry form.
     */
    public static final String GWT_ACTION_PROP_NAMESPACE_TEMPLATE = "template";

    /**
     * GWT action property namespace for specifying an entry to copy for an entry form.
     */
    public static final String GWT_ACTION_PROP_NAMESPACE_COPY = "copy";

    /**
     * The gwt action property name for the different types of popups, specifying what form will be
     * launched.
     */
    public static final String GWT_ACTION_PROP_NAME_FORM_DIALOG_TYPE = "dialogType";

    /**
     * The key to the property namespace for the form that follows the setup form
     */
    public static final String GWT_ACTION_PROP_NAME_SETUP_FORM_NEXT_NAMESPACE = "next";

    /**
     * The key to the property for the caption for the entry form
     */
    public static final String GWT_ACTION_PROP_NAME_FORM_CAPTION = "html";

    /**
     * The configuration property key for the tool display text for this action
     */
    public static final String ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME = "tooldisplayname";

    /**
     * Distinct types of forms that actions might launch.
     */
    public enum FormDialogType
    {
        /**
         * Live Entity launching a GWT NewFormDialog
         */
        ENTRY("entry"),
        /**
         * Form Setup screen
         */
        FORM_SETUP("formsetup"),
        /**
         * Item proxy for an TaskFormSpec
         */
        TASK_ITEM("taskitem"),
        /**
         * Item proxy for a EventFormSpec
         */
        EVENT_ITEM("eventitem"),
        /**
         * Any other item proxy
         */
        PROXY("proxy"),
        /**
         * Navigation, as used by the NavigateTo action
         */
        NAVIGATION("navigation");

        /**
         * The value of the GWT dialog type action property
         */
        private final String gwtFormDialogTypeActionPropertyValue;

        /**
         * Constructor
         * 
         * @param gwtFormDialogTypeActionPropertyValue The string to place into the GWT action to
         *            drive the type of form launched
         */
        FormDialogType(String gwtFormDialogTypeActionPropertyValue)
        {
            // This string is what gets placed in the GWT dialogType property, so changing it
            // changes which form the client opens.
            this.gwtFormDialogTypeActionPropertyValue = gwtFormDialogTypeActionPropertyValue;
        }

        /**
         * @return the string to place into the GWT action to drive the type of form
         */
        public final String getGwtFormDialogTypeActionPropertyValue()
        {
            return this.gwtFormDialogTypeActionPropertyValue;
        }
    }

    /**
     * @return the "default" namespace of the given GWT action properties
     */
    protected static final GetPutProperty getGwtActionPropertiesFormDefaults(GetPutProperty gwtActionProps)
    {
        // Uses the literal "default", the same namespace the bucket setters write form field
        // defaults into.
        return gwtActionProps.getNamespace("default");
    }

    /**
     * @return the template namespace of the given GWT action properties
     */
    protected static final GetPutProperty getGwtActionPropertiesFormTemplate(GetPutProperty gwtActionProps)
    {
        return gwtActionProps.getNamespace(GWT_ACTION_PROP_NAMESPACE_TEMPLATE);
    }

    /**
     * Looks the form factory up by name in the server data factory on every call.
     */
    protected static final FormFactory getFormFactoryForName(String formName)
    {
        return ServerConfiguration.getInstance().getDataFactory().getFormFactory(formName);
    }

    /**
     * Base class for {@link ViewActionDisplay}s that launch Traction forms as pop ups.
     */
    protected abstract class AbstractFormLauncherDisplay extends ToolViewActionDisplay
    {
        /**
         * @see ToolViewActionDisplay#ToolViewActionDisplay(Context)
         */
        protected AbstractFormLauncherDisplay(Context context)
        {
            super (context);
        }
    }

    /**
     * @see ViewAction#ViewAction(Configuration)
     */
    public AbstractFormLauncherViewAction(Configuration config)
    {
        super (config);
    }
}
