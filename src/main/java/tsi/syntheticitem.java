package tsi;

import tsi.render.TsiDbItemRenderer;

// this class will be used to inject pseudo items into an
// entry structure for display in the message.

public class syntheticitem extends item {

  private String text;

  public syntheticitem(String string) {
    text = string;
  }

  public syntheticitem() {
  }

  @Override
  public void setText(String str) {
    text = str;
  }

  @Override
  public String getText(entry msg) {
    // With no text set, the item falls back to the normal item text.
    if (text == null) {
      return super.getText(msg);
    }
    return text;
  }

  @Override
  public String getText(entry msg, TsiDbItemRenderer rend) {
    if (text == null) {
      return super.getText(msg, rend);
    }
    return text;
  }
}
