/*
 * A singleton that turns the whole root panel into a drop target for files. It ignores drags that
 * carry no files and marks the root with CSS classes while a drag is over it. On a drop it fires a
 * FileDropEvent with the dropped FileList on Global.events, where handlers decide what to upload.
 * It also tracks the current uploader so the uploader's scope element carries an "uploading"
 * class, and it clears that state when a FileDropCancelEvent arrives.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragEnterHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.UserAgent;

public class FileDropEnabler {

  /**
   * CSS class names toggled on the root element or on an uploader's scope to show drag and upload
   * state.
   */
  public static final String FILEDROP_DROPPED = "filedrop-dropped";
  public static final String FILEDROP_OVER = "filedrop-over";
  public static final String FILEDROP_UPLOADING = "filedrop-uploading";

  private boolean enabled = true;
  private Widget widget;
  /**
   * dragenter and dragleave fire on every child element crossed, so this counts enters minus
   * leaves. Example: enter the body (1), enter a child (2), leave the body (1, still styled),
   * leave the child (0, styles cleared).
   */
  private int dragCounter = 0;
  private FileUploader uploader;

  private static FileDropEnabler instance_;

  /**
   * Created lazily on the first call and bound to RootPanel.get().
   */
  public static final FileDropEnabler getInstance() {
    if (instance_ == null) {
      instance_ = new FileDropEnabler(RootPanel.get());
    }
    return instance_;
  }

  public static final boolean setup() {
    return getInstance().isEnabled();
  }

  private FileDropEnabler(Widget widget) {
    // The property defaults to true when it is absent; when it is false, no handlers are attached
    // and the enabler reports itself disabled.
    if (UserAgent.getPropertyBoolean("supports_html5_file_api", true)) {
      this.widget = widget;
      DragDropHandler dragdrop = new DragDropHandler();
      widget.addBitlessDomHandler(dragdrop, DragEnterEvent.getType());
      widget.addBitlessDomHandler(dragdrop, DragOverEvent.getType());
      widget.addBitlessDomHandler(dragdrop, DropEvent.getType());
      widget.addBitlessDomHandler(dragdrop, DragLeaveEvent.getType());
      Global.events.addHandler(FileDropCancelEvent.getType(), new FileDropCancelHandler() {
        @Override
        public void onFileDropCancel(FileDropCancelEvent event) {
          setUploading(null);
        }
      });
    } else {
      enabled = false;
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Resets the counter so a drag that was in progress when the state changed does not leave a
   * stale count.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    dragCounter = 0;
  }

  /**
   * A non-null argument adds the uploading class to that uploader's scope. Null removes the class
   * from the stored uploader's scope and clears the drag-over style. In both cases the argument
   * becomes the stored uploader.
   */
  public void setUploading(FileUploader fileUploader) {
    if (fileUploader != null) {
      ElementPanel.toggleStyleName(fileUploader.getScope(), FILEDROP_UPLOADING, true);
    } else {
      if (uploader != null) {
        ElementPanel.toggleStyleName(uploader.getScope(), FILEDROP_UPLOADING, false);
      }

      setDropOverStyle(false);
    }

    uploader = fileUploader;
  }

  /**
   * Detects a file drag from dataTransfer.types, using contains where the list offers it (a
   * DOMStringList) and scanning the list otherwise. When types is missing, it falls back to
   * whether files is present.
   */
  private static native boolean isFiles(NativeEvent event) /*-{
    var dt = event && event.dataTransfer;
    if (!dt) return false;
    var types = dt.types;
    if (!types) return !!dt.files;
    if (types.contains) return types.contains('Files');
    for (var i = 0; i < types.length; i++) {
      if (types[i] == 'Files') return true;
    }
    return false;
  }-*/;

  class DragDropHandler implements DragEnterHandler, DragOverHandler, DropHandler, DragLeaveHandler {

    /**
     * Non-file drags and a disabled enabler skip every handler, so those drags keep the browser's
     * default behaviour.
     */
    private boolean ignoreDragDropEvents(DomEvent<?> event) {
      return !enabled || !isFiles(event.getNativeEvent());
    }

    @Override
    public void onDragEnter(DragEnterEvent event) {
      if (ignoreDragDropEvents(event)) return;

      // Cancelling dragenter and dragover marks the element as a valid drop target; without this
      // the browser fires no drop and opens the file itself.
      event.preventDefault();
      event.stopPropagation();
      setStyles(true, false);
      setDropEffect(event.getNativeEvent());
      dragCounter++;
    }

    @Override
    public void onDragOver(DragOverEvent event) {
      if (ignoreDragDropEvents(event)) return;

      event.preventDefault();
      event.stopPropagation();
      setDropEffect(event.getNativeEvent());
    }

    @Override
    public void onDragLeave(DragLeaveEvent event) {
      if (ignoreDragDropEvents(event)) return;

      event.preventDefault();
      event.stopPropagation();
      // Testing <= 0 rather than == 0 still clears the styles when leaves outnumber the counted
      // enters.
      if (--dragCounter <= 0) {
        showDragCompleted();
      }
    }

    @Override
    public void onDrop(DropEvent event) {
      if (ignoreDragDropEvents(event)) return;

      // A drop ends the drag without a matching dragleave, so the counter is reset here.
      dragCounter = 0;

      // A failure while reading or dispatching is only logged; the default is still prevented and
      // the styles are still cleared below.
      try {
        FileList files = FileList.getFileList(event.getNativeEvent());
        GWT.log("Drop! " + files.getLength());
        for (File f : files) {
          GWT.log(f.getName() + " " + f.getSize());
        }
        Global.events.fireEvent(new FileDropEvent(event, files));
      } catch (Exception e) {
        GWT.log("Drop failed", e);
      }
      event.preventDefault();
      event.stopPropagation();
      showDragCompleted();
    }

    private void showDragCompleted() {
      setStyles(false, false);
    }
  }

  public void setDropOverStyle(boolean over) {
    ElementPanel.toggleStyleName(widget.getElement(), FILEDROP_OVER, over);
  }

  public void setDroppedStyle(boolean dropped) {
    ElementPanel.toggleStyleName(widget.getElement(), FILEDROP_DROPPED, dropped);
  }

  private void setStyles(boolean over, boolean dropped) {
    setDropOverStyle(over);
    setDroppedStyle(dropped);
  }

  private native String getDropEffect(NativeEvent e) /*-{
    return e.dataTransfer.dropEffect;
  }-*/;

  /**
   * Setting the drop effect to 'copy' makes the browser show a copy cursor rather than a move
   * cursor.
   */
  private native void setDropEffect(NativeEvent e) /*-{
    e.dataTransfer.dropEffect = 'copy';
  }-*/;

}
