/*
 * Fills the facet dialog's three columns with one FilterLink per bucket and shows it in a bubble
 * popup. toggle stores the facet and renders it before opening or closing the bubble. The sort and
 * scale controls save a cookie preference, re-render and reposition the bubble, because the
 * content size may change. Each render clears the columns, sorts the buckets (a sorted copy when
 * sorting by name), splits them into one to three columns by count, and optionally sizes each
 * link's font from its count. The sort and scale choices are read back from cookies in the
 * constructor.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.bralatix.gwt.traction.client.ui.BubbleDialogBox;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;
import com.bralatix.gwt.traction.client.util.CookiePrefs;

import java.util.ArrayList;
import java.util.Collections;

/**
 * {@link AbstractFacetDialog} implementation that shows all the
 * {@link FilterLink} items for a single {@link Facet} in a popup bubble.
 * 
 */
public class FacetDialog extends AbstractFacetDialog {
    /**
     * Created after the superclass constructor, so the inherited controls already exist when the
     * constructor body wraps this widget in it.
     */
    protected BubbleDialogBox dialog = new BubbleDialogBox(true, false,
            BubbleDialogBox.BubbleStyle.TopLeft);
    /**
     * One list per column, replaced on every render by reset.
     */
    private UnorderedList[] ul = new UnorderedList[3];
    /**
     * Set by toggle; render reads it, so render must not run before the first toggle.
     */
    private Facet facet;
    private boolean sortByName = false;

    @Override
    public void nameClick(ClickEvent event) {
        sortByName = true;
        // The cookie stores "0" for name order; the constructor compares against the same value.
        CookiePrefs.set(CookiePrefs.Preference.FacetDialogSortBy, "0"); // 0 - by name
        render();
        // Repositioned after rendering because re-sorting can change the dialog's size.
        dialog.adjustPosition();
    }

    @Override
    public void countClick(ClickEvent event) {
        sortByName = false;
        CookiePrefs.set(CookiePrefs.Preference.FacetDialogSortBy, "1"); // 1 - by count
        render();
        dialog.adjustPosition();
    }

    @Override
    public void scaleClick(ClickEvent event) {
        CookiePrefs.setBoolean(CookiePrefs.Preference.FacetDialogScaleFont,
                scale.getValue()); // save preference in Cookie
        render();
        dialog.adjustPosition();
    }

    public void adjustArrow() {
        dialog.adjustArrow();
    }

    public FacetDialog() {
        dialog.setWidget(this);
        dialog.addStyleName("facet-dialog");

        setStyleName("facet-dialog-container");

        scale.setValue(
                CookiePrefs.getBoolean(CookiePrefs.Preference.FacetDialogScaleFont));
        // Any stored value other than "0" means count order.
        sortByName = CookiePrefs.get(CookiePrefs.Preference.FacetDialogSortBy).equals("0");
    }

    private void reset() {
        resetColumn(col0, 0);
        resetColumn(col1, 1);
        resetColumn(col2, 2);
    }

    /**
     * Replaces the column's list with a fresh one so no links from the previous render remain.
     */
    private void resetColumn(FlowPanel col, int i) {
        col.clear();
        ul[i] = new UnorderedList();
        ul[i].addStyleName("tags list");
        col.add(ul[i]);
    }

    /**
     * Unused columns get 1% or 2% so they nearly collapse; for example two columns gives 49%, 49%
     * and 2%.
     */
    private final void setColumnWidths(int numcols) {
        final String[] widths;
        switch(numcols) {
            case 1: widths = new String[] { "98%", "1%", "1%" }; break;
            case 2: widths = new String[] { "49%", "49%", "2%" }; break;
            default: widths = new String[] { "33%", "33%", "33%" };
        }
        setColumnWidths(widths);
    }
    
    private final void setColumnWidths(String[] widths) {
        HTMLTable.CellFormatter formatter = cols.getCellFormatter();
        for(int i=0; i<3; i++) {
            formatter.setWidth(0, i, widths[i]);
        }
    }
    
