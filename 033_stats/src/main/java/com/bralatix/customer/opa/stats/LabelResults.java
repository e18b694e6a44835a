/*
 * Turns a configured list of names into ordered report rows and holds the count for each label
 * row. Each row is a spacer, a total or a label; label rows point into a separate list of
 * LabelNameWithState. Callers store counts with setResult, then read rows through getType and
 * getCount. A TOTAL row sums the label rows directly above it, back to the previous non-label row.
 */
package com.bralatix.customer.opa.stats;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/** this class keeps the actual labels and results, but only returns
 *  the results in the counts association
 */
public class LabelResults
{
    /**
     * types holds one Integer per row: SPACE or TOTAL (negative) for header rows, or a
     * non-negative index into labels for a label row; type() tells them apart by sign.
     */
    private ArrayList labels,      // LabelNameWithState
                      types;       // header rows = specific negative numbers, labels = index into labels
    private HashMap results;       // <LabelNameWithState, Integer>
    public static final int
        ERROR=-99,
        TOTAL=-2,
        SPACE=-1,
        LABEL=1;
    private static final String STAT_LABELS="statlabels";

    public LabelResults(Statistics stats, String key, boolean onlyPlusMinus, boolean forceStateNone) {
        this.labels=new ArrayList();
        this.types=new ArrayList();
        this.results=new HashMap();
	    RapidSelector rs=stats.getContext().getRapidSelector();
        ArrayList labellist=new ArrayList();
        // If loadList reports false for the given key, the shared statlabels list is read instead.
        if (!SimpleProperties.loadList(stats.getViewConfiguration(), key, labellist, 1))
            SimpleProperties.loadList(stats.getViewConfiguration(), STAT_LABELS, labellist, 1);
        for (int i=0,sz=labellist.size();i<sz;++i) {
            String curname=((String)labellist.get(i)).trim();
            if (VAR_SPACE.equalsIgnoreCase(curname))
                types.add(Integer.valueOf(SPACE));
            else if (VAR_TOTAL.equalsIgnoreCase(curname))
                types.add(Integer.valueOf(TOTAL));
            else {
                try {
                    // A leading '+' or '-' sets PLUS or MINUS and is cut off before parsing, so
                    // "+Done" becomes PLUS with "Done". With onlyPlusMinus, names without a prefix
                    // add no row.
                    int curstate=determineLabelState(curname);
                    if (curstate!=LabelNameWithState.NONE)
                        curname=curname.substring(1);
                    else if (onlyPlusMinus)
                        continue;
                    LabelName curlabel=rs.parseLabelName(curname, stats.getMainJournalRequest().getProject());
                    // Invalid or unrecognized labels add no row, so a row index and its label
                    // index can differ.
                    if (curlabel.isValid()) {
                        types.add(Integer.valueOf(labels.size()));
                        // forceStateNone stores NONE even for prefixed names, so the entry matches
                        // results keyed with NONE.
                        labels.add(new LabelNameWithState(curlabel, (forceStateNone?LabelNameWithState.NONE:curstate)));
                    }
                }
                catch (UnrecognizedLabelException e) {
                }
            }
        }
    }

    private int determineLabelState(String label) {
        try {
            // An empty name makes charAt throw, which is caught and gives NONE.
            switch (label.charAt(0)) {
                case '+':
                    return LabelNameWithState.PLUS;
                case '-':
                    return LabelNameWithState.MINUS;
                default:
                    break;
            }
        }
        catch (Exception ignored) {
        }
        return LabelNameWithState.NONE;
    }

    public static final String VAR_SPACE="{space}", VAR_TOTAL="{total}";

    public void setResult(LabelNameWithState label, int value) {
        results.put(label, value);
    }

    public int size() { return types.size(); }

    private int type(int i) {
        // An index out of range gives ERROR. Being negative, it makes getType return ERROR,
        // getCount return 0 and getLabelNameWithState return null.
        return (i>=0&&i<size()? ((Integer)types.get(i)).intValue(): ERROR);
    }

    public int getType(int i) {
        int x=type(i);
        return (x<0? x: LABEL);
    }

    public int getCount(int i) {
        switch (getType(i)) {
        case TOTAL: {
            // Walks back while the row above is a label. For rows A=3, B=4, TOTAL this gives 7. It
            // stops at a SPACE or TOTAL row, or at index -1, where type() gives ERROR.
            int total=0;
            while (getType(--i)==LABEL) total+=result(i);
            return total;
        }
        case LABEL:
            return result(i);
        default:
            return 0;
        }
    }

    private int result(int i) {
        LabelNameWithState l=getLabelNameWithState(i);
        if (l!=null) {
            // A label with no stored result counts as 0, and the miss is logged.
            Integer ret=(Integer)results.get(l);
            if (ret!=null)
                return ret.intValue();
            else Debug.view.println("results.get(", l, ") = ", ret);
        }
        else Debug.view.println("getLabelNameWithState("+i+") = ", l);
        return 0;
    }

    public LabelNameWithState getLabelNameWithState(int i) {
        int x=type(i);
        return (x<0? null: (LabelNameWithState)labels.get(x));
    }

    /**
     * Gives the label of each label row in row order, skipping spacer and total rows.
     */
    public Collection<? extends LabelName> getLabels() {
        int sz=size();
        ArrayList ret=new ArrayList(sz);
        for (int i=0;i<sz;++i) {
            LabelNameWithState add=getLabelNameWithState(i);
            if (add!=null) ret.add(add.label);
        }
        return ret;
    }
}
