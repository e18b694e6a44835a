/*
 * Carries what the tokenizer needs about one entry record: the calling context, the list of all
 * projects, the record time and the edit target. It also supplies a string mapper for producing
 * generic raw text. The project list is read from Engine.atoms once, when the object is built, so
 * index lookups stay consistent during one tokenization.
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

public class TokenizerContext
{
    private final Context context;
    private final EntryRecord record;
    private final List<? extends Project_> projects;
    private final Date date;


    public TokenizerContext(Context context, EntryRecord record)
    {
        this.context = context;
        // getProject(int) indexes into this list; notifyEntryReference relies on it to resolve
        // project indexes.
        this.projects = Engine.atoms.getProjects();
        this.record = record;

        // The fallback Date is created even when record.date is set, and getTime never returns
        // null.
        this.date = (Date)ObjectUtils.defaultIfNull(record.date, new Date());
    }


    public List<? extends Project_> getAllProjects()
    {
        return projects;
    }

    public Project_ getProject(int index)
    {
        return projects.get(index);
    }

    public Context getContext() {
        return context;
    }

    public Project getProject()
    {
        return record.tractionId.project.getProject();
    }

    public Date getTime()
    {
        return date;
    }

    public RsStringMapper getStringMapper() {
        // Returns a new mapper on each call.
        return new RsAtomStringMapper();
    }

    public boolean getWasRichText()
    {
        return record.richText;
    }

    public boolean isForPreview() {
        if (record.tractionId.preview == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when the record is an edit and its target and the given fqid resolve to the same
     * original entry; any other kind of record gives false.
     */
    public boolean isForPreview(long fqid) {
        TractionId updateTarget = getUpdateTarget();
        if (updateTarget == null) {
            return false;
        }
        if (updateTarget.getOriginal().isSameEntry(Engine.atoms.getEntryId(fqid).getOriginal())) {
            return true;
        } else {
            return false;
        }
    }
    public TractionId getUpdateTarget() {
        if (record instanceof ContentEntryEditRecord) {
            return ((ContentEntryEditRecord)record).edit.getTractionId();
        } else {
            return null;
        }
    }

}
