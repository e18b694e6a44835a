/*
 * Builds a children editor in the page element with id "editor", seeds it with a dialog name, a
 * project and child data, then exposes three window functions so page scripts can read it back.
 * Each initial value comes from the URL query parameter of the same name, falling back to a window
 * variable when the parameter is absent. The hooks are installed last because getData and getCount
 * read the static editor, which exists only once onModuleLoad has assigned it.
 */
package com.bralatix.gwt.edit.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.controls.ChildrenEditor;

/**
 * Main class for Child_table edit application.
 * This is a EntryPoint class instantiated from GWT.
 */
public class Main implements EntryPoint {

  /**
   * Static so the static hook methods can reach it; null until onModuleLoad runs.
   */
  public static ChildrenEditor editor;
  public static String dialogName;

  @Override
  public void onModuleLoad() {
    GWT.log("Adding hooks.", null);
    RootPanel panel = RootPanel.get("editor");
    editor = new ChildrenEditor();
    dialogName = getInitDialogName();
    editor.setProj(getInitProject());
    editor.addData(getInitChildData(), false);
    panel.add(editor);
    addJavascriptHooks();
  }

  private static final String getWindowLocationParameter(String parameterName) {
    return Window.Location.getParameter(parameterName);
  }

  /**
   * The URL wins over the page variable: with ?dialogname=a and window.dialogname = "b" the result
   * is "a"; with neither, null.
   */
  private static final String getInitDialogName() {
    String fromUrl = getWindowLocationParameter("dialogname");
    if (fromUrl != null) {
      return fromUrl;
    }
    return getDataValue("dialogname");
  }

  private static final String getInitProject() {
    String fromUrl = getWindowLocationParameter("proj");
    if (fromUrl != null) {
      return fromUrl;
    }
    return getDataValue("proj");
  }

  private static final String getInitChildData() {
    String fromUrl = getWindowLocationParameter("children");
    if (fromUrl != null) {
      return fromUrl;
    }
    return getDataValue("children");
  }

  /**
   * The page's value of that name (a window variable), or null.
   */
  private static final native String getDataValue(final String k) /*-{
    return $wnd[k] == null ? null : String($wnd[k]);
  }-*/;




  public static final String getDialogName() {
    return dialogName;
  }


  public static final String getData() {
    return editor.getData();
  }

  public static final int getCount() {
    return editor.getCount();
  }

  /**
   * $entry wraps each method so calls made from page scripts go through GWT's entry handling,
   * which includes its uncaught-exception handler.
   */
  private static final native void addJavascriptHooks() /*-{
    $wnd.getDialogName = $entry(@com.bralatix.gwt.edit.client.Main::getDialogName());
    $wnd.getData = $entry(@com.bralatix.gwt.edit.client.Main::getData());
    $wnd.getCount = $entry(@com.bralatix.gwt.edit.client.Main::getCount());
  }-*/;
}
