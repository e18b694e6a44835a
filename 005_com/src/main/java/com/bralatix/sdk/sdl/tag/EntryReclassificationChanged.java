/*
 * Answers true when the current entry's reclassification summary reports a change and at least one
 * changed-from or changed-to label is left after optional filtering. A "filter" attribute picks a
 * named LabelNameFilter. The "regex" attribute is read only when "filter" is absent. With neither
 * attribute, both arrays are checked unfiltered.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LabelNameFilter;

import java.io.IOException;

public class EntryReclassificationChanged extends BooleanTag
{
    public EntryReclassificationChanged(Configuration config)
    {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) throws IOException
    {
        try
        {
            Entry entry = scope.getCurrentEntry();
            ReclassificationSummary summary = entry.getReclassificationSummary();
            // A summary that reports no change gives false before any attribute is read.
            if (!summary.hasChanged())
            {
                return false;
            }
            else
            {
                LabelName[] changedfrom = summary.getChangedFrom();
                LabelName[] changedto = summary.getChangedTo();
                LabelNameFilter lnf = null;
                String filter = getAttributeValue("filter", scope);
                if (filter != null)
                {
                    lnf = LabelNameFilter.getFilterByName(filter);
                }
                else
                {
                    String regex = getAttributeValue("regex", scope);
                    if (regex != null)
                    {
                        lnf = LabelNameFilter.getFilterWithRegex(regex);
                    }
                }
                if (lnf != null)
                {
                    changedfrom = lnf.filter(changedfrom);
                    changedto = lnf.filter(changedto);
                }
                // Either side is enough: if a filter leaves 0 changed-from labels and 1 changed-to
                // label, the result is still true.
                return ((changedfrom.length > 0) || (changedto.length > 0));
            }
        }
        catch (NullPointerException npe)
        {
            // A missing entry or summary shows up as a NullPointerException and is treated as
            // false.
            return false;
        }
    }
}
