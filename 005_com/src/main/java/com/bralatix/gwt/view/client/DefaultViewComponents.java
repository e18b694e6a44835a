/*
 * Holds the client-wide UI components and builds each one through its setup methods, which an
 * initializer such as Main's Proteus calls once at startup in a chosen order. Most setup methods
 * store a new manager in a field. The others only trigger static initialization elsewhere, such as
 * live region updates, viewport events, inline comments, forms, drafts and subscriptions, and keep
 * nothing. The show, hide and update methods then forward to the stored objects, so they depend on
 * the matching setup having run. The loading and header calls dereference their fields directly,
 * while comment volume, item hover and the home icon do nothing while their component is still
 * null.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.regions.client.ItemRegion;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.live.LiveRegionUpdater;
import com.bralatix.gwt.view.client.controls.ActionManager;
import com.bralatix.gwt.view.client.controls.BodyColumn;
import com.bralatix.gwt.view.client.controls.CalendarManager;
import com.bralatix.gwt.view.client.controls.ClipboardManager;
import com.bralatix.gwt.view.client.controls.CommentManager;
import com.bralatix.gwt.view.client.controls.EntryManager;
import com.bralatix.gwt.view.client.controls.ExpandManager;
import com.bralatix.gwt.view.client.controls.FeedManager;
import com.bralatix.gwt.view.client.controls.FolderManager;
import com.bralatix.gwt.view.client.controls.Header;
import com.bralatix.gwt.view.client.controls.HelpManager;
import com.bralatix.gwt.view.client.controls.ImageManager;
import com.bralatix.gwt.view.client.controls.ItemHover;
import com.bralatix.gwt.view.client.controls.LabelManager;
import com.bralatix.gwt.view.client.controls.ListManager;
import com.bralatix.gwt.view.client.controls.Loading;
import com.bralatix.gwt.view.client.controls.UserHoverManager;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.edit.InlineComment;
import com.bralatix.gwt.view.client.edit.ProteusInlineCommentHandler;
import com.bralatix.gwt.view.client.view.PersonalDrafts;
import com.bralatix.gwt.view.client.view.Subscriptions;
import com.tractionsoftware.gwt.user.client.Viewport;

public class DefaultViewComponents implements ViewComponents {

  /**
   * Registry handed to the header and the user hover manager when they are built.
   */
  private ViewRegistry views;
  
  public Header header;
  public BodyColumn body;

  /**
   * Private, so callers reach the indicator only through the four loading methods; it stays null
   * until setupLoadingIndicator runs.
   */
  private Loading loading;

  public FileDropEnabler filedrop;
  
  public UserHoverManager userHovers;
  public ClipboardManager clipManager;
  public FeedManager feedManager;
  /**
   * Private and reached only through setCommentVolume, which skips the call until
   * setupCommentManager has run.
   */
  private CommentManager commentManager;
  public ExpandManager expandManager;
  public LabelManager labelManager;
  public ActionManager actionManager;
  public EntryManager entryManager;
  public ItemHover itemhover;
  public CalendarManager calendarManager;
  public ImageManager imageManager;
  public HelpManager helpManager;
  public FolderManager folderManager;
  
  public DefaultViewComponents(ViewRegistry views) {
    this.views = views;
  }
  
  /**
   * Unlike the hover and comment methods there is no null check here, so every loading method
   * needs setupLoadingIndicator to have run first.
   */
  public void showLoading() {
    this.loading.show();
  }

  public void hideLoading() {
    this.loading.hide();
  }

  public void setLoadingEnabled(boolean enabled) {
    this.loading.setEnabled(enabled);
  }

  public void showLoadingSlow() {
    this.loading.showSlow();
  }

  public void setCommentVolume(char cvol) {
    if (this.commentManager != null) {
      this.commentManager.setCommentVolume(cvol);
    }
  }

  public final void showItemHoverOnFeedExpand(FeedRegion feed) {
    if (this.itemhover != null) {
      this.itemhover.onFeedExpand(feed);
    }
  }

  public final void showItemHoverAtItem(ItemRegion item) {
    if (this.itemhover != null) {
      // Positions the hover against the inner body element of the body column, so the body field
      // must be set before an item hover is shown.
      this.itemhover.showAtItem(item, this.body.body);
    }
  }

  public final void hideItemHover() {
    if (this.itemhover != null) {
      this.itemhover.setVisible(false);
    }
  }

  public void setHomeIconStyleCurrent(boolean isCurrent) {
    if (this.header != null) {
      this.header.setHomeStyleCurrent(isCurrent);
    }
  }

  public void setupLiveRegionUpdater() {
    LiveRegionUpdater.start();
  }

  public void setupEntryManager() {
    this.entryManager = new EntryManager();
  }
  
  public void setupActionManager() {
    this.actionManager = new ActionManager();
  }
  
  public void setupLabelAndTasksManager() {
    this.labelManager = new LabelManager();
  }

  public void setupExpandManager() {
    this.expandManager = new ExpandManager();
  }
  
  public void setupCommentManager() {
    this.commentManager = new CommentManager();
  }

  public void setupClipboardManager() {
    this.clipManager = new ClipboardManager();
  }

  public void setupFeedManager() {
    this.feedManager = new FeedManager();
  }

  public void setupHelpManager() {
    this.helpManager = new HelpManager();
  }

  public void setupUserCardDialog() {
    this.userHovers = new UserHoverManager(this.views);
  }

  public void setupItemHover() {
    this.itemhover = new ItemHover();
  }

  public void setupFileDrop() {
    // Keeps the shared FileDropEnabler instance and sets the static FormManager flag, so form code
    // that reads the flag after this call sees file drop as supported.
    this.filedrop = FileDropEnabler.getInstance();
    FormManager.isFileDropSupported = true;
  }
  
  public void setupLoadingIndicator() {
    this.loading = new Loading();
  }

  public void setupHeader(Header.Initializer initer) {
    // Takes the registry plus an initializer; Main passes its Proteus object here, and that
    // object's setup(Header) adds the banners and navigation.
    this.header = new Header(this.views, initer);
  }

  public void setupViewportEvents() {
    // The result is discarded; the call only makes sure the Viewport singleton exists.
    Viewport.get(); // activate
  }

  /**
   * Setup inline comments
   */
  public void setupInlineComments() {
    InlineComment
        .setup(new ProteusInlineCommentHandler());
  }
  
  public void setupFormManager(FieldFactorySet fieldFactories) {
    FormManager.init(fieldFactories);
  }
  
  public void setupCustomizeDialogJavascript() {
    CustomizeDialog.setupJavascript();
  }
  
  public void setupPersonalDrafts() {
    PersonalDrafts.init();
  }
  
  public void setupSubscriptions() {
    Subscriptions.setupSubscriptionsJavascript();
    Subscriptions.init();
  }
  
  public void setupCalendarManager() {
    this.calendarManager = new CalendarManager();
  }

  public void setupImageManager() {
    this.imageManager = new ImageManager();
  }
  
  public void setupFolderManager() {
    this.folderManager = new FolderManager();
  }

  public void updateHeader(ViewState state) {
    // The header is dereferenced directly, so setupHeader must have run first.
    this.header.update(state);
  }
  
  public BodyColumn getBodyColumn() {
    return this.body;
  }

  public FeedManager getFeedManager() {
    return this.feedManager;
  }

  public ListManager getListManager() {
    // Delegates to the feed manager because there is no separate list manager field, so
    // setupFeedManager must have run first.
    return this.feedManager.getListManager();
  }
  
  public ActionManager getActionManager() {
    return this.actionManager;
  }

  public CalendarManager getCalendarManager() {
    return this.calendarManager;
  }

  public EntryManager getEntryManager() {
    return this.entryManager;
  }

}
