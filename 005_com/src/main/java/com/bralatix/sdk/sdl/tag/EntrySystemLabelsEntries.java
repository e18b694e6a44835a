/*
 * Produces, for a tag of type "multi", the ids of the system labels on the current entry's title
 * item. getTractionIds asks getSystemLabelsSubTypes for a sub type set. That set comes from the
 * subTypes tag attribute, or else from the configuration property of the same name. With a set,
 * only labels of those sub types are read; with no set, all system labels are read.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Entries for the system labels of the current entry's title item,
 * optionally limited to the configured sub types.
 */
public class EntrySystemLabelsEntries extends Entries {
    public EntrySystemLabelsEntries(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME_SUB_TYPES = "subTypes";

    @Override
    public final String getType(Scope scope) {
        return "multi";
    }
    
    @Override
    public final TractionId[] getTractionIds(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        // Without a current entry the method returns null, not an empty array.
        if (entry == null)
            return null;
        
        Item titleItem = entry.getTitleItem();
        
        final Collection<String> subTypes = getSystemLabelsSubTypes(scope);
        final LabelIterator entryLabels;
        // Null means no sub type source was set, so every system label is read. Any non-null set
        // takes the filtered branch, even an empty one.
        if (subTypes == null) {
            entryLabels = titleItem.getSystemLabels();
        } else {
            entryLabels = titleItem.getSystemLabels(subTypes);
        }
        final List<TractionId> ids = new ArrayList<TractionId>();

        while (entryLabels.hasNext()) {
            // Each label adds the id of its label name, in the order the iterator gives.
            ids.add(entryLabels.next().getLabelName().getTractionId());
        }
        return ids.toArray(new TractionId[ids.size()]);
    }

    /**
     * Sub types from the tag attribute, else from the configuration; null if neither is set.
     */
    protected Collection<String> getSystemLabelsSubTypes(final Scope scope) {
        // A LinkedHashSet drops repeated sub type names and keeps the order in which each name
        // first appears.
        Collection<String> subTypes = new LinkedHashSet<String>();
        // The tag attribute wins over the configuration property. The property is read only when
        // the attribute is absent.
        String attrVal = getAttributeValue(ATTR_NAME_SUB_TYPES, scope, null);
        if (attrVal != null) {
            NativeTypeConversion.stringToList(attrVal, subTypes);
        } else {
            String propVal = SimpleProperties.loadString(getConfiguration(), ATTR_NAME_SUB_TYPES, null);
            if (propVal != null) {
                NativeTypeConversion.stringToList(propVal, subTypes);
            } else {
                // Null, not an empty set, tells the caller that neither source is set, so all
                // labels are read.
                subTypes = null;
            }
        }
        return subTypes;
    }
}
