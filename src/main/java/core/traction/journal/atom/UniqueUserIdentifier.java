package core.traction.journal.atom;

/**
 * The identity of a user account.
 */
public interface UniqueUserIdentifier extends UniqueIdentifier
{
}
