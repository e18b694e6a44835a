package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.regions.client.EntryRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.event.NavigationStartEvent;
import com.bralatix.gwt.traction.client.event.NavigationStartHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.rpc.AutoRefreshManager;
import com.bralatix.gwt.traction.client.ui.WindowScrollWatcher;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.StatusForm;
import com.bralatix.gwt.view.client.controls.StatusFormController;
import com.bralatix.gwt.view.client.controls.StatusReplyForm;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;
import com.tractionsoftware.gwt.user.client.Viewport;
import com.tractionsoftware.gwt.user.client.animation.ColorAnimation;
import com.tractionsoftware.gwt.user.client.util.RgbaColor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * LiveBlog - this is a status panel + timer that can refresh itself as desired
 */
public class LiveBlog extends AbstractLiveBlog implements
        WindowScrollWatcher.Handler {

    private ArrayList<LiveBlogEntry> entries = new ArrayList<LiveBlogEntry>();
    private HashMap<String, StatusReplyForm> replies = new HashMap<String, StatusReplyForm>();

    private String windowTitle;
    private ViewState refreshState;
    private Refresher refresher;
    private int refreshSeconds;

    private int maxVisible = 10;
    private int nextMaxVisible = 10;
    private String entryType;
    private String contextFqid;
    private String avatar;
    private String button = i18n.core.gwtrpc_status_post_update_link_text();
    private boolean isMoreOnScrollSupported = false;
    private ReplyHandler replyHandler;
    private boolean isPostError = false;
    private HandlerRegistration focusRegistration = null;
    private Timer markReadTimer = null;
    private AutoRefreshManager.Mode autoRefreshMode = AutoRefreshManager.Mode.UPDATE_IMMEDIATELY;

    // background colors for unread and read entries, and the delays before
    // entries get marked as read
    private static final String COLOR_UNREAD = "#ffc";
    private static final String COLOR_NORMAL = "#fff";
    private static final int NORMAL_READ_DELAY = 2500;
    private static final int ONFOCUS_READ_DELAY = 1000 * 5;

    private static final int ANIMATION_DURATION = 1500 * 5 / 3;

    /**
     * this is simple a class to manage refreshing the liveblog
     * 
     */
    private final class Refresher implements Scheduler.RepeatingCommand,
            NavigationStartHandler {

        private HandlerRegistration reg;
        private boolean inProgress = false;

        /**
         * turn this refresher on/off
         * 
         * @param enabled
         */
        public void setEnabled(boolean enabled) {
            if (enabled != isEnabled()) {
                if (enabled) {
                    // kick off a timer to refresh
                    Scheduler.get().scheduleFixedDelay(refresher,
                            refreshSeconds * 1000);

                    // watch for when the page is navigated away, so that it won't
                    // try and keep going
                    reg = Global.events.addHandler(NavigationStartEvent.getType(), this);

                } else {
                    if (reg != null) {

                        reg.removeHandler();
                        reg = null;
                    }
                }
            }
        }

        private boolean isEnabled() {
            return reg != null;
        }

        /**
         * navigation is starting from within the tab, so we need to shut down
         */
        public void onNavigationStart(NavigationStartEvent event) {

            // turn off the refresh timer
            setEnabled(false);

            // call destroy to free up any references
            destroy();
        }

        /**
         * @see com.google.gwt.core.client.Scheduler.RepeatingCommand#execute()
         */
        public boolean execute() {
            if (isEnabled()) {
                refresh(false);
            }
            return isEnabled();
        }

        /**
         * refresh the liveblog, like a timer would (except this does it
         * out-of-cycle)
         * 
         * @param forced
         *            ignore whether or not we are enabled
         */
        public void refresh(boolean forced) {
            refresh(forced, maxVisible);
        }

        public void refresh(boolean forced, int markReadAfterIndex) {
            if (!inProgress) {

                inProgress = true;

                // set the number of items we expect
                refreshState.setParameter("max_",String.valueOf(nextMaxVisible));

                ViewRequest request = ViewRequest.createInstanceForOtherRequest(refreshState);

                final ViewServiceAsync view = ViewServiceFactory.getViewService();
                view.get(request, new AsyncCallback<ViewData>() {

                    /**
                     * this was successful, so make sure it wasn't stopped
                     * inbetween and if it wasn't, sync() on this data
                     * 
                     * @see com.google.gwt.user.client.rpc.AsyncCallback#onSuccess(java.lang.Object)
                     */
                    public void onSuccess(ViewData view) {
                        if (forced || isEnabled()) {

                            // if it succeeded, clear the error
                            LiveBlog.this.clearError();

                            // in preview mode a timed refresh only announces new posts
                            if (!forced && autoRefreshMode == AutoRefreshManager.Mode.PREVIEW_ONLY) {
                                updatesAvailableContainer.setVisible(LiveBlog.this.hasNewEntries(view));
                            } else {
                                updatesAvailableContainer.setVisible(false);

                                // now sync the view data
                                LiveBlog.this.sync(view, markReadAfterIndex);

                                // update the max
                                maxVisible = nextMaxVisible;
                            }
                        }

                        // clear the in-progress flag
                        inProgress = false;
                    }

                    public void onFailure(Throwable t) {
                        if (forced || isEnabled()) {
                            LiveBlog.this.setError(t.getMessage());
                        }
                        // clear the in-progress flag
                        inProgress = false;
                    }
                });
            }
        }
    }

    public LiveBlog() {
        super(true);
    }

    /**
     * create a liveblog from the page options (the properties GwtRpcLiveBlog
     * sets up for the page)
     * 
     * @return the liveblog, or null if the options have no url
     */
    public static final LiveBlog createInstance(Options options) {
        String url = options.getString("url");
        if (url == null) {
            return null;
        }
        AutoRefreshManager.Options autoRefresh = AutoRefreshManager.Options
                .createInstance(options.getOptions("autoRefresh"));
        LiveBlog blog = new LiveBlog(url, autoRefresh.getIntervalSeconds(),
                options.getBoolean("form", false), options.getString("entrytype"),
                options.getString("contextFqid"));
        blog.setOptions(options);
        blog.setAutoRefreshMode(autoRefresh.getMode());
        return blog;
    }

    /**
     * set the auto-refresh mode (before start) and show it in the mode selector
     */
    public void setAutoRefreshMode(AutoRefreshManager.Mode mode) {
        this.autoRefreshMode = mode;
        this.autoRefreshModeSelector.setValue(mode.name());
    }

    public LiveBlog(String url, int refrshSeconds, boolean showForm,
            String entryType, String contextFqid) {
        super(true);
        this.refreshState = ViewState.fromUrl(url);

        this.refreshSeconds = refrshSeconds;
        this.windowTitle = Window.getTitle();
        this.entryType = entryType;
        this.contextFqid = contextFqid;

        this.form.setVisible(showForm);
        if (showForm) {
            this.form.controller.setHandler(new NormalHandler());
        }
    }

    /**
     * open up the specified draft
     * 
     * @param ne
     * @param entryType
     */
    public static final void openDraftInNewWindow(NewEntry ne, String entryType) {

        String viewType = ne.commentTargetFqid == null ? "new" + entryType
                : "comment";

        if (ne.workingDraft != null) {
            Dialogs.openDraftInDialog(ne.workingDraft, viewType);
        } else {
            String extras = ne.projectId == null ? "" : ("&edit_project=" + ne.projectId);
            if (ne.commentTargetFqid != null) {
                extras += "&edit_comment_fqid=" + ne.commentTargetFqid;
            }

            // tell the opener to refresh us
            extras += "&refreshOpener=true";

            Dialogs.openDialog(viewType, "modern_newentry_window", "", extras,
                    0);
        }
    }

    /**
     * set the max number of items to show in this blog
     * 
     * 
     * @param max
     */
    public void setMaxVisible(int max) {
        this.maxVisible = max;
        this.nextMaxVisible = max;
    }

    /**
     * turn on loading more entries when scrolling near the MORE button
     */
    public void setMoreOnScrollSupported(boolean moreOnScroll) {
        this.isMoreOnScrollSupported = moreOnScroll;
    }

    /**
     * set whether or not to show the more button
     * 
     * @param hasMore
     */
    public void setMore(boolean hasMore) {
        this.moreContainer.setVisible(hasMore);
        if (this.isMoreOnScrollSupported) {
            this.setScrollWatcherEnabled(hasMore);
        }
    }

    /**
     * set the avatar to use within this panel on the put a comment form
     * 
     * @param avatar
     */
    public void setAvatar(String avatar) {
        if (avatar != null) {
            this.avatar = avatar;
        }
    }

    /**
     * set the text of the button that shows up to post a new comment, or
     * respond to an existing one
     * 
     * @param button
     */
    public void setButton(String button) {
        if (button != null) {
            this.button = button;
            this.form.controller.setSubmitText(button);
        }
    }

    /**
     * setup the prompt text to use
     * 
     * @param prompt
     */
    public void setPrompt(String prompt) {
        if (prompt != null) {
            this.form.controller.setPrompt(prompt);
        }
    }

    /**
     * set the project that this live blog is keyed off of (so when we post it
     * goes to the proper place)
     * 
     * @param projectId
     * @param projectDisplayName
     */
    public void setProject(String projectId, String projectDisplayName) {
        // set the default project on top
        if (projectId != null && projectDisplayName != null) {
            this.form.controller.setProject(projectId, projectDisplayName);
        }
    }

    /**
     * turn on/off the project selector
     * 
     * @param visible
     */
    public void setProjectSelectorVisible(boolean visible) {

        this.form.controller.setProjectSelectorVisible(visible);
    }

    /**
     * set the message that appears
     * 
     * @param message
     */
    public void setMessage(String message) {
        this.msg.setHTML(message);
        this.msg.setVisible(message != null);
    }

    /**
     * clear any error message that was set unless it was caused by directly
     * posting status
     */
    public final void clearError() {
        if (!this.isPostError) {
            setError(null);
        }
    }

    /**
     * set an error message that appears
     * 
     * @param message
     */
    public void setError(java.lang.String message) {
        this.error.setHTML(message);
        this.error.setVisible(message != null);
    }

    /**
     * handle when this view becomes attached
     */
    @Override
    public void onLoad() {
        start();

        // add a window focus event if they switch back into the window
        // so we can mark some entries as read
        addFocusHandler();

        // set up the window scroll handler
        if (this.isMoreOnScrollSupported) {
            setScrollWatcherEnabled(true);
        }
    }

    /**
     * returns the list of entries currently being tracked within this view
     */
    public ArrayList<LiveBlogEntry> getEntries() {
        return this.entries;
    }

    /**
     * return the # of unread messages right now
     * 
     * @return
     */
    public int getUnreadCount() {
        int ret = 0;
        for (LiveBlogEntry entry : this.entries) {
            if (!entry.isRead())
                ret++;
        }
        return ret;
    }

    /**
     * when we get focus again, mark all existing messages as read so we don't
     * count those
     */
    private void addFocusHandler() {
        if (this.focusRegistration == null) {
            this.focusRegistration = Viewport.get().addFocusHandler(
                    new FocusHandler() {
                        public void onFocus(FocusEvent event) {
                            onWindowFocus();
                        }
                    });
        }
    }

    /**
     * remove the focus we were using
     */
    private void removeFocusHandler() {
        if (this.focusRegistration != null) {
            this.focusRegistration.removeHandler();
            this.focusRegistration = null;
        }
    }

    /**
     * when the world gets focus again, mark things as read with a nice longer
     * delay
     */
    public void onWindowFocus() {
        markAllRead(ONFOCUS_READ_DELAY);
    }

    /**
     * if something closes this view to deactivate it
     */
    @Override
    public void onUnload() {
        destroy();
    }

    /**
     * clear out the contents of this live blog (used when navigating between
     * tabs)
     */
    public void destroy() {
        this.stop();
        this.removeFocusHandler();
        this.cancelMarkReadTimer();

        // clear the window scroll handler
        if (this.isMoreOnScrollSupported) {
            setScrollWatcherEnabled(false);
        }

        this.refresher = null;
    }

    /**
     * return the refresher, creating it if needed
     */
    private Refresher getRefresher() {
        if (this.refresher == null) {
            this.refresher = new Refresher();
        }
        return this.refresher;
    }

    /**
     * activate this liveblog (enable refreshing)
     */
    public void start() {
        getRefresher().setEnabled(autoRefreshMode != AutoRefreshManager.Mode.NONE);
    }

    /**
     * the user picked another auto-refresh mode
     */
    @Override
    protected void onAutoRefreshModeChange(AutoRefreshManager.Mode newMode) {
        this.autoRefreshMode = newMode;
        if (newMode != AutoRefreshManager.Mode.PREVIEW_ONLY) {
            this.updatesAvailableContainer.setVisible(false);
        }
        start();
    }

    /**
     * show the updates announced in preview mode
     */
    @Override
    protected void showUpdatesClick(ClickEvent event) {
        this.updatesAvailableContainer.setVisible(false);
        refresh();
    }

    /**
     * @return true if the view has an entry that this liveblog does not show yet
     */
    private boolean hasNewEntries(ViewData view) {
        for (LiveBlogEntryData data : LiveBlogEntryData.createList(view.getContent())) {
            boolean shown = false;
            for (LiveBlogEntry entry : this.entries) {
                if (data.compareTo(entry.data) == 0) {
                    shown = true;
                    break;
                }
            }
            if (!shown) {
                return true;
            }
        }
        return false;
    }

    /**
     * manually (forced) refresh the view.
     */
    public void refresh() {
        getRefresher().refresh(true);
    }

    /**
     * do a forced refresh that leaves all newly loaded entries unread
     */
    public void fill() {
        getRefresher().refresh(true, 0);
    }

    /**
     * de-activate this liveblog from refreshing
     */
    public void stop() {
        getRefresher().setEnabled(false);
    }

    /**
     * replace the entries of the view container with the given ones
     * 
     * @param datas
     */
    public void setEntries(ArrayList<LiveBlogEntryData> datas) {
        this.clearEntries();
        this.syncEntries(datas, 0);
    }

    /**
     * populate this view using view data from the client
     * 
     * @param view
     */
    public void set(ViewData view) {

        // extract the max from the view data (it's what was really set
        // on the original view)
        setMaxVisible(view.getPropertyInt("max", 10));

        // get the content/entries
        ArrayList<LiveBlogEntryData> entries = LiveBlogEntryData.createList(view
                .getContent());

        // set the entries as a bunch of raw folks
        this.setEntries(entries);

        // supporting properties
        this.setViewDataProperties(view);
    }

    public void sync(ViewData view, int markReadAfterIndex) {

        // get the content/entries from the view
        ArrayList<LiveBlogEntryData> entries = LiveBlogEntryData.createList(view
                .getContent());

        // run an entry sync to make this work as elegantly as possible
        this.syncEntries(entries, markReadAfterIndex);

        // if the world has focus right now, then mark everything as read
        // after a short delay
        if (Viewport.hasFocus()) {
            markAllRead(NORMAL_READ_DELAY);
        }

        // sync up the more, and error/message
        this.setViewDataProperties(view);
    }

    private void setViewDataProperties(ViewData view) {

        // set the properties accordingly
        this.setMore(view.getPropertyBoolean("more", false));
        this.setMessage(view.getProperty("message", null));
        this.setAvatar(view.getProperty("avatar"));
        this.setPrompt(view.getProperty("prompt"));
        this.setButton(view.getProperty("button"));

        String projectId = view.getProperty("projid");
        String projectName = view.getProperty("projname");
        this.setProject(projectId, projectName);
        this.setProjectSelectorVisible(view.getPropertyBoolean("projselect",
                true));
    }

    /**
     * set up the liveblog from an options object
     * 
     * @param options
     */
    public void setOptions(Options options) {

        this.setAvatar(options.getString("avatar"));
        this.setPrompt(options.getString("prompt"));
        this.setButton(options.getString("button"));

        String project = options.getString("projid");
        String projectName = options.getString("projname");
        this.setProject(project, projectName);
        this.setProjectSelectorVisible(options.getBoolean("projselect", true));
    }

    /**
     * sync up the dom beneath the current view with the specified entries
     * 
     * @param datas
     */
    public void syncEntries(ArrayList<LiveBlogEntryData> datas) {
        syncEntries(datas, 0);
    }

    public void syncEntries(ArrayList<LiveBlogEntryData> datas,
            int markReadAfterIndex) {

        // keep track of the search start index (so we can limit the lookup
        // O(n) time
        int startSearch = 0;

        // keep track of the list of entires that are new & unread if we end up
        // creating
        // new ones
        ArrayList<Element> newUnread = new ArrayList<Element>();

        // so loop through each data
        for (LiveBlogEntryData data : datas) {
            boolean handled = false;
            for (int i = startSearch; i < this.entries.size(); i++) {
                LiveBlogEntry entry = this.entries.get(i);
                int compare = data.compareTo(entry.data);
                if (compare > 0) {
                    // the entry we're after comes AFTER this data, so we can
                    // remove the non-new entry

                    // but only if it has already been read, otherwise we need
                    // to keep it
                    if (entry.isRead()) {
                        this.removeEntry(entry, i--);
                    }
                } else {
                    if (compare == 0) {
                        // two entries equal update the entry with the latest
                        // data
                        updateEntry(entry, data);
                    } else {
                        // this is a NEW entry that we're missing, so we'll
                        // need to
                        // create a new view/entry item to match it
                        createEntryAndAdd(data, i, entry.getElement(),
                                i >= markReadAfterIndex, newUnread);
                    }

                    // we handled it at this point
                    handled = true;

                    // since we found it, set the start-search for the next stop
                    startSearch = i + 1;
                    break;
                }
            }

            if (!handled) {
                createEntryAndAdd(data, this.entries.size(), null,
                        this.entries.size() >= markReadAfterIndex, newUnread);
                
                // set this index again, since everything remaining will just be
                // added on the end (finalize)
                startSearch = this.entries.size();
            }
        }

        // clean any remaining entries that aren't checked right now
        for (int i = startSearch; i < this.entries.size(); i++) {
            LiveBlogEntry entry = this.entries.get(i);

            // only remove entries that have been read
            if (entry.isRead()) {
                this.removeEntry(entry, i--);
            }
        }

        // style the new unread after it's all done
        styleUnread(newUnread);
    }

    /**
     * update just an existing entry with its new data
     * 
     * @param entry
     * @param data
     */
    private void updateEntry(LiveBlogEntry entry, LiveBlogEntryData data) {
        entry.setData(data);
    }

    /**
     * an entry for this data is missing, so we need to create an entry for it
     * and then add it & store the html for it
     * 
     * @param data
     * @param insertAt
     * @param insertBefore
     * @param markRead
     * @param newUnread
     */
    private void createEntryAndAdd(LiveBlogEntryData data, int insertAt,
            Element insertBefore, boolean markRead, ArrayList<Element> newUnread) {
        LiveBlogEntry entry = new LiveBlogEntry();
        entry.setData(data);
        entry.setRead(markRead);

        // add this to the entry model
        this.entries.add(insertAt, entry);

        // also, dump the HTML for this entry into the DOM
        this.viewContainer.getElement().insertBefore(entry.getElement(),
                insertBefore);

        // if it's NEW on us, then highlight it
        if (!markRead) {
            newUnread.add(entry.getElement());
        }
    }

    /**
     * this entry is no longer in view because it's been replaced or something,
     * so remove the html & the data for it
     * 
     * @param entry
     * @param index
     */
    private void removeEntry(LiveBlogEntry entry, int index) {
        this.entries.remove(index);
        entry.getElement().removeFromParent();
    }

    /**
     * this is the easiest way to clear out the entries from our view
     */
    private void clearEntries() {
        this.viewContainer.getElement().setInnerHTML("");
        this.entries.clear();
    }

    /**
     * mark all unread entries as read after the given delay
     * 
     * @param delay
     */
    private void markAllRead(int delay) {

        if (this.markReadTimer == null) {

            this.markReadTimer = new Timer() {
                @Override
                public void run() {
                    markReadTimer = null;

                    // this is the list of elements that are now "read"
                    ArrayList<Element> markRead = new ArrayList<Element>();

                    for (LiveBlogEntry entry : entries) {

                        // if this entry isn't currently read, then copy all its
                        // element into the markRead list and set read = true for
                        // all entries
                        if (!entry.isRead()) {
                            markRead.add(entry.getElement());
                            entry.setRead(true);
                        }
                    }

                    // so NOW do the styling
                    styleRead(markRead);
                }
            };

            // finally, schedule this action
            this.markReadTimer.schedule(delay);
        }

    }

    /**
     * clear the scheduled "mark all read" block (used when the page unloads)
     */
    private void cancelMarkReadTimer() {
        if (this.markReadTimer != null) {
            this.markReadTimer.cancel();
            this.markReadTimer = null;
        }
    }

    /**
     * style the unread items accordingly
     * 
     * @param markUnread
     */
    private void styleUnread(ArrayList<Element> markUnread) {

        // highlight any new entries
        for (Element e : markUnread) {
            e.getStyle().setBackgroundColor(COLOR_UNREAD);
        }

        // fix the title of the window right now to show the unread
        this.setWindowTitle(this.getUnreadCount());
    }

    /**
     * style the new read things (animate from 'unread' to 'read' accordingly)
     * 
     * @param markRead
     */
    private void styleRead(ArrayList<Element> markRead) {
        if (markRead.size() > 0) {
            ColorAnimation anim = new ColorAnimation(markRead.toArray(
                    new Element[0]), "backgroundColor", RgbaColor
                    .from(COLOR_UNREAD),
                    RgbaColor.from(COLOR_NORMAL));
            anim.run(ANIMATION_DURATION);
        }

        // now that they're all read (or hopefully), set the window title
        this.setWindowTitle(0);
    }

    /**
     * handle a "more" click
     */
    private void more() {

        // increase the # of visible items
        this.nextMaxVisible = this.maxVisible + 10;

        refresh();
    }

    /**
     * manual click of the "more" button
     */
    @Override
    public void moreClick(ClickEvent event) {
        more();
    }

    //
    // this is used to watch the window scroll. if we scroll near
    // our "more" in the liveblog, load more entries
    //
    @Override
    public void onScrollNearElement(Window.ScrollEvent event) {
        more();
    }

    public void setScrollWatcherEnabled(boolean enabled) {
        if (enabled) {
            WindowScrollWatcher.setWindowScrollHandler(this, more.getElement());
        } else {
            WindowScrollWatcher.removeWindowScrollHandler(this);
        }
    }

    /**
     * update the title of the window to that we know it's got unread messages
     * 
     * @param unread
     */
    private void setWindowTitle(int unread) {
        String title = null;
        if (unread > 0) {

            title = i18nMsg.core.gwtctrl_liveblog_unread_total_for_window_title(String
                    .valueOf(unread))
                    + " " + this.windowTitle;

        } else {
            title = "" + this.windowTitle;
        }

        // replace the current one if it needs to be replaced
        if (!title.equals(Window.getTitle())) {
            Window.setTitle(title);
        }
    }

    /**
     * our handling for when a region within the liveblog is clicked
     */
    @Override
    public boolean onRegionClick(Event event, Region region) {

        // make sure parent's don't get this (otherwise we get clicks
        // on the wrong regions)
        event.stopPropagation();

        ActionRegion action = region.isActionRegion();
        if (action != null) {

            // find the entry behind this action region
            EntryRegion entry = null;
            ArrayList<Region> regions = this.getCurrentRegions();
            for (Region r : regions) {
                entry = r.isEntryRegion();
                if (entry != null)
                    break;
            }

            if (entry != null) {

                // extract out whether this is already in the replies hash or
                // not
                String fqid = entry.getProperty("fqid");
                StatusReplyForm reply = this.replies.get(fqid);
                if (reply != null) {

                    // focus the reply accordignly
                    reply.controller.focus();

                } else {

                    // see if we have an entry with this fqid
                    LiveBlogEntry e = findEntryByFqid(fqid);

                    // we found the entry, so setup a reply
                    if (e != null) {

                        // create a new reply form
                        reply = new StatusReplyForm(fqid);

                        // if we have an avatar, pass it into this request
                        reply.controller.setAvatar(this.avatar);

                        // set the button
                        reply.controller.setSubmitText(this.button);

                        // if we have project info, then set it
                        String projid = entry.getProperty("projid");
                        String projname = entry.getProperty("projname");
                        reply.controller.setProject(projid, projname);

                        // set up the handler (if we don't have one already)
                        if (this.replyHandler == null) {
                            this.replyHandler = new ReplyHandler();
                        }
                        reply.controller.setHandler(this.replyHandler);

                        // create a temp node to put the reply in
                        com.google.gwt.user.client.Element div = DOM
                                .createDiv();
                        div.setClassName("liveblog-reply");
                        this.viewContainer.getElement().insertAfter(div,
                                e.getElement());

                        // and finally put this reply in the collection of
                        // replies
                        this.replies.put(fqid, reply);

                        // and attach the reply as a child in the new node
                        add(reply, div);

                        // and finally, focus it
                        reply.controller.focus();
                    }
                }
            }
            return false;
        } else {
            return super.onRegionClick(event, region);
        }

    }

    /**
     * given a fqid, find the LiveBlog entry with the specified id
     * 
     * @param fqid
     * @return
     */
    private LiveBlogEntry findEntryByFqid(String fqid) {
        if (fqid == null)
            return null;
        for (LiveBlogEntry e : this.entries) {
            if (fqid.equals(e.data.fqid))
                return e;
        }
        return null;
    }

    /**
     * this is the handler for the NORMAL post form (the one we injected flat
     * into this view)
     */
    private final class NormalHandler implements
            StatusFormController.Handler<StatusForm> {

        public void submitClick(StatusFormController<StatusForm> form,
                ClickEvent event, AsyncCallback<ViewData> callback) {

            // get the publish service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data I'm going to be posting
            NewEntry ne = form.createNewEntry(entryType);
            ne.contextFqid = contextFqid;

            isPostError = false;
            clearError();

            // post this NEW entry to the server
            edit.addEntry(ne, null, ViewEngine.state, ViewEngine.skinName, callback);
        }

        public void updateView(StatusFormController<StatusForm> form, ViewData view) {
            // just refresh the timeline
            refresh();
        }

        public void reportError(String error) {
            isPostError = true;
            setError(error);
        }

        public void reportConfirmation(String confirmation) {
        }

        public void cancelClick(StatusFormController<StatusForm> form,
                ClickEvent event, AsyncCallback<ViewData> callback) {

            // get the edit service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data of the draft
            NewEntry ne = form.createNewEntry(entryType);
            ne.contextFqid = contextFqid;

            isPostError = false;
            clearError();

            // cancel the draft on the server
            edit.cancelDraft(ne, callback);
        }

        public void saveDraftClick(StatusFormController<StatusForm> form,
                ClickEvent event, AsyncCallback<PersonalDraft> callback) {

            // get the edit service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data I'm going to be saving
            NewEntry ne = form.createNewEntry(entryType);
            ne.contextFqid = contextFqid;

            // we cannot save RICH text from the liveblog because it's
            // not a rich-text view. so if we are doing some rich text, then
            // reset it to be pure text
            ne.fixContentForRichText();

            isPostError = false;
            clearError();

            // save the draft on the server
            edit.saveDraft(ne, false, callback);
        }

        public void openDraftInExpandedForm(
                StatusFormController<StatusForm> form) {
            NewEntry ne = form.createNewEntry(entryType);
            openDraftInNewWindow(ne, entryType);

            // nothing needs to be done here because this was the
            // MAIN form (not a reply)
        }

    }

    /**
     * this is the controller for handling when the replies are done to this
     * document
     */
    public class ReplyHandler implements
            StatusFormController.Handler<StatusReplyForm> {

        public void submitClick(StatusFormController<StatusReplyForm> form,
                ClickEvent event, AsyncCallback<ViewData> callback) {

            // get the edit service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data I'm going to be posting
            NewEntry ne = form.createNewEntry(entryType);

            isPostError = false;
            clearError();

            // and post this to the server
            edit.addEntry(ne, null, ViewEngine.state, ViewEngine.skinName, callback);
        }

        public void updateView(StatusFormController<StatusReplyForm> form,
                ViewData view) {

            // remove the reply form
            removeReply(form.getView());

            // and refresh this view
            refresh();
        }

        public void reportError(String error) {
            isPostError = true;
            setError(error);
        }

        public void reportConfirmation(String confirmation) {
        }

        public void cancelClick(StatusFormController<StatusReplyForm> form,
                ClickEvent event, AsyncCallback<ViewData> callback) {

            // get the edit service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data of the draft
            NewEntry ne = form.createNewEntry(entryType);

            isPostError = false;
            clearError();

            // cancel the draft on the server
            edit.cancelDraft(ne, callback);
        }

        public void saveDraftClick(StatusFormController<StatusReplyForm> form,
                ClickEvent event, AsyncCallback<PersonalDraft> callback) {

            // get the edit service
            EditServiceAsync edit = ViewServiceFactory.getEditService();

            // get the data I'm going to be saving
            NewEntry ne = form.createNewEntry(entryType);

            isPostError = false;
            clearError();

            // save the draft on the server
            edit.saveDraft(ne, false, callback);
        }

        public void openDraftInExpandedForm(
                StatusFormController<StatusReplyForm> form) {

            // get the data of the draft
            NewEntry ne = form.createNewEntry(entryType);
            openDraftInNewWindow(ne, entryType);
            removeReply(form.getView());
        }

        /**
         * remove one of the replies from our container
         * 
         * @param form
         */
        private void removeReply(StatusReplyForm form) {

            // make sure we remove it from our list
            replies.remove(form.controller.getFqid());

            // remove the *parent* element (the div we created & attached) that
            // wraps the reply itself
            Element replyContainer = form.getElement().getParentElement();

            // remove them both from their parents
            form.removeFromParent();
            replyContainer.removeFromParent();
        }
    }

}
