package core.traction.journal.admin.event;

/**
 * An event for the deletion of a project.
 *
 * @param <D> the engine's currently configured database storage type
 */
public class ProjectDeleteEvent<D>
        extends AbstractEvent<D> {
    /**
     * Carries only the database manager; the project is passed to listeners separately.
     */
    public ProjectDeleteEvent(D dbManager) {
        super(dbManager);
    }
}
