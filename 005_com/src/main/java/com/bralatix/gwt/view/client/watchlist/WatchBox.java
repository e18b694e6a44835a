/*
 * Loads the subscriptions for the target described by a view's "data" property and shows, in the
 * side box, which kinds of subscription are active. The public render(box, view) resets state,
 * builds the target and schedules an RPC; the inner Callback then draws the reply and caches it on
 * the target. Clicking a list item opens the target's subscription dialog. The dialog gets
 * refreshAllHandler, which clears the cache and reloads the current target. The isReset flag keeps
 * dialogs closed until the current target's reply has been drawn.
 */
package com.bralatix.gwt.view.client.watchlist;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.mexico.client.controls.SubscriptionCache;
import com.bralatix.gwt.mexico.client.controls.SubscriptionCallback;
import com.bralatix.gwt.mexico.client.controls.SubscriptionDialog;
import com.bralatix.gwt.mexico.client.controls.SubscriptionTarget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

/**
 * WatchBox.
 *
 *  Shows the subscription state for the current target and opens the
 *  subscription dialog.
 */
public class WatchBox extends AbstractWatchBox {
    
    /**
     * Replaced on each render(box, view) call; render compares it by reference with each reply's
     * target so that late replies for an earlier target are not drawn.
     */
    private SubscriptionTarget<?> target = null;
    
    private SideBoxWidget<WatchBox> box = null;

    /**
     * Holds the subscriptions from the last reply; it is shared with every dialog opened here,
     * cleared before each reload and fully emptied by destroy.
     */
    private SubscriptionCache cache = new SubscriptionCache();
    
    /**
     * Set by render(box, view) and cleared only when the current target's reply is drawn; it stays
     * set if no target could be built from the view data.
     */
    private boolean isReset = false;


    /**
     * Carries the target each request was made for, so a reply can be matched against the target
     * that is current when it arrives.
     */
    private final class Callback extends SubscriptionCallback<ArrayList<Subscription>> {
        private SubscriptionTarget<?> callbackTarget;

        public Callback(SubscriptionTarget<?> callbackTarget) {
            this.callbackTarget = callbackTarget;
        }

        @Override
        public void onSuccess(ArrayList<Subscription> subscriptions) {
            render(callbackTarget, subscriptions);
            // Caches on the requesting target even when render skipped drawing because that target
            // is stale.
            callbackTarget.setCachedSubscriptions(cache, subscriptions);
            setLoading(false);
        }

        @Override
        public void onFailure(Throwable t) {
            // The spinner is stopped before the superclass handles the error, so a failed load
            // does not leave the box loading.
            setLoading(false);
            super.onFailure(t);
        }
    }

    private void setLoading(boolean loading) {
        // box is null before the first render(box, view) and after destroy, so replies arriving
        // then only update the cache.
        if (box != null) box.setLoading(loading);
    }

    private final ValueChangeHandler<Integer> refreshAllHandler =
        new ValueChangeHandler<Integer>() {
            public void onValueChange(ValueChangeEvent<Integer> event) {
                refreshAll();
            }
        };

    /**
     * Clears the cache first so the reload fetches fresh data instead of reusing old entries; this
     * handler is handed only to dialogs from showDialog, which needs a non-null target.
     */
    private void refreshAll() {
        cache.clearSubscriptions();
        refresh(target);
    }

    private void refresh(SubscriptionTarget<?> target) {
        SubscribeServiceAsync service = ServiceFactory.getSubscribeService();
        target.getSubscriptions(service, new Callback(target));
    }

    public void render(SideBoxWidget<WatchBox> box, ViewData view) {
        this.box = box;
        setLoading(true);
        // Old subscriptions are dropped before the new target is built, so a dialog cannot show
        // another target's data.
        cache.clearSubscriptions();
        reset();
        final String data = view.getProperty("data", null);
        Options options = Options.parse(data);
        // The target may be null when the options describe nothing; then no request is made and
        // the box stays loading with dialogs disabled.
        final SubscriptionTarget<?> renderTarget = SubscriptionTarget.create(options);
        this.target = renderTarget;
        if (renderTarget != null) {
            // The request starts after the current event has been handled, so render returns
            // before the RPC is sent; the captured renderTarget tags the reply.
            Scheduler.get().scheduleDeferred(new Command() {
                public void execute() {
                    refresh(renderTarget);
                }
            });
        }
    }

