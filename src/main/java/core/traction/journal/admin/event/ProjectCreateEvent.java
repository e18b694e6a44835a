package core.traction.journal.admin.event;

/**
 * An event for the creation of a project.
 *
 * @param <D> the engine's currently configured database storage type
 */
public class ProjectCreateEvent<D>
        extends AbstractEvent<D> {
    /**
     * Carries only the database manager; the project itself is passed to listeners separately.
     */
    public ProjectCreateEvent(D dbManager) {
        super(dbManager);
    }
}
