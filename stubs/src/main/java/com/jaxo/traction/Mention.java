// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A mention of a user: '@' followed by the user name, bare when it has only name characters,
// else in double quotes with '"' and '\' escaped by a backslash.
package com.jaxo.traction;

public class Mention {

    /** Whether the character may stand in a bare mention name. */
    static boolean isBareNameChar(char c) {
        return Character.isLetterOrDigit(c) || (c == '_') || (c == '.') || (c == '-');
    }

    /** The text that follows '@' in a mention of the user name. */
    public static String getAfterAtUserNameFormat(String userName) {
        boolean bare = !userName.isEmpty();
        for (int i = 0; bare && (i < userName.length()); i++) {
            bare = isBareNameChar(userName.charAt(i));
        }
        // a trailing '.' or '-' would be read as punctuation after the name
        if (bare && (isTrailingPunctuation(userName.charAt(userName.length() - 1)))) {
            bare = false;
        }
        if (bare) {
            return userName;
        }
        final StringBuilder ret = new StringBuilder(userName.length() + 2).append('"');
        for (int i = 0; i < userName.length(); i++) {
            final char c = userName.charAt(i);
            if ((c == '"') || (c == '\\')) {
                ret.append('\\');
            }
            ret.append(c);
        }
        return ret.append('"').toString();
    }

    static boolean isTrailingPunctuation(char c) {
        return (c == '.') || (c == '-');
    }

    private final String userName;
    private final int userId;
    private final String text;

    public Mention(String userName, int userId, String text) {
        this.userName = userName;
        this.userId = userId;
        this.text = text;
    }

    public int getUserId() {
        return this.userId;
    }

    /** The mention as written, '@' included. */
    @Override
    public String toString() {
        return this.text;
    }
}
