/*
 * Entries query tag whose default label selection is the current entry's own label name, so it
 * lists the entries that share that label.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;

/**
 * Lists entries by the label name of the current entry.
 */
public class EntryLabeledEntries extends Entries {

    public EntryLabeledEntries(Configuration config) {
        super(config);
    }

    public String getType(Scope scope) {
        // The entry type comes from the type attribute and defaults to cat.
        return getAttributeValue("type", scope, "cat");
    }

    public void getLabelsDefault(Scope scope, Project rsproj, ArrayList<LabelName> cats, StringBuffer catparam) {
        Entry msg = scope.getCurrentEntry();
        if (msg == null)
            return;
        
        // Appends to both the label list and the selector parameter; with no current entry, both
        // are left unchanged.
        LabelName labelName = msg.getLabelName();
        cats.add(labelName);
        catparam.append(labelName.getRapidSelectorFormat(rsproj));
    }
}
