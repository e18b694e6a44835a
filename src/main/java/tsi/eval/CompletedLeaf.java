/*
 * Mutable holder pairing a completion string with a reeval flag; toString returns the completion,
 * which is null by default.
 */
package tsi.eval;

public class CompletedLeaf {

    public String completion;
    public boolean reeval;

    public CompletedLeaf() {
        this(null, false);
    }

    public CompletedLeaf(String completion, boolean reeval) {
        this.completion = completion;
        this.reeval = reeval;
    }

    @Override
    public String toString() {
        return this.completion;
    }
}
