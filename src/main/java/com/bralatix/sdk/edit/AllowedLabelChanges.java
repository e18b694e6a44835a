package com.bralatix.sdk.edit;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;

import java.util.Set;

/**
 * Possible label changes: the labels added to and removed from the entry's own labels (position 0).
 */
public final class AllowedLabelChanges implements LabelChanges {

    private static final AllowedLabelChanges NO_OP = new AllowedLabelChanges(ImmutableSet.of(), ImmutableSet.of());

    private final Set<LabelName> add;
    private final Set<LabelName> remove;

    private AllowedLabelChanges(Set<LabelName> add, Set<LabelName> remove) {
        this.add = add;
        this.remove = remove;
    }

    public static AllowedLabelChanges getInstance(Set<? extends LabelName> add, Set<? extends LabelName> remove) {
        return add.isEmpty() && remove.isEmpty() ? NO_OP : new AllowedLabelChanges(ImmutableSet.copyOf(add), ImmutableSet.copyOf(remove));
    }

    public static AllowedLabelChanges getNoOpInstance() {
        return NO_OP;
    }

    public Set<LabelName> getAddLabelNames() {
        return add;
    }

    public Set<LabelName> getRemoveLabelNames() {
        return remove;
    }

    @Override
    public boolean isPossible() {
        return true;
    }

    @Override
    public boolean isNoOp() {
        return add.isEmpty() && remove.isEmpty();
    }

    @Override
    public void apply(NewSingleReclassify reclassify) throws AuthenticationException {
        for (LabelName label : add) {
            reclassify.add(0, label);
        }
        for (LabelName label : remove) {
            reclassify.remove(0, label);
        }
    }

    @Override
    public boolean checkAllowedQ(Context context) {
        for (LabelName label : add) {
            if (!context.getSecurityManager().checkReclassifyQ(label)) return false;
        }
        for (LabelName label : remove) {
            if (!context.getSecurityManager().checkReclassifyQ(label)) return false;
        }
        return true;
    }

    @Override
    public void checkAllowedX(Context context) throws AuthenticationException {
        for (LabelName label : add) {
            context.getSecurityManager().checkReclassifyX(label);
        }
        for (LabelName label : remove) {
            context.getSecurityManager().checkReclassifyX(label);
        }
    }

    @Override
    public String toString() {
        return "add " + add + " remove " + remove;
    }
}
