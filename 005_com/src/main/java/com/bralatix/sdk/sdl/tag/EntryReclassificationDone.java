/*
 * Answers true when the current entry's reclassification added a label, or changed to one, whose
 * local name matches getMatchingName() with spaces removed. That label's project must also equal
 * the entry's own project. Subclasses change only the name being matched.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;

public class EntryReclassificationDone extends BooleanTag
{
    public EntryReclassificationDone(Configuration config)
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
            Project proj = entry.getTractionId().getProject();
            return hasDone(proj, summary.getAdded()) || hasDone(proj, summary.getChangedTo());
        }
        catch (NullPointerException npe)
        {
            // A missing entry, summary, id or project raises a NullPointerException here, and the
            // tag answers false.
            return false;
        }
    }

    protected String getMatchingName()
    {
        return "done";
    }

    private boolean hasDone(Project eProj, LabelName[] labels)
    {
        for (LabelName ln : labels)
        {
            String compare = ln.getLocalName();
            // Spaces are stripped before the comparison, so a local name "do ne" still matches
            // "done". The equals check below is case-sensitive.
            compare = FormUtil.removeChars(compare, ' ');
            if ((ln.getProject().equals(eProj)) && (compare.equals(getMatchingName())))
            {
                return true;
            }
        }
        return false;
    }
}
