/*
 * Supplies the user rules behind AbstractUniqueIdentifier's validity check: a name must be
 * present, and the id must be non-negative or one of the built-in account ids below.
 */
package core.traction.journal.atom;

public abstract
class
AbstractUniqueUserIdentifier
        extends AbstractUniqueIdentifier
        implements UniqueUserIdentifier
{


    public static
    final boolean
    isBuiltInUserAccountId(final int userId)
    {

        switch (userId) {
          case -126: // superuser
          case -69:  // project owner
          case -1: // <visitor>
            return true;
          default:
            return false;
        }
    }

    @Override
    protected final boolean hasName() {
        String testName = getName();

        // The name Visitor is accepted only with id -1, so a user with id 40 named Visitor is
        // invalid.
        if (testName == null)
            return false;
        else
        if ("Visitor".equals(testName)) {
            if (getId() != -1)
                return false;
        }

        return true;
    }

    @Override
    protected final boolean hasApparentlyValidId() {
        // Id -102 passes neither test, while -69 passes as a built-in account.
        if (!idIsApparentlyNamedUserAccount()  &&  (!isBuiltInUserAccount()))
            return false;
        else
            return true;
    }

    private
    final boolean
    idIsApparentlyNamedUserAccount()
    {

        if (getId() >= 0)
            return true;
        else
            return false;
    }

    private
    final boolean
    isBuiltInUserAccount()
    {

        return isBuiltInUserAccountId(getId());
    }

}
