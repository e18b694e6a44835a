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
import com.bralatix.gwt.view.client.controls.LoadingIndicatorManager;

/**
 * Components shared by all layouts; the setup methods create the components and the other methods
 * use them, so setup must run first.
 */
public interface ViewComponents {

    LoadingIndicatorManager getLoadingIndicatorManager ();

    void setCommentVolume (char cvol);

    void showItemHoverOnFeedExpand (FeedRegion feed);

    void showItemHoverAtItem (ItemRegion item);

    void hideItemHover ();

    void setHomeIconStyleCurrent (boolean isCurrent);

    void setupLiveRegionUpdater ();

    void setupEntryManager ();

    void setupActionManager ();

    void setupLabelAndTasksManager ();

    void setupExpandManager ();

    void setupCommentManager ();

    void setupClipboardManager ();

    void setupFeedManager ();

    void setupHelpManager ();

    void setupUserCardDialog ();

    void setupItemHover ();

    void setupFileDrop ();

    void setupLoadingIndicator ();

    void setupHeader (Header.Initializer initer);

    void setupViewportEvents ();

    void setupInlineComments ();

    void setupFormManager (FieldFactorySet fieldFactories);

    void setupCustomizeDialogJavascript ();

    void setupPersonalDrafts ();

    void setupSubscriptions ();

    void setupCalendarManager ();

    void setupImageManager ();

    void setupFolderManager ();


    /**
     * Calls update on the header along with any other modules that need to be
     * updated directly by traction.view. This does NOT include ViewState
     * listeners and the like, which get updated automatically. Only call this
     * when necessary, --just setting state should not be sufficient to cause
     * this to be called.
     */
    void updateHeader (ViewState vs);


    /*
     * common tasks across the different layouts that can be called more or less
     * uniformally to work across different layouts so they don't need to branch
     * on the skin at all
     */

    /**
     * Get the central body column display to which the contents of views are
     * rendered.
     */
    BodyColumn getBodyColumn ();

    /**
     * Get the feed manager in charge of displaying feeds
     */
    FeedManager getFeedManager ();

    /**
     * Get the list manager.
     */
    ListManager getListManager ();

    /**
     * Get the action manager.
     */
    ActionManager getActionManager();

    /**
     * Get the calendar manager.
     */
    CalendarManager getCalendarManager();

    /**
     * Get the entry manager.
     */
    EntryManager getEntryManager();

}
