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

/**
 * Header Handler is responsible for rendering things in the header (DIV#hd).
 * 
 * This includes the banners, the UtilityNav with its search box, and the section navigation tabs.
 */
public final class Header {
    
    /**
     * Supplies the header parts and the display mode when a Header is built.
     */
    public interface Initializer {
        /** Lets the initializer add the parts of the header. */
        public void setup(Header header);
        
        /**
         * Read once in the constructor; it picks the simple or full section nav and utility nav.
         */
        public boolean isSimpleMode();
    }
    
    /** Updates the banner HTML from the given view data property. */
    private static final void updateBannerFromViewProperty(HTML banner, ViewData view, String propName) {
        // A banner that was never added is null, so its property is ignored.
        if (banner != null) {
            String htmlValue = view.getProperty(propName);
            GwtUtil.updateVisibilityAndInnerHtml(banner, htmlValue);
        }
    }
    
    
    private UtilityNav utilityNav;
    private AbstractSectNav sectNav;
    private HTML logoBanner;
    private HTML serverInfoBanner;
    private final boolean simpleMode;
    
    /** Handles rendering of HEADER (DIV#hd) */
    public Renderer renderer = new Renderer();
    
    /** Handles rendering of RS */
    public RsRenderer rsrenderer = new RsRenderer();
    
    
    /**
     * simpleMode is set before the early return because it is final and must be assigned on every
     * path.
     */
    public Header(ViewRegistry views, Initializer initer) {
        // returns early if there is no header div
        simpleMode = initer.isSimpleMode();
        // Without a "hd" div nothing is set up and no renderers are registered, so the "header",
        // "rs" and "tabs" views stay unhandled.
        if (getHeaderDiv()==null) { return; }
        
        // Setup must run before registration, since the "tabs" view is registered only if setup
        // added a section nav.
        initer.setup(this);
        registerViews(views);
    }
    
    private RootPanel getHeaderDiv() {
        return RootPanel.get("hd");
    }
    
    /**
     * Each call adds a new banner panel at the end of the header div; it assumes the "hd" div
     * exists.
     */
    public FlowPanel addBanner() {
        FlowPanel banner = new FlowPanel();
        banner.setStyleName("banner"); //$NON-NLS-1$
        getHeaderDiv().add(banner);
        return banner;
    }
    
    public void addLogoBanner() {
        FlowPanel banner = addBanner();
        logoBanner = new HTML();
        logoBanner.getElement().setId("logo-banner-top");
        banner.add(logoBanner);
    }
    
    public void addServerInfoBanner() {
        FlowPanel banner = addBanner();
        serverInfoBanner = new HTML();
        serverInfoBanner.getElement().setId("serverinfo-banner-top");
        banner.add(serverInfoBanner);
    }

    public UtilityNav addUtilityNav() {
        RootPanel headerDiv = getHeaderDiv();
        utilityNav = new UtilityNav(simpleMode);
        headerDiv.add(utilityNav);
        return utilityNav;
    }
    
    public AbstractSectNav addSectNav() {
        // Simple mode uses SimpleSectNav, otherwise SectNav; both are registered the same way.
        sectNav = simpleMode ? new SimpleSectNav() : new SectNav();
        RootPanel headerDiv = getHeaderDiv();
        headerDiv.add(sectNav);
        return sectNav;
    }
    
    /**
     * @param isCurrent whether we consider the home link to be the "current" link.
     */
    public void setHomeStyleCurrent(boolean isCurrent) {
        // Does nothing when no utility nav was added.
        if (this.utilityNav!=null) {
            utilityNav.setHomeStyleCurrent(isCurrent);
        }
    }
    
    private final void registerViews(ViewRegistry views) {
        views.register("header", renderer);
        views.register("rs", rsrenderer);
        if (this.sectNav!=null) {views.register("tabs", sectNav.renderer);}
    }
    
    public void update(ViewState state) {
        if (this.sectNav!=null) {
            sectNav.update(state);
        }
    }
    
    
    
    public class Renderer extends ViewRenderer<Widget> {
        /** 
         * Renderer of #hd and subparts. If there are html attributes of:
         * 
         *  #logo overwrite the logo banner
		 *	#serverInfo overwrite the server info banner
		 *	#extra: the extra HTML of the utility nav
		 *	#place: the name associated with the place link in topnav
		 *	#placetoken: the token associated with the place link in topnav
		 *
		 * Remaining attributes of these elements are not supported.
         */
        @Override
        public Widget render(ViewRequest request, ViewData view, Panel container) {
            // logo
            updateBannerFromViewProperty(logoBanner, view, "logo");
            // server-info
            updateBannerFromViewProperty(serverInfoBanner, view, "serverInfo");
            // usernav, topnav
            if (utilityNav==null || utilityNav.topnav==null) return null;
            // place & placetoken
            String place = view.getProperty("place");
            if (place!=null) {
                // A place given without a token links to "/home".
                String placetoken = view.getProperty("placetoken", "/home"); //$NON-NLS-1$
                utilityNav.topnav.updatePlaceLink(place, placetoken);
            }
            // start-page-url
            utilityNav.topnav.setStartPageUrl(ViewEngine.getStartPageUrl());
            // extra
            String extra = view.getProperty("extra");
            // Passes null when the view has no "extra" property.
            utilityNav.setExtraHtml(extra);
            // Updates the existing header widgets in place, so no new widget is returned.
            return null;
        };
    }
    
    public class RsRenderer extends ViewRenderer<Widget> {
        /**Renderer of RS*/
        @Override
        public Widget render(ViewRequest request, ViewData view, Panel container) {
            // Without a search box the view is only followed as a redirect, and only if it carries
            // a "url".
            if (utilityNav==null || utilityNav.search==null) { 
                // if no search box then merely redirect
                String url = view.getProperty("url");
                if (url!=null) {ViewEngine.redirect(url);}
                return null; 
            }
            utilityNav.search.render(view);
            return null;
        };
    }

}
