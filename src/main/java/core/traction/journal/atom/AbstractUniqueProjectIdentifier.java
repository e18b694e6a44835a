/*
 * Supplies the project rules behind AbstractUniqueIdentifier's validity check: a project needs a
 * non-null name, and its id must be non-negative or -126, the id that isGlobal and
 * isBuiltInProject test.
 */
package core.traction.journal.atom;

public abstract
class
AbstractUniqueProjectIdentifier
        extends AbstractUniqueIdentifier
        implements UniqueProjectIdentifier
{


    public static
    final boolean
    isBuiltInProject(final int projectId)
    {
        if (projectId == -126)
            return true;
        else
            return false;
    }


    @Override
    public final boolean isGlobal() {
        if (getId() == -126)
            return true;
        else
            return false;
    }


    @Override
    protected final boolean hasName() {
        if (getName() == null)
            return false;
        else
            return true;
    }

    @Override
    protected final boolean hasApparentlyValidId() {
        // For example, id 12 passes as a named project, -126 passes as global, and -1 fails both
        // tests.
        if (!idIsApparentlyNamedProject()  &&  (!isGlobal()))
            return false;
        else
            return true;
    }

    private
    final boolean
    idIsApparentlyNamedProject()
    {

        if (getId() >= 0)
            return true;
        else
            return false;
    }

}
