/*
 * Renders a localized message token by taking key, arguments, bundle and hide flags from the
 * token, falling back to defaults that setConfiguration reads from the configuration. The text is
 * looked up through i18n.core and printed to the writer. isEmpty decides when an edit-mode
 * renderer set should skip the token, and render consults it before printing anything.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;
import java.util.ArrayList;

public class i18nText extends TokenRenderer
{
    public static final String TOKEN_ATTR_NAME_HIDE_ON_EDIT = "hide_on_edit";
    public static final String TOKEN_ATTR_NAME_BUNDLE = "bundle";
    public static final String TOKEN_ATTR_NAME_KEY = "key";
    public static final String TOKEN_ATTR_NAME_ARG = "arg";
    public static final String TOKEN_ATTR_NAME_HIDE_ON_ERROR = "hide_on_error";

    protected String defaultBundle = null;
    protected String defaultKey = null;
    protected ArrayList<String> defaultArgs = null;
    protected boolean defaultHideOnEdit = false;
    protected boolean defaultHideOnError = false;


    @Override
    public void render( Token token, TokenContext tokenContext, PrintWriter out )
    {
        // The key comes from the token, else from the configured default; with neither, nothing is
        // printed.
        String key = SimpleProperties.loadString( token, TOKEN_ATTR_NAME_KEY, this.defaultKey );
        if ( key == null ) return;

        // With a key, isEmpty holds exactly when the token hides on edit in the textedit or
        // htmledit renderer set.
        if ( isEmpty( token, tokenContext ) ) return;

        ArrayList<String> args = new ArrayList<String>();
        // Token arguments replace the configured ones as a whole: only when the token gives none
        // is defaultArgs used, and that list is shared rather than copied.
        SimpleProperties.loadList( token, TOKEN_ATTR_NAME_ARG, args, 2 );
        if ( args.isEmpty() ) {
            args = this.defaultArgs;
        }

        String bundle =  SimpleProperties.loadString( token, TOKEN_ATTR_NAME_BUNDLE, this.defaultBundle );
        String result;
        // Bundle "core", which is also the configured default, uses the overloads without a bundle
        // name; any other bundle name is passed as the first argument.
        if ( "core".equals( bundle ) ) {
            if ( args.isEmpty() ) {
                result = i18n.core( key );
            } else {
                result = i18n.core( key, args.toArray( new String[ args.size() ] ) );
            }
        } else {
            if ( args.isEmpty() ) {
                result = i18n.core( bundle, key );
            } else {
                result = i18n.core( bundle, key, args.toArray( new String[ args.size() ] ) );
            }
        }

        // Output is suppressed only when hide_on_error is true and the result begins with "I18N
        // ERROR: "; with hide_on_error false, such error text is printed as is.
        if ( (!SimpleProperties.loadBoolean( token, TOKEN_ATTR_NAME_HIDE_ON_ERROR, this.defaultHideOnError ))
                || (!result.startsWith( "I18N ERROR: " )) )
        {
            out.print( result );
        }
    }

    /**
     * Reports empty only in the textedit and htmledit renderer sets, and only when neither the
     * token nor the configuration gives a key, or the token hides on edit.
     */
    @Override
    public boolean isEmpty( Token token, TokenContext tokenContext ) {
        // Like render, this falls back to defaultKey when the token has no key.
        if ( SimpleProperties.loadString( token, TOKEN_ATTR_NAME_KEY, this.defaultKey ) == null
                || SimpleProperties.loadBoolean( token, TOKEN_ATTR_NAME_HIDE_ON_EDIT, this.defaultHideOnEdit ) ) {
            String rendererName = tokenContext.getTokenRendererSet().getName();
            if ( "textedit".equals( rendererName ) || "htmledit".equals( rendererName ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean validateConfiguration( Configuration config, PrintWriter errorStream ) {
        return false;
    }

    @Override
    public void setConfiguration( Configuration config ) {
        super.setConfiguration( config );
        // The bundle falls back to "core", the key to null and both hide flags to false.
        this.defaultBundle = SimpleProperties.loadString( config, TOKEN_ATTR_NAME_BUNDLE, "core" );
        this.defaultKey = SimpleProperties.loadString( config, TOKEN_ATTR_NAME_KEY, null );
        // Each call starts a fresh default argument list, so arguments from an earlier
        // configuration do not carry over.
        this.defaultArgs = new ArrayList<String>();
        SimpleProperties.loadList( config, TOKEN_ATTR_NAME_ARG, this.defaultArgs, 2 );
        this.defaultHideOnEdit = SimpleProperties.loadBoolean( config, TOKEN_ATTR_NAME_HIDE_ON_EDIT, false );
        this.defaultHideOnError = SimpleProperties.loadBoolean( config, TOKEN_ATTR_NAME_HIDE_ON_ERROR, false );
    }
}
