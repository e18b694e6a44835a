package com.bralatix.sdk.util;

import java.util.Collection;

/**
 * Simple implementation of {@link MessageTracker} that collects messages by
 * concatenating them into strings separated either by {@code <br>} (for
 * {@code html = true}) or {@code \r\n} (for {@code html = false}).
 */
public final class StringMessageTracker implements MessageTracker {

    /**
     * Returns a fresh String snapshot so callers never see later appends; null means nothing was
     * ever added to that category.
     */
    private static final String nullOrCopy(final StringBuilder s) {
        return s == null ? null : s.toString();
    }

    private final boolean html;

    /**
     * Stays null until the first error is added, so null rather than empty marks "no errors" for
     * hadErrors().
     */
    private StringBuilder errorMessages;

    private StringBuilder warningMessages;

    private StringBuilder confirmationMessages;

    private StringBuilder infoMessages;

    /**
     * Constructs with default option of generating html-style messages
     * (separated by {@code <br>}).
     */
    public StringMessageTracker() {
        this(true);
    }

    /**
     * Constructs with the specified html-style option.
     *
     * @param html  if {@code true}, generates html-style messages (separated by
     *              {@code <br>}); else generates plain text (separated by
     *              {@code \r\n})
     */
    public StringMessageTracker(final boolean html) {
        this.html = html;
    }

    @Override
    public final void addErrorMessage(final String errorMessage) {
        // The first message starts the builder with no separator; every later message is preceded
        // by one, so n messages yield n-1 separators.
        if (errorMessages == null) {
            // A null message here makes the StringBuilder constructor throw, while a null appended
            // later becomes the text "null".
            errorMessages = new StringBuilder(errorMessage);
        }
        else {
            // Example with html: adding "a" then "b" gives "a<br>b".
            errorMessages.append(getSeparator()).append(errorMessage);
        }
    }

    @Override
    public final void addWarningMessage(final String warningMessage) {
        if (warningMessages == null) {
            warningMessages = new StringBuilder(warningMessage);
        }
        else {
            warningMessages.append(getSeparator()).append(warningMessage);
        }
    }

    @Override
    public final void addConfirmationMessage(
            final String confirmationMessage) {
        if (confirmationMessages == null) {
            confirmationMessages = new StringBuilder(confirmationMessage);
        }
        else {
            confirmationMessages.append(getSeparator())
                    .append(confirmationMessage);
        }
    }

    @Override
    public final void addInfoMessage(final String infoMessage) {
        if (infoMessages == null) {
            infoMessages = new StringBuilder(infoMessage);
        }
        else {
            infoMessages.append(getSeparator()).append(infoMessage);
        }
    }

    @Override
    public final void addErrorMessages(final Collection<String> errorMessages) {
        // A null collection is ignored; an empty one adds nothing and leaves hadErrors()
        // unchanged.
        if (errorMessages != null) {
            for (final String errorMessage : errorMessages) {
                addErrorMessage(errorMessage);
            }
        }
    }

    @Override
    public final void addWarningMessages(
            final Collection<String> warningMessages) {
        if (warningMessages != null) {
            for (final String warningMessage : warningMessages) {
                addWarningMessage(warningMessage);
            }
        }
    }

    @Override
    public final void addConfirmationMessages(
            final Collection<String> confirmationMessages) {
        if (confirmationMessages != null) {
            for (final String confirmationMessage : confirmationMessages) {
                addConfirmationMessage(confirmationMessage);
            }
        }
    }

    @Override
    public final void addInfoMessages(
            final Collection<String> infoMessages) {
        if (infoMessages != null) {
            for (final String infoMessage : infoMessages) {
                addInfoMessage(infoMessage);
            }
        }
    }

    @Override
    public final boolean hadErrors() {
        // True after any add, even of an empty string, because only the builder's existence is
        // tested.
        return errorMessages != null;
    }

    @Override
    public final boolean hadWarnings() {
        return warningMessages != null;
    }

    @Override
    public final boolean hadConfirmations() {
        return confirmationMessages != null;
    }

    @Override
    public final boolean hadInfo() {
        return infoMessages != null;
    }

    /**
     * @return      all error messages added, separated by {@code <br>} (if
     *              constructed with {@code html = true}) or {@code \r\n} (if
     *              constructed with {@code html = false})
     */
    public final String getErrorMessage() {
        return nullOrCopy(errorMessages);
    }

    /**
     * @return      all warning messages added, separated by {@code <br>} (if
     *              constructed with {@code html = true}) or {@code \r\n} (if
     *              constructed with {@code html = false})
     */
    public final String getWarningMessages() {
        return nullOrCopy(warningMessages);
    }

    /**
     * @return      all confirmation messages added, separated by {@code <br>}
     *              (if constructed with {@code html = true}) or {@code \r\n}
     *              (if constructed with {@code html = false})
     */
    public final String getConfirmationMessages() {
        return nullOrCopy(confirmationMessages);
    }

    /**
     * @return      all info messages added, separated by {@code <br>} (if
     *              constructed with {@code html = true}) or {@code \r\n} (if
     *              constructed with {@code html = false})
     */
    public final String getInfoMessages() {
        return nullOrCopy(infoMessages);
    }

    /**
     * The separator is fixed by the constructor flag, so every category of one tracker uses the
     * same one.
     */
    private final String getSeparator() {
        if (html) {
            return "<br>";
        }
        return "\r\n";
    }

}
