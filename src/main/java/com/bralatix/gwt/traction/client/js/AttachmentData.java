/*
 * Wraps one attachment's JSON object. The typed getters read a key and fall back to a default when
 * the key is absent or holds another JSON type; strings fall back to null. The image markup
 * combines the attachment number with a size spec built from the width and height.
 */
package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

public class AttachmentData {

  private final JSONObject data;

  public AttachmentData(JSONObject data) {
    this.data = data;
  }

  public boolean isImage() {
    // This returns true only when "image" holds the JSON boolean true. A missing key, or a string
    // such as "true", gives false.
    if (getBoolean("image", false)) {
      return true;
    }
    return false;
  }

  public String getURL() {
    return getString("url");
  }

  public String getInlineImageRs() {
    // For number 3, width 640 and height 480 this yields "[[ /image @3 640x480x0 ]]". With no
    // width the result is "[[ /image @3 100% ]]".
    return "[[ /image @" + getNumber() + " " + getDimensionsSpecForImageRs() + " ]]";
  }

  /**
   * @return the raw JSON data for this attachment
   */
  public JSONObject getObject() {
    return data;
  }

  public String getFileName() {
    return getString("fname");
  }

  public String getMimeType() {
    return getString("mimetype");
  }

  public int getNumber() {
    // A missing or non-numeric "number" yields 0.
    return getInt("number", 0);
  }


  public int getWidth() {
    return getInt("width", 0);
  }

  public int getHeight() {
    return getInt("height", 0);
  }

  public int getInt(String key, int defaultValue) {
    JSONValue value = data.get(key);
    if (value == null) {
      return defaultValue;
    }
    final JSONNumber number = value.isNumber();
    if (number == null) {
      return defaultValue;
    }
    // The cast drops any fractional part, so 2.9 gives 2.
    return (int) number.doubleValue();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    JSONValue value = data.get(key);
    if (value == null) {
      return defaultValue;
    }
    final JSONBoolean bool = value.isBoolean();
    if(bool == null){
      return defaultValue;
    }
    return bool.booleanValue();
  }

  public String getString(String key) {
    JSONValue value = data.get(key);
    if (value == null) {
      return null;
    }
    final JSONString str = value.isString();
    if(str == null){
      return null;
    }
    return str.stringValue();
  }

  /**
   * @return the data for this attachment as a plain JS object, or null if there is no data
   */
  public JavaScriptObject getAttachmentsAttachmentData() {
    // Null data yields null without calling the native helper. Otherwise the helper's converted
    // result is shallow-copied into a new object by jQuery's extend on the host window.
    return data != null ? getAttachmentsAttachmentData_(data.getJavaScriptObject()) : null;
  }

  /**
   * @param attachmentData
   * @return plain JS object, see #getAttachmentsAttachmentData
   */
  private native JavaScriptObject getAttachmentsAttachmentData_(JavaScriptObject attachmentData) /*-{
    return $wnd.$.extend({}, $wnd.AttachmentsDrop.responseJSONToJSObject(attachmentData));
  }-*/;
  
  private final String getDimensionsSpecForImageRs(){
    final int w = getWidth(), h = getHeight();
    // Both sides must be positive. For example, width 640 with height 0 falls back to "100%".
    if (w > 0 && h > 0) {
      return w + "x" + h + "x0";
    }
    return "100%";
  }

}
