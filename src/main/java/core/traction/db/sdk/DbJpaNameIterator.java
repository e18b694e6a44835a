/*
 * Walks a list of JPA name records and yields each as a DbPageName. The moderation mode is draft
 * or publish depending on whether the request previews drafts for the record's project, and names
 * that are not current can optionally be skipped. The iterator prefetches: the next field holds
 * the element the following next() call will return. reset fills it and each next() refills it, so
 * hasNext only tests it for null.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.PageNameIterator;

import core.traction.Engine;
import core.traction.db.atom.DbPageName;
import core.traction.db.jpa.JpaName;

import java.util.Iterator;
import java.util.List;

import tsi.sdk.JournalRequest_;

public class DbJpaNameIterator implements PageNameIterator {

    private final JournalRequest_ jreq;
    private final List<JpaName> names;
    private final boolean requireCurrent;
    private Iterator<JpaName> iter = null;
    private PageName next = null;

    public DbJpaNameIterator(List<JpaName> names, JournalRequest_ jreq) {
        this(names, jreq, false);
    }

    public DbJpaNameIterator(List<JpaName> names, JournalRequest_ jreq, boolean requireCurrent) {
        this.names = names;
        this.jreq = jreq;
        this.requireCurrent = requireCurrent;
        reset();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public PageName next() {
        PageName ret = next;
        // Once the list is exhausted, next becomes null, and a further call returns null rather
        // than throwing.
        next = findNext();
        return ret;
    }

    @Override
    public PageNameIterator copy() {
        // The copy starts from the beginning of the same list, not at this iterator's position.
        return new DbJpaNameIterator(names, jreq, requireCurrent);
    }

    public DbPageName findNext() {
        while (iter.hasNext()) {
            JpaName jpaName = iter.next();
            Project project;
            int projectId = jpaName.getProject().getProjectId();
            // A negative project id gives a null project, which is passed to isDraftPreviewMode as
            // is.
            if (projectId >= 0) {
                project = Engine.atoms.getProject(projectId);
            } else {
                project = null;
            }
            ModerationMode mode = jreq.isDraftPreviewMode(project, null)
                    ? ModerationMode.DRAFT : ModerationMode.PUBLISH;
            DbPageName pagename
                    = DbPageName.create(jpaName, mode, null);
            // With requireCurrent set, names that are not current are skipped and the loop moves
            // on.
            if (!requireCurrent || pagename.isCurrent()) {
                return pagename;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        iter = names.iterator();
        next = findNext();
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int size() {
        // Counts every name in the list, including any that findNext skips when requireCurrent is
        // set.
        return names.size();
    }

    @Override
    public final boolean isEmpty() {
        return names.isEmpty();
    }

}
