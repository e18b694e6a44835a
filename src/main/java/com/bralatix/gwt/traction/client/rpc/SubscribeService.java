/*
 * Declares the synchronous subscription RPC contract that GWT.create turns into a proxy in
 * ServiceFactory, paired with SubscribeServiceAsync. Every method may throw GwtTractionException,
 * which on the client arrives through the callback's onFailure.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.Result;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;

public interface SubscribeService extends RemoteService
{
	ArrayList<DisplayValuePair> getNotificationProfiles() throws GwtTractionException;
	ArrayList<Subscription> getUserSubscriptions(String userId) throws GwtTractionException;
	ArrayList<Subscription> getProjectSubscriptions(String projectId) throws GwtTractionException;
	ArrayList<Subscription> getTagSubscriptions(String tagName) throws GwtTractionException;
	ArrayList<Subscription> getFileSubscriptions(String folderId) throws GwtTractionException;
	/**
	 * Subscriptions are narrowed by project, entry, entry type, base context, a list of
	 * subscription types and an author query, all passed through as given.
	 */
	ArrayList<Subscription> getEntrySubscriptions(String projectId, String entryId, String entryType, String baseContext, ArrayList<String> subscriptionTypes, String authorQuery) throws GwtTractionException;
	/**
	 * Returns an int; the async counterpart receives it boxed as an Integer.
	 */
	int setSubscriptions(ArrayList<Subscription> subscriptionRequests) throws GwtTractionException;
	/**
	 * Takes the current view state and skin name along with the subscription id and type, and
	 * answers with a Result.
	 */
	Result removeSubscription(String subscriptionId, String subscriptionType, ViewState currentViewState, String skinName) throws GwtTractionException;
}
