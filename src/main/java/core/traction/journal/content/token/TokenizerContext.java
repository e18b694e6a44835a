/*
 * Bundles what tokenizing one entry record needs: the calling context, the record, the list of all
 * projects taken from the engine's atom store at construction, and a fixed time. Preview and
 * edit-target questions are answered from the record's id and, for edit records, from the entry
 * being edited.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.EntryRecord;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import tsi.rs.RsAtomStringMapper;
import tsi.rs.RsStringMapper;

public class TokenizerContext {

    private final Context context;
    private final EntryRecord record;
    private final List<? extends Project_> projects;
    private final Date date;

    public TokenizerContext( final Context context, final EntryRecord record ) {
        this.context = context;
        // The list is fetched once here and reused by getAllProjects and getProject(int).
        this.projects = Engine.atoms.getProjects();
        this.record = record;
        // Falls back to the current time when the record has no date; getTime returns this value.
        this.date = ObjectUtils.getIfNull( record.date, new Date() );
    }

    public List<? extends Project_> getAllProjects() {
        return projects;
    }

    /**
     * Position in that list; an out-of-range index throws from List.get.
     */
    public Project_ getProject( final int index ) {
        return projects.get( index );
    }

    public Context getContext() {
        return context;
    }

    public Project getProject() {
        return record.tractionId.project.getProject();
    }

    public Date getTime() {
        return date;
    }

    /**
     * Returns a new mapper on every call.
     */
    public RsStringMapper getStringMapper() {
        return new RsAtomStringMapper();
    }

    public boolean getWasRichText() {
        return record.richText;
    }

    public boolean isForPreview() {
        if ( record.tractionId.preview == null ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for edit records whose target is the same original entry as the one fqid resolves
     * to.
     */
    public boolean isForPreview( final long fqid ) {
        TractionId updateTarget = getUpdateTarget();
        if ( updateTarget == null ) {
            return false;
        } else if ( updateTarget.getOriginal().isSameEntry( Engine.atoms.getEntryId( fqid ).getOriginal() ) ) {
            return true;
        } else {
            return false;
        }
    }

    public TractionId getUpdateTarget() {
        if ( record instanceof ContentEntryEditRecord ) {
            return ((ContentEntryEditRecord) record).edit.getTractionId();
        } else {
            return null;
        }
    }

}
