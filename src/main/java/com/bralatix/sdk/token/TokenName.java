/*
 * Declares string constants naming the kinds of token; the class holds no state or methods, so
 * code reads the constants directly instead of repeating the literal names.
 */
package com.bralatix.sdk.token;

/**
 * Collection of token names. These specify the type of a Token.
 *
 */
public class TokenName
{

    /**
     * These are compile-time constants, so Java inlines their values into classes that use them;
     * changing a value means recompiling those classes.
     */
    public static final String URL = "url";
    public static final String LINK = "link";
    public static final String VIEW = "view";
    public static final String REFERENCE = "reference";
    public static final String IMAGELINK = "imagelink";
    public static final String TEXT = "text";
    public static final String MARKUP = "markup";
    public static final String MARKER = "marker";
    public static final String ERROR = "error";
    public static final String LABEL = "label";
    public static final String IMAGE = "image";
    public static final String WIKILINK = "wikilink";
    public static final String MEDIA = "media";

}
// end of TokenName
