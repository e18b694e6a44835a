package tsi.admin;

import com.bralatix.sdk.i18n;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

/**
 * A matcher can be used to determine if a special login key was provided in
 * a request.  Subclasses of this class are expected to encapsulate error
 * handling conditions and offer stubs to provide information about those
 * scenarios.
 */
public abstract class SpecialLoginKeyMatcher
{
    /**
     * Type of an error condition of a matcher.  Each type supplies a log
     * message (its toString by default) and a user-facing message
     * (externalized).
     */
    public interface ErrorType {
        /**
         * Enums that implement this interface log their constant name by default.
         */
        default String getLogMessage() {
            return this.toString();
        }

        /**
         * Unless a type overrides it, every error shows the user the same externalized forbidden
         * message, so the specific cause only appears in the log.
         */
        default String getMessage() {
            return i18n.core("HTTP_FORBIDDEN");
        }
    }

    /** Standard and most likely error conditions */
    public enum GenericErrorType implements ErrorType {
        /** There is no login key in the request */
        NO_KEY,
        /** A key is present, but cannot be parsed (bad value) */
        INVALID_KEY_ENCODING;
    }

    /**
     * While subclasses may exist for all cases, the simplest new case can be
     * subclassed.  In this case, the matcher will only represent some kind of
     * unexpected error.  This can be driven by an unmatched request, bad header
     * data, etc.  The {@link #keyIsPresent} method will always return false as
     * a result.
     */
    private static class InvalidKeyMatcher extends SpecialLoginKeyMatcher
    { // INVALID KEY MATCHER /////////////////////////////////////////////////

        /**
         * May be null when created through forError(ErrorType).
         */
        private final UserDataInterpreter userData;
        private final ErrorType           errorType;

        // CONSTRUCTION ////////////////////////////////////////////////////////

        // Called from outside class through forError static
        private InvalidKeyMatcher(
            final UserDataInterpreter ud, final ErrorType et
        ) {
            userData = ud;
            errorType = et;
        }

        @Override
        public final boolean keyIsPresent()
        { return false; }

        /**
         * Since this matcher can only be made in an error case, there is no
         * way for it to be true, so just return false.
         * {@inheritDoc}
         */
        @Override
        public final boolean matches()
        { return false; }

        /**
         * Returns the user of the user data given at creation, or null if no
         * user data was given.
         */
        @Override
        public final User_ getUser() {
            if (userData == null)
                return null;
            return userData.getUser();
        }

        /** {@inheritDoc} */
        @Override
        public final ErrorType getErrorType()
        { return errorType; }
    }

    // STATIC ACCESS ///////////////////////////////////////////////////////////

    /**
     * Used to create an instance of a matcher that represents an error
     * scenario.  In this case, the requestor is expected to know ahead of time
     * that there is a problem, and why the problem has occured...if they know
     * that a user is involved, they will pass that data with this call.
     * Otherwise, they will use a more general alternative.
     *
     * @param ud A user data interpreter or null
     * @param et Type of error associated with the matcher...many common
     *           alternatives exist in the SpecialLoginKeyMatcher class itself
     *
     * @return A "does not match" matcher that matches a cause of some sort
     *
     * @see #forError(ErrorType)
     */
    public static final SpecialLoginKeyMatcher forError(
        final UserDataInterpreter ud, final ErrorType et
    ) {
        // The result never matches. Callers must check matches() or getErrorType() rather than
        // treating the returned object as success.
        return new InvalidKeyMatcher(ud, et);
    }

    /**
     * Same as {@link #forError(UserDataInterpreter, ErrorType)}, but without
     * providing a specific user data interpreter at creation time in the case
     * that there is no one to honor the creation request with (likely, there's
     * no key).
     * @see #forError(UserDataInterpreter, ErrorType)
     */
    public static final SpecialLoginKeyMatcher forError(final ErrorType et)
    { return forError(null, et); }

    // BASIC METHODS ///////////////////////////////////////////////////////////

    /** @return If this key matches a user login key */
    public abstract boolean matches();

    /** @return If this request actually contain a login key */
    public abstract boolean keyIsPresent();

    /**
     * May return null, for example from an error matcher created without user data.
     */
    public abstract User_ getUser();

    /**
     * @return The type of error for this matcher, or null if there was no
     *         error
     */
    public abstract ErrorType getErrorType();
}
