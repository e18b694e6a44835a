/*
 * Holds a personal draft's id, title, modification time and two flags as a GWT RPC value; the
 * constructor copies its six arguments unchanged.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class PersonalDraft implements IsSerializable {

  public String id;
  public String displayTitle;
  public Date lastModified;
  public String lastModifiedDisplay;
  public boolean useFormFactory;
  public boolean persisted;
  
  /**
   * GWT RPC needs a no-argument constructor to create the object before filling its fields.
   */
  public PersonalDraft() {}
  
  public PersonalDraft(String id, String displayTitle, Date lastModified,
          String lastModifiedDisplay, boolean useFormFactory, boolean persisted) {
    this.id = id;
    this.displayTitle = displayTitle;
    this.lastModified = lastModified;
    this.lastModifiedDisplay = lastModifiedDisplay;
    this.useFormFactory = useFormFactory;
    this.persisted = persisted;
  }
}
