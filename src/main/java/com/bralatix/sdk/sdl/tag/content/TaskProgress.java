/*
 * Renders a progress breakdown: the segments attribute is parsed into Segment objects, each
 * segment is counted with its own journal query, and the children are evaluated once per segment.
 * eval first applies the tag's sticky request attributes, then copies a shared base request for
 * each segment. Each segment adds its search (combined with any shared search) and uses either a
 * label-change query or a plain entry list. It counts the items that are search hits and sums
 * these counts into a total. A second loop, bounded by the skip and max attributes, computes each
 * percentage and exposes the segment to the children as the "segment" variable.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SequencedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <tag name="taskprogress">
 *   <share>view, find
 *   <attribute name="type">view to use (same as the &lt;entries type="" &gt; attribute
 *   <attribute name="segments">syntax: optionalSearch optionalColorSpec labelName
 *   <example location="overview">
 *     <taskprogress type="addcatpresent" segments="last /first #f66 fr_qa #ff3 en_qa #0c0 en_dp en_ot">
 *       <pre>${segment.percent}% ${segment.labels}</pre>
 *     </taskprogress>
 *   </example>
 * </tag>
 */
@Deprecated
public final class TaskProgress extends LoopTag {

    public static final String ATTR_SEGMENTS = "segments";
    /**
     * Each match is the shortest non-empty text up to a slash or the end of input; "last /first
     * #f66 fr_qa" yields "last " and "first #f66 fr_qa".
     */
    public static final Pattern SEGMENTS = Pattern.compile("(.+?)(/|\\z)");
    /**
     * Greedy, so the search runs from the first "(" to the last ")" and keeps its parentheses.
     */
    public static final Pattern SEARCH = Pattern.compile("\\(.+\\)");
    public static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]+");

    public TaskProgress(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        try {
            Context context = scope.getContext();
            Journal journal = context.getJournal();
            RapidSelector rs = context.getRapidSelector();
            JournalRequest jreq = scope.getCurrentJournalRequest().copy();
            SdkFactory sdk = context.getSdkFactory();
            Scope s = scope.create(this);
            int loopcounter = 0;

            // "addcatpresent" is the default view type; it also selects the label status and the
            // default entry format.
            String type = getAttributeValue("type", scope, "addcatpresent");

            try {
                // A ConfigurationException here skips every segment, but evalNones below still
                // runs.
                QueryBuilder.applyStickyJournalRequestModifications(
                    new Tag.TagAttributesStickyJournalRequestModifications(scope, type, getDefaultEntryFormat(type)),
                    jreq, s);

                Project curproj = jreq.getProject();
                Label.Status labelStatus = Label.Status.view2status(type, Label.Status.CURRENT);
                Segment[] segments = parseSegments(getAttributeValue(ATTR_SEGMENTS, scope, null));
                TractionUrl workurl = scope.getCurrentUrlGenerator().getUrl(context).copy();
                String slice = getAttributeValue("slice", scope, null);
                if (slice != null) { workurl.setEdate(slice); }
                int total = 0;

                String sharedfind = null;
                SearchExpression shared = null;
                // The shared search is captured only when the request's search is active; it is
                // later combined with each segment's own search.
                if (jreq.getSearchActive()) { shared = jreq.getSearch(); if (shared != null) { sharedfind = shared.getInfixExpression(); } }

                // Find total count
                jreq.setVolume('y');
                workurl.setBrief("y");
                jreq.setMinResults(0);
                jreq.setMaxResults(-1); // we want all of them
                // Every segment starts from base.copy(), so one segment's search never carries
                // into the next.
                JournalRequest base = jreq;

                for (Segment cur : segments) {
                    jreq = base.copy();
                    String label = cur.labels;
                    String find = cur.search;
                    if (StringUtils.isNotBlank(find)) {
                        // A segment search "(x)" with shared search "y" becomes "i((x) && y)".
                        if (sharedfind != null) { find = "i("+find+" && "+sharedfind+")"; }
                        // An invalid segment search is logged and the segment is marked with -1.
                        try { jreq.setSearch(sdk.createInfixExpression(find, 2, jreq.getProject())); } catch (InvalidSearchException e) {
                            Debug.logWarning(Debug.sdl, e, "Failed to parse segment search '"+find+"'");
                            // The segment is skipped with count -1 and no URL, and it adds nothing
                            // to the total.
                            cur.count = -1;
                            continue;
                        }
                    } else {
                        // Keeps the shared search on this segment's request.
                        if (shared != null) { jreq.setSearch(shared); }
                    }
                    // workurl is shared by all segments, so find is set or removed each time to
                    // avoid keeping the previous segment's value.
                    if (jreq.getSearchActive()) { workurl.setFind(jreq.getSearch().getPrefixExpression()); } else { workurl.removeFind(); }

                    TractionUrlGenerator urlgen = workurl.getUrlGenerator();
                    EntryIterator entries = null;
                    // An empty label list lists all entries under the request and links to the
                    // "rchron" view.
                    if (StringUtils.isNotEmpty(label)) {
                        try {
                            SequencedSet<? extends LabelName> labels = rs.parseLabelNames(label, curproj);
                            entries = journal.getLabelChangedEntries(labels, labelStatus, jreq);
                            // sortOrder is set only on the label path; on the unlabeled path it
                            // keeps its int default of 0.
                            cur.sortOrder = entries.getSortOrder();
                            cur.url = urlgen.labelsChanged(null, labels, labelStatus);
                        } catch (UnrecognizedLabelException e) {
                            // entries stays null here, so the segment is marked -1 at the else
                            // branch below.
                            Debug.logWarning(Debug.sdl, e, "Failed to recognize label name '"+label+"'");
                        }
                    } else {
                        entries = journal.getEntries(jreq);
                        cur.url = urlgen.view("rchron");
                    }
                    if (entries != null) {
                        // Only items that are search hits are counted, but every returned entry is
                        // kept for the segment.
                        while (entries.hasNext()) {
                            Entry e = entries.next();
                            ItemIterator items = e.getItems();
                            while (items.hasNext()) {
                                if (items.next().isSearchHit()) {
                                    cur.count++;
                                }
                            }
                            cur.entries.add(e);
                        }
                        // Only segments that ran a query add to the total; those marked -1 never
                        // reach this line.
                        total += cur.count;
                    } else {
                        cur.count = -1;
                    }
                }

                int max = getMaxAttribute(scope);
                int skip = getSkipAttribute(scope);

                // Counting starts at the skip index; shouldContinueLoop receives the running
                // counter and whether more segments follow.
                for (int i = skip; i < segments.length; i++) {
                    if (shouldContinueLoop(loopcounter++, i + 1 < segments.length, s, max)) {
                        Segment cur = segments[i];
                        // Integer division rounds down, so three segments of 1 out of 3 give 33
                        // each, a sum of 99.
                        cur.percent = total == 0 ? 0 : (100 * cur.count) / total;
                        s.setVariable("segment", cur.toMap());
                        evalChildren(s, out);
                    }
                }
            } catch (ConfigurationException e) {
                Debug.logWarning(Debug.sdl, e, "Sticky JournalRequest attribute application failed; this "+getName()+" tag will not produce any results.");
            }

            // Runs whether or not any segment was emitted, using the final loop counter.
            evalNones(loopcounter, s, out);
        } catch (Exception e) {
            // Any other exception is printed, and eval returns without writing further output.
            Debug.sdltag.printStackTrace(e);
        }
    }

    public static final void main(String[] args) {
        // Prints the segments parsed from the first argument, so args must have at least one
        // element.
        System.err.println(parseSegments_(args[0]));

    }

    private static final Segment[] parseSegments(String attribute) {
        ArrayList<Segment> ret = parseSegments_(attribute);
        return ret.toArray(new Segment[ret.size()]);
    }

    private static final ArrayList<Segment> parseSegments_(String attribute) {
        ArrayList<Segment> ret = new ArrayList<>();
        // A null attribute yields no segments, so no children are evaluated.
        if (attribute != null) {
            Matcher segments = SEGMENTS.matcher(attribute);
            while (segments.find()) {
                String segment = segments.group(1);
                Segment s = new Segment();
                Matcher search = SEARCH.matcher(segment);
                if (search.find()) {
                    s.search = search.group();
                    // The search text is removed before colors are looked for, so hex digits
                    // inside a search are not taken as a color.
                    segment = search.replaceAll("");
                }
                Matcher color = COLOR.matcher(segment);
                // The first color becomes the background and is removed from the text.
                if (color.find()) {
                    s.bgcolor = color.group();
                    segment = color.replaceFirst("");
                }
                // The matcher still runs over the text as it was before replaceFirst and continues
                // past the first match. A second color therefore becomes fgcolor, and replaceAll
                // rebuilds the text without any color. For example, "(x) #f66 #ff3 fr_qa" gives
                // search "(x)", bg "#f66", fg "#ff3" and labels "fr_qa".
                if (color.find()) {
                    s.fgcolor = color.group();
                    segment = color.replaceAll("");
                }
                s.labels = segment.trim();
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Mutable holder: parsing fills labels, search and colors; eval fills url, count, entries,
     * sortOrder and percent.
     */
    public static final class Segment {
        public String labels = null;
        public String search = null;
        public String bgcolor = null;
        /**
         * Kept when the segment names fewer than two colors.
         */
        public String fgcolor = "#ddd";
        public String url = null;
        public int count = 0;
        public int percent = 0;
        public ArrayList<Entry> entries = new ArrayList<>();
        public int sortOrder;

        public Map<String,Object> toMap() {
            HashMap<String,Object> map = new HashMap<>();
            map.put("labels", labels);
            map.put("search", search);
            map.put("fgcolor", fgcolor);
            map.put("bgcolor", bgcolor);
            map.put("url", url);
            // Count and percent are exposed to templates as strings, not numbers.
            map.put("count", String.valueOf(count));
            map.put("percent", String.valueOf(percent));
            // Each call builds a new iterator over the collected entries, using the stored sort
            // order.
            map.put("entries", new CollectionEntryIterator(entries, sortOrder));
            return map;
        }

        @Override
        public String toString() {
            return toMap().toString();
        }
    }

    private Class<? extends EntryFormat> getDefaultEntryFormat(String type) {
        Class<? extends EntryFormat> entryformat = QueryBuilder.getEntryFormatForStandardRequestType(type);
        // A type with no standard format falls back to the base EntryFormat class, and the
        // fallback is logged.
        if (entryformat == null) {
            Debug.sdltag.println("No default entry format for <entries> request type ", type, "; using default ",
                                 EntryFormat.class.getName());
            return EntryFormat.class; // backup plan
        } else {
            return entryformat;
        }
    }

}
