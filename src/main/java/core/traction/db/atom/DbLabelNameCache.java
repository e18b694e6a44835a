/*
 * Keeps the label-name cache in step with label and project changes. Each change event attaches a
 * transaction listener to the event's database manager instead of expiring at once. Cached entries
 * are dropped only after the transaction commits, so a rolled-back change leaves the cache
 * untouched. Label activity and property changes expire one label name. Project property,
 * activity, rename and delete events expire by project. The base cache gets these listeners
 * through the two protected factory methods at the end.
 */
package core.traction.db.atom;

import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.TransactionEvent;
import core.traction.db.manager.TransactionListener;
import core.traction.db.manager.TransactionResult;
import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.LabelActiveChangeEvent;
import core.traction.journal.admin.event.LabelChangeListener;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.admin.event.PropertyChangeEvent;

import tsi.cache.SimpleLabelNameCache;

public final class DbLabelNameCache extends SimpleLabelNameCache<RepositoryManager, DbProject, DbLabelName> {

    /**
     * Handles label-level events. Both kinds defer expiry of that single label until the enclosing
     * transaction finishes.
     */
    private final class TransactionLabelChangeListener implements LabelChangeListener<RepositoryManager, DbLabelName> {

        @Override
        public final void activeChanged(DbLabelName source, LabelActiveChangeEvent<RepositoryManager> e) {
            // Expiry waits on the transaction that made the change. Until it commits, readers
            // still see the cached value.
            e.getDbManager().addTransactionListener(new ExpireLabelListener(source));
        }

        @Override
        public final void propertyChanged(DbLabelName source, PropertyChangeEvent<RepositoryManager> e) {
            e.getDbManager().addTransactionListener(new ExpireLabelListener(source));
        }
    }

    /**
     * Only the four project events overridden here schedule expiry. Any other project callbacks
     * keep the base listener's behaviour.
     */
    private final class TransactionProjectChangeListener extends BaseProjectChangeListener<RepositoryManager, DbProject> {

        @Override
        public final void propertyChanged(DbProject source, PropertyChangeEvent<RepositoryManager> e) {
            e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
        }

        @Override
        public final void activeChanged(DbProject source, ProjectActiveChangeEvent<RepositoryManager> e) {
            e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
        }

        @Override
        public final void nameChanged(DbProject source, ProjectRenameEvent<RepositoryManager> e) {
            e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
        }

        @Override
        public final void deleted(DbProject source, ProjectDeleteEvent<RepositoryManager> e) {
            e.getDbManager().addTransactionListener(new ExpireProjectListener(source));
        }
    }

    /**
     * Holds the label to expire. It is created per event, so several changes in one transaction
     * each register their own listener.
     */
    private final class ExpireLabelListener implements TransactionListener {

        private final DbLabelName label;

        public ExpireLabelListener(DbLabelName label) {
            this.label = label;
        }

        @Override
        public void notify(TransactionEvent e) {
            // Only a COMMIT result expires the entry. Any other result leaves it cached.
            if (e.result == TransactionResult.COMMIT) {
                expireLabelName(label);
            }
        }
    }

    /**
     * Holds the project to expire, applied after commit like the label listener.
     */
    private final class ExpireProjectListener implements TransactionListener {

        private final DbProject project;

        public ExpireProjectListener(DbProject project) {
            this.project = project;
        }

        @Override
        public void notify(TransactionEvent e) {
            if (e.result == TransactionResult.COMMIT) {
                // The expiry goes by project rather than label.
                expireProject(project);
            }
        }
    }

    /**
     * The loaders are handed to the base cache, which uses them to reload expired entries.
     */
    public DbLabelNameCache(SimpleLabelNameCache.CacheLoaderFactory<DbLabelName> loaders) {
        super(loaders);
    }

    protected final LabelChangeListener<RepositoryManager, DbLabelName> getLabelChangeListener() {
        // Returns a new instance on each call. The listener classes hold no fields, so instances
        // are interchangeable.
        return new TransactionLabelChangeListener();
    }

    protected final ProjectChangeListener<RepositoryManager, DbProject> getProjectChangeListener() {
        return new TransactionProjectChangeListener();
    }
}
