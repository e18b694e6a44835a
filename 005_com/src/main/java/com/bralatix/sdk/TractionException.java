package com.bralatix.sdk;

/**
 * A checked exception thrown inside the sdk that may be reported to
 * a servlet request or possibly written to the console.
 */
public class TractionException extends Exception implements HasResponseCode
{
    private static final long serialVersionUID = 3928720284557024741L;

    public static final int NO_RED_BUG_REPORT = 1 << 0;
    public static final int NO_XCP_NAME = 1 << 1;

    /**
     * A friendly message sets both the no-bug-report and the
     * no-exception-name bits.
     */
    public static final int FRIENDLY_MSG = 1 << 0 | 1 << 1;

    private int flags;

    public static final int getDefaultHttpResponseStatusCodeForError(final Throwable xcp) {
        // Null maps to 200, a HasResponseCode to its own code, anything else to 500.
        return xcp instanceof HasResponseCode ? ((HasResponseCode)xcp).getHttpResponseStatusCode() : xcp == null ? 200 : 500;
    }

    /**
     * Any other throwable, including null, is never friendly.
     */
    public static final boolean isFriendly(final Throwable xcp) {
        if (xcp instanceof TractionException) {
            return ((TractionException)xcp).isFriendlyMessage();
        } else if (xcp instanceof TractionRuntimeException) {
            return ((TractionRuntimeException)xcp).isFriendlyMessage();
        } else {
            return false;
        }
    }

    public TractionException() {
        this.flags = 0;
    }

    public TractionException(String err) {
        super(err);
        this.flags = 0;
    }

    public TractionException(Throwable cause) {
        super(cause);
        this.flags = 0;
    }

    public TractionException(String err, Throwable cause) {
        this(err, cause, 0);
    }

    public TractionException(String err, int flags) {
        super(err);
        this.flags = flags;
    }

    public TractionException(String err, Throwable cause, int flags) {
        super(err, cause);
        this.flags = flags;
    }

    public final boolean isFriendlyMessage() {
        // Both bits must be set, not just one.
        return (flags & FRIENDLY_MSG) == FRIENDLY_MSG;
    }

    public final int getFlags() {
        return flags;
    }

    /**
     * Rethrows this exception wrapped in an unchecked exception.
     * @throws TractionRuntimeException always
     */
    public final void bail() throws TractionRuntimeException {
        throw getExceptionForBail();
    }

    /**
     * Returns the unchecked exception thrown by {@link #bail()}.
     * @return the exception to throw
     */
    protected TractionRuntimeException getExceptionForBail() {
        return new TractionRuntimeException(this);
    }

    /**
     * Returns 500 if a bug report link would be shown, otherwise 400.
     */
    @Override
    public int getHttpResponseStatusCode() {
        // Tied to the bug-report flag, so NO_RED_BUG_REPORT alone turns a 500 into a 400.
        return this.showBugReportLink() ? 500 : 400;
    }

    @Override
    public final boolean shouldBeReported() {
        return this.showBugReportLink();
    }

    /**
     * @return true unless the {@link #NO_RED_BUG_REPORT} flag is set
     */
    public boolean showBugReportLink() {
        return (this.flags & NO_RED_BUG_REPORT) == 0;
    }

    public boolean showExceptionName() {
        return (this.flags & NO_XCP_NAME) == 0;
    }

}
