/*
 * Supplies an entries query of type "multi" whose ids are the system labels on the current entry's
 * title item. The labels can be narrowed to the subtypes named by the subTypes attribute or,
 * failing that, by the configuration property of the same name.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class EntrySystemLabelsEntries extends Entries {

    /**
     * A comma separated list which defines the system labels subTypes.
     */
    public static final String ATTR_NAME_SUB_TYPES = "subTypes";

    @Override
    protected final String getType(Scope scope) {
        return "multi";
    }

    @Override
    protected final TractionId[] getTractionIds(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // With no current entry, a warning is logged and null is returned, so no ids are supplied.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        Item titleItem = entry.getTitleItem();
        Collection<String> subTypes = getSystemLabelsSubTypes(scope);
        LabelIterator entryLabels;
        // A null subtype set means neither source named any, so every system label is taken.
        if (subTypes == null) {
            entryLabels = titleItem.getLabels().getSystem();
        } else {
            entryLabels = titleItem.getLabels().getSystem(subTypes);
        }
        List<TractionId> ids = new ArrayList<TractionId>();
        // Each label contributes the traction id of its label name, in iterator order.
        while (entryLabels.hasNext()) {
            ids.add(entryLabels.next().getLabelName().getTractionId());
        }
        return ids.toArray(new TractionId[ids.size()]);
    }

    /**
     * The tag attribute beats the configuration property, and an attribute that is present stops
     * the lookup even when it names nothing. The LinkedHashSet keeps first-seen order and drops
     * repeats, so "a,b,a" yields [a, b].
     */
    protected Collection<String> getSystemLabelsSubTypes(Scope scope) {
        Collection<String> subTypes = new LinkedHashSet<String>();
        String attrVal = getAttributeValue(ATTR_NAME_SUB_TYPES, scope, null);
        if (attrVal != null) {
            NativeTypeConversion.stringToList(attrVal, subTypes);
            return subTypes;
        }
        String propVal = SimpleProperties.loadString(getConfiguration(), ATTR_NAME_SUB_TYPES, null);
        if (propVal != null) {
            NativeTypeConversion.stringToList(propVal, subTypes);
            return subTypes;
        }
        return null;
    }

}
