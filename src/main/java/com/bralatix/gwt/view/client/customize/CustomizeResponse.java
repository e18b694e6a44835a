package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

/** 
  * A single ViewResponse object can contain multiple customization property declarations.
  * This class is used to gather them into an ArrayList.
  *
  * This class is used in the generic RPC call (getView) so it cannot be implemented as an "overlay type";
  * GWT prohibits passing overlay types though generic RPC callbacks.
  */
public class CustomizeResponse implements IsSerializable {
  
  public CustomizeResponse() {}
  /**
   * Both lists are stored as given, so a caller that changes the list afterwards changes this
   * response too.
   */
  public CustomizeResponse(ArrayList<CustomizeOption> options, CustomizeData selection) {
    this.options = options;
    this.selection = selection;
  }
  /**
   * Public fields let GWT RPC serialize the object directly; either one may be null when built
   * with the no-argument constructor.
   */
  public CustomizeData selection;
  public ArrayList<CustomizeOption> options;

}
