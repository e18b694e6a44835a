/*
 * Builds the page header inside the element with id "hd" and keeps it in step with view data. The
 * constructor creates both renderers, then stops if the page has no "hd" element. Otherwise it
 * runs the Initializer, whose calls to the add methods decide which banners and navs exist, and
 * then registers renderers with the view registry. The Renderer updates banners and the utility
 * nav from "header" view properties. The RsRenderer passes "rs" views to the utility nav's search
 * control, or redirects when there is none.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.ViewRegistry;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class Header {
  /**
   * Called once by the constructor, and only when "hd" exists, to assemble the header through the
   * add methods.
   */
  public interface Initializer {
    void setup(Header header);
  }

  /**
   * Both renderers are created before the "hd" check, so these fields are non-null even on pages
   * without a header.
   */
  public Renderer renderer;
  public RsRenderer rsrenderer;
  private UtilityNav utilityNav;
  private SectNav sectNav;
  private HTML logoBanner;
  private HTML serverInfoBanner;

  public Header(ViewRegistry views, Initializer initer) {
    renderer = new Renderer();
    rsrenderer = new RsRenderer();
    if (getHeaderDiv() == null)
      return; // no "hd" element on the page
    // The Initializer must run before registerViews, because "tabs" is registered only if it has
    // already added a section nav.
    initer.setup(this);
    registerViews(views);
  }

  /**
   * A null banner means the initializer never added it, so the property is ignored; otherwise the
   * property value, which may be null, goes to GwtUtil.
   */
  private static final void updateBannerFromViewProperty(HTML banner, ViewData view, String propName) {
    if (banner == null)
      return;
    GwtUtil.updateVisibilityAndInnerHtml(banner, view.getProperty(propName));
  }

  private RootPanel getHeaderDiv() {
    // RootPanel.get returns null when the page has no element with this id; the add methods rely
    // on it being present.
    return RootPanel.get("hd");
  }

  /**
   * Each call appends a new banner panel; pass it to addLogoBanner or addServerInfoBanner to fill
   * it.
   */
  public FlowPanel addBanner() {
    FlowPanel banner = new FlowPanel();
    banner.setStyleName("banner");
    getHeaderDiv().add(banner);
    return banner;
  }

  public void addLogoBanner(FlowPanel banner) {
    // Only the most recently added logo HTML is kept in logoBanner, so only that one is updated by
    // the Renderer.
    logoBanner = new HTML();
    logoBanner.getElement().setId("logo-banner-top");
    banner.add(logoBanner);
  }

  public void addServerInfoBanner(FlowPanel banner) {
    serverInfoBanner = new HTML();
    serverInfoBanner.getElement().setId("serverinfo-banner-top");
    banner.add(serverInfoBanner);
  }

  public UtilityNav addUtilityNav() {
    utilityNav = new UtilityNav();
    getHeaderDiv().add(utilityNav);
    return utilityNav;
  }

  public SectNav addSectNav() {
    sectNav = new SectNav();
    getHeaderDiv().add(sectNav);
    return sectNav;
  }

  public void setHomeStyleCurrent(boolean isCurrent) {
    if (utilityNav != null)
      utilityNav.setHomeStyleCurrent(isCurrent);
  }

  /**
   * "header" and "rs" are always registered; "tabs" only when a section nav exists.
   */
  private void registerViews(ViewRegistry views) {
    views.register("header", renderer);
    views.register("rs", rsrenderer);
    if (sectNav != null)
      views.register("tabs", sectNav.renderer);
  }

  public void update(ViewState state) {
    if (sectNav != null)
      sectNav.update(state);
  }

  public class RsRenderer extends ViewRenderer<Widget> {
    @Override
    public Widget render(ViewRequest request, ViewData view, Panel container) {
      // With no search control, a view carrying a "url" property triggers a redirect; with
      // neither, nothing happens.
      if (utilityNav == null || utilityNav.search == null) {
        String url = view.getProperty("url");
        if (url != null)
          ViewEngine.redirect(url);
      }
      else
        utilityNav.search.render(view);
      // The renderers return null and add nothing to the container; they only update existing
      // widgets.
      return null;
    }
  }  

  public class Renderer extends ViewRenderer<Widget> {
    @Override
    public Widget render(ViewRequest request, ViewData view, Panel container) {
      updateBannerFromViewProperty(logoBanner,view,"logo");
      updateBannerFromViewProperty(serverInfoBanner,view,"serverInfo");

      if (utilityNav != null && utilityNav.topnav != null) {
        String place = view.getProperty("place");
        if (place != null) {
          // "placetoken" defaults to "/home" when the view gives a place without a token.
          String placetoken = view.getProperty("placetoken", "/home");
          utilityNav.topnav.updatePlaceLink(place, placetoken);
        }
        // "startpage" and "extra" are passed on even when absent, so missing values reach the nav
        // as null.
        utilityNav.topnav.setStartPage(view.getProperty("startpage"));
        String extra = view.getProperty("extra");
        utilityNav.setExtraHtml(extra);
      }
      return null;
    }
  }
}
