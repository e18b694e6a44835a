/*
 * Callback form of SubscribeService used by client code through
 * ServiceFactory.getSubscribeService(). Each method has its synchronous counterpart's inputs plus
 * a trailing AsyncCallback whose type boxes the sync return type.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.Result;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;

public interface SubscribeServiceAsync
{
	void getNotificationProfiles(AsyncCallback<ArrayList<DisplayValuePair>> callback);
	void getUserSubscriptions(String userId, AsyncCallback<ArrayList<Subscription>> callback);
	/**
	 * GWT matches these methods to SubscribeService by name and parameter types and order, so the
	 * parameter names here, such as userId, have no effect on what the server receives.
	 */
	void getProjectSubscriptions(String userId, AsyncCallback<ArrayList<Subscription>> callback);
	void getTagSubscriptions(String userId, AsyncCallback<ArrayList<Subscription>> callback);
	void getFileSubscriptions(String userId, AsyncCallback<ArrayList<Subscription>> callback);
	void getEntrySubscriptions(String projectId, String entryId, String entryType, String baseContext, ArrayList<String> subscriptionTypes, String authorQuery, AsyncCallback<ArrayList<Subscription>> callback);
	/**
	 * Boxed Integer because generic callbacks cannot carry the primitive int that
	 * SubscribeService.setSubscriptions returns.
	 */
	void setSubscriptions(ArrayList<Subscription> subscriptionRequests, AsyncCallback<Integer> callback);
	void removeSubscription(String subscriptionId, String type, ViewState currentViewState, String skinName, AsyncCallback<Result> callback);
}
