/*
 * Holds one address suggestion made of the matched text, the e-mail address and an optional
 * display name, and renders it as a "name" <address> label and as a three-element JavaScript array
 * literal. The constructors pass match, display and bonus to the Completion base. Equality and
 * hashing go by the address alone, while sorting goes by the match text, ignoring case.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.util.Completion;
import com.bralatix.sdk.util.FormUtil;

import org.apache.commons.lang3.StringUtils;

public class EmailCompletion extends Completion<EmailCompletion> implements Comparable<EmailCompletion> {

    public static final int BONUS_TRACTION = 100;
    public static final int BONUS_PRIMARY = 1;

    private final String match;
    private final String email;
    private final String display;

    /**
     * Leaves match null, so such an instance cannot be used in compareTo.
     */
    public EmailCompletion(String email, String display) {
        this(null, email, display, 0);
    }

    public EmailCompletion(String match, String email, String display) {
        this(match, email, display, 0);
    }

    public EmailCompletion(String match, String email, String display, int bonus) {
        super(match, display, bonus);
        this.match = match;
        this.email = email;
        this.display = display;
    }

    public String getMatch() {
        return match;
    }

    public String getEmailAddress() {
        return email;
    }

    public String getDisplayName() {
        return display;
    }

    public String getCompletionDisplay() {
        String email = getEmailAddress();
        String display = getDisplayName();
        if ((display == null) || (display.length() <= 0)) {
            return "\"" + email + "\" &lt;" + email + "&gt;";
        }
        return "\"" + display + "\" &lt;" + email + "&gt;";
    }

    @Override
    public String getMatchValue() {
        return email;
    }

    @Override
    public String getCompletionDisplayText() {
        // Same fallback as getCompletionDisplay, but with literal angle brackets.
        return "\"" + (((display == null) || (display.length() <= 0)) ? email : display) + "\" <" + email + ">";
    }

    @Override
    protected Iterable<String> getJavascriptArrayElements() {
        return ImmutableList.of(getJavascriptString(getMatch()), getJavascriptString(getEmailAddress()),
                getJavascriptString(getCompletionDisplay()));
    }

    @Override
    protected Iterable<String> debugStringParts() {
        return ImmutableList.of(getDebugString("Matched", match), getDebugString("Email", email),
                getDebugString("Display", display));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof EmailCompletion) {
            EmailCompletion otherCompletion = (EmailCompletion) other;
            // Two completions whose addresses are both null count as equal.
            if (email == null) {
                if (otherCompletion.email == null) {
                    return true;
                }
                return false;
            }
            return email.equals(otherCompletion.email);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (email == null) {
            return super.hashCode();
        }
        return email.hashCode();
    }

    @Override
    public String toString() {
        return toJavascript();
    }

    public String toJavascript() {
        // Null fields become empty strings before escaping, so every slot of the single-quoted
        // array is filled.
        return "['" + FormUtil.cvtForJavaScript(StringUtils.defaultString(getMatch())) + "','" +
                FormUtil.cvtForJavaScript(StringUtils.defaultString(getEmailAddress())) + "','" +
                FormUtil.cvtForJavaScript(StringUtils.defaultString(getCompletionDisplay())) + "']";
    }

    @Override
    public int compareTo(EmailCompletion other) {
        // Both match values must be non-null, because CASE_INSENSITIVE_ORDER throws
        // NullPointerException on null.
        return String.CASE_INSENSITIVE_ORDER.compare(getMatch(), other.getMatch());
    }

}
