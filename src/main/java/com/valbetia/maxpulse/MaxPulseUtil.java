package com.valbetia.maxpulse;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleStaticSectionList;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

/**
 * Util class for Max Pulse email integration into Traction. Recent entries of each target project are displayed as
 * sections in email.
 */
public final class MaxPulseUtil {
    /**
     * Journal property name for including comments.
     */
    private static final String JOURNAL_PROP_NAME_MAXPULSE_INCLUDE_COMMENTS = "maxpulse_include_comments";

    /**
     * The MAxPULSE recent entries email alert.
     */
    public static final EmailAlert RECENT = new EmailAlert() {
        @Override
        public String toString() {
            return "MAxPULSE News alert [" + getName() + "]";
        }

        @Override
        public boolean equals(Object obj) {
            // Identity equality is enough because RECENT is the single instance every alert class
            // returns.
            return obj == this;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since the one instance always yields the same name hash.
            return getName().hashCode();
        }

        @Override
        public String getName() {
            // Name shared by toString and hashCode; changing it changes the alert's identity key.
            return "maxpulse";
        }

        @Override
        public SectionList getSections(Context context) {
            return SimpleStaticSectionList.createInstance(context, SectionList.Type.OTHER, getRecentEntriesSections(context));
        }

        public boolean appliesToProject(Context context, Project project) {
            // all valid projects are eligible
            return project.isValid();
        }
    };

    /**
     * Create a section.
     *
     * @param context - interaction context
     * @param p       - project scope
     * @param secpos  - section position
     * @param slplist - source list property
     * @return section
     */
    private static final Section createRecentEntriesSection(Context context, Project p, int secpos,
            ClassicSectionListProperty slplist) {
        // One section list property is shared by all sections, and secpos gives each its own slot
        // within it.
        ClassicSectionProperty csp = new ClassicSectionProperty(secpos, slplist);
        GetProperty sps = getRecentEntriesSectionPropStore(context, p);
        csp.loadInstance(sps);
        return csp.createSection(context);
    }

    /**
     * Create a section property store.
     *
     * @param context - context
     * @param p       - project
     * @return properties
     */
    private static final GetProperty getRecentEntriesSectionPropStore(Context context, Project p) {
        // Create a project-specific section data source
        final GetPutProperty sps = new MapPropertyStore("MAxPULSE-News-Section [" + p + "]", new HashMap<>());

        // Initialize the section settings
        sps.putIntProperty("id", p.getId());
        sps.putProperty("type", "recent");
        sps.putIntProperty("proj", p.getId());
        // Fixed section display flags passed through unchanged to the section property.
        sps.putProperty("show","11000");
        sps.putProperty("include", "111");
        // Entry count per section follows the volume setting chosen for this alert.
        sps.putIntProperty("size", EmailAlertUtil.getSectionVolumeSize(context, RECENT));
        sps.putBooleanProperty("titleres", false);

        // Comments are left out unless the journal property is set to true.
        if (includeComments(context)) {
            sps.putProperty("search", "x(normal)");
        } else {
            sps.putProperty("search", "x(normal) and not x(comment)");
        }

        // The project display name fills the localized title, one title per project.
        sps.putProperty("title", i18n.msg("@sections", "digest_section_recent_title", new String[]{p.getDisplayName()}));

        // Read-only copy so that loading the section cannot alter these settings.
        return sps.toReadOnly();
    }

    /**
     * Get include comments flag.
     *
     * @param context - interaction context
     * @return true if including comments
     */
    private static final boolean includeComments(Context context) {
        // A missing property counts as false, so comments stay excluded by default.
        return context.getJournal().getJournalProperties().getBooleanProperty(
                JOURNAL_PROP_NAME_MAXPULSE_INCLUDE_COMMENTS, false);
    }

    /**
     * Get recent entries sections, one per target project.
     *
     * @param context - interaction context
     * @return email sections
     */
    private static final List<Section> getRecentEntriesSections(Context context) {
        final List<Section> secs = new ArrayList<Section>();
        int secpos = 0;
        // Created once per call so all sections share it; secpos numbers them 0, 1, 2 and so on.
        final ClassicSectionListProperty slplist = new ClassicSectionListProperty(SectionList.Type.OTHER, null, null, null);

        for (final Project p : EmailAlertUtil.getTargetProjects(context, RECENT)) {
            // Increments even when the section is null, so positions can skip numbers.
            final Section trs = createRecentEntriesSection(context, p, secpos++, slplist);
            // Null sections are dropped; with no target projects the list is empty.
            CollectionsUtil.addIfNotNull(trs, secs);
        }
        return secs;
    }
}
