/*
 * Renders one loop pass per slash-separated segment of the segments attribute, and each pass
 * exposes that segment's map as the variable segment. eval first builds a shared journal request
 * from the tag attributes and the type. For each segment it then runs either a label-change query
 * or a plain entry query, narrowed by the segment's own search combined with any active shared
 * search. It counts search-hit items per segment and sums them into a total. Only after every
 * query has run does it derive each segment's percentage and evaluate the children, filling the
 * same Segment objects in place across both phases.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Loop tag whose children see one segment map per pass; the keys come from Segment.toMap.
 */
@Deprecated
public final class TaskProgress extends LoopTag
{
    public static final String ATTR_SEGMENTS = "segments";

    /**
     * Matches lazily up to the next slash or the end of input. A segment needs at least one
     * character, so "a//b" yields "a" and then "/b".
     */
    public static final Pattern SEGMENTS = Pattern.compile("(.+?)(/|\\z)");
    /**
     * Greedy, so it spans from the first opening to the last closing parenthesis, and the captured
     * search keeps both parentheses.
     */
    public static final Pattern SEARCH   = Pattern.compile("\\(.+\\)");
    public static final Pattern COLOR    = Pattern.compile("#[0-9a-fA-F]+");


    @Override
    public final void eval(Scope scope, PrintWriter out)
        throws IOException
    {
        try
        {

            final com.bralatix.sdk.Context context = scope.getContext();
            final com.bralatix.sdk.Journal journal = context.getJournal();
            final com.bralatix.sdk.RapidSelector rs = context.getRapidSelector();
            com.bralatix.sdk.JournalRequest jreq = scope.getCurrentJournalRequest().copy();

            final com.bralatix.sdk.SdkFactory sdk = context.getSdkFactory();

            final com.bralatix.sdk.sdl.Scope s = scope.create(this);

            // Declared outside the inner try so that evalNones below gets the number of loop
            // passes, which is zero if the inner block fails before displaying.
            int loopcounter    = 0;
            final String type  = getAttributeValue("type", scope, "addcatpresent");

            // Setup basic JR based on type.

            try
            {
                com.bralatix.sdk.query.QueryBuilder.applyStickyJournalRequestModifications(
                    new com.bralatix.sdk.sdl.Tag.TagAttributesStickyJournalRequestModifications(scope, type, getDefaultEntryFormat(type)),
                    jreq, s);

                final com.bralatix.sdk.Project curproj    = jreq.getProject();
                // Any unrecognized type maps to -1, and the value is passed unchanged to both the
                // label-change query and its URL.
                final int labelstatus                     =
                                                             "cat".equals(type)          ? 0 :
                                                             "addcat".equals (type)      ? 1 :
                                                             "addcatpresent".equals(type)? 101 :
                                                             "remcat".equals(type)       ? 11 :
                                                             "remcatgone".equals(type)   ? 1001 :
                                                             -1;

                // A missing attribute gives an empty array, so no pass runs and only evalNones
                // output appears.
                final Segment[] segments = parseSegments( getAttributeValue(ATTR_SEGMENTS, scope, null));
                final com.bralatix.sdk.TractionUrl workurl = scope.getCurrentUrlGenerator().getUrl(context).copy();

                final String slice  = getAttributeValue("slice", scope, null);
                // Only the URL copy used for segment links gets the slice; the journal request is
                // not changed.
                if (slice != null)
                    workurl.setEdate(slice);

                int total = 0;

                // Captured before the per-segment loop so that each segment can AND its own search
                // with it.
                String sharedfind = null;
                com.bralatix.sdk.SearchExpression shared = null;
                if (jreq.getSearchActive())
                {
                    shared = jreq.getSearch();
                    if (shared != null)
                        sharedfind = shared.getInfixExpression();
                }


                // These settings go on base before any copy is made, so every segment query
                // inherits them.
                jreq.setVolume('y');
                workurl.setBrief("y");
                jreq.setMinResults(0);
                jreq.setMaxResults(-1);
                final com.bralatix.sdk.JournalRequest base = jreq;

                for (final Segment cur : segments)
                {
                    // A fresh copy per segment keeps one segment's search from carrying over into
                    // the next.
                    jreq = base.copy();
                    final String label = cur.labels;

                    // If there is a segment search, combine it with the shared search (if any);
                    // an invalid search is logged and the segment is marked with -1.

                    String find  = cur.search;

                    if (StringUtils.isNotBlank(find))
                    {
                        if (sharedfind != null) // Do the compound
                            find = "i(" + find + " && "+sharedfind+")";

                        try
                        {
                            jreq.setSearch(sdk.createInfixExpression(find,
                                    2,
                                    jreq.getProject(), context));
                        }
                        catch (com.bralatix.sdk.InvalidSearchException ise)
                        {
                            com.bralatix.sdk.util.log.Debug.logWarning(com.bralatix.sdk.util.log.Debug.sdl, ise, "Failed to parse segment search '" + find + "'");
                            // The segment is marked -1 and skipped, so it adds nothing to total
                            // and keeps a null url and an empty entry list.
                            cur.count = -1;
                            continue;
                        }
                    }
                    else if (shared != null)
                    {
                        jreq.setSearch(shared);
                    }

                    // workurl is reused for every segment, so its find is set or removed each
                    // time; otherwise a previous segment's search would show up in this segment's
                    // link.
                    if (jreq.getSearchActive())
                        workurl.setFind(jreq.getSearch().getPrefixExpression());
                    else
                        workurl.removeFind();

                    final com.bralatix.sdk.TractionUrlGenerator urlgen = workurl.getUrlGenerator();
                    com.bralatix.sdk.iter.EntryIterator entries = null;

                    if (StringUtils.isNotEmpty(label))
                    {
                        try
                        {
                            final com.bralatix.sdk.LabelName[] labels = rs.parseLabelNames(label, curproj);
                            entries      = journal.getLabelChangedEntries(labels, labelstatus, jreq);
                            // sortOrder is set only here; for plain queries it stays 0 when toMap
                            // wraps the entries.
                            cur.sortOrder = entries.getSortOrder();
                            cur.url      = urlgen.labelsChanged(null,labels, labelstatus);
                        }
                        catch (com.bralatix.sdk.UnrecognizedLabelException ule)
                        {
                            // entries remains null, so the else branch below marks this segment
                            // -1.
                            com.bralatix.sdk.util.log.Debug.logWarning(com.bralatix.sdk.util.log.Debug.sdl, ule, "Failed to recognize label name '" + label + "'");
                        }
                    }
                    else
                    {
                        entries = journal.getEntries(jreq);
                        cur.url = urlgen.view("rchron");
                    }

                    if (entries != null)
                    {
                        while (entries.hasNext())
                        {
                            com.bralatix.sdk.Entry e = entries.nextEntry();
                            com.bralatix.sdk.iter.ItemIterator items = e.getItems();
                            // Counts items, not entries: an entry with three hit items adds 3.
                            // Every returned entry is kept in the list whether or not it has hits.
                            while (items.hasNext())
                                if (items.nextItem().isSearchHit())
                                    cur.count++;

                            cur.entries.add(e);
                        }

                        total += cur.count;
                    }
                    else
                    {
                        cur.count = -1;
                    }
                }

                // Now we iterate and display.....
                final int max  = getMaxAttribute(scope);
                final int skip = getSkipAttribute(scope);

                // Skipped segments were still queried and counted into total, so percentages stay
                // relative to all segments.
                for (int i = skip; i < segments.length; i++)
                {
                    // The second argument tells whether another segment follows. A false result
                    // skips only the body; the loop still runs to the end while loopcounter keeps
                    // rising.
                    if (shouldContinueLoop(loopcounter++, (i + 1) < segments.length, s, max))
                    {
                        final Segment cur = segments[i];
                               // Integer percentage, truncated: count 3 of total 8 gives 37. A
                               // segment marked -1 gives a negative value, e.g. -12 for total 8. A
                               // total of 0 gives 0 for every segment instead of dividing by zero.
                               cur.percent = total == 0 ? 0 : (100 * cur.count) / total;
                        s.setVariable ("segment", cur.toMap());
                        evalChildren (s, out);
                    }
                }
            } catch (com.bralatix.sdk.ConfigurationException ce) {
                com.bralatix.sdk.util.log.Debug.logWarning (com.bralatix.sdk.util.log.Debug.sdl, ce, "Sticky JournalRequest attribute application failed; this " + getName() + " tag will not produce any results.");
            }
            // Runs after a ConfigurationException as well, so fallback content can still render.
            evalNones (loopcounter, s, out);
        } catch (final Exception ex) {
            // Any other failure is only printed, and evalNones is skipped.
            com.bralatix.sdk.util.log.Debug.sdltag.printStackTrace(ex);
        }
    }


