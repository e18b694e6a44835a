/*
 * Holds an attachment-upload response as a JSON object plus its "files" array, and notifies an
 * optional Handler after each update. The state can be rebuilt from empty defaults, raw JSON text,
 * another instance, or a new list serialization. Readers pull error, html, data, count and the
 * next file number from the object, and wrap each file entry in an AttachmentData. getHtml,
 * getCount, getAttachmentsListSerialization and getNextAvailableAttachmentNumber expect their key
 * to be present with the expected JSON type.
 */
package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public final class AttachmentsDropData implements AttachmentsEditData {

  /**
   * value is the whole response. files caches its "files" array and is kept when an update object
   * lacks that key.
   */
  private JSONObject value;
  private JSONArray files;

  public static interface Handler {

    public void onDataChange(boolean includesListAndCount);

  }

  private Handler handler;

  public AttachmentsDropData(Handler handler) {
    // The reset runs before the handler is assigned, so constructing an instance fires no
    // callback.
    updateWithReset();
    this.handler = handler;
  }

  public AttachmentsDropData(String responseText) {
    // No handler is set by this constructor, so updates on such an instance notify nobody.
    updateWithJsonText(responseText);
  }

  /**
   * @return a response object with no attachments and no error
   */
  private static final JSONObject getEmptyJsonResponseObject() {
    final JSONObject empty = new JSONObject();
    empty.put("next_file_number", new JSONNumber(1));
    empty.put("count", new JSONNumber(0));
    empty.put("data", new JSONString(""));
    empty.put("error", new JSONString(""));
    empty.put("html", new JSONString(""));
    empty.put("files", new JSONArray());
    return empty;
  }

  public void updateWithReset() {
    updateWithJsonObject(getEmptyJsonResponseObject(), true);
  }

  public void updateWithJsonText(String json) {
    JSONObject jsonObj = GwtUtil.tryToGetJsonObject(json);
    if (jsonObj == null) {
      // response is not a JSON object: report an upload error with an empty file list
      GwtUtil.consoleWarn("Workaround triggered for issue code 55435.");
      // The whole object is replaced, so any previous data, count and numbering return to the
      // empty defaults.
      this.value = getEmptyJsonResponseObject();
      this.value.put("error", new JSONString(i18n.core.generic_error_message_upload_failed()));
      this.files = new JSONArray();
      notifyDataChange(true);
    } else {
      updateWithJsonObject(jsonObj, true);
    }
  }

  public void updateWithJsonObject(JSONObject jsonObject, boolean fireEvent) {
    this.value = jsonObject;
    final JSONValue files = value.get("files");
    // If the new object has no "files" key, the earlier array stays, so the list survives
    // updateWithAttachmentData. If "files" is present but not an array, isArray gives null and the
    // count drops to 0.
    if (files != null) {
      this.files = files.isArray();
    }
    if (fireEvent) {
      // The handler's flag is true only when this update brought a "files" key.
      notifyDataChange(files != null);
    }
  }

  public void updateWithDropData(AttachmentsDropData data) {
    if (data != null) {
      // This takes the other instance's JSON references without copying them. A null argument
      // resets to the empty response instead.
      this.value = data.value;
      this.files = data.files;
      notifyDataChange(true);
    } else {
      updateWithReset();
    }
  }

  public void updateWithAttachmentData(String newAttachmentData, int newNextFileNumber) {
    // The current count is kept. For example, with count 2, calling this with ("x", 5) leaves
    // count 2 and sets next_file_number to 5.
    updateWithAttachmentData(newAttachmentData, newNextFileNumber, value.get("count"));
  }

  private void updateWithAttachmentData(String newAttachmentData, int newNextFileNumber, JSONValue count) {
    // Carries "count", "error" and "html" over from the current object; has no "files" key, so
    // the previous list is kept.
    final JSONObject update = new JSONObject();
    update.put("next_file_number", new JSONNumber(newNextFileNumber));
    update.put("data", new JSONString(newAttachmentData));
    // A missing count becomes 0 so that getCount can still read it.
    update.put("count", count != null ? count : new JSONNumber(0));
    update.put("error", value.get("error") != null ? value.get("error") : new JSONString(""));
    update.put("html", value.get("html") != null ? value.get("html") : new JSONString(""));
    updateWithJsonObject(update, true);
  }

  private void notifyDataChange(boolean isDataComplete) {
    if (handler != null) {
      handler.onDataChange(isDataComplete);
    }
  }

  public String getError() {
    final JSONString error = value.get("error").isString();
    // This returns null both for an empty string and for a non-string error value, so callers
    // treat null as "no error".
    return error != null && error.stringValue().length() > 0 ? error.stringValue() : null;
  }

  public AttachmentData[] getAttachments() {
    final int sz = getAttachmentCount();
    final AttachmentData[] ret = new AttachmentData[sz];
    for (int i = 0; i < sz; i++) {
      ret[i] = getAttachment(i);
    }
    return ret;
  }

  public int getAttachmentCount() {
    return files != null ? files.size() : 0;
  }

  public AttachmentData getAttachment(int index) {
    // Out-of-range indexes give null rather than throwing, including the -1 that getLastAttachment
    // passes when there are no files.
    return files != null && index >= 0 && index < files.size() ? new AttachmentData(files.get(index).isObject()) : null;
  }

  public AttachmentData getLastAttachment() {
    return getAttachment(getAttachmentCount() - 1);
  }

  public String getHtml() {
    return GwtUtil.json_decode_html(value.get("html").isString().stringValue());
  }


  @Override
  public String getAttachmentsListSerialization() {
    return value.get("data").isString().stringValue();
  }

  @Override
  public int getCount() {
    // JSON numbers are doubles, so a fractional count is truncated by the cast.
    return (int) value.get("count").isNumber().doubleValue();
  }

  @Override
  public void updateData(String newAttachmentsListSerialization, int newNextFileNumber, int newCount) {
    // This replaces the count with newCount, whereas the public two-argument overload keeps the
    // current count.
    this.updateWithAttachmentData(newAttachmentsListSerialization, newNextFileNumber, new JSONNumber(newCount));
  }

  @Override
  public int getNextAvailableAttachmentNumber() {
    return (int) value.get("next_file_number").isNumber().doubleValue();
  }

  @Override
  public boolean shouldRenumber() {
    return false;
  }

  /**
   * @return array of plain JS objects, one per attachment
   */
  public JavaScriptObject getAttachmentsAttachmentData() {
    final JsArray<JavaScriptObject> arr = (JsArray<JavaScriptObject>) JavaScriptObject.createArray().cast();
    for (int i = 0; i < getAttachmentCount(); i++) {
      // i stays below getAttachmentCount, so getAttachment returns an instance here. A file entry
      // that is not a JSON object puts null into the array.
      arr.push(getAttachment(i).getAttachmentsAttachmentData());
    }
    return arr;
  }
  
  @Override
  public String toString() {
    return getAttachmentsListSerialization();
  }
}
