/*
 * Lets each traction id through only for the filter that first registers it in the shared data;
 * that filter keeps accepting the id on repeats.
 */
package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

class DuplicateFilter implements Predicate<Entry> {
    private final SharedData shared;
    private final Set<TractionId> accepted = new HashSet<>();

    public DuplicateFilter(SharedData shared) { this.shared = shared; }

    @Override
    public final boolean test(Entry e) {
        TractionId id = e.getTractionId();
        // Checked first, since this filter's own ids are also in the shared registry.
        if (accepted.contains(id)) return true;
        if (shared.isRegistered(id)) return false;
        shared.register(id);
        accepted.add(id);
        return true;
    }
}