    /**
     * Prints the parse of the first argument to standard error, with each segment shown through
     * toMap.
     */
    public static final void main(String[] args)
    {
        System.err.println(parseSegments_(args[0]));
    }

    private static final Segment[] parseSegments (final String attribute)
    {
        final ArrayList<Segment> ret = parseSegments_(attribute);
        return (ret.toArray (new Segment[ret.size()]));
    }


    /**
     * Each segment is handled in a fixed order: the parenthesised search is removed first, then up
     * to two colour codes, and the trimmed remainder becomes labels. For example, "bug(x)
     * #f00/feature" gives search "(x)", bgcolor "#f00" and labels "bug", then labels "feature".
     */
    private static final ArrayList<Segment> parseSegments_ (final String attribute)
    {
        final ArrayList<Segment> ret = new ArrayList<Segment>();


        if (attribute != null)
        {
            final Matcher segments = SEGMENTS.matcher(attribute);

            while (segments.find())
            {
                String segment = segments.group(1);
                final Segment s = new Segment();

                final Matcher search = SEARCH.matcher(segment);
                if (search.find())
                {
                    s.search = search.group();
                    segment  = search.replaceAll("");
                }

                final Matcher color = COLOR.matcher(segment);
                if (color.find())
                {
                    s.bgcolor   = color.group();
                    segment    = color.replaceFirst("");
                }

                // This find continues after the first match in the matcher's unchanged input, so a
                // second code becomes fgcolor. replaceAll then strips every code from that input,
                // replacing the replaceFirst result.
                if (color.find())
                {
                    s.fgcolor   = color.group();
                    segment    = color.replaceAll("");
                }


                s.labels = segment.trim();


                ret.add(s);
            }
        }

        return (ret);
    }



