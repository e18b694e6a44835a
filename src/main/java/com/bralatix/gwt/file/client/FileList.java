/*
 * Wraps a native FileList, taken either from a drop event's dataTransfer or from a file input, and
 * makes it Iterable so callers can use a for-each loop. Item and length calls pass straight
 * through to FileListImpl.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;

import java.util.Iterator;

public class FileList implements Iterable<File> {

  private final FileListImpl impl;

  public static final FileList getFileList(NativeEvent event) {
    return new FileList(getFileListImpl(event));
  }

  private static final native FileListImpl getFileListImpl(NativeEvent event) /*-{
    return event.dataTransfer.files;
  }-*/;

  public static final FileList getFileList(InputElement fileInput) {
    return new FileList(getFileListImpl(fileInput));
  }

  private static final native FileListImpl getFileListImpl(InputElement fileInput) /*-{
    return fileInput.files;
  }-*/;

  private FileList(FileListImpl impl) {
    this.impl = impl;
  }

  public final File getItem(int index) {
    return impl.getItem(index);
  }

  public final int getLength() {
    return impl.getLength();
  }

  @Override
  public final Iterator<File> iterator() {
    return new FileListIterator();
  }

  private class FileListIterator implements Iterator<File> {

    /**
     * Starts at -1 so next() pre-increments to 0. For a length of 2, next() returns items 0 and 1,
     * then hasNext() checks 2 < 2 and returns false.
     */
    private int index = -1;

    @Override
    public boolean hasNext() {
      return index + 1 < getLength();
    }

    @Override
    public File next() {
      return getItem(++index);
    }

    @Override
    public void remove() {
      // Removal is unsupported because the iterator walks a native file list.
      throw new UnsupportedOperationException();
    }
  }
}
