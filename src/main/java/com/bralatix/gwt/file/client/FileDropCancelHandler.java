/*
 * The callback that FileDropCancelEvent.dispatch invokes for each registered handler.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.event.shared.EventHandler;

public interface FileDropCancelHandler extends EventHandler {
  void onFileDropCancel(FileDropCancelEvent event);
}
