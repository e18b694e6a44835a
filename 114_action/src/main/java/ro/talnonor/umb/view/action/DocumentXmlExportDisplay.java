/*
 * Decides whether the export action appears and builds its target address. Both the view and tool
 * flags depend on one check: whether the current view configuration's name is in a fixed list. The
 * static URL builder is shared with the handler, so the link and the redirect lead to the same
 * address.
 */
package ro.talnonor.umb.view.action;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UrlParam;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.Arrays;
import java.util.List;

class DocumentXmlExportDisplay extends ViewActionDisplay {

  public String getWindowUrl() {
    return getWindowUrl(context);
  }

  /**
   * Starts from the request's original URL and sets the documentxml skin both as a kept parameter
   * and on the generator before producing the address.
   */
  public static final String getWindowUrl(Context context) {
    TractionUrl url = context.getOriginalUrl().copy();
    UrlParam.setTypeForNormalUrl(url, UrlParam.getNormalType(url, context));
    UrlParam.stickForView(context, url);
    url.setParameter("skin", "documentxml");
    url.keepParameter("skin");
    return url.getUrlGenerator().setSkin("documentxml").here();
  }

  public boolean showForItems() {
    return false;
  }

  public boolean showForEntries() {
    return false;
  }

  public boolean showForView() {
    return supportedForCurrentView();
  }

  public int showToolMode() {
    // Gives -1 for a listed view name and 0 otherwise, so it agrees with showForView.
    return supportedForCurrentView() ? -1
        : 0;
  }

  /**
   * Matching uses exact, case-sensitive string equality: "wiki" matches, "Wiki" does not.
   */
  private static final List SUPPORTED_VIEW_TYPES = Arrays.asList(new String[] {
      "rchron", "np", "home", "dashboard", 
      "userprofile", "userprofile_dashboard",
      "single",
      "exactentry", "multi",
      "cat", "addcat", "addcatpresent", "remcat", "remcatgone",
      "updates", "activethreads", "authoredby",
      "published", "unpublished", "rejected",
      "unrejected",
      "locked", "unlocked",
      "attiviosearch",
      "wiki", 
      "userprofile_all", "userprofile_discussions", "userprofile_feed", 
      "userprofile_moderation_drafts", "userprofile_moderation_locked", 
      "userprofile_moderation_published", "userprofile_moderation_rejected",
      "userprofile_unlocked", "userprofile_posts", 

      "posts_everyone","posts_following","posts_mine",
      "feed","feed_everyone","feed_following","feed_mine",
      "all_everyone","all_following","all_mine"
  });

  /**
   * The list holds no null, so a missing configuration name yields false.
   */
  protected boolean supportedForCurrentView() {
    return SUPPORTED_VIEW_TYPES.contains(context
        .getViewAssembly().getConfiguration().getName());
  }

  public String getItemDisplayName() {
    return null;
  }

  public String getEntryDisplayName() {
    return null;
  }

  public String getViewDisplayName() {
    return "Document XML Export";
  }

  public String getToolDisplayName() {
    return "Document XML Export";
  }
}
