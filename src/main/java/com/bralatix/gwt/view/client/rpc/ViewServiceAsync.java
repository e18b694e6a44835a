/*
 * Mirrors ViewService method for method in GWT's asynchronous form. Each call returns void and
 * hands the matching result, or the thrown exception, to the AsyncCallback instead.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;
import java.util.HashMap;

public interface ViewServiceAsync {

    void get(ViewRequest request, AsyncCallback<ViewData> callback);

    void batch(ArrayList<ViewRequest> request, AsyncCallback<ArrayList<ViewData>> callback);

    void getDeferred(ArrayList<ViewData> vds, ViewState viewstate, String skinname,
            AsyncCallback<ArrayList<ViewData>> callback);

    void evalSdlTemplate(String sdlname, HashMap<String, String> view, ViewState lastViewState,
            String token, AsyncCallback<ViewData> callback);

}
