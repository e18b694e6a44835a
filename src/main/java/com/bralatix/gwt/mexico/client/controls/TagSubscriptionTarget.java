/*
 * Binds the shared subscription-target flow to one tag. The tag id and name are read from the
 * supplied Options. The id is the subject, the key into SubscriptionCache.tagid2subs and the
 * argument to the remote getTagSubscriptions lookup. Only subscription type 5 is offered, the same
 * type handed to the superclass and to the settings dialog. That dialog is stored in the cache as
 * tagdialog, so it is built on the first request and reused after that.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

public class TagSubscriptionTarget extends SubscriptionTarget<SingleDialog> {

    public String tagid = null;
    public String tagname = null;

    public TagSubscriptionTarget(Options options) {
        super(options, 5);
        // Read once at construction; every cache read, cache write and service call below is keyed
        // by this value.
        tagid = options.getString("tagid");
        tagname = options.getString("tagname");
    }

    @Override
    public String getSubject() {
        return tagid;
    }

    @Override
    public String getSubjectName() {
        return tagname;
    }

    @Override
    public ArrayList<Subscription> getCachedSubscriptions(SubscriptionCache cache) {
        return cache.tagid2subs.get(tagid);
    }

    @Override
    public void setCachedSubscriptions(SubscriptionCache cache, ArrayList<Subscription> subscriptions) {
        cache.tagid2subs.put(tagid, subscriptions);
    }

    @Override
    public void getSubscriptions(SubscribeServiceAsync subscribeSvc, SubscriptionCallback callback) {
        subscribeSvc.getTagSubscriptions(tagid, callback);
    }

    @Override
    public boolean isSubscriptionOffered(int subtype) {
        // Must agree with the 5 passed to super and to SingleDialog, or the dialog would edit a
        // type this target does not offer.
        return (subtype == 5);
    }

    @Override
    public SingleDialog getDialog(SubscriptionCache cache, ValueChangeHandler<Integer> valueChangeHandler) {
        // The dialog is built only when the cache holds none, so just the handler from that first
        // call is attached; later calls get the existing dialog and their handler is not added.
        if (cache.tagdialog == null) {
            cache.tagdialog = new SingleDialog(5,
                                               i18n.core.subscriptions_dialog_settings_heading_label());
            cache.tagdialog.addValueChangeHandler(valueChangeHandler);
        }
        return cache.tagdialog;
    }

}
