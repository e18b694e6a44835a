/*
 * Exception type for the database layer, whose constructors pass message, cause and error code
 * through to TractionException, plus a factory that turns any throwable into this type.
 * fromException looks past wrappers to the deepest cause before deciding whether to reuse or wrap.
 */
package core.traction.db;

import com.bralatix.sdk.TractionException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CoreTractionException extends TractionException {

    private static final long serialVersionUID = 6659116495211561882L;

    public CoreTractionException() {
    }

    public CoreTractionException(String exception) {
        super(exception);
    }

    public CoreTractionException(Throwable link) {
        super(link);
    }

    public CoreTractionException(String exception, Throwable link) {
        super(exception, link);
    }

    public CoreTractionException(String exception, int errorCode) {
        super(exception, errorCode);
    }

    public CoreTractionException(String exception, Throwable link, int errorCode) {
        super(exception, link, errorCode);
    }

    /**
     * Checks only e itself and its deepest cause. For an IOException caused by an SQLException,
     * the result wraps the SQLException, not the IOException, and a CoreTractionException in the
     * middle of a chain is not returned. The rootCause != e test ends the recursion whether
     * getRootCause reports a cause-less throwable as null or as itself.
     */
    public static final CoreTractionException fromException(Throwable e) {
        if (e instanceof CoreTractionException) {
            return (CoreTractionException) e;
        } else {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause != null && rootCause != e) {
                return fromException(rootCause);
            } else {
                return new CoreTractionException(e);
            }
        }
    }
}
