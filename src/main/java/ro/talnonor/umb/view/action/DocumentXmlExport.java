/*
 * Offers a view action that reopens the current page under the "documentxml" skin. Display decides
 * where the action is offered: never for items or entries, and for the whole view and the tool bar
 * only when the current view's configuration name is in a fixed set. Handler answers the action
 * with a redirect. Both build their target through the static getWindowUrl, so the shown link and
 * the redirect lead to the same address.
 */
package ro.talnonor.umb.view.action;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UrlParam;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.Set;

public class DocumentXmlExport extends ViewAction {

  public DocumentXmlExport(Configuration config) {
    super(config);
  }

  /**
   * Works on a copy of the original request URL: it resets the URL type to the normal type for
   * this context, keeps the view's own parameters, then sets the skin both as a parameter and on
   * the generator that produces the final address.
   */
  public static final String getWindowUrl(Context context) {
    final TractionUrl url = context.getOriginalUrl().copy();
    UrlParam.setTypeForNormalUrl(url, UrlParam.getNormalType(url, context));
    UrlParam.stickForView(context, url);
    url.setParameter("skin", "documentxml");
    url.keepParameter("skin");
    return url.getUrlGenerator().setSkin(context, "documentxml").here();
  }

  @Override
  public ViewActionDisplay createActionDisplay(Context context) {
    return new Display(context);
  }

  @Override
  public ViewActionHandler createActionHandler(Context context) {
    return new Handler(context);
  }

  private final class Display extends AbstractViewActionDisplay {

    private Display(Context context) {
      super(context);
    }

    @Override
    public String getWindowUrl() {
      return DocumentXmlExport.getWindowUrl(context);
    }

    @Override
    public boolean showForItems() {
      return false;
    }

    @Override
    public boolean showForEntries() {
      return false;
    }

    @Override
    public boolean showForView() {
      return supportedForCurrentView();
    }

    @Override
    public int showToolMode() {
      // Uses the same view test as showForView: -1 when the view is supported, 0 otherwise.
      return supportedForCurrentView() ? -1 : 0;
    }

    // View names for which the export action is offered
    private static final Set<String> SUPPORTED_VIEW_TYPES = ImmutableSet.copyOf(new String[] {
        "rchron",
        "np",
        "home",
        "dashboard",
        "userprofile",
        "userprofile_dashboard",

        "single",
        "exactentry",
        "multi",
        "cat",
        "addcat",
        "addcatpresent",
        "remcat",
        "remcatgone",
        "updates",
        "activethreads",
        "authoredby",
        "published",
        "unpublished",
        "rejected",
        "unrejected",
        "locked",
        "unlocked",
        "attiviosearch",
        "wiki",
        "userprofile_all",
        "userprofile_discussions",
        "userprofile_feed",
        "userprofile_moderation_drafts",
        "userprofile_moderation_locked",
        "userprofile_moderation_published",
        "userprofile_moderation_rejected",
        "userprofile_unlocked",
        "userprofile_posts",
        "posts_everyone",
        "posts_following",
        "posts_mine",
        "feed",
        "feed_everyone",
        "feed_following",
        "feed_mine",
        "all_everyone",
        "all_following",
        "all_mine"
      });

    /**
     * The test is an exact, case-sensitive match of the view configuration's name, so a name not
     * in the set, or one that differs only in case, hides the action.
     */
    protected boolean supportedForCurrentView() {
      return SUPPORTED_VIEW_TYPES.contains(context.getViewAssembly().getConfiguration().getName());
    }

    /**
     * Returns null for item and entry names, since showForItems and showForEntries are always
     * false.
     */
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

  private final class Handler extends RedirectViewActionHandler {
    protected Handler(Context context) {
      super(context);
    }

    /**
     * Redirects to the address the Display shows as its window URL.
     */
    @Override
    final protected String getRedirectUrl() {
      return DocumentXmlExport.getWindowUrl(context);
    }
  }

}
