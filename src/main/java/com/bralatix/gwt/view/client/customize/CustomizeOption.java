package com.bralatix.gwt.view.client.customize;

import com.bralatix.gwt.traction.client.HasDisplayValuePair;
import com.bralatix.gwt.traction.client.ViewContent;

/**
  * A gwt version of a "customize option"
  *
  * Note: Since CustomizeOption is used in both a client <option> widget
  * and an entire RPC callback chain, this class cannot be implemented as a
  * GWT "overlay type" but must instead be a regular POJO.
  *
  * @see CustomizeData
  */
public class CustomizeOption implements ViewContent, HasDisplayValuePair {

  /**
   * Type codes held in the type field; only TYPE_DRAFT changes behaviour here, through isDraft and
   * the display text.
   */
  public static final int TYPE_INSTALLED = 1;
  public static final int TYPE_CUSTOM = 2;
  public static final int TYPE_DRAFT = 3;

  public CustomizeOption() {}

  public CustomizeOption(String name, String value, String css, int type) {
    super();
    this.name = name;
    this.value = value;
    this.css = css;
    this.type = type;
  }

  private String name;
  private String value;
  private String css;
  private int type;

  public int getType() {
    return type;
  }

  public boolean isDraft() {
    return type == TYPE_DRAFT;
  }

  public static final String DRAFT_STAR = " *";

  @Override
  public String getDisplayText() {
    // Drafts are shown with a trailing " *", so a draft named "Wide" displays as "Wide *" while
    // getRealName still returns "Wide".
    return (type == TYPE_DRAFT) ? name + DRAFT_STAR : name;
  }

  public String getRealName() {
    return name;
  }

  @Override
  public String getValue() {
    return value;
  }

  public String getCss() {
    return css;
  }

  /**
   * An option with a null name serves as a separator entry rather than a selectable choice.
   */
  public boolean isSeparator() {
    return name == null;
  }
  @Override
  public String toString() {
    return "name=" + name +
          " value=" + value +
          " css=" + css +
          " type=" + type;
  }

}
