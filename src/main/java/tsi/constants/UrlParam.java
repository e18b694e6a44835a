package tsi.constants;

/**
 * Contains constants for url request parameter names.
 * 
 * <p>See the base class com.bralatix.sdk.UrlParam for more parameters.
 * 
 * @see com.bralatix.sdk.UrlParam
 */
public class UrlParam extends com.bralatix.sdk.UrlParam {

    /**
     * Parameter names declared here add to the ones inherited from the base UrlParam class.
     */
    public static final String APPEND                = "2313576";

    public static final String BASE                  = "3321afd";

    public static final String SEARCHTYPE            = "searchtype";

    public static final String MODS                  = "mods";

    public static final String FQURL                 = "fqurl";

    /**
     * Parameter names are case-sensitive, so each value must match what request handling looks up
     * exactly.
     */
    public static final String URLTARGET             = "urltarget";

    public static final String NEW_SKIN             = "new_skin";

    public static final String NEW_LOCALE           = "new_locale";

    public static final String URLOVERRIDE          = "urloverride";
}
