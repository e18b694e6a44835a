/*
 * Builds the item form dialog used for scheduling, with the "eventitem" form and the "schedules"
 * verb. It can be made from a property map, an action region, or an item id plus a top-level flag,
 * and all three go through one private constructor. After a save it refreshes the item's events
 * through LabelManager.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

public class ScheduleItemDialog extends ItemFormDialog
{
    private static final String DEFAULT_FORM_NAME = "eventitem";
    private static final String VERB_NAME         = "schedules";
    
    /**
     * Passes the given data into the localized schedule-item form title.
     */
    private static final FormDialogTitleProvider DEFAULT_TITLE_PROVIDER = new FormDialogTitleProvider() {
        public final String getTitle(String data)
        {
            return i18nMsg.core.gwtrpc_scheduleitem_form_title(data);
        }
    };
    
    public static final ScheduleItemDialog createFromProperties(final HashMap<String,String> formProperties)
    {    
        // The item id comes from the "urlEncodedItemId" key; if the key is absent the id passed on
        // is null.
        return new ScheduleItemDialog(formProperties, formProperties.get("urlEncodedItemId"));
    }
    
    public static final ScheduleItemDialog createFromActionRegion(final ActionRegion actionRegion)
    {
        // Every property of the region is passed as a form property, and the item id comes from
        // its "id" property.
        return new ScheduleItemDialog(actionRegion.toHashMap(), actionRegion.getProperty("id"));
    }
    
    public static final ScheduleItemDialog createDefault(final String urlEncodedItemId, final boolean isTopLevel)
    {
        final HashMap<String,String> formProperties = new HashMap<String,String>();
        formProperties.put("urlEncodedItemId", urlEncodedItemId);
        // The flag is stored as a string and goes through createFromProperties, so the same key
        // lookup supplies the item id.
        formProperties.put("topLevel", NativeTypeConversion.boolean2string(isTopLevel));
        return createFromProperties(formProperties);
    }
    
    private ScheduleItemDialog(final HashMap<String,String> formProperties, final String urlEncodedItemId)
    {
        super(formProperties, urlEncodedItemId, DEFAULT_FORM_NAME, VERB_NAME, DEFAULT_TITLE_PROVIDER);
    }
    
    @Override
    protected final void refreshRegion()
    {
        // The id and top-level flag used here are fields the superclass holds.
        LabelManager.refreshItemEvents(this.urlEncodedItemId, this.topLevel);
    }
}
