package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

/**
 * GwtSkin override that checks to see if the user needs to agree to the terms
 * of service before using the application. If they do, then the terms of
 * service page is displayed instead.
 */
public class GwtSkinTos extends GwtSkin {

    /**
     * Instantiates a new GWT Terms of Service enabled skin.
     * 
     * @param functionProps the function props
     * @param context the context
     * @param options the skin options
     * @param reqProps the requested skin overrides
     */
    public GwtSkinTos(Configuration functionProps, Context context, Options options, GetProperty reqProps) {
        // The parent constructor runs before the check, so the skin is fully built even when the
        // request is then redirected to the terms of service view.
        super(functionProps, context, options, reqProps);
        
        // Make sure that the user has agreed to the TOS
        SkinTos.sendRedirectToTosIfNecessary(context);
        
    }

}
