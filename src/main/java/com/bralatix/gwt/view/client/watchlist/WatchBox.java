/*
 * Shows, in a side box, which kinds of subscription the current target offers and which are
 * active, and opens a subscription dialog when an item is clicked. The public render stores the
 * box, clears the shared cache, marks the box as reset, builds a target from the view's "data"
 * options and schedules a deferred refresh. refresh asks the subscribe service, and Callback draws
 * the result and stores it in the cache. Changes made in the dialog come back through
 * refreshAllHandler, which drops the cache and reloads. destroy clears the cache and releases the
 * box.
 */
package com.bralatix.gwt.view.client.watchlist;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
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

public class WatchBox extends AbstractWatchBox
{

    /**
     * The current target, replaced on each public render and compared by identity with each
     * callback's target so that late responses can be told apart; null when
     * SubscriptionTarget.create returns null.
     */
    private SubscriptionTarget<?> target = null;
    /**
     * Used only for the loading indicator; null before the first render and after destroy, and
     * setLoading tolerates that.
     */
    private SideBoxWidget<WatchBox> box = null;

    /**
     * Shared with each dialog, so subscriptions fetched here are reused there; cleared on every
     * render and refreshAll.
     */
    private SubscriptionCache cache;

    public WatchBox()
    {
        cache = new SubscriptionCache();
    }

    /**
     * Set by render(box, view) and cleared only when a result for the current target is drawn;
     * while it is set, showDialog does nothing.
     */
    private boolean isReset = false;

    /**
     * Keeps the target that was current when the request was made, so a response for an older
     * target can be recognised.
     */
    private final class Callback extends SubscriptionCallback<ArrayList<Subscription>>
    {
        private SubscriptionTarget<?> callbackTarget;

        public Callback(SubscriptionTarget<?> callbackTarget)
        {
            this.callbackTarget = callbackTarget;
        }

        @Override
        public void onSuccess(ArrayList<Subscription> subscriptions)
        {
            render(callbackTarget, subscriptions);
            // The cache is filled for callbackTarget even when it is stale, although the private
            // render only logs in that case.
            callbackTarget.setCachedSubscriptions(cache, subscriptions);
            // Only the current target's response turns the indicator off; a stale one leaves it as
            // the newer request set it.
            if (callbackTarget == target)
                setLoading(false);
        }

        @Override
        public void onFailure(Throwable t)
        {
            // A failure turns loading off no matter which target the request was for.
            setLoading(false);
            super.onFailure(t);
        }
    }

    private void setLoading(boolean loading)
    {
        if (box != null)
            box.setLoading(loading);
    }

    /**
     * Given to each dialog; any value change means subscriptions may have changed, so the cache is
     * dropped and the current target is reloaded. The Integer value is ignored.
     */
    private final ValueChangeHandler<Integer> refreshAllHandler = new ValueChangeHandler<Integer>()
    {
        @Override
        public void onValueChange(ValueChangeEvent<Integer> event)
        {
            refreshAll();
        }
    };

    private void refreshAll()
    {
        cache.clearSubscriptions();
        refresh(target);
    }

    private void refresh(SubscriptionTarget<?> target)
    {
        SubscribeServiceAsync service = ServiceFactory.getSubscribeService();
        // A new Callback for each request binds the response to the target passed in, not to
        // whatever the field holds later.
        target.getSubscriptions(service, new Callback(target));
    }

    public void render(SideBoxWidget<WatchBox> box, ViewData view)
    {
        this.box = box;

        // Loading is turned on before the deferred request so the indicator covers the wait;
        // Callback turns it off.
        setLoading(true);
        cache.clearSubscriptions();
        reset();
        String data = view.getProperty("data", null);
        Options options = Options.parse(data);
        final SubscriptionTarget<?> renderTarget;
        // The final local lets the deferred command refresh this render's target even if a later
        // render replaces the field first; that older result is then only logged.
        target = renderTarget = SubscriptionTarget.create(options);
        // With no target, no request is made, loading stays on and isReset stays true, so clicks
        // do nothing.
        if (renderTarget != null)
        {
            Scheduler.get().scheduleDeferred(new Command()
                    {
                        @Override
                        public void execute()
                        {
                            refresh(renderTarget);
                        }
                    });
        }
    }

