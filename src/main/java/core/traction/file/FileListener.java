/*
 * Relays each file and directory callback from the SDK listener unchanged onto Engine.events, so
 * bus subscribers such as FolderMessageService receive them without attaching to the view
 * assembly.
 */
package core.traction.file;

import com.bralatix.sdk.event.DirectoryCreateEvent;
import com.bralatix.sdk.event.FileCreateEvent;
import com.bralatix.sdk.event.FileDeleteEvent;
import com.bralatix.sdk.event.FileEditEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.event.FileStatusChangeEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;

public class FileListener extends SimpleEventListener {
  
  public FileListener(final ViewAssembly assembly) {
    // The assembly goes only to the SDK base class, and this class keeps no state of its own.
    super(assembly);
  }
  
  @Override
  public void fileCreated(final FileCreateEvent e) {
    Engine.events.post(e);
  }
  
  @Override
  public void fileEdited(final FileEditEvent e) {
    Engine.events.post(e);
  }

  @Override
  public void fileDeleted(final FileDeleteEvent e) {
    Engine.events.post(e);
  }
  
  @Override
  public void fileStatusChanged(final FileStatusChangeEvent e) {
    Engine.events.post(e);
  }

  /**
   * The move is posted whole, and FolderMessageService splits it into a delete and a create.
   */
  @Override
  public void fileMove(final FileMoveEvent e) {
    Engine.events.post(e);
  }
  
  @Override
  public void directoryCreated(final DirectoryCreateEvent e) {
    Engine.events.post(e);
  }

}
