/*
 * Keeps a process-wide record of SDL template and block references for tracing and renders it as
 * an HTML fragment. The static add methods qualify each reference against its containing template
 * and store it in the current SdlReferenceSet as actual, possible or broken; the parser reports
 * include targets as possible references. reset swaps in a fresh set and, like switching tracing
 * on, clears the SDL cache. modifyScope exposes the enabled flag and the dump output to a Scope as
 * variables.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.SdlReference;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

import tsi.admin.ServerAdmin;

public class SdlTrace_ {
    private static boolean enabled_ = false;

    public static final boolean isEnabled() {
        return enabled_;
    }

    public static final void setEnabled(boolean enabled) {
        // SDL caches are cleared only on the off-to-on transition; switching tracing off, or
        // enabling it again while on, leaves them alone.
        if (enabled && !enabled_) {
            ServerAdmin.clearCaches(
                    EnumSet.of(CacheType.SDL)
                    );
        }
        enabled_ = enabled;
    }

    public static final void reset() {
        SdlTrace_.SdlReferenceSet.reset();
        ServerAdmin.clearCaches(
                EnumSet.of(CacheType.SDL)
                );
    }

    public static final void modifyScope(Scope scope) {
        // The flag is exposed as "t" or "f", and the dump is captured into a string variable.
        scope.setVariable("sdl.trace.enabled", isEnabled() ? "t" : "f");
        scope.setVariable("sdl.trace.output", StringWriteUtil.getPrintedString(out -> {
            SdlTrace_.SdlReferenceSet.get().dump(scope.getContext().getSdlFactory(), out);
        }));
    }

    public static void addReference(CompiledTemplate_ container, SdlReference reference) {
        // The reference is qualified against the container before it is stored and keyed by
        // template.
        reference = reference.fullyQualify(container);
        SdlTrace_.SdlReferenceSet.get().addReference(reference);
    }

    public static void addPossibleReference(CompiledTemplate_ container, SdlReference reference) {
        reference = reference.fullyQualify(container);
        SdlTrace_.SdlReferenceSet.get().addPossibleReference(reference);
    }

    public static void addBrokenReference(CompiledTemplate_ container, SdlReference reference) {
        reference = reference.fullyQualify(container);
        SdlTrace_.SdlReferenceSet.get().addBrokenReference(reference);
    }

    public static void dumpReferences(Scope scope, PrintWriter out) {
        SdlReferenceSet.get().dump(scope.getContext().getSdlFactory(), out);
    }

    public static final class SdlReferenceSet {
        /**
         * reset replaces this instance wholesale. The field is volatile so other threads see the
         * swapped instance, while each instance guards its maps with its own lock.
         */
        private static volatile SdlReferenceSet instance_ = new SdlReferenceSet();

        /**
         * Each map goes from template name to the references into that template, sorted by
         * SdlReference's natural order.
         */
        private final TreeMap<String, TreeSet<SdlReference>> actual = new TreeMap<>();
        private final TreeMap<String, TreeSet<SdlReference>> possible = new TreeMap<>();
        private final TreeMap<String, TreeSet<SdlReference>> broken = new TreeMap<>();
        /**
         * Counts only actual references, incremented once per addReference call.
         */
        private final HashMap<SdlReference, Integer> counts = new HashMap<>();

        public static final SdlReferenceSet get() {
            return instance_;
        }

        public static void reset() {
            instance_ = new SdlReferenceSet();
        }

        public synchronized void addReference(SdlReference reference) {
            getReferencesForTemplate(actual, reference).add(reference);
            incrementCount(reference);
        }

        private synchronized void incrementCount(SdlReference reference) {
            Integer count = counts.get(reference);
            if (count == null) {
                count = 0;
            }
            ++count;
            counts.put(reference, count);
        }

        private synchronized int getCount(SdlReference reference) {
            Integer count = counts.get(reference);
            return count != null ? count : 0;
        }

        public synchronized void addPossibleReference(SdlReference reference) {
            getReferencesForTemplate(possible, reference).add(reference);
        }

        public synchronized void addBrokenReference(SdlReference reference) {
            getReferencesForTemplate(broken, reference).add(reference);
        }

        private synchronized TreeSet<SdlReference> getReferencesForTemplate(
                TreeMap<String, TreeSet<SdlReference>> from, SdlReference reference) {

            // Creates the set for a template on first use.
            return from.computeIfAbsent(reference.getTemplate(), (k) -> { return new TreeSet<>(); });
        }

        /**
         * Lists only templates with at least one actual reference, in name order. Each one shows
         * actual blocks with counts (#), then possible blocks (*), then blocks the template
         * defines but nobody referenced (-), then broken ones (!). printedBlocks limits each block
         * name to one line per template, and the earliest category wins.
         */
        private synchronized void dump(SdlFactory sdl, PrintWriter out) {
            TreeSet<String> keys = new TreeSet<>(actual.keySet());
            String block;
            HashSet<String> printedBlocks;

            for (final String templateName : keys) {
                TreeSet<SdlReference> actualBlocks = new TreeSet<>(actual.get(templateName));
                printedBlocks = new HashSet<>();

                out.println("<h3>" + templateName + "</h3>");
                for (SdlReference ref : actualBlocks) {
                    block = ref.getBlock();

                    if (block == null) {
                        // A reference with a null block prints as an empty name after #.
                        block = "";
                    }

                    printedBlocks.add(block);
                    out.println("<span class=\"count\">" + getCount(ref) + "</span>#" + block);
                }

                out.println();

                TreeSet<SdlReference> possibleReferences = possible.get(templateName);
                if (possibleReferences != null) {
                    for (SdlReference ref : possibleReferences) {
                        block = ref.getBlock();

                        // Possible and broken references without a block are never printed.
                        if (block != null && !printedBlocks.contains(block)) {
                            printedBlocks.add(block);
                            out.println("*" + block); // possible
                        }
                    }
                }

                out.println();

                // Example: header referenced twice, footer only possible, and template blocks
                // header, footer and side print as a count of 2 with #header, then *footer, then
                // -side.
                CompiledTemplate template = sdl.createTemplate(templateName);
                if (template != null) {
                    TreeSet<String> all = new TreeSet<>();
                    ((CompiledTemplate_)template).getAllBlockNames(all);
                    for (String b : all) {
                        if (!printedBlocks.contains(b)) {
                            printedBlocks.add(b);
                            out.println("-" + b); // unused
                        }
                    }
                }

                out.println();

                TreeSet<SdlReference> brokenReferences = broken.get(templateName);
                if (brokenReferences != null) {
                    for (SdlReference ref : brokenReferences) {
                        block = ref.getBlock();

                        if (block != null && !printedBlocks.contains(block)) {
                            printedBlocks.add(block);
                            out.println("!" + block); // broken
                        }
                    }
                }
            }
        }
    }
}
