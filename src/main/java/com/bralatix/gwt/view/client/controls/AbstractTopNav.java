/*
 * Builds a top navigation bar of hyperlinks and leaves it to subclasses, through addLinkItem, to
 * place each link into the wrapped panel. Subclasses call addHome to create the start and home
 * links, and addSpace to create the place link. The setters assume those links already exist, so
 * calling them first fails on a null field. The place link follows project changes through a
 * handler that addSpace registers on the global event bus.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.event.ProjectChangeEvent;
import com.bralatix.gwt.view.client.event.ProjectChangeHandler;

/**
 * The top navigation widget.
 */
public abstract class AbstractTopNav<T extends ComplexPanel> extends
      Composite {

   /**
    * @return History token for linking to the start page with the given
    *         rapid selector.
    */
   public static final String getStartpageToken(String rs) {
      // With rs "abc" the result is "/home&rs=abc"; a null rs gives "/home&rs=null".
      return DEFAULT_HISTORY_TOKEN + "&rs=" + rs;
   }

   /** The default history token */
   public static final String DEFAULT_HISTORY_TOKEN = "/home";

   protected InlineHyperlink startlink, homelink, placelink;
   /**
    * The panel wrapped by this composite; addLinkItem implementations receive each new link to put
    * into it.
    */
   protected final T container;;

   public AbstractTopNav(T container) {
      this.container = container;
      initWidget(container);
      getElement().setId("loc");
   }

   public void setStartPageRapidSelector(String rs) {
      startlink.setTargetHistoryToken(getStartpageToken(rs));
      // The token is still set when rs is null; the link is only hidden.
      startlink.setVisible(rs != null);
   }

   public void setStartPageUrl(String url) {
      // A blank url restores the default token and hides the link; otherwise the url is turned
      // into a history token through ViewState.
      if (GwtUtil.isBlank(url)) {
         startlink.setTargetHistoryToken(DEFAULT_HISTORY_TOKEN);
         startlink.setVisible(false);
      } else {
         startlink.setTargetHistoryToken(ViewState.fromUrl(url)
               .toHistoryToken());
         startlink.setVisible(true);
      }
   }

   public void addHome() {
      startlink = addHyperlink("loc-start loc-icon",
            i18n.core.startpage_textbox_label(), null, getStartpageToken(""));
      // Starts hidden with an empty selector until setStartPageRapidSelector or setStartPageUrl
      // shows it.
      startlink.setVisible(false);
      homelink = addHyperlink("loc-home loc-icon", i18n.core.viewname_home(),
            i18n.core.gwtctrl_topnav_home_link_title(), DEFAULT_HISTORY_TOKEN);
   }

   public final void addSpace() {
      placelink = this.addHyperlink("loc-place", "", null, DEFAULT_HISTORY_TOKEN);
      // Each call adds another registration of the same handler.
      Global.events.addHandler(ProjectChangeEvent.getType(),
            projectChangeHandler);
   }

   public void updatePlaceLink(String html, String historyToken) {
      placelink.setHTML(html);
      placelink.setTargetHistoryToken(historyToken);
   }

   public void setHomeStyleCurrent(boolean current) {
      // homelink is null until addHome runs; the style is toggled on the link's parent item, not
      // the link itself.
      if (homelink != null)
         ElementPanel.toggleStyleName(homelink.getParent(), "current", current);
   }

   protected final InlineHyperlink addHyperlink(String styleName, String linkText,
         String titleText, String historyToken) {
      // The true flag makes the text render as HTML, so markup in linkText is not escaped.
      InlineHyperlink link = new InlineHyperlink("<i></i><span>" + linkText + "</span>", true,
            historyToken);
      if (titleText != null)
         link.getElement().setAttribute("title", titleText);
      addLinkItem(styleName, link);
      return link;
   }

   protected abstract void addLinkItem(String styleName, InlineHyperlink link);

   private final void updatePlaceLink(Project proj) {
      if (proj == null) {
         placelink.setHTML(i18n.core.All_Projects());
         placelink.setTargetHistoryToken(DEFAULT_HISTORY_TOKEN);
      } else {
         // setText shows the project name literally; for id 42 the token becomes "/np&proj=42".
         placelink.setText(proj.getDisplayName());
         placelink
               .setTargetHistoryToken("/np&proj=" + proj.getId());
      }
   }

   private final ProjectChangeHandler projectChangeHandler = new ProjectChangeHandler() {
      @Override
      public void onProjectChange(ProjectChangeEvent event) {
         updatePlaceLink(event.getProject());
      }
   };
}
