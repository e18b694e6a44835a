/*
 * Reads a project template's default settings, newspage section properties and label lists from
 * its configuration under fixed keys, and falls back to a localized description when none is
 * configured. Label keys combine the labels prefix, a group name and an active or inactive suffix.
 * InitialEntry carries the content, entry class, properties and author id for one entry, and it
 * counts as valid only when content is set.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProjectTemplate extends ConfiguredElement
{
    
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_NEWSPAGE_SECTIONS = "newspagesections";
    public static final String KEY_LABELS = "labels";

    
    /**
     * For example, group "status" with active true gives "labels_status_active", and with false
     * gives "labels_status_inactive".
     */
    public static final String getLabelsKey(final String group, final boolean active)
    {
        return KEY_LABELS + '_' + group + '_' + (active? "active" : "inactive");
    }


    public static final class InitialEntry
    {
        // If blank, the entry is not valid.
        //
        public String content;
        
        
        public String entryClassName;
        
        
        // may be null (default)
        //
        public String customEntryType;
        
        
        // Properties to set against the entry.
        //
        public final Map<String, String> entryProperties = new HashMap<>();
        
        // Which user is the author of the initial entry?
        // Integer.MIN_VALUE by default.
        //
        public int authorUserId = Integer.MIN_VALUE;
        
        /**
         * Only a non-blank content makes an entry valid; the other fields are not checked.
         */
        public final boolean isValid()
        {
            if (StringUtils.isBlank(content))
            {
                return false;
            }
            
            return true;
        }
    }



    public ProjectTemplate(Configuration config)
    {
        super(config);
    }   

    /**
     * Falls back to a localized message when the configured description is null, empty or
     * whitespace.
     */
    @Override
    public String getDescription()
    {
        String defaultDesc = super.getDescription();

        if(StringUtils.isBlank(defaultDesc))
        {
            return i18n.core("template_description_No_description_available");
        }

        return defaultDesc;
    }

    /**
     * Loads the list stored under getLabelsKey(group, active) and returns it as a new array on
     * each call.
     */
    public String[] getLabels(String group, boolean active)
    {
        ArrayList<String> ret = new ArrayList<>();

        SimpleProperties.loadList
        (
            getConfiguration(),
            getLabelsKey(group, active),
            ret,
            1
        );

        return ret.toArray(new String[ret.size()]);
    }

    
    /**
     * Uses the label type's name as the group part of the key.
     */
    public String[] getLabels(final LabelType type, final boolean active)
    {
        return getLabels
        (
            type.getName(),
            active
        );
    }
    
    
    /**
     * Each call returns a new HashMap filled from the newspagesections key, so changes to it do
     * not reach the configuration.
     */
    public final Map<String, String> getNewspageSectionProperties()
    {
        final HashMap<String, String> ret = new HashMap<>();
        
        SimpleProperties.loadMap
        (
            getConfiguration(),
            KEY_NEWSPAGE_SECTIONS,
            ret,
            2
        );

        return ret;
    }
    
    /**
     * Same pattern as getNewspageSectionProperties, reading the settings key into a new map on
     * each call.
     */
    public final Map<String, String> getDefaultSettings()
    {
        HashMap<String,String> ret = new HashMap<>();
    
        SimpleProperties.loadMap
        (
            getConfiguration(),
            KEY_SETTINGS,
            ret,
            2
        );
        
        return ret;
    }
}
