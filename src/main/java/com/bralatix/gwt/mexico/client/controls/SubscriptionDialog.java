package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.rpc.SubscribeServiceAsync;

import java.util.ArrayList;

/**
 * Encapsulates the various dialogs so they can handle their own callbacks and show/hide.
 * Wraps the Dialog.
 */
public abstract class SubscriptionDialog<T extends SubscriptionTarget> extends AbstractSubscriptionDialog implements HasValueChangeHandlers<Integer> {
	/**
	 * The dialog box wraps this widget, and callers show and hide it through this field.
	 */
	public TractionDialogBox dialog = new TractionDialogBox(false, false, false); // sets up the dialog box for this control

	public T target;
	
	/** subclasses should implement this to call their update() functions */
	public abstract void show(T target, UIObject showNear, ArrayList<Subscription> subs, int forCommentID);
	
	/** places this control in the dialog box */
	public SubscriptionDialog()	{
		dialog.setWidget(this);
		dialog.addStyleName("subscribedialog");
	}
	
	/** Cancel button -- hide the dialog */
	@Override
	public void cancelClick(ClickEvent event) {
		dialog.hide();
	}
	
	public void notifyOptions(ArrayList<DisplayValuePair> options) {
		// no default action here...
	}	
	/**
	 * Sends the full modified list. On success the value-change handlers get the result before the
	 * popup hides; on failure the dialog stays open.
	 */
	public void okSubscriptions(ArrayList<Subscription> modify)	{
		final SubscribeServiceAsync service = ServiceFactory.getSubscribeService();
		service.setSubscriptions(modify, new SubscriptionCallback<Integer>() {
			@Override
			public void onSuccess(Integer result) {
				// everything returned alright -- fire any handlers and hide the popup
				fireValueChangeEvent(result);
				dialog.hide();
			}
		});
	}
	
	public void fireValueChangeEvent(Integer result) {
		 Integer data = result;
		 ValueChangeEvent.fire(this, data);
	}

	public HandlerRegistration addValueChangeHandler(
			ValueChangeHandler<Integer> handler) {
	    return addHandler(handler, ValueChangeEvent.getType());
	  }

	/** shows the dialog without a specific comment */
	public void show(T target, UIObject showNear, ArrayList<Subscription> subs) {
		// -1 means no specific comment.
		show(target, showNear, subs, -1);
	}

}
