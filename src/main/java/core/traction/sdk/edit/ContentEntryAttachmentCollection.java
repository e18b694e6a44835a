/*
 * Keeps the attachment state of a content entry under edit: the original persisted attachments,
 * the ones still kept, newly added temporary files, and a counter used to number new files.
 * setOriginal sets the baseline; setNewAttachments, update and add rebuild or extend the working
 * lists and number each new file from the counter; apply writes the result into a
 * ContentEntryRecord. clear and revert delete the new temporary files through the owning entry's
 * context and return the counter to the baseline.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.FileUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

final class ContentEntryAttachmentCollection {
  /**
   * Holds the last number handed out. The next number is this value plus one, and each consumed
   * number pre-increments it.
   */
  private int nextAttachmentZeroBased = 0;
  private int originalAttachNext = 0;
  private final AbstractNewContentEntry_<?> newEntry;
  /**
   * Empty until setOriginal runs, so before that every reset leaves no existing attachments.
   */
  private List<FileData> original = ImmutableList.of();
  private List<FileData> existing = ImmutableList.of();
  private List<TempFile> newlyAdded = new ArrayList<>();

  ContentEntryAttachmentCollection(AbstractNewContentEntry_<?> newEntry) {
    this.newEntry = newEntry;
  }

  /**
   * Fills both original and existing from the same list and sets both counters to nextAttach.
   * Example: nextAttach 3 makes the first new file number 4.
   */
  final void setOriginal(List<FileData> original, int nextAttach) {
    this.original = new ArrayList<>(original);
    this.existing = new ArrayList<>(original);
    this.originalAttachNext = nextAttach;
    this.nextAttachmentZeroBased = nextAttach;
  }

  /**
   * Existing attachments go into the record first, then new ones, each in list order, with the
   * record's next number set to the counter plus one.
   */
  public final void apply(ContentEntryRecord record) {
    record.nextAttachmentNumber = getNextAttachmentNumber();
    record.attachments = new ArrayList<>();
    for (FileData attachment : existing) {
      record.attachments.add(AttachmentField.fromMetadata(attachment));
    }
    for (TempFile attachment : newlyAdded) {
      record.attachments.add(AttachmentField.fromTempFile(attachment));
    }
  }

  /**
   * A null or empty list goes to clear, which deletes the current temporary files and leaves no
   * attachments at all. Otherwise every original is dropped, and the supplied files are numbered
   * from the baseline without any duplicate-path check.
   */
  public final void setNewAttachments(List<? extends TempFile> newAttachments) {
    if (CollectionsUtil.isNullOrEmpty(newAttachments)) {
      clear();
      return;
    }

    resetState();
    for (TempFile tempFile : newAttachments) {
      consumeNextAttachmentNumber(tempFile);
      newEntry.applyContentLocationReplacement(tempFile);
    }
    existing = ImmutableList.of();
    newlyAdded = new ArrayList<>(newAttachments);
  }

  /**
   * Nulls are removed, and items are split by whether they reference a persisted file. Both groups
   * are validated before any number is consumed, so a rejected list numbers no file. resetState
   * has already run, though, so after an exception the state is at the baseline.
   */
  public final void update(List<? extends IFileData> updatedAttachments) {
    if (CollectionsUtil.isNullOrEmpty(updatedAttachments)) {
      clear();
      return;
    }

    resetState();

    updatedAttachments = updatedAttachments.stream().filter(Objects::nonNull).toList();
    List<IFileData> existingIncoming = new ArrayList<>();
    List<IFileData> newlyAddedIncoming = new ArrayList<>();
    for (IFileData metadata : updatedAttachments) {
      if (metadata.isReferenceToPersistedFile()) {
        existingIncoming.add(metadata);
      } else {
        newlyAddedIncoming.add(metadata);
      }
    }

    ArrayList<FileData> trustedExisting = getExistingTrusted(existingIncoming);
    ArrayList<TempFile> trustedNewlyAdded = getAttachmentsTrustedNew(newlyAddedIncoming);

    for (TempFile tempFile : trustedNewlyAdded) {
      consumeNextAttachmentNumber(tempFile);
      newEntry.applyContentLocationReplacement(tempFile);
    }

    existing = trustedExisting;
    newlyAdded = trustedNewlyAdded;
  }

  /**
   * Unlike revert, this leaves existing empty instead of restoring the originals.
   */
  public final void clear() {
    cleanup();
    existing = ImmutableList.of();
    newlyAdded = new ArrayList<>();
    nextAttachmentZeroBased = originalAttachNext;
  }

  /**
   * Deletes the files of the current new list but leaves the list itself unchanged.
   */
  public final void cleanup() {
    FileUtil.deleteTemporaryFiles(newEntry.ctx, getNew());
  }

  public final void revert() {
    cleanup();
    resetState();
  }

  public final List<FileData> getOriginal() {
    return new ArrayList<>(original);
  }

  /**
   * Existing attachments come first, then new ones, matching the order used by apply.
   */
  public final List<FileData> getAll() {
    List<FileData> ret = new ArrayList<>(existing.size() + newlyAdded.size());
    existing.stream().map(FileData::getCopy).forEach(ret::add);
    newlyAdded.stream().map(TempFile::getFileData).forEach(ret::add);
    return ret;
  }

  public final List<FileData> getExisting() {
    List<FileData> ret = new ArrayList<>(existing.size());
    existing.stream().map(FileData::getCopy).forEach(ret::add);
    return ret;
  }

  public final List<FileData> getNew() {
    List<FileData> ret = new ArrayList<>(newlyAdded.size());
    newlyAdded.stream().map(TempFile::getFileData).forEach(ret::add);
    return ret;
  }

  public final void add(TempFile newAttachment) {
    if (newAttachment == null) {
      return;
    }
    addNewAttachmentInternal(newAttachment);
  }

  public final int getNextAttachmentNumber() {
    return nextAttachmentZeroBased + 1;
  }

  public final int getNextAttachmentZeroBased() {
    return nextAttachmentZeroBased;
  }

  /**
   * The number the first new file gets after a reset. Example: baseline 3 gives 4.
   */
  public final int getStartAttachmentNumber() {
    return originalAttachNext + 1;
  }

  /**
   * Empties newlyAdded without deleting its files; callers that need the files deleted call
   * cleanup first.
   */
  private final void resetState() {
    existing = ImmutableList.copyOf(original);
    newlyAdded = new ArrayList<>();
    nextAttachmentZeroBased = originalAttachNext;
  }

  /**
   * Keeps originals whose number is among the incoming ones, in original order and not incoming
   * order. Only the description is taken from the caller. Example: originals 1,2,3 and incoming
   * 3,1 give [1,3]; incoming 5 throws Unknown, and incoming 1,1 throws Duplicated.
   */
  private final ArrayList<FileData> getExistingTrusted(List<? extends IFileData> updatedExisting) {
    Set<Integer> stillExistingIds =
        updatedExisting.stream().mapToInt(IFileData::getNumber).boxed().collect(Collectors.toSet());
    ArrayList<FileData> trusted = new ArrayList<>(updatedExisting.size());
    Map<Integer, FileData> id2original = new LinkedHashMap<>();
    for (FileData original : this.original) {
      Integer number = original.getNumber();
      if (stillExistingIds.contains(number)) {
        FileData copy = original.getCopy();
        id2original.put(number, copy);
        trusted.add(copy);
      }
    }
    Set<Integer> seenOriginalIds = new HashSet<>();
    for (IFileData metadata : updatedExisting) {
      Integer number = metadata.getNumber();
      FileData original = id2original.get(number);
      if (original == null) {
        throw new IllegalArgumentException(
            "Unknown existing attachment " + number + " (" + metadata.getFilename() + ").");
      } else if (!seenOriginalIds.add(number)) {
        throw new IllegalArgumentException(
            "Duplicated existing attachment " + number + " (" + metadata.getFilename() + ").");
      }
      original.setDescription(metadata.getDescription());
    }

    return trusted;
  }

  private final ArrayList<TempFile> getAttachmentsTrustedNew(
      List<? extends IFileData> updatedAttachments) {
    ArrayList<TempFile> trustedNewlyAdded = new ArrayList<>(updatedAttachments.size());
    Set<String> seenNewPaths = new HashSet<>();
    // Used only in error messages; the counter itself is not advanced here.
    int nextNumber = nextAttachmentZeroBased + 1;
    for (IFileData metadata : updatedAttachments) {
      FileData copy = FileData.createCopy(metadata);
      copy.ensureValidFilename();

      // Two incoming items that resolve to the same resource path are rejected.
      if (!seenNewPaths.add(copy.getFileResourcePath())) {
        throw new IllegalArgumentException("The supplied new attachment " + nextNumber + " ("
            + metadata.getFilename()
            + ") refers to the same new attachment resource as another attachment .");
      }

      FileInfo newAttachment = copy.getFileInfo(newEntry.ctx);
      // Only metadata that resolves through the entry's context to a TempFile is accepted;
      // anything else throws.
      if (newAttachment instanceof TempFile tempFile) {
        trustedNewlyAdded.add(tempFile);
        nextNumber++;
        continue;
      }

      throw new IllegalArgumentException("The supplied new attachment " + metadata.getFilename()
          + " does not seem to refer to a temporary file resource owned by the requesting user.");
    }
    return trustedNewlyAdded;
  }

  private final void addNewAttachmentInternal(TempFile newAttachment) {
    // The duplicate check runs before a number is consumed, so a rejected file does not advance
    // the counter.
    for (TempFile other : newlyAdded) {
      if (newAttachment.getFileResourcePath().equals(other.getFileResourcePath())) {
        throw new IllegalArgumentException("The supplied new attachment "
            + (nextAttachmentZeroBased + 1) + " (" + newAttachment.getFilename()
            + ") refers to the same new attachment resource as another attachment .");
      }
    }
    consumeNextAttachmentNumber(newAttachment);
    newEntry.applyContentLocationReplacement(newAttachment);
    newlyAdded.add(newAttachment);
  }

  private final void consumeNextAttachmentNumber(TempFile newAttachment) {
    // Pre-increment: with a counter of 3, the file gets 4 and the counter becomes 4.
    newAttachment.setNumber(++nextAttachmentZeroBased);
  }
}
