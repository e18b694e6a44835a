package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

/**
 * Skin override that check the user's acknowledgement of the current service
 * agreement and show the terms of service agreement view if they have not
 * accepted the agreement.
 */
public class SkinTos extends SkinCSS {

    public static final String VIEWNAME_TERMS_OF_SERVICE = "termsofservice";
    
    /**
     * Determines if showing the <code>TERMS_OF_SERVICE</code> view if the user
     * must confirm the current terms of service agreement.
     * 
     * <p>
     * The terms of service agreement are shown for any of the 3 following
     * situations:
     * 
     * <ul>
     * <li>The current agreement version is newer than the agreement version
     * accepted by the current user</li>
     * <li>The current terms of service agreement duration has passed since the
     * user last accepted the agreement</li>
     * <li>The user has never accepted an agreement</li>
     * </ul>
     * 
     * </p>
     * 
     * @param context the context
     * @param exemptTosPage if true, this method will return false when the
     *            current view is on, or related to the terms of service
     *            "termsofservice" view
     * 
     * @return true if the <code>TERMS_OF_SERVICE</code> view should be shown,
     *         otherwise false
     * 
     */
    public static boolean showTermsOfService(Context context, boolean exemptTosPage) {
        // Self-induced requests never show the TOS
        boolean isSelfInduced = context.isSelfInduced();
        // Self-induced requests return before the user or settings are read.
        if (isSelfInduced) {
            return false;
        }

        // Skip the TOS check for the owner or for unlogged in
        // visitors/anonymous people
        User user = context.getUser();
        // Owners, visitors and requests with no user are never asked to accept, whatever the
        // stored versions say.
        if (user == null || user.isVisitor() || user.isOwner()) {
            return false;
        }

        String webtype = context.getUrl().getType();
        GetProperty userPrefsProps = context.getUser().getUserPreferences(context).getProperties();
        int usedTosAgreementVersion = SimpleProperties.loadInt(userPrefsProps, "termsofservice_accepted_version", -1);
        long usedTosAgreementDate = SimpleProperties.loadLong(userPrefsProps, "termsofservice_accepted_date", 0L);

        // Check terms of service agreement version in user settings, and show
        // the agreement whenever the agreement version is different
        GetProperty serverprops = context.getServer().getSettings();
        // The server version defaults to 0 while a user with no stored version reads -1, so a user
        // who never accepted never matches and is always shown the terms.
        int tocAgreementVersion = SimpleProperties.loadInt(serverprops, "termsofservice_agreement_version", 0);
        long tosAgreementDelayDays = SimpleProperties.loadLong(serverprops, "termsofservice_agreement_duration");
        long today = context.getTodaysDate().getTime();
        // Days become milliseconds, so a duration of 30 adds 2,592,000,000 ms to the accepted
        // date; with no acceptance the date is 0 and the deadline is measured from the epoch.
        long reacceptByDate = usedTosAgreementDate + (tosAgreementDelayDays * 1000 * 60 * 60 * 24);// days to milliseconds

        // Only the redirect path exempts the terms view itself, which keeps the redirect from
        // looping back onto the page it sends the user to.
        if (exemptTosPage && VIEWNAME_TERMS_OF_SERVICE.equals(webtype)) {
            // Do nothing if the view is the TOS
            return false;

        } else if ("pluginedit_server".equals(webtype)) {
            // Do nothing if the view is one where the TOS does not need to be
            // shown
            return false;

        } else if (usedTosAgreementVersion == tocAgreementVersion && today < reacceptByDate) {
            // Do nothing if no reason to check further TOS still accepted
            return false;

        } else {
            // Show the TOS if not seen before or not accepted by user
            return true;

        }
    }

    /**
     * Performs a server-side redirect to the "termsofservice" view if the user
     * must agree to the terms of service before using the application.
     * 
     * @param context the context for the current request
     * @see #showTermsOfService(Context, boolean)
     */
    public static void sendRedirectToTosIfNecessary(Context context) {
        // A skin made without a request (the one the configuration loading makes, or a generic
        // one) has no user to check.
        if (context == null) {
            return;
        }
        try {
            if (showTermsOfService(context, true)) {
                // Show the TOS if not seen before or not accepted by user
                String returnToUrl = context.getOriginalUrl().toString();

                // The original URL is encoded into the returnto parameter so the user can be sent
                // back after accepting.
                String tosUrl = ((context.getUrl()).getUrlGenerator())
                        .view(VIEWNAME_TERMS_OF_SERVICE)
                        + "&returnto=" + UrlUtil.getUrlEncoding(returnToUrl) + "&fb_submit=false";

                context.getResponse().sendInternalRedirect(tosUrl);
                // Ending the view after the internal redirect stops the original page from
                // rendering as well.
                throw new ViewCompleteException();
            }
        } catch (IOException e) {
            // A failed redirect is only logged, so the original view goes on rendering without the
            // terms being shown.
            Debug.logError(e, "There was a problem sending a the redirect to Terms of Service for the user " + context.getUser());
        }
    }

    /**
     * Instantiates a new terms of service skin.
     * 
     * @param functionProps the function props
     * @param context the context
     * @param options the options
     * @param reqProps the skin property overrides
     */
    public SkinTos(Configuration functionProps, Context context, Options options, GetProperty reqProps) {
        // The redirect check runs after the parent constructor on every construction of this skin.
        super(functionProps, context, options, reqProps);
        
        // Show the TOS if not seen before or not accepted by user
        sendRedirectToTosIfNecessary(context);
    }
}
