package com.bralatix.sdk.skin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

/**
 * Skin that checks on init whether the user must accept the Terms of Service, and redirects to
 * that view if so.
 */
public class SkinTos extends SkinCSS {

  public static final String VIEWNAME_TERMS_OF_SERVICE = "termsofservice";

  /**
   * Returns whether the current user has to be shown the Terms of Service.
   * Used by {@code sendRedirectToTosIfNecessary}.
   */
  public static boolean showTermsOfService(Context context, boolean exemptTosPage) {
    // no ToS page for self-induced (internal) requests
    if (context.isSelfInduced()) {
      return false;
    }

    User user = context.getUser();
    // No ToS page for visitors or the owner
    if (user == null || user.isVisitor() || user.isOwner()) {
      return false;
    }

    String viewType = context.getUrl().getType();

    GetProperty prefs = context.getUser().getUserPreferences(context).getProperties();
    // -1 means never accepted. Since the server default version is 0, a user with no stored
    // acceptance never matches the current version.
    int lastAcceptedVersion = SimpleProperties.loadInt(prefs, "termsofservice_accepted_version",
            -1);
    // With no stored date, 0 is used, so nextDate is just the duration after the epoch and
    // acceptance counts as expired.
    long lastAcceptedDate = SimpleProperties.loadLong(prefs, "termsofservice_accepted_date", 0);
    
    GetProperty serverprops = context.getServer().getSettings();
    int currentVersion = SimpleProperties
            .loadInt(serverprops, "termsofservice_agreement_version", 0);
    long duration = SimpleProperties
            .loadLong(serverprops, "termsofservice_agreement_duration");
    long now = context.getTodaysDate().getTime();
    // Days are converted to milliseconds, e.g. a duration of 30 gives 30 * 86,400,000 =
    // 2,592,000,000 ms added to the acceptance time. Because the factors are long, the product
    // does not overflow int.
    long nextDate = lastAcceptedDate + (duration * 1000L * 60L * 60L * 24L);

    // When called with exemptTosPage, the terms page itself is not redirected, which would
    // otherwise loop back onto itself.
    if (exemptTosPage && VIEWNAME_TERMS_OF_SERVICE.equals(viewType)) {
      return false;
    }

    // This view is exempt whatever version the user accepted.
    if ("pluginedit_server".equals(viewType)) {
      /*
       * Show the plugin editing page despite the terms of service not
       * having been accepted.
       */
      return false;
    } else if (lastAcceptedVersion == currentVersion) {
      /*
       * The current terms of service version has been accepted; only show it again once the
       * acceptance has expired.
       */
      if (now < nextDate) {
        return false;
      }
    }
    // Reached when the accepted version differs from the current one or when acceptance has
    // expired.
    return true;
  }

  public static void sendRedirectToTosIfNecessary(Context context) {
    try {
      if (showTermsOfService(context, true)) {
        String returnto = context.getOriginalUrl().toString();
        // The original URL is URL-encoded so that its own query string survives as a single
        // returnto value.
        String redirectUrl = context.getUrl().getUrlGenerator().view(VIEWNAME_TERMS_OF_SERVICE)
                + "&returnto="
                + FormUtil.encodeURL(returnto)
                + "&fb_submit=false";
        context.getResponse().sendInternalRedirect(redirectUrl);
        // This ends view processing after the internal redirect. It is not an IOException, so it
        // is not caught below and propagates to the caller.
        throw new ViewCompleteException();
      }
    } catch(IOException e) {
      Debug.logError(e, "There was a problem sending a the redirect to Terms of Service for "
              + "the user " + context.getUser());
    }   
  }

  @Override
  public void init(Context context) {
    super.init(context);
    sendRedirectToTosIfNecessary(context);
  }

}
