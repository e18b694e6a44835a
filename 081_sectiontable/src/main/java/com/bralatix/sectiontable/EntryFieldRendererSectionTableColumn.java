/*
 * Builds table columns that each show a single EntryField looked up by name from the server
 * configuration. Rendering is delegated to the entry's or renderer set's EntryFieldRenderer for
 * the requested output format, defaulting to "html". Column titles come from the custom title or,
 * failing that, from a UniqueDisplayNameTracker shared by all columns of one table. The tracker
 * switches to full display names wherever short names collide. The column's properties fall back
 * to the "field" settings of the field's html renderer.
 */
package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.LabelNameBucketEntryField;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class EntryFieldRendererSectionTableColumn extends AbstractSectionTableColumn implements SectionTableColumn {

    /**
     * Shared across the columns of one table; every column registers its field at creation time,
     * and titles are computed over the whole registered set.
     */
    public static final class UniqueDisplayNameTracker {
        public static final UniqueDisplayNameTracker createInstance() {
            return new UniqueDisplayNameTracker();
        }

        private final Set<EntryField> entryFields = new LinkedHashSet<EntryField>();
        private Set<EntryField> withDuplicatedShortDisplayNames;

        private UniqueDisplayNameTracker() {
        }

        private final void add(EntryField entryField) {
            entryFields.add(entryField);
        }

        private final String getTitle(EntryField entryField) {
            if (withDuplicatedShortDisplayNames().contains(entryField)) {
                return entryField.getDisplayName();
            } else {
                return entryField.getShortDisplayName();
            }
        }

        /**
         * Computed once on first use and then cached, so fields added afterwards are never checked
         * for clashes; all columns must be created before any title is requested. For example,
         * fields A and B with short name "Date" and C with "Owner" give A and B their full display
         * names, while C keeps "Owner".
         */
        private final Set<EntryField> withDuplicatedShortDisplayNames() {
            if (null == withDuplicatedShortDisplayNames) {
                withDuplicatedShortDisplayNames = new HashSet<EntryField>();
                Map<String, EntryField> shortDisplayName2entryField = new HashMap<String, EntryField>();
                for (EntryField entryField : entryFields) {
                    String shortDisplayName = entryField.getShortDisplayName();
                    EntryField duplicated = shortDisplayName2entryField.get(shortDisplayName);
                    if (null == duplicated) {
                        shortDisplayName2entryField.put(shortDisplayName, entryField);
                    } else {
                        withDuplicatedShortDisplayNames.add(duplicated);
                        withDuplicatedShortDisplayNames.add(entryField);
                    }
                }
            }
            return withDuplicatedShortDisplayNames;
        }
    }

    /**
     * Returns null and logs a warning when no EntryField has this name; the id then defaults to
     * the field name.
     */
    public static EntryFieldRendererSectionTableColumn createInstance(Context context, UniqueDisplayNameTracker displayNameTracker,
            String entryFieldName, GetProperty columnProps, int index) {
        EntryField entryField = getEntryField(entryFieldName);
        if (null == entryField) {
            Debug.logWarning("SectionTableConfigBuilder: No '" + entryFieldName + "' EntryField could be found.");
            return null;
        }
        final String id = SimpleProperties.loadString(columnProps, "id", entryFieldName);
        final String customTitle = SimpleProperties.loadString(columnProps, "title", null);
        final boolean showIcons = SimpleProperties.loadBoolean(columnProps, "showicons", true);
        final boolean noWrap = SimpleProperties.loadBoolean(columnProps, "nowrap", false);
        // Registers the field before any title lookup; duplicate fields collapse in the tracker's
        // set.
        displayNameTracker.add(entryField);
        return new EntryFieldRendererSectionTableColumn(columnProps, index, id, customTitle, showIcons, noWrap, displayNameTracker,
                entryField);
    }

    /**
     * Returns the EntryField with the given name. Returns null, if no
     * EntryField could be found.
     * 
     */
    private static final EntryField getEntryField(String entryFieldName) {
        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(entryFieldName);
    }

    private final UniqueDisplayNameTracker displayNameTracker;
    private final EntryField entryField;

    public EntryFieldRendererSectionTableColumn(GetProperty columnProps, int index, String id, String customTitle, boolean showIcons,
            boolean noWrap, UniqueDisplayNameTracker displayNameTracker, EntryField entryField) {
        super(columnProps, index, id, customTitle, showIcons, noWrap);
        this.displayNameTracker = displayNameTracker;
        this.entryField = entryField;
    }

    @Override
    public String getEntryFieldName() {
        return entryField.getName();
    }

    public final String toString() {
        return id + " (" + entryField + ")";
    }

    public final Iterator<SectionTableColumn.ColumnLabel> getColumnLabels(Entry entry) {
        // Only bucket-backed fields yield labels: the title item's labels matching the bucket,
        // each aliased with the bucket's display text for the entry's journal request. Other
        // fields yield an empty iterator.
        if (entryField instanceof LabelNameBucketEntryField) {
            LabelNameBucket bucket = ((LabelNameBucketEntryField) entryField).getLabelNameBucket();
            LabelIterator iter = entry.getTitleItem().getLabels().getMatching(bucket);
            List<ColumnLabel> ret = new ArrayList<ColumnLabel>();
            while(iter.hasNext()) {
                Label label = (Label) iter.next();
                ret.add(new ColumnLabel(bucket.getLabelNameDisplayText(label.getLabelName(), entry.getJournalRequest()), label));
            }
            return ret.iterator();
        }
        return Collections.<ColumnLabel> emptyIterator();
    }

    public final String getFormattedValue(Entry entry, GetProperty formattingProperties) {
        // The output format comes from the "name" formatting property, default "html"; when the
        // entry has no renderer for it, the column id is returned as plain text.
        EntryFieldRenderer renderer = entry.getFieldRenderer(entryField.getName(), getRequestedFormat(formattingProperties));
        if (null == renderer) {
            return getId();
        } else {
            return renderer.getRendering(entry);
        }
    }

    public final String getTitle() {
        String customTitle = super.getTitle();
        // A null, empty or whitespace-only custom title counts as absent.
        if (StringUtils.isNotBlank(customTitle)) {
            return customTitle;
        }
        return displayNameTracker.getTitle(entryField);
    }

    /**
     * Returns the properties that are configured with the entry field
     * renderers. 
     */
    public final GetProperty fieldRenderProperties() {
        // With no entry the lookup goes to the html renderer set rather than to an entry, and a
        // missing renderer yields empty properties.
        EntryFieldRenderer renderer = getEntryFieldRenderer(null, "html");
        if (null == renderer) {
            return SimpleProperties.emptyGetProperty();
        }
        return renderer.getConfiguration().getPrefix("field");
    }

    @Override
    public GetProperty getProperties() {
        // Rebuilt on every call: the column's own properties first, with the renderer's "field"
        // settings as defaults.
        return super.getProperties().withDefaults(fieldRenderProperties());
    }

    /**
     * Returns the EntryFieldRenderer. If requestedFormat is null, and there is
     * an entry that gets used to return the renderer. Otherwise, the requested
     * (or fallback) rendererSet gets used.
     * 
     */
    private final EntryFieldRenderer getEntryFieldRenderer(Entry entry, String requestedFormat) {
        // The entry's own renderer is used only when no format is requested and an entry is given;
        // a missing one is logged and null returned.
        if (null == requestedFormat && null != entry) {
            EntryFieldRenderer renderer = entry.getFieldRenderer(entryField.getName());
            if (null == renderer) {
                logMissingRendererWarning(entry.getJournalRequest().getRendererSet(), entry);
            }
            return renderer;
        }
        TokenRendererSet rendererSet = context().getSdkFactory().getTokenRendererSet(requestedFormat);
        // An unknown format falls back to the "html" renderer set.
        if (null == rendererSet) {
            rendererSet = context().getSdkFactory().getTokenRendererSet("html");
        }
        EntryFieldRenderer renderer = rendererSet.getFieldRenderer(entryField.getName());
        if (null == renderer) {
            logMissingRendererWarning(rendererSet, entry);
        }
        return renderer;
    }

    private final void logMissingRendererWarning(TokenRendererSet rendererSet, Entry entry) {
        Debug.logWarning("No EntryFieldRenderer could be found in "+rendererSet+" for "+entryField+" (entry = "+entry+")");
    }

    private final String getRequestedFormat(GetProperty formattingProperties) {
        return SimpleProperties.loadString(formattingProperties, "name", "html");
    }
}
