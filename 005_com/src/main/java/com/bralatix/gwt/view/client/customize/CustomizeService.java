/*
 * Declares the GWT RPC calls that list, save, delete and rename the customize options of a view.
 * Every call except the deprecated getData returns a CustomizeResponse, which carries the option
 * list and the current selection together.
 */
package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;

public interface CustomizeService extends RemoteService {

  CustomizeResponse getOptions(String csname) throws GwtTractionException;
  
  @Deprecated
  CustomizeData getData(String APPEND_DRAFT) throws GwtTractionException;
  
  CustomizeResponse setData(String viewname, CustomizeData data, String newOption, String overwriteOption, boolean draft) throws GwtTractionException;
  
  CustomizeResponse deleteOption(String viewname, String deleteoption) throws GwtTractionException;
  
  CustomizeResponse renameOption(String viewname, String renameoldoption) throws GwtTractionException;
}
