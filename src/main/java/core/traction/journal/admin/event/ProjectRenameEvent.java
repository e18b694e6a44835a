package core.traction.journal.admin.event;

/**
 * Event that contains the old and new name of a renamed project.
 *
 * @param <D> the engine's currently configured database storage type
 */
public final class ProjectRenameEvent<D>
        extends AbstractEvent<D> {
    /**
     * Either name may be null; the constructor performs no checks.
     */
    private final String oldName;
    private final String newName;

    /**
     * Constructor.
     *
     * @param oldName the old name of the project
     * @param newName the new name in use for the project
     */
    public ProjectRenameEvent(D dbManager, String oldName, String newName) {
        super(dbManager);
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * @return the old name of the project
     */
    public final String getOldName() {
        return oldName;
    }

    /**
     * @return the new name of the project
     */
    public final String getNewName() {
        return newName;
    }
}
