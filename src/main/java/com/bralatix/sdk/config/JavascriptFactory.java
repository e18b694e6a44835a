package com.bralatix.sdk.config;

import com.bralatix.sdk.Context;

import java.util.function.Consumer;

/**
 * A factory to manage the javascript created from the XM structured data
 * definitions on the server.
 *
 */
public interface JavascriptFactory
{
    /**
     * Return the target for the specified widget.
     *
     * @param widgetName the name of the widget
     *
     * @return the target for the specified widget
     */
    String widgetToTarget(String widgetName);

    /**
     * Registers javascript with the javascript factory.  That javascript will get
     * compiled the next time compilation takes place.
     *
     * @param scriptOriginName the name of the script that controls where scripts 
     * are compiled to
     * @param callback a callback that is passed a string during registration
     * 
     * @return the path of the individual script relative to its scriptOriginName
     */
    String registerJavascript(String scriptOriginName, Consumer<String> callback);

    /**
     * Includes a raw string of text as a block of StyleSheet stylesheets, which
     * can be reloaded for temporary changes if desired.
     *
     * @param context context under which the stylesheet will be included
     * @param stylesheet the stylesheet code to include
     * @param onSuccess called when the stylesheet was included
     * @param onError called when the stylesheet could not be included
     */
    void includeStylesheet(Context context, String stylesheet, Consumer<String> onSuccess, Consumer<String> onError);
}