    public static final class Segment
    {
        public String                            labels = null;
        public String                            search = null;
        public String                            bgcolor = null;
        /**
         * When a segment gives fewer than two codes, fgcolor keeps "#ddd" and bgcolor stays null.
         */
        public String                            fgcolor = "#ddd";
        public String                            url = null;

        /**
         * Starts at 0 and becomes -1 when the segment's search or label fails or no query ran.
         */
        public int                               count = 0;
        public int                               percent = 0;

        public ArrayList<com.bralatix.sdk.Entry> entries = new ArrayList<com.bralatix.sdk.Entry>();

        public int                               sortOrder;

        /**
         * count and percent are stored as strings, and each call wraps the entries in a new
         * iterator using the stored sortOrder.
         */
        public Map<String,Object> toMap()
        {
            final HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("labels",  labels);
            map.put("search",  search);
            map.put("fgcolor", fgcolor);
            map.put("bgcolor", bgcolor);
            map.put("url",     url);
            map.put("count",   String.valueOf(count));
            map.put("percent", String.valueOf(percent));
            map.put("entries", new com.bralatix.sdk.iter.CollectionEntryIterator(entries, sortOrder));

            return (map);
        }

        @Override
        public String toString()
        {
            return (toMap().toString());
        }
    }
    
    /**
     * Falls back to EntryFormat itself, and logs the type, when the type has no standard entry
     * format.
     */
    private Class<? extends EntryFormat> getDefaultEntryFormat(String type) {
        final Class<? extends EntryFormat> entryformat = QueryBuilder.getEntryFormatForStandardRequestType(type);
        if (entryformat == null) {
            Debug.sdltag.println("No default entry format for <entries> request type ", type, "; using default ",
                                  EntryFormat.class.getName());
            return EntryFormat.class;
        } else
            return entryformat;
    }
}
