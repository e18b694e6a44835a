/*
 * Offers a "new item" action bound to the item in the current scope, so the new entry is created
 * in relation to it. The constructor reads an optional configured form dialog type once. Its
 * Display hides the tool when no item is in scope. When launching the form, it adds that item's id
 * and a top-level flag to the GWT action properties. It chooses the dialog type from the
 * configured value first, and otherwise from the entry class name.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Create a new item related to the current item in the current view context.
 */
public class NewRelatedItemEntry extends NewArticle
{

    //
    // Config
    //

    private static final String PROP_NAME_FORM_DIALOG_TYPE = "form_dialog_type";

    /**
     * Property keys under which applyCurrentItem passes the scoped item's id and the top-level
     * flag to the GWT form.
     */
    private static final String GWT_ACTION_PROP_NAME_ITEM_URL_ENCODED_ITEM_ID = "id";
    private static final String GWT_ACTION_PROP_NAME_ITEM_FORM_TOP_LEVEL = "topLevel";

    //
    // Member fields
    //

    private final FormDialogType customDialogType;

    //
    // Constructor
    //

    public NewRelatedItemEntry(Configuration config)
    {
        super(config);

        // The null fallback leaves customDialogType null when nothing usable is configured, and
        // getFormDialogType then falls back to the entry class mapping.
        customDialogType = ObjectsUtil.enumFromString(
                FormDialogType.class,
                SimpleProperties.loadString(config, PROP_NAME_FORM_DIALOG_TYPE),
                null);
    }

    //
    // Action Display
    //

    protected class Display extends NewArticleDisplay
    {
        protected Display(Context context)
        {
            super(context);
        }

        @Override
        public int showToolMode()
        {
            // A hidden result from the superclass always wins; the item check can only hide the
            // tool further, never show it.
            int mode = super.showToolMode();

            // 0 hides the tool
            if (mode == 0) {
                return 0;
            }

            if (!hasTargetItem()) {
                return 0;
            } else {
                return mode;
            }
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
        {
            super.modifyNormalGwtActionProperties(gwtActionProps);

            // Runs after the superclass has filled its properties, then adds the related item's id
            // and top-level flag.
            applyCurrentItem(gwtActionProps);
        }

        protected final boolean hasTargetItem()
        {
            if (getCurrentItem() == null) {
                return false;
            } else {
                return true;
            }
        }

        protected Item getCurrentItem()
        {
            return getItemFromScope();
        }


        protected final void applyCurrentItem(GetPutProperty gwtActionProps)
        {
            // The item is read once, so the id and the flag both refer to the same scoped item.
            final Item currentItem = getCurrentItem();

            if (currentItem != null) {
                gwtActionProps.putProperty(GWT_ACTION_PROP_NAME_ITEM_URL_ENCODED_ITEM_ID, currentItem.getTractionId().toString(true));

                // defaults to top level when the scope does not say otherwise
                gwtActionProps.putBooleanProperty(GWT_ACTION_PROP_NAME_ITEM_FORM_TOP_LEVEL, context.getCurrentScope().getBooleanProperty("topLevel", true));
            }
        }

        @Override
        protected FormDialogType getFormDialogType()
        {
            // A configured dialog type overrides the mapping by entry class.
            if (customDialogType != null) {
                return customDialogType;
            }

            final EntryClass entryClass = getEntryClass();
            if (entryClass == null) {
                return null;
            }

            // map the entry class name to a dialog type
            final FormDialogType type;
            // For example, an entry class named "task" gives TASK_ITEM and "event" gives
            // EVENT_ITEM; any other name, or no entry class, gives null.
            switch (entryClass.getName()) {
            case "task":
                type = FormDialogType.TASK_ITEM;
                break;
            case "event":
                type = FormDialogType.EVENT_ITEM;
                break;
            default:
                type = null;
                break;
            }

            return type;
        }
    }

    //
    // View Action boilerplate
    //

    @Override
    public ViewActionDisplay createActionDisplay(Context context)
    {
        // Each call builds a fresh Display bound to the given context.
        return new Display(context);
    }
}
