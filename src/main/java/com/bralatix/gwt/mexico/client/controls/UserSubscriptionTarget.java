/*
 * Binds the shared subscription-target flow to one user. The user id and name are read from the
 * supplied Options. The id keys SubscriptionCache.userid2subs and is passed to the remote
 * getUserSubscriptions lookup. Only subscription type 2 is offered. The settings dialog is cached
 * as userdialog, created on first request with the generic heading and returned unchanged on later
 * calls.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

public class UserSubscriptionTarget extends SubscriptionTarget<SingleDialog> {

    public UserSubscriptionTarget(Options options) {
        super(options, 2);
        // These values are kept in userid and username, which this class does not declare but
        // reads in every method below.
        userid = options.getString("userid");
        username = options.getString("username");
    }

    @Override
    public String getSubject() {
        return userid;
    }

    @Override
    public String getSubjectName() {
        return username;
    }

    @Override
    public ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache) {
        return cache.userid2subs.get(userid);
    }

    @Override
    public void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subscriptions) {
        cache.userid2subs.put(userid, subscriptions);
    }

    @Override
    public void getSubscriptions(SubscribeServiceAsync subscribeSvc, SubscriptionCallback callback) {
        subscribeSvc.getUserSubscriptions(userid, callback);
    }

    @Override
    public boolean isSubscriptionOffered(int subtype) {
        // Must agree with the 2 passed to super and to SingleDialog.
        return (subtype == 2);
    }

    @Override
    public SingleDialog getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> valueChangeHandler) {
        // Created once per cache: only the first caller's handler is registered, and later callers
        // receive the same dialog without their handler being added.
        if (cache.userdialog == null) {
            cache.userdialog = new SingleDialog(2,
                                                i18n.core.subscriptions_dialog_settings_heading_generic());
            cache.userdialog.addValueChangeHandler(valueChangeHandler);
        }
        return cache.userdialog;
    }

}
