/*
 * Holds the client's UI components and managers and creates each one on demand through its setup
 * methods. Main's initializer calls those methods in a fixed order during startup. Until a
 * component's setup method has run, its field is null. The delegating methods guard against that
 * only for the item hover, header and comment manager. Most setup methods store a new instance;
 * the others start or initialise static services, whose state is shared beyond this object.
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
import com.bralatix.gwt.view.client.controls.DefaultLoadingIndicatorManager;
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
import com.bralatix.gwt.view.client.controls.LoadingIndicatorManager;
import com.bralatix.gwt.view.client.controls.UserHoverManager;
import com.bralatix.gwt.view.client.customize.CustomizeDialog;
import com.bralatix.gwt.view.client.edit.InlineComment;
import com.bralatix.gwt.view.client.edit.ProteusInlineCommentHandler;
import com.bralatix.gwt.view.client.view.PersonalDrafts;
import com.bralatix.gwt.view.client.view.Subscriptions;
import com.tractionsoftware.gwt.user.client.Viewport;

public class DefaultViewComponents implements ViewComponents
{
    /**
     * The view registry is handed to both the user hover manager and the header when they are
     * created.
     */
    private final ViewRegistry views;

    public DefaultViewComponents(ViewRegistry views)
    {
        this.views = views;
    }

    /**
     * Each component field stays null until its matching setup method runs; the public ones can be
     * read or replaced without going through the getters.
     */
    public Header header;
    public BodyColumn body;
    /**
     * Reachable only through getLoadingIndicatorManager, which returns null before
     * setupLoadingIndicator; DisableLoadingCallback dereferences that result directly.
     */
    private LoadingIndicatorManager loading;

    public FileDropEnabler filedrop;
    public UserHoverManager userHovers;
    public ClipboardManager clipManager;
    public FeedManager feedManager;
    /**
     * Private, so setCommentVolume is the only way to reach it, and that call quietly does nothing
     * before setupCommentManager.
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


    @Override
    public LoadingIndicatorManager getLoadingIndicatorManager()
    {
        return loading;
    }

    @Override
    public void setCommentVolume(char cvol)
    {
        if (commentManager != null)
            commentManager.setCommentVolume(cvol);
    }

    @Override
    public final void showItemHoverOnFeedExpand(FeedRegion feed)
    {
        if (itemhover != null)
            itemhover.onFeedExpand(feed);
    }

    @Override
    public final void showItemHoverAtItem(ItemRegion item)
    {
        // Positions the hover against the body column's inner widget, so body must be non-null
        // whenever an item hover exists.
        if (itemhover != null)
            itemhover.showAtItem(item, body.body);
    }

    @Override
    public final void hideItemHover()
    {
        if (itemhover != null)
            itemhover.setVisible(false);
    }

    @Override
    public void setHomeIconStyleCurrent(boolean isCurrent)
    {
        // Without a header, such as before setupHeader, the home icon style change is ignored.
        if (header != null)
            header.setHomeStyleCurrent(isCurrent);
    }

    @Override
    public void setupLiveRegionUpdater()
    {
        LiveRegionUpdater.start();
    }

    @Override
    public void setupEntryManager()
    {
        // Like the other setup methods that build a manager, calling it again replaces the earlier
        // instance and drops any state it held.
        this.entryManager = new EntryManager();
    }


    @Override
    public void setupActionManager()
    {
        this.actionManager = new ActionManager();
    }

    @Override
    public void setupLabelAndTasksManager()
    {
        this.labelManager = new LabelManager();
    }

    @Override
    public void setupExpandManager()
    {
        this.expandManager = new ExpandManager();
    }

    @Override
    public void setupCommentManager()
    {
        this.commentManager = new CommentManager();
    }

    @Override
    public void setupClipboardManager()
    {
        this.clipManager = new ClipboardManager();
    }

    @Override
    public void setupFeedManager()
    {
        this.feedManager = new FeedManager();
    }

    @Override
    public void setupHelpManager()
    {
        this.helpManager = new HelpManager();
    }

    @Override
    public void setupUserCardDialog()
    {
        this.userHovers = new UserHoverManager(views);
    }

    @Override
    public void setupItemHover()
    {
        this.itemhover = new ItemHover();
    }

    @Override
    public void setupFileDrop()
    {
        // Uses the shared enabler instance rather than a new one, so repeated setup keeps the same
        // object.
        this.filedrop = FileDropEnabler.getInstance();

        // A static flag read by all form code; it is set only here and is never reset to false.
        FormManager.isFileDropSupported = true;
    }

    @Override
    public void setupLoadingIndicator()
    {
        this.loading = DefaultLoadingIndicatorManager.createDefault();
    }

    @Override
    public void setupHeader(Header.Initializer initer)
    {
        // The header receives both the view registry and the initializer, here Main's Proteus
        // instance.
        this.header = new Header(views, initer);
    }

    @Override
    public void setupViewportEvents()
    {
        Viewport.get(); // automatically sets up the viewport handlers
    }

    @Override
    public void setupInlineComments()
    {
        InlineComment.setup(new ProteusInlineCommentHandler());
    }

    @Override
    public void setupFormManager(FieldFactorySet fieldFactories)
    {
        // Form field factories are registered statically, so they apply to every form, not just
        // this component set.
        FormManager.init(fieldFactories);
    }

    @Override
    public void setupCustomizeDialogJavascript()
    {
        CustomizeDialog.setupJavascript();
    }

    @Override
    public void setupPersonalDrafts()
    {
        PersonalDrafts.init();
    }

    @Override
    public void setupSubscriptions()
    {
        Subscriptions.setupSubscriptionsJavascript();
        Subscriptions.init();
    }

    @Override
    public void setupCalendarManager()
    {
        this.calendarManager = new CalendarManager();
    }

    @Override
    public void setupImageManager()
    {
        this.imageManager = new ImageManager();
    }

    @Override
    public void setupFolderManager ()
    {
        this.folderManager = new FolderManager ();
    }

    @Override
    public void updateHeader(ViewState state)
    {
        // if this is called before setup header, this will be NPE
        header.update(state);
    }

    @Override
    public BodyColumn getBodyColumn()
    {
        return body;
    }

    @Override
    public FeedManager getFeedManager()
    {
        return feedManager;
    }

    @Override
    public ListManager getListManager()
    {
        // Delegates to the feed manager with no null check, so calling this before
        // setupFeedManager throws a NullPointerException.
        return feedManager.getListManager();
    }

    @Override
    public ActionManager getActionManager()
    {
        return actionManager;
    }

    @Override
    public CalendarManager getCalendarManager()
    {
        return calendarManager;
    }

    @Override
    public EntryManager getEntryManager()
    {
        return entryManager;
    }

}
