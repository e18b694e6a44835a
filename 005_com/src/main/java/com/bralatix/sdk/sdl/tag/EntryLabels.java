/*
 * Label loop tag over the current entry's labels. getLabels takes a pattern from the tag
 * attribute, or from the tag configuration if the attribute is absent, and filters labels by short
 * name when a pattern is found. It then wraps the iterator with on-this-page data unless the
 * attribute turns that off.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.ArrayList;
import java.util.Map;

public final class EntryLabels extends LabelsTag {

    /**
     * Regular expression matched against each label's short name.
     */
    public static final String ATTR_PATTERN = "pattern";
    
    /**
     * Boolean attribute that controls whether on-this-page data is attached; when the attribute is
     * absent the default is true.
     */
    public static final String ATTR_ON_THIS_PAGE = "onthispage";

    public EntryLabels(Configuration config) {
        super(config);
    }

    public static final LabelIterator getFilteredEntryLabels(Entry msg, String pattern) {
        return getFilteredEntryLabels(msg.getAllLabels(), pattern);
    }

    /**
     * Return a label iterator filtered by the pattern 
     * 
     * @param iter the label iterator that we'll be filtering
     * @param pattern the regexp to use in matching the short name
     * @return the labels whose short name matches the pattern
     */
    public static final LabelIterator getFilteredEntryLabels(LabelIterator iter, String pattern)
    {
        // The source iterator is fully consumed here, and the result iterates over this new list.
        ArrayList<Label> filteredList = new ArrayList<Label>();
        while (iter.hasNext()) {
            Label cur = iter.nextLabel();
            
            // String.matches requires the whole short name to match, so the pattern ab does not
            // match abc but ab.* does.
            if (cur.getLabelName().getShortName().matches(pattern)) {
                filteredList.add(cur);
            }
        }

        return new CollectionLabelIterator(filteredList);
    }

    /**
     * Gets the labels of the current entry, optionally filtered by pattern
     */
    protected final Labels getLabels(Scope scope)
    {
        Entry msg = scope.getCurrentEntry(); 
        if (msg == null)
            return null;

        String pattern = getAttributeValue(ATTR_PATTERN, scope, null);
        // The attribute takes precedence over the configured pattern; with neither set, no
        // filtering is done.
        if (pattern == null)
            pattern = SimpleProperties.loadString(getConfiguration(), ATTR_PATTERN, null);

        Map<String, OnThisPageEntry> onThisPageData = null;
        // With no attribute the fallback true applies, so on-this-page data is requested by
        // default.
        boolean doOnThisPage = NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ON_THIS_PAGE, scope, null), true);
        if (doOnThisPage)
            onThisPageData = scope.getCurrentOnThisPage();
                    
        LabelIterator iter;
        if (pattern == null)
            iter = msg.getAllLabels();
        else
            iter = getFilteredEntryLabels(msg, pattern);
        
        // On-this-page data can still be null when the scope has none; in that case the plain
        // wrapper is used.
        if (onThisPageData == null) 
            return new LabelsTag.SimplestLabels<LabelIterator>(iter);
        else
            return new LabelsTag.LabelsWithOnThisPage<LabelIterator>(iter, 
                    msg.getTractionId(), scope.getCurrentJournalRequest(), onThisPageData);
    }
}
