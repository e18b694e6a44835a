package com.bralatix.gwt.traction.client.js;

/**
 * Data edited by an attachments editor.
 */
public interface AttachmentsEditData {

  String getAttachmentsListSerialization();

  int getCount();
  
  void updateData(String newAttachmentsListSerialization, int newNextFileNumber, int newCount);

  int getNextAvailableAttachmentNumber();
  
  /**
   * @return true if the attachments should be renumbered
   */
  boolean shouldRenumber();

}
