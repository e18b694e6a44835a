/*
 * Asynchronous client counterpart of CustomizeService, with the same methods returning void. Each
 * result, or a thrown GwtTractionException, reaches the caller through the trailing AsyncCallback
 * argument.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface CustomizeServiceAsync
{
  void getOptions(String scope, AsyncCallback<CustomizeResponse> callback);
  void deleteOption(String scope, String optionName, AsyncCallback<CustomizeResponse> callback);
  void renameOption(String oldName, String newName, AsyncCallback<CustomizeResponse> callback);

  void getData(String optionName, AsyncCallback<CustomizeData> callback);
  void setData(String target, CustomizeData data, String optionName, String scope,
      SaveMode mode, AsyncCallback<CustomizeResponse> callback);
}
