/*
 * Pairs a label name with a state (PLUS, MINUS or NONE) so it can key the results map in
 * LabelResults.
 */
package com.bralatix.customer.opa.stats;

import com.bralatix.sdk.LabelName;

public class LabelNameWithState
{
    public LabelName label;
    public int state;
    public int hashCode() { return label.hashCode()*state; }
    public boolean equals(Object other) {
        try {
            // A null or non-matching argument makes the cast or the field access throw, which is
            // caught and gives false.
            LabelNameWithState o = (LabelNameWithState)other;
            return (this.label.equals(o.label) && this.state==o.state);
        }
        catch (Exception e) {
        }
        return false;
    }
    public String toString() { return label+" ("+state+")"; }
    public static final int
        PLUS=111,
        MINUS=112,
        NONE=113;
    public LabelNameWithState(LabelName label, int state) {
        this.label=label;
        this.state=state;
    }
}
