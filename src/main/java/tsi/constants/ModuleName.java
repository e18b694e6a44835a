/*
 * Defines string constants that give each module its lowercase name as plain text.
 */
package tsi.constants;

public class ModuleName {

    public static final String    ONE                   = "one";

    /**
     * The palm module
     */
    public static final String    PALM                  = "palm";

    public static final String    TWO                   = "two";

}
