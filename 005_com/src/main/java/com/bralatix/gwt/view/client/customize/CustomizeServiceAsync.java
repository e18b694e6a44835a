/*
 * Asynchronous GWT counterpart of CustomizeService, with one method for each service call. Results
 * reach the AsyncCallback instead of being returned, and a thrown GwtTractionException arrives
 * through the callback's onFailure.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface CustomizeServiceAsync {

  void getOptions(String csname, AsyncCallback<CustomizeResponse> callback);

  void deleteOption(String viewname, String deleteoption, AsyncCallback<CustomizeResponse> callback);

  void renameOption(String viewname, String renameoldoption, AsyncCallback<CustomizeResponse> callback);

  void getData(String APPEND_DRAFT, AsyncCallback<CustomizeData> callback);

  void setData(String viewname, CustomizeData data, String newOption, String overwriteOption, boolean draft, AsyncCallback<CustomizeResponse> callback);
}
