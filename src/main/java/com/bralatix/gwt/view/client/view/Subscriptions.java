/*
 * Removes subscriptions and updates the page afterwards. A page script or Java caller invokes
 * removeSubscription, which calls the subscribe service with the view engine's current state and
 * skin. On success the callback fires a subscription-delete event carrying the id, and the handler
 * registered by init marks matching elements or refreshes the list.
 */
package com.bralatix.gwt.view.client.view;

import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.Result;
import com.bralatix.gwt.traction.client.event.ProteusEvent;
import com.bralatix.gwt.traction.client.event.ProteusEventHandler;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.view.client.ViewEngine;

public final class Subscriptions {
    
    /**
     * Exposes removeSubscription to page scripts as traction.view.Subscriptions.remove(watchType,
     * subscriptionId); the "|| {}" keeps an existing Subscriptions object and its other members.
     */
    public static final native void setupSubscriptionsJavascript() 
        /*-{
            $wnd.traction.view.Subscriptions =
                $wnd.traction.view.Subscriptions || {};
            $wnd.traction.view.Subscriptions.remove = function(watchType, subscriptionId) {
                @com.bralatix.gwt.view.client.view.Subscriptions::removeSubscription(Ljava/lang/String;Ljava/lang/String;)(watchType, subscriptionId);
            };
        }-*/;
    
    /**
     * Must be called for delete events to update the page; without it, fired events are not
     * handled here.
     */
    public static final void init() {
        Proteus.addHandler("subscription-delete", new ProteusEventHandler() {
            @Override
            public void onProteusEvent(ProteusEvent event) {
                handleSubscriptionDelete(event);
            }
        });
    }
    
    private static final void fireRemoveEvent(String subscriptionId) {
        Options state = new Options();
        state.setString("id", subscriptionId);
        Proteus.fireEvent(Proteus.StandardEventType.SUBSCRIPTION_DELETE, state);
    }
    
    public static final void removeSubscription(String watchType, String subscriptionId) {
        ServiceFactory.getSubscribeService().removeSubscription(watchType,
            subscriptionId,
            ViewEngine.state, ViewEngine.skinName,
            getRemoveSubscriptionCallback(subscriptionId));
    }
    
    private static final AsyncSuccessCallback<Result> getRemoveSubscriptionCallback(final String subscriptionId) {
        return new AsyncSuccessCallback<Result>() {
            @Override
            public final void onSuccess(Result result) {
                // On failure the HTML message is preferred, falling back to the plain text when it
                // is null.
                if (result.wasSuccessful()) {
                    fireRemoveEvent(subscriptionId);
                } else {
                    String msgHtml = result.getMessageHtml();
                    ViewEngine.showStatusMessage(
                        msgHtml == null ? result.getMessageText() : msgHtml,
                        true);
                }
            }
        };
    }
    
    private static void handleSubscriptionDelete(ProteusEvent event) {
        GQuery matches = findSubscriptions(event);
        // A non-null result can still be an empty selection, in which case addClass changes
        // nothing; the refresh path runs only when the event had no id.
        if (matches != null) {
            matches.addClass("subscription-deleted");
        } else {
            refreshSubscriptionsList();
        }
    }
    
    private static GQuery findSubscriptions(ProteusEvent event) {
        Options state = event.getState();
        String id = state.getString("id");
        if (id != null) {
            // Elements are matched by their data-id attribute, e.g. id "42" selects
            // div[data-id='42'].
            return GQuery.$("div[data-id='" + id + "']");
        }
        return null;
    }
    
    private static void refreshSubscriptionsList() {
        // Refreshes only when the watched-items list is on the page.
        if (!GQuery.$("#watched-items").isEmpty()) {
            ViewEngine.refresh();
        }
    }

}