    public void toggle(Facet facet, Element relativeToTarget,
            Element toggleSource) {
        this.facet = facet;
        render();

        dialog.toggleAt(relativeToTarget, toggleSource);
    }

    public final void render() {
        reset();

        // Title is the facet's display name.
        dialog.setText(facet.getDisplayName());
        
        ArrayList<FacetBucket> buckets = sort(facet.getBuckets());
        final int sz = buckets.size();
        final FontScaler scaler = new FontScaler(facet, scale.getValue());
        
        // split to 3 columns if there are more than 20 buckets,
        // if more than 10 only use 2 columns
        final int cols = sz > 20 ? 3 : sz > 10 ? 2 : 1;
        int rowsize = sz / cols;
        if (sz % cols != 0) {
            rowsize++;
        }
        setColumnWidths(cols);

        boolean isLabel = "label".equals(facet.getFieldName());
        String lastproj = null;
        for (int i = 0; i < sz; i++) {
            FacetBucket cur = buckets.get(i);
            final UnorderedList col = getColumnUL(i, rowsize);
            String label = cur.getDisplayName();
            // For the "label" field sorted by name, the text from the second character up to the
            // first colon at or after index 2 becomes a group name and the rest becomes the link
            // text. For example "#proj:tag" gives group "proj" and text "tag". An H5 heading is
            // added only when the group differs from the previous bucket's.
            if (isLabel && sortByName) { // only for "sort by name"
                int colon2 = label.indexOf(':', 2);
                String proj = label.substring(1, colon2);
                label = label.substring(colon2 + 1);
                if (!proj.equals(lastproj)) {
                    ElementPanel h5 = new ElementPanel("H5");
                    h5.setText(proj);
                    col.add(h5);
                }
                lastproj = proj;
            }
            final FilterLink link = new FilterLink(cur, label);

            scaler.scale(cur, link);
            
            col.add(link);
        }

        // now fix selected states.
        ElementPanel.toggleStyleName(name.getElement(), "on", sortByName);
        ElementPanel.toggleStyleName(count.getElement(), "on", !sortByName);
    }

    /**
     * Name order sorts a copy, so the facet's own bucket list keeps its order; count order returns
     * that list unchanged.
     */
    private final ArrayList<FacetBucket> sort(ArrayList<FacetBucket> list) {
        if (sortByName) {
            ArrayList<FacetBucket> copy = new ArrayList<FacetBucket>(list);
            Collections.sort(copy, new FacetBucket.SortByNameComparator());
            list = copy;
        }
        return list;
    }

    public final void hide() {
        dialog.hide();
    }

    /**
     * Picks a column by position: the first rowsize buckets go to column 0, the next rowsize to
     * column 1, the rest to column 2.
     */
    private UnorderedList getColumnUL(int i, int rowsize) {
        return i < rowsize ? ul[0] : i < rowsize * 2 ? ul[1] : ul[2];
    }

    /**
     * Maps bucket counts to font sizes in pixels, starting at 10 for the smallest count. The step
     * bucketsize is a tenth of the count range, at least 1. For example counts 5 to 125 give a
     * step of 12, so a count of 65 gets (60 / 12) + 10 = 15px. Min and max are taken over all of
     * the facet's buckets.
     */
    private final static class FontScaler {
        private boolean enabled;
        private int min = Integer.MAX_VALUE;
        private int bucketsize = 0;

        public FontScaler(Facet facet, boolean enabled) {
            this.enabled = enabled;
            if (enabled) {
                int max = 0;
                ArrayList<FacetBucket> buckets = facet.getBuckets();
                for (FacetBucket bucket : buckets) {
                    int count = bucket.getCount();
                    if (min > count) {
                        min = count;
                    }
                    if (max < count) {
                        max = count;
                    }
                }
                bucketsize = (max - min) / 10;
                // Keeps the step at 1 when the range is under 10, including when all counts are
                // equal.
                if (bucketsize == 0) {
                    bucketsize = 1;
                }
            }
        }

        public void scale(FacetBucket bucket, FilterLink link) {
            if (enabled) {
                int px = ((bucket.getCount() - min) / bucketsize) + 10;
                link.setFontSize(px);
            }
        }
    }
}
