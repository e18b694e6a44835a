/*
 * The callback that FileDropEvent.dispatch invokes for each registered handler.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.event.shared.EventHandler;

public interface FileDropHandler extends EventHandler {
  void onFileDrop(FileDropEvent event);
}
