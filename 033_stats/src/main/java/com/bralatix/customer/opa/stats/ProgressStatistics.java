/*
 * Shows progress per configured label by counting the entries whose label changed in the way the
 * row's state asks for. A '+' row selects ADDED_PRESENT, a '-' row selects REMOVED_GONE, and any
 * other row selects CURRENT. Each count is written as a table row, linked to the matching entries
 * when it is above zero, and stored in labelresults so TOTAL rows can sum it. getUserEntries gives
 * the per-user detail view of the base class the same entry selection.
 */
package com.bralatix.customer.opa.stats;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public class ProgressStatistics extends Statistics
{

    public ProgressStatistics(ViewAssembly assembly) { super(assembly); }

    protected void generateOverviewStatistics() throws IOException {
        String desc=SimpleProperties.loadString(config, OVERVIEW_DESC, "This is the progress overview.");
        s.writeBeginStatistics(out,desc);
        // forceStateNone is false here, so the '+' and '-' prefixes keep their states and choose
        // the change status below.
        labelresults=new LabelResults(this, OVERVIEW_LABELS, false, false);
        Journal journal=context.getJournal();
        for (int i=0,sz=labelresults.size();i<sz;++i)
            switch (labelresults.getType(i)) {
            // With no break, a TOTAL falls through into SPACE and writes a blank row after itself,
            // except when it is the last row.
            case LabelResults.TOTAL:
                s.writeLabelRow(out, "TOTAL", String.valueOf(labelresults.getCount(i)));
                if (i==sz-1) break;
            case LabelResults.SPACE:
                s.writeLabelRow(out, "&nbsp;", "&nbsp;"); break;
            case LabelResults.LABEL: {
                LabelNameWithState cur=labelresults.getLabelNameWithState(i);
                LabelName curlabel=cur.label;
                int curstate=cur.state;
                Debug.view.println("------------------------------ ", curlabel, " ------------------------------");
                Label.Status status;
                switch (curstate) {
                    case LabelNameWithState.PLUS:
                        status=Label.Status.ADDED_PRESENT; break;

                    case LabelNameWithState.MINUS:
                        status=Label.Status.REMOVED_GONE; break;

                    default:
                        status=Label.Status.CURRENT; break;
                }
                // The count is the size of the entry iterator for this one label, status and
                // request.
                EntryIterator iter=journal.getLabelChangedEntries(ImmutableSet.of(curlabel), status, jreq);
                int count=iter.size();
                if (count>0)
                    s.writeLabelRowWithUrl(out, formatLabelName(curlabel, curstate), urlname(), urlgen.labelChanged(curlabel,status), String.valueOf(count));
                else s.writeLabelRow(out, formatLabelName(curlabel, curstate), String.valueOf(count));
                // The count must be stored before a later TOTAL row runs getCount, because totals
                // sum only stored results.
                labelresults.setResult(cur, count);
                }
                break;
            }
        s.writeAfterLabelRows(out);
        printUserList("Show progress for");
        s.writeEndStatistics(out);
    }

    protected EntryIterator getUserEntries(LabelNameWithState cur, Journal journal, JournalRequest workjreq)
    {
        LabelName curlabel=cur.label;
        int curstate=cur.state;
        Label.Status status;
        switch (curstate) {
            case LabelNameWithState.PLUS:
                status=Label.Status.ADDED_PRESENT; break;

            case LabelNameWithState.MINUS:
                status=Label.Status.REMOVED_GONE; break;

            default:
                status=Label.Status.CURRENT; break;
        }
        // Uses the same state-to-status mapping as the overview, with the work request passed in
        // by generateUserStatistics.
        return journal.getLabelChangedEntries(ImmutableSet.of(curlabel), status, workjreq);
    }
}