    private void render(SubscriptionTarget<?> renderTarget, ArrayList<Subscription> subscriptions) {
        if (target == renderTarget) {
            boolean hasEntry = false;
            boolean hasProject = false;
            boolean hasUser = false;
            boolean hasTag = false;
            boolean hasFile = false;
            // Types 1 and 4 both mark the entry as watched, and types 6 and 7 both mark files;
            // other types are ignored. For example, a reply with types 4 and 6 sets hasEntry and
            // hasFile only.
            for (Subscription s : subscriptions) {
                switch (s.getType()) {
                    case 2: hasUser = true; break;
                    case 1: hasEntry = true; break;
                    case 3: hasProject = true; break;
                    case 5: hasTag = true; break;
                    case 6: hasFile = true; break;
                    case 7: hasFile = true; break;
                    case 4: hasEntry = true; break;
                }
            }
            // Each item shows only if the target offers its type, and then gets the watched or
            // unwatched text and the "selected" style. The files item shows if type 6 or type 7 is
            // offered.
            if (target.isSubscriptionOffered(1)) {
                if (hasEntry) setWatchText(entry, target.getEntryWatchedText());
                else setWatchText(entry, target.getEntryWatchText());
                setSelected(entryItem, hasEntry);
                entryItem.setVisible(true);
            } else {
                entryItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(3)) {
                if (hasProject) setWatchText(project, i18n.core.subscriptions_manager_watching_project_message());
                else setWatchText(project, i18n.core.subscriptions_manager_watch_project_link_text());
                setSelected(projectItem, hasProject);
                projectItem.setVisible(true);
            } else {
                projectItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(2)) {
                if (hasUser) setWatchText(user, i18n.core.subscriptions_manager_watching_user_message());
                else setWatchText(user, i18n.core.subscriptions_manager_watch_user_link_text());
                setSelected(userItem, hasUser);
                userItem.setVisible(true);
            } else {
                userItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(5)) {
                if (hasTag) setWatchText(tags, i18n.core.subscriptions_manager_watching_tags_message());
                else setWatchText(tags, i18n.core.subscriptions_manager_watch_tags_link_text());
                setSelected(tagsItem, hasTag);
                tagsItem.setVisible(true);
            } else {
                tagsItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(7)
                    || target.isSubscriptionOffered(6)) {
                if (hasFile) setWatchText(files, i18n.core.subscriptions_manager_watching_files_message());
                else setWatchText(files, i18n.core.subscriptions_manager_watch_files_link_text());
                setSelected(filesItem, hasFile);
                filesItem.setVisible(true);
            } else {
                filesItem.setVisible(false);
            }
        } else {
            // The Throwable only adds a stack trace to the log entry; nothing is drawn for a stale
            // reply.
            GWT.log("Render target changed: target="+target+" renderTarget="+renderTarget, new Throwable());
        }
        // Cleared only by the current target's reply, so dialogs wait until it has been drawn.
        if (target == renderTarget) isReset = false;
    }
    
    
    private void setWatchText(Anchor anchor, String text) {
        // The fixed markup is written as HTML, but the label is added as a text node, so it is
        // never parsed as markup.
        anchor.getElement().setInnerHTML("<span class=\"status\"></span><i></i>");
        anchor.getElement().appendChild(Document.get().createTextNode(text));
    }

    
    private void reset() {
        isReset = true;
    }


    /**
     * Adds or removes the "selected" style on the list item to match the flag.
     */
    public void setSelected(UIObject anchor, boolean selected) {
        ElementPanel.toggleStyleName(anchor, "selected", selected);
    }

    @Override
    public void projectClick(ClickEvent event) {
        showDialog(2);
    }

    @Override
    public void userClick(ClickEvent event) {
        showDialog(1);
    }

    @Override
    public void entryClick(ClickEvent event) {
        showDialog(0);
    }

    @Override
    public void tagsClick(ClickEvent event) {
        showDialog(3);
    }

    @Override
    public void filesClick(ClickEvent event) {
        showDialog(0);
    }

    @Override
    public void moreClick(ClickEvent event) {
        showDialog(-1);
    }

    private void showDialog(int entryTabToSelect) {
        // Does nothing until a target exists and its first reply has been drawn.
        if (this.target != null && !isReset) {
            // When the dialog fires refreshAllHandler, the box clears the cache and reloads its
            // current target.
            SubscriptionDialog<SubscriptionTarget<?>> dialog = target.getDialog(cache, refreshAllHandler);
            dialog.dialog.setCloseIconVisible(true);
            addGwtProteusStyleName(dialog);
            // The dialog opens with the subscriptions cached from the last reply and the requested
            // tab index.
            dialog.show(target, this, target.getCachedSubscriptions(cache), entryTabToSelect);
        }
    }


    private void addGwtProteusStyleName(SubscriptionDialog<SubscriptionTarget<?>> dialog) {
        dialog.dialog.addStyleName("gwt-Proteus");
    }

    public void destroy() {
        // Detaching box stops later replies from touching the side box's loading state.
        cache.clearAll();
        box = null;
        System.err.println("WatchBox.destroy()");
    }

}
