/*
 * Builds table columns from classic configuration, in which a column lists label names with
 * optional aliases or names a format template. createInstance parses the properties, resolves
 * label names through the context's RapidSelector, and adds each resolved name to a
 * caller-supplied list so the table config can later tell which labels columns claim.
 * getColumnLabels either picks the configured labels out of an entry or, when none are configured,
 * returns every label no column claims. getFormattedValue renders the column by evaluating an SDL
 * template chosen from the format and requested output name.
 */
package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ClassicSectionTableColumn extends AbstractSectionTableColumn implements SectionTableColumn {

    public final String format;
    public final ArrayList<LabelAliasPair> labels;

    public static final ClassicSectionTableColumn createInstance(final Context context, final GetProperty columnProps, final int index,
            final /* out */ List<LabelName> columnLabelNames) {
        // Without an explicit id the column is named from its position, e.g. index 3 gives "C3".
        final String id = SimpleProperties.loadString(columnProps, "id", "C" + index);
        final String title = SimpleProperties.loadString(columnProps, "title", null);
        final boolean showicons = SimpleProperties.loadBoolean(columnProps, "showicons",
                true);
        final boolean nowrap = SimpleProperties.loadBoolean(columnProps, "nowrap", false);
        final ArrayList<String> labellist = new ArrayList<String>();
        final ArrayList<String> aliaslist = new ArrayList<String>();
        SimpleProperties.loadList(columnProps, "labels", labellist, 1);
        SimpleProperties.loadList(columnProps, "aliases", aliaslist, 1);
        final RapidSelector rs = context.getRapidSelector();
        final ArrayList<LabelAliasPair> labels = new ArrayList<LabelAliasPair>();
        boolean triedTags = false;
        // Aliases pair with labels by position; label i without an i-th alias gets a null alias.
        for (int i = 0; i < labellist.size(); i++) {
            try {
                // Set before parsing, so any non-empty label list makes the format default to
                // "labels", even when every label fails to parse.
                triedTags = true;
                final String label = (String) labellist.get(i);
                final String alias = i < aliaslist.size() ? (String) aliaslist.get(i) : null;
                final LabelName[] labelnames = rs.parseLabelNames(label, null);
                // One label string can resolve to several label names, and each name gets the same
                // alias.
                for (LabelName labelname : labelnames) {
                    labels.add(new LabelAliasPair(labelname, alias));
                    columnLabelNames.add(labelname);
                }
            } catch (final UnrecognizedLabelException ule) {
                // invalid... columnLabelNames.add() is skipped. entries may
                // still contain the label
            }
        }
        // Format precedence: an explicit "format" property, else "labels" when labels were listed,
        // else "property" when a "property" property exists, else null.
        String format = SimpleProperties.loadString(columnProps, "format", null);
        if (format == null) {
            if (triedTags) {
                format = "labels";
            } else if (columnProps.getProperty("property") != null) {
                format = "property";
            }
        }
        return new ClassicSectionTableColumn(columnProps, index, id, title, format, showicons, nowrap, labels);
    }

    public static final class LabelAliasPair {
        public final LabelName label;
        public final String alias;

        public LabelAliasPair(LabelName label, String alias) {
            this.label = label;
            this.alias = alias;
        }
    }

    private ClassicSectionTableColumn(GetProperty columnProps, int index, String id, String title, String format,
            boolean showicons, boolean nowrap, ArrayList<LabelAliasPair> labels) {
        super(columnProps, index, id, title, showicons, nowrap);
        this.format = format;
        this.labels = labels;
    }

    public final String toString() {
        return id + " (" + customTitle + ")";
    }

    public final Iterator<SectionTableColumn.ColumnLabel> getColumnLabels(Entry entry) {
        final HashMap<LabelName, Label> matchlabels = new HashMap<LabelName, Label>();
        // Indexes the entry's normal labels by name; if two labels share a name, the later one
        // wins.
        LabelIterator alllabels = entry.getAllLabels().getNormal();
        while (alllabels.hasNext()) {
            Label cur = alllabels.nextLabel();
            matchlabels.put(cur.getLabelName(), cur);
        }
        final ArrayList<SectionTableColumn.ColumnLabel> matches = new ArrayList<SectionTableColumn.ColumnLabel>();
        // Configured labels are returned in configuration order with their aliases; labels the
        // entry lacks are skipped.
        if (labels.size() > 0) {
            for (LabelAliasPair label : labels) {
                final Label match = (Label) matchlabels.get(label.label);
                if (match != null) {
                    matches.add(new SectionTableColumn.ColumnLabel(label.alias, match));
                }
            }
        } else {
            // With no configured labels the column shows every remaining label, using its own name
            // as alias, in HashMap order, so the order is not stable.
            for (Map.Entry<LabelName,Label> m : matchlabels.entrySet()) {
                if (!tableConfig.belongsToColumnLabelNameBucket(m.getKey())) {
                    final Label l = m.getValue();
                    matches.add(new SectionTableColumn.ColumnLabel(l.getName(), l));
                }
            }
        }

        return matches.iterator();
    }

    public final String getFormattedValue(Entry entry, GetProperty formattingProperties) {
        if (format == null) {
            Debug.sdl.println("No column format for ", this, "");
            return null;
        } else {
            final String requestedFormatType = SimpleProperties.loadString(formattingProperties, "name", "html");
            // For example, format "labels" and no "name" property give
            // "com.bralatix.sdl.sectiontable.format#labels-html".
            final String templateName = "com.bralatix.sdl.sectiontable.format#" + this.format + "-" + requestedFormatType;
            final SdlEvaluator sdl = context().getSdlFactory().createSdlEvaluator(context(), templateName);
            // Returns null when no usable template exists for this format and output name.
            if (!sdl.isValid()) {
                return null;
            }
            sdl.getScope().setCurrentEntry(entry);
            return sdl.eval();
        }
    }

}