    private void render(SubscriptionTarget<?> renderTarget, ArrayList<Subscription> subscriptions)
    {
        // A stale response only logs; isReset is cleared only for the current target.
        if (target == renderTarget)
        {
            boolean hasEntry = false;
            boolean hasProject = false;
            boolean hasUser = false;
            boolean hasTag = false;
            boolean hasFile = false;
            // Each subscription sets one flag by its type code: 1 and 4 both set the entry flag, 6
            // and 7 both set files, and unknown codes are skipped. For example, types [4, 5] set
            // only hasEntry and hasTag.
            for (Subscription s : subscriptions)
            {
                // Subscription type codes
                switch (s.getType())
                {
                    case 1:
                    case 4:
                        hasEntry = true;
                        break;
                    case 2:
                        hasUser = true;
                        break;
                    case 3:
                        hasProject = true;
                        break;
                    case 5:
                        hasTag = true;
                        break;
                    case 6:
                    case 7:
                        hasFile = true;
                        break;
                }
            }
            // The same steps repeat for each item: if the type is offered, pick the watching or
            // watch text by its flag, set "selected" to match and show the item; otherwise hide
            // it. Only the entry texts come from the target; the others come from i18n.
            if (target.isSubscriptionOffered(1))
            {
                if (hasEntry)
                {
                    setWatchText(entry, target.getEntryWatchedText());
                }
                else
                {
                    setWatchText(entry, target.getEntryWatchText());
                }
                setSelected(entryItem, hasEntry);
                entryItem.setVisible(true);
            }
            else
            {
                entryItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(3))
            {
                if (hasProject)
                {
                    setWatchText(project, i18n.core.subscriptions_manager_watching_project_message());
                }
                else
                {
                    setWatchText(project, i18n.core.subscriptions_manager_watch_project_link_text());
                }
                setSelected(projectItem, hasProject);
                projectItem.setVisible(true);
            }
            else
            {
                projectItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(2))
            {
                if (hasUser)
                {
                    setWatchText(user, i18n.core.subscriptions_manager_watching_user_message());
                }
                else
                {
                    setWatchText(user, i18n.core.subscriptions_manager_watch_user_link_text());
                }
                setSelected(userItem, hasUser);
                userItem.setVisible(true);
            }
            else
            {
                userItem.setVisible(false);
            }
            if (target.isSubscriptionOffered(5))
            {
                if (hasTag)
                {
                    setWatchText(tags, i18n.core.subscriptions_manager_watching_tags_message());
                }
                else
                {
                    setWatchText(tags, i18n.core.subscriptions_manager_watch_tags_link_text());
                }
                setSelected(tagsItem, hasTag);
                tagsItem.setVisible(true);
            }
            else
            {
                tagsItem.setVisible(false);
            }
            // The files item is shown when either code 7 or code 6 is offered, matching the two
            // codes that set hasFile.
            if (target.isSubscriptionOffered(7) || target.isSubscriptionOffered(6))
            {
                if (hasFile)
                {
                    setWatchText(files, i18n.core.subscriptions_manager_watching_files_message());
                }
                else
                {
                    setWatchText(files, i18n.core.subscriptions_manager_watch_files_link_text());
                }
                setSelected(filesItem, hasFile);
                filesItem.setVisible(true);
            }
            else
            {
                filesItem.setVisible(false);
            }
            // Clearing the flag here is what lets showDialog open for this target.
            isReset = false;
        }
        else
        {
            GWT.log("Render target changed: target=" + target + " renderTarget=" + renderTarget, new Throwable());
        }
    }

    private void setWatchText(Anchor anchor, String text)
    {
        // The whole content is replaced on each call, so repeated renders do not pile up status
        // and icon elements in front of the label.
        anchor.getElement().setInnerHTML("<span class=\"status\"></span>" + "<i></i><span class=\"item-label\">" + text + "</span>");
    }

    private void reset()
    {
        isReset = true;
    }

    public void setSelected(UIObject anchor, boolean selected)
    {
        ElementPanel.toggleStyleName(anchor, "selected", selected);
    }

    // The arguments to showDialog are dialog tab indexes.
    @Override
    public void projectClick(ClickEvent event)
    {
        showDialog(2);
    }

    @Override
    public void userClick(ClickEvent event)
    {
        showDialog(1);
    }

    @Override
    public void entryClick(ClickEvent event)
    {
        showDialog(0);
    }

    @Override
    public void tagsClick(ClickEvent event)
    {
        showDialog(3);
    }

    @Override
    public void filesClick(ClickEvent event)
    {
        // Opens the entry tab.
        showDialog(0);
    }

    @Override
    public void moreClick(ClickEvent event)
    {
        showDialog(-1);
    }

    private void showDialog(int entryTabToSelect)
    {
        // Clicks are ignored until the first result for the current target has been drawn.
        if (target != null && !isReset)
        {
            // The dialog gets the shared cache and refreshAllHandler, so edits made in it clear
            // the cache and redraw this box.
            SubscriptionDialog<SubscriptionTarget<?>> dialog = target.getDialog(cache, refreshAllHandler);
            dialog.dialog.setCloseIconVisible(true);

            addGwtProteusStyleName(dialog);

            // The dialog starts from the subscriptions cached for this target, the same data the
            // box last drew.
            dialog.show(target, this, target.getCachedSubscriptions(cache), entryTabToSelect);
        }
    }

    /**
     * <p>
     * Adds the "gwt-Proteus" style name so the dialog also picks up the
     * application's styling (in addition to its usual stylings).
     * </p>
     */
    private void addGwtProteusStyleName(SubscriptionDialog<SubscriptionTarget<?>> dialog)
    {
        dialog.dialog.addStyleName("gwt-Proteus");
    }

    public void destroy()
    {
        // clearAll is used here instead of the clearSubscriptions called elsewhere; clearing box
        // means later callbacks no longer touch the widget's loading state.
        cache.clearAll();
        box = null;

        System.err.println("WatchBox.destroy()");
    }

}
