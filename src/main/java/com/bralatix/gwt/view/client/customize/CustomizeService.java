/*
 * Remote procedure interface for customization options: lists the options in a scope, saves data
 * for a target under an option name with a SaveMode, deletes or renames options, and fetches
 * option data through a deprecated call.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;

public interface CustomizeService extends RemoteService
{
  public CustomizeResponse getOptions(String scope) throws GwtTractionException;
  @Deprecated
  public CustomizeData getData(String optionName) throws GwtTractionException;
  /**
   * The mode chooses a draft save, a final save, or a save that also updates the page.
   */
  public CustomizeResponse setData(String target, CustomizeData data, String optionName, String scope, SaveMode mode) throws GwtTractionException;
  public CustomizeResponse deleteOption(String scope, String optionName) throws GwtTractionException;
  public CustomizeResponse renameOption(String oldName, String newName) throws GwtTractionException;
}
