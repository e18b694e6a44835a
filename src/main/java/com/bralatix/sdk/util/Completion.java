package com.bralatix.sdk.util;

import org.apache.commons.lang3.StringUtils;

/**
 * C is the concrete subclass, so compareTo is only declared between completions of the same type.
 */
public abstract class Completion<C extends Completion<C>> implements Comparable<C> {
    /**
     * A null value is quoted as an empty JavaScript string, giving '' rather than null.
     */
    protected static final String getJavascriptString(final String value) {
        return "'" + JavaScriptUtil.getJavascriptLiteral(StringUtils.defaultString(value)) + "'";
    }

    /**
     * A null value shows as "[none]", so it can be told apart from an empty value, which shows as
     * ''. For example, a field named name with a null value gives name:[none].
     */
    protected static final String getDebugString(final String fieldName, final String value) {
        final StringBuilder ret = new StringBuilder(fieldName);
        ret.append(':');
        if (value == null) {
            ret.append("[none]");
        } else {
            ret.append('\'').append(value).append('\'');
        }
        return ret.toString();
    }

    private final String matchedText, displayText;

    /**
     * A scoring bonus for this completion.
     */
    private final int bonus;

    public Completion(final String matchedText, final String displayText, final int bonus) {
        super();

        this.matchedText = matchedText;
        this.displayText = displayText;
        this.bonus = bonus;
    }

    /**
     * toString yields the JavaScript array form, so string concatenation emits script text rather
     * than the debug text.
     */
    @Override
    public String toString() {
        return toJavascriptArray();
    }

    /**
     * The runtime class name is used, so the output names the concrete subclass.
     */
    public String toDebugString() {
        return super.getClass().getName() + ":{" + StringUtil.join(debugStringParts(), ',') + "}";
    }

    /**
     * @return the text that was matched, or {@code null} if none
     */
    public final String getMatchedText() {
        return matchedText;
    }

    public final boolean hasMatchedText() {
        return matchedText != null;
    }

    /**
     * @return the completion's value to match against
     */
    public abstract String getMatchValue();

    /**
     * @return the text to display in the completion list
     */
    public abstract String getCompletionDisplayText();

    public final String getDisplayText() {
        return displayText;
    }

    /**
     * @return an HTML representation of the completion display text
     */
    public String getCompletionDisplayHtml() {
        // The display text is turned into HTML through HtmlUtil instead of being inserted raw.
        return HtmlUtil.getLiteralText(getCompletionDisplayText());
    }

    public final int getScoringBonus() {
        return bonus;
    }

    public final String toJavascriptArray() {
        return "[" + StringUtil.join(getJavascriptArrayElements(), ',') + "]";
    }

    /**
     * @return the elements of the JavaScript array built by {@link #toJavascriptArray()}
     */
    protected abstract Iterable<String> getJavascriptArrayElements();

    /**
     * @return parts of the {@link Completion} to use in {@link #toDebugString()}
     */
    protected abstract Iterable<String> debugStringParts();
}
