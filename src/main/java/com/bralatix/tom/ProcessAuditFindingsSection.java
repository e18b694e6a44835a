/*
 * Builds a section that lists audit findings for one Process entry by wrapping a base section made
 * by the SDK factory. createInstance checks the entry's class and layers the caller's section
 * store over a default type of "recent". It then creates the base ENTRY-list section for the
 * process's id and passes it to the private constructor. Calls this class does not override go
 * through delegate() to that base section. This class sets its own identity, title, URL, entry
 * class and list type from the process, and turns off adding and the search settings.
 */
package com.bralatix.tom;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ForwardingSection;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.util.Objects;

public final class ProcessAuditFindingsSection extends ForwardingSection {
    private final Entry process;
    private final Section baseSection;
    
    /**
     * Throws NullPointerException for a null process, and IllegalArgumentException carrying the
     * entry class text when the entry is not of class tom_process.
     */
    public static final ProcessAuditFindingsSection createInstance(Entry process, GetProperty sectionStore) {
        Objects.requireNonNull(process, "process Entry");
        
        if(!SdkServiceUtil.checkRequiredEntryClass(process, TomUtil.ENTRY_CLASS_NAME_PROCESS)) {
            throw new IllegalArgumentException(process.getEntryClass().toString());
        }
        
        // A null store means the defaults alone are used; otherwise the defaults are attached to
        // the caller's store through withDefaults.
        if(sectionStore == null) {
            sectionStore = baseSectionDefaults();
        } else {
            sectionStore = sectionStore.withDefaults(baseSectionDefaults());
        }
        
        final Context context = process.getContext();
        final Section baseSection = context.getSdkFactory().createSection(sectionStore, SectionList.Type.ENTRY, null, null, process.getTractionId());
        return new ProcessAuditFindingsSection(process, baseSection);
    }
    
    private static final GetProperty baseSectionDefaults() {
        return SimpleProperties.asGetProperty(ImmutableMap.of("type", "recent")); 
    }
    
    private ProcessAuditFindingsSection(Entry process, Section baseSection) {
        this.process = process;
        this.baseSection = baseSection;
    }
    
    /**
     * Calls this class does not override are forwarded to the section returned here, which
     * createInstance built.
     */
    protected final Section delegate() {
        return this.baseSection;
    }
    
    public final Entry getProcess() {
        return this.process;
    }
    
    public final Context getContext() {
        return this.process.getContext();
    }
    
    public final String getId() {
        // Built from the name of the process's original id, so a name of 42 gives
        // process-42-audit-findings; getUniqueId returns the same value.
        return "process-" + this.process.getOriginalId().getName() + "-audit-findings";
    }

    public final String getUniqueId() {
        return this.getId();
    }

    public final int getNumber() {
        return 1;
    }

    public final boolean getActive() {
        return true;
    }
    
    public final String getUrl(TractionUrlGenerator urlgen) {
        // Sets the entry on the result of copy() rather than on the URL the generator returned,
        // then renders the process/audit/findings view for the process's original id.
        final TractionUrl url = urlgen.getUrl(this.getContext()).copy();
        url.setEntry(this.process.getOriginalId());
        return url.getUrlGenerator().view("process/audit/findings");
    }

    public final String getTitle() {
        return "Audit Findings for " + this.process.getTitleText();
    }

    public final String getDescription() {
        return "Findings related to any audits for this process's audit profiles.";
    }

    public final String getType() {
        return "process_audit_findings";
    }

    public final String getSearch() {
        // This and the other search, label and filter getters return null instead of forwarding to
        // the base section.
        return null;
    }

    public final String getLabels() {
        return null;
    }

    public final String getCollectionKey() {
        return null;
    }

    public final TractionId getTractionId() {
        return this.process.getOriginalId();
    }

    public final Project getProject() {
        return this.process.getContainingProject();
    }

    public final String getProj() {
        return null;
    }

    public final boolean getShowAdd() {
        // Adding is turned off here and again in canAdd.
        return false;
    }

    public final TractionId[] getTractionIds() {
        return null;
    }

    public final String getAuthorId() {
        return null;
    }

    public final User getSearchAuthor() {
        return null;
    }

    public final User getSearchTargetUser() {
        return null;
    }

    public final String getSearchEngineFilter() {
        return null;
    }

    public final String getSearchEngineSort() {
        return null;
    }

    public final String getDocTypes() {
        return null;
    }

    public final String getDocStatuses() {
        return null;
    }

    public final String getSearchEngineQueryType() {
        return null;
    }

    public final EntryClass getEntryClass() {
        // Looks up the audit_finding entry class by name on every call rather than keeping it in a
        // field.
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("audit_finding");
    }

    public final SectionList.Type getListType() {
        return SectionList.Type.ENTRY;
    }

    public final boolean canAdd() {
        return false;
    }

    public final String getEntryTypeFilterSpecificTypes() {
        return null;
    }

}
