/*
 * Loads a document-status index from a binary file into memory and exposes it as records. The
 * constructor builds an empty id map and one id set per DocumentStatus, then reads the file if it
 * exists. Reading takes pairs of a UTF id and an int status until end of file, then groups ids
 * into the set whose index equals their status code. asRecords walks every status and pairs each
 * id with its detail message from SimplePropertiesFileDetailMessages. delete and moveAside act on
 * both the index file and the message file.
 */
package tsi.sdk.search;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.DocumentStatusTrackerRecord;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class BufferedRandomAccessFileDocumentTracker {
  
  public BufferedRandomAccessFileDocumentTracker(File indexFile, SimplePropertiesFileDetailMessages detailMessages) throws IOException {
    this.detailMessages = detailMessages;
    this.indexFile = indexFile;
    
    // initData must run first, because loadindex fills the map and sets it creates.
    initData();
    loadIndex();
  }
  
  @Override
  public final String toString() {
    return BufferedRandomAccessFileDocumentTracker.class.getSimpleName() + " " + indexFile + " [" + detailMessages + "]";
  }
  
  private final void loadIndex() throws IOException {
    // With no file the tracker stays empty and asRecords yields nothing.
    if (!indexFile.exists()) {
      return;
    }
    
    try (BufferedRandomAccessFile fd = new BufferedRandomAccessFile(indexFile, "rw")) {
      loadindex(fd);
    }
  }
  
  /**
   * Used only as the list's initial capacity; the list's actual size comes from the number of
   * DocumentStatus constants.
   */
  public static final int ORIGINAL_TRACKED_STATUS_COUNT = 11;
  
  /* The number in the map is the int form of the DocumentStatus.
   * The sets are held at slot indexes matching the int forms of the DocumentStatus.
   */
    
  private HashMap<String, Integer> id2data;
  private List<HashSet<String>> indexStatus; // List of sets where the position corresponds to the status code

  private final void initData() {
    id2data = new HashMap<String, Integer>();
    indexStatus = new ArrayList<HashSet<String>>(ORIGINAL_TRACKED_STATUS_COUNT);

    // One set per constant, so a stored code at or above the number of constants makes
    // indexStatus.get throw IndexOutOfBoundsException while loading.
    for (int i = 0; i < DocumentStatus.values().length; i++) {
      indexStatus.add(new HashSet<String>());
    }
  }

  private final void loadindex(BufferedRandomAccessFile fd) throws IOException {
    try {
      while (true) {
        // A later entry for the same id overwrites the earlier status. A negative status is
        // ignored and leaves any earlier status for that id in place.
        String id = fd.readUTF();
        int status = fd.readInt();

        if (status >= 0) {
          id2data.put(id, status);
        }
      }
    } catch (EOFException eofe) {
      // Done reading in the data
    }

    // Now put everything into the status lists
    Set<String> ks = id2data.keySet();

    // The map holds one status per id, so each id lands in exactly one set.
    for (Iterator<String> i = ks.iterator(); i.hasNext();) {
      String key = i.next();
      Integer data = id2data.get(key);
      indexStatus.get(data).add(key);
    }
  }
  
  private final SimplePropertiesFileDetailMessages detailMessages;
  private final File indexFile;
  
  public final void delete() {
    JavaFileUtil.deleteOrDeleteOnExit(indexFile);
    // The detail message file is removed along with the index.
    detailMessages.delete();
  }
  
  public final void moveAside() {
    File newLocation = new File(indexFile.getPath() + ".old");
    try {
      JavaFileUtil.move(indexFile, newLocation);
    } catch (IOException e) {
      // The failure is only logged, and the message file is still moved aside.
      Debug.logWarning("Failed to move aside migrated search engine document index status tracker file " + newLocation);
    }
    
    detailMessages.moveAside();
  }
  
  public final Iterable<DocumentStatusTrackerRecord> asRecords() {
    return new Iterable<DocumentStatusTrackerRecord>() {
      @Override
      public final Iterator<DocumentStatusTrackerRecord> iterator() {
        // Each iterator() call starts over, lazily joining the per-status iterators in enum
        // declaration order.
        return Iterators.concat(EnumSet.allOf(DocumentStatus.class).stream().map(BufferedRandomAccessFileDocumentTracker.this::getRecordsForStatus).iterator());
      }
    };
  }
  
  private final Iterator<DocumentStatusTrackerRecord> getRecordsForStatus(DocumentStatus status) {
    int code = status.getCode();
    // Statuses with negative codes were never loaded, so they have no records.
    if (code < 0) {
      return Collections.emptyIterator();
    }
    
    HashSet<String> forStatus = indexStatus.get(code);
    if (forStatus == null) {
      return Collections.emptyIterator();
    }
    
    return forStatus
        .stream()
        .map(documentId -> DocumentStatusTrackerRecord.fromFullData(
                TrackedDocumentId.createInstance(documentId),
                status,
                detailMessages.get(documentId)
             )
        ).iterator();
  }

}
