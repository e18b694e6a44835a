/*
 * Offers a view action that collects entries into the user's current id collection and shows the
 * result in a collector window. The display half makes the action visible for items, entries and
 * the view. It builds the collector window URL and its window-feature string. The handler half
 * queries the journal twice, once for the entries selected in the URL and once with the request
 * alone. It merges the results newest first through DatedTractionId ordering, appends the ids to a
 * modifiable copy of the current collection, saves it, makes it current, and redirects to the
 * collector view.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

@Deprecated
public class CollectNewspage extends ViewAction {

    public CollectNewspage(Configuration config) {
        super(config);
    }

    public ViewActionDisplay createActionDisplay(Context context) {
        return new CollectNewspageDisplay(context);
    }

    public ViewActionHandler createActionHandler(Context context) {
        return new CollectNewspageHandler(context);
    }


    @Deprecated
    private final class CollectNewspageDisplay
        extends AbstractViewActionDisplay
    {

        public CollectNewspageDisplay(Context context) { super(context); }

        public boolean showForItems() { return true; }
        public boolean showForEntries() { return true; }
        public boolean showForView() { return true; }

        public String getItemDisplayName() {
            return i18n.core("action_CollectNewspage_item");
        }

        public String getEntryDisplayName() {
            return i18n.core("action_CollectNewspage_entry");
        }

        public String getViewDisplayName() {
            return i18n.core("action_CollectNewspage_view");
        }

        public String getWindowUrl() {
            // The current URL is copied so that changing base, type and parameters does not alter
            // the context's URL.
            var tu = context.getUrl().copy();
            tu.setBase(TractionUrlGenerator.getReadWriteFormAction());
            tu.setType("collector");
            // Adds an "Add Ids." parameter with an empty value to the collector URL.
            tu.setParameter("Add Ids.", "");
            return tu.toString();
        }

        public String getWindowName() { return "CollectorWindow"; }

        /**
         * The string closes and reopens a quoted JavaScript literal around a getSizeAndPosition
         * call. With features "f", width 400 and height 300 it yields
         * f'+getSizeAndPosition(400,300)+'. It therefore only works when spliced inside a quoted
         * string.
         */
        public String getWindowFeatures() {

            UserAgent ua = context.getUserAgent();
            return (ua.getProperty("modern_collector_window_features")
                        + "'+getSizeAndPosition("
                        + ua.getProperty("modern_collector_window_width") + ","
                        + ua.getProperty("modern_collector_window_height") + ")+'");


        }

        public String getFormTarget() { return "CollectorWindow"; }
    }

    @Deprecated
    private final class CollectNewspageHandler extends AbstractViewActionHandler {

        public CollectNewspageHandler(Context context) { super(context); }

        public void execute() throws IOException {

            var set = context.getUser().getIdCollections(context);

            // Entries are added to a modifiable version of the current collection. The same object
            // is saved and then set as current below.
            var cur = set.getCurrent().getModifiableVersion();

            var url = context.getUrl();

            var j = context.getJournal();
            // The default journal request is copied, so the stacked format and the volume setting
            // apply only to these two queries.
            var jreq = context.getDefaultJournalRequest().copy();

            jreq.setEntryFormat(new StackedEntryFormat());
            jreq.setVolume('y');

            // newest first
            var order = new TreeSet<DatedTractionId>();

            // Both result sets go into one TreeSet. An entry returned by both queries, with the
            // same date and id, compares equal and is kept once.
            add_entries(j.getEntries(url.getEntriesSelected(), jreq), order);
            add_entries(j.getEntries(jreq), order);

            var iter = order.iterator();

            while (iter.hasNext()) {
                // Ids are appended in the set's order, latest date first.
                cur.addTractionId(iter.next().id);
            }

            // The collection is saved before it is set as current, so the current collection is
            // the stored one.
            set.saveCollection(cur);
            set.setCurrent(cur);

            var tu = url.copy();
            tu.setType("collector");

            // Redirects to a copy of the request URL with type "collector", which completes the
            // view.
            context.sendRedirectAndCompleteView(tu.toString());

        }

        /**
         * Wraps each iterated entry with its id and date, draining the iterator completely.
         */
        private static final void add_entries(EntryIterator iter,
                                              Collection<DatedTractionId> list) {
            while (iter.hasNext()) list.add(new DatedTractionId(iter.next()));
        }

    }

    @Deprecated
    private static final class DatedTractionId
        implements Comparable<DatedTractionId>
        {

        public TractionId id;
        public Date date;

        public DatedTractionId(Entry msg) {
            this.id = msg.getTractionId();
            this.date = msg.getDate();
        }

        public int compareTo(DatedTractionId o) {
           // The date comparison is negated, so a later date sorts first. Ties fall back to
           // ascending id text, so two entries with the same date order by id string. A null date
           // on either side makes Date.compareTo throw.
           int c = -1 * date.compareTo(o.date);
           return c != 0 ? c : id.toString().compareTo(o.id.toString());
        }

    }

}
