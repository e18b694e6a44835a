/*
 * Prints a localized message for a token, reading bundle, key, arguments and two hide flags from
 * the token and falling back to values loaded from configuration. render and isEmpty share one
 * test: output happens only when a key is known and either the renderer set is not for editing or
 * hide_on_edit is off.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.List;

/**
 * Renders localized text looked up by bundle and key.
 */
public class i18nText extends TokenRenderer {
    public static final String TOKEN_ATTR_NAME_HIDE_ON_EDIT = "hide_on_edit";
    public static final String TOKEN_ATTR_NAME_BUNDLE = "bundle";
    public static final String TOKEN_ATTR_NAME_KEY = "key";
    public static final String TOKEN_ATTR_NAME_ARG = "arg";
    public static final String TOKEN_ATTR_NAME_HIDE_ON_ERROR = "hide_on_error";

    protected String defaultBundle;
    protected final String defaultKey;
    protected final List<String> defaultArgs;
    protected final boolean defaultHideOnEdit;
    protected final boolean defaultHideOnError;

    /**
     * Configuration defaults are bundle core, no key, no arguments and both hide flags off; here
     * the arguments are read as one list property.
     */
    public i18nText(Configuration config) {
        super(config);
        defaultBundle = SimpleProperties.loadString(config, TOKEN_ATTR_NAME_BUNDLE, "core");
        defaultKey = SimpleProperties.loadString(config, TOKEN_ATTR_NAME_KEY, null);
        defaultArgs = ImmutableList.copyOf(SimpleProperties.loadListSingleProperty(config, TOKEN_ATTR_NAME_ARG));
        defaultHideOnEdit = SimpleProperties.loadBoolean(config, TOKEN_ATTR_NAME_HIDE_ON_EDIT, false);
        defaultHideOnError = SimpleProperties.loadBoolean(config, TOKEN_ATTR_NAME_HIDE_ON_ERROR, false);
    }

    @Override
    public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        String key = SimpleProperties.loadString(token, TOKEN_ATTR_NAME_KEY, defaultKey);
        if(key != null
                && (!tokenContext.getTokenRendererSet().isForEdit()
                        || !SimpleProperties.loadBoolean(token, TOKEN_ATTR_NAME_HIDE_ON_EDIT, defaultHideOnEdit))) {
            // Token arguments are read as separate properties and replace the configured ones only
            // when at least one is present, with no merging.
            List<String> args = SimpleProperties.loadListSeparateProperties(token, TOKEN_ATTR_NAME_ARG);
            if(args.isEmpty()) {
                args = defaultArgs;
            }

            String bundle = SimpleProperties.loadString(token, TOKEN_ATTR_NAME_BUNDLE, defaultBundle);
            String text;
            // The core bundle uses the overloads without a bundle name, and any other bundle name
            // is passed as the first argument to i18n.core.
            if("core".equals(bundle)) {
                if(args.isEmpty()) {
                    text = i18n.core(key);
                }
                else {
                    text = i18n.core(key, args.toArray(new String[args.size()]));
                }
            }
            else {
                if(args.isEmpty()) {
                    text = i18n.core(bundle, key);
                }
                else {
                    text = i18n.core(bundle, key, args.toArray(new String[args.size()]));
                }
            }

            // With hide_on_error on, a lookup result beginning with I18N ERROR: is dropped and
            // nothing is printed.
            if(SimpleProperties.loadBoolean(token, TOKEN_ATTR_NAME_HIDE_ON_ERROR, defaultHideOnError)
                    && text.startsWith("I18N ERROR: ")) {
                // hide it...
            }
            else {
                out.print(text);
            }
        }
    }

    /**
     * Mirrors the key and hide_on_edit test in render; the hide_on_error check is not repeated
     * here, since it needs the looked-up text.
     */
    @Override
    public boolean isEmpty(Token token, TokenContext tokenContext) {
        // if render would do anything...
        if(SimpleProperties.loadString(token, TOKEN_ATTR_NAME_KEY, defaultKey) != null
                && (!tokenContext.getTokenRendererSet().isForEdit()
                        || !SimpleProperties.loadBoolean(token, TOKEN_ATTR_NAME_HIDE_ON_EDIT, defaultHideOnEdit))) {
            return false;
        } else {
            return true;
        }
    }
}
