/*
 * Declares the server side of the view RPC service: one request, a batch of requests, a call
 * taking existing view data with a view state and skin name, and evaluation of a named template.
 * Each method may throw GwtTractionException back to the caller.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;
import java.util.HashMap;

public interface ViewService extends RemoteService {

    ViewData get(ViewRequest request) throws GwtTractionException;

    ArrayList<ViewData> batch(ArrayList<ViewRequest> request) throws GwtTractionException;

    ArrayList<ViewData> getDeferred(ArrayList<ViewData> vds, ViewState viewstate, String skinName)
            throws GwtTractionException;

    ViewData evalSdlTemplate(String sdlname, HashMap<String, String> view,
            ViewState lastViewState, String token) throws GwtTractionException;

}
