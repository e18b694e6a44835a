/*
 * Contract for the object that builds and holds the core interface components, giving access to
 * some of them without statics. The setup methods are meant to run once at startup, and the show,
 * hide, update and accessor methods act on what those setup calls created.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.controls.ActionManager;
import com.bralatix.gwt.view.client.controls.BodyColumn;
import com.bralatix.gwt.view.client.controls.CalendarManager;
import com.bralatix.gwt.view.client.controls.EntryManager;
import com.bralatix.gwt.view.client.controls.FeedManager;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.ListManager;

/**
 * Interface for class that sets up the core components
 * of the GWT interface.  And access to a few of those
 * elements, like the bodycolumn, so you never need to
 * directly access it as a static.
 * 
 */
public interface ViewComponents {

  public void showLoading();
  public void hideLoading();
  public void setLoadingEnabled(boolean enabled);
  public void showLoadingSlow();

  /**
   * In DefaultViewComponents this call is ignored until the comment manager exists; likewise the
   * item hover calls below do nothing before setupItemHover.
   */
  public void setCommentVolume(char cvol);
  
  public void showItemHoverOnFeedExpand(FeedRegion feed);
  public void showItemHoverAtItem(ItemRegion item);
  public void hideItemHover();

  public void setHomeIconStyleCurrent(boolean isCurrent);

  
  //
  // static initialization
  //
  
  public void setupLiveRegionUpdater();
  public void setupEntryManager();
  public void setupActionManager();
  public void setupLabelAndTasksManager();
  public void setupExpandManager();
  public void setupCommentManager();
  public void setupClipboardManager();
  public void setupFeedManager();
  public void setupHelpManager();
  public void setupUserCardDialog();
  public void setupItemHover();
  public void setupFileDrop();
  public void setupLoadingIndicator();
  /**
   * The initializer supplies the header layout; Main passes its Proteus object, whose
   * setup(Header) adds the banners and navigation.
   */
  public void setupHeader(Header.Initializer initer);
  public void setupViewportEvents();
  public void setupInlineComments();
  public void setupFormManager(FieldFactorySet fieldFactories);
  public void setupCustomizeDialogJavascript();
  public void setupPersonalDrafts();
  public void setupSubscriptions();
  public void setupCalendarManager();
  public void setupImageManager();
  public void setupFolderManager();

  /**
   * Needs setupHeader to have run in DefaultViewComponents, which calls the header without a null
   * check.
   */
  public void updateHeader(ViewState state);


  //
  // Accessors
  //

  public BodyColumn getBodyColumn();
  public FeedManager getFeedManager();
  /**
   * DefaultViewComponents takes this from the feed manager rather than from a field of its own.
   */
  public ListManager getListManager();
  public ActionManager getActionManager();
  public CalendarManager getCalendarManager();
  public EntryManager getEntryManager();

}
