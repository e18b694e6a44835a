/*
 * Holds the project, author and date shared by every kind of journal record detail, set through
 * init so an instance can be refilled, and looks up the project and author objects on demand.
 */
package core.traction.util.journal;

import com.bralatix.sdk.User;

import core.traction.Engine;

import java.util.Date;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbProject;

public abstract class RecordDetails {

    private int projectId;
    private int authorId;
    private Date date;

    protected final TsiDbReader<?, ?, ?> reader;

    public RecordDetails(TsiDbReader<?, ?, ?> reader) {
        this.reader = reader;
    }
    
    /**
     * rawDate is read as milliseconds since the epoch by Date, and each call creates a new Date.
     */
    public void init(int projectId, int authorId, long rawDate) {
        this.projectId = projectId;
        this.authorId = authorId;
        this.date = new Date(rawDate);
    }

    public final int getProjectId() {
        return projectId;
    }

    public final int getAuthorId() {
        return authorId;
    }

    public final Date getDate() {
        return date;
    }

    public final TsiDbProject getProject() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getProject(getProjectId());
    }

    public final User getAuthorUser() {
        return Engine.atoms.getUser(getAuthorId());
    }

    public abstract String desc();

}
