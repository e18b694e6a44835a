/*
 * Turns a list of JPA name-link records into a page-name iterator. Each link becomes a DbPageName
 * whose moderation mode comes from the request's draft-preview setting for the link's project.
 * Like the name iterator, it keeps one element prefetched in next, filled by reset in the
 * constructor and refilled on each next() call. Unlike it, no element is ever skipped.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.PageNameIterator;

import core.traction.db.atom.DbPageName;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaNameLink;
import core.traction.db.jpa.JpaProject;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import tsi.sdk.JournalRequest_;

public class DbJpaNameLinkIterator extends GenericTractionIterator<PageName>
        implements PageNameIterator {

    private final JournalRequest_ jreq;
    private final List<JpaNameLink> namelinks;
    private Iterator<JpaNameLink> iter = null;
    private PageName next = null;

    public DbJpaNameLinkIterator(List<JpaNameLink> namelinks, JournalRequest_ jreq) {
        super();
        this.namelinks = namelinks;
        this.jreq = jreq;
        reset();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public PageName next() {
        // An exhausted iterator throws here instead of returning null.
        if (next == null) {
            throw new NoSuchElementException();
        }
        PageName ret = next;
        next = findNext();
        return ret;
    }

    @Override
    public final PageNameIterator copy() {
        // The copy starts over at the first link of the same list.
        return new DbJpaNameLinkIterator(namelinks, jreq);
    }

    public DbPageName findNext() {
        if (iter.hasNext()) {
            JpaNameLink link = iter.next();

            return DbPageName.create(link, getModerationMode(link.getProject()), null);
        }
        return null;
    }

    /**
     * Returns draft when the request previews drafts for the project wrapped by
     * DbProject.forJpaProject, and publish otherwise.
     */
    private final ModerationMode getModerationMode(final JpaProject proj) {
        if (jreq.isDraftPreviewMode(DbProject.forJpaProject(proj), null)) {
            return ModerationMode.DRAFT;
        }
        return ModerationMode.PUBLISH;
    }

    @Override
    public void reset() {
        iter = namelinks.iterator();
        next = findNext();
    }

    @Override
    public int size() {
        return namelinks.size();
    }

    @Override
    public final boolean isEmpty() {
        return namelinks.isEmpty();
    }
}
