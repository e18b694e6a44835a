/*
 * Maps files and file paths to search document identifiers and serves as the base document type
 * for the file family. Each static lookup dispatches in the same order: attachments first, then
 * files in an entry share folder, then files in a project share folder, and finally any other file
 * as a generic file, delegating to AttachmentType, ProjectShareType or FileType. The variants
 * differ only in which AttachmentType method they call for attachments and entry shares. Their
 * project share and generic branches are identical. Results are FileDocumentId values pairing an
 * id with its document type and a lazily cached display name.
 */
package com.bralatix.search;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFileType extends DocumentType {
  /**
   * Holds a fixed id and type plus a display name that can be filled in later; a null id marks the
   * value as invalid.
   */
  public static final class FileDocumentId {
    /**
     * Shared sentinel with neither id nor type, for which isValid is false.
     */
    public static final FileDocumentId INVALID
      = new FileDocumentId(null, null);

    private final String id;
    private final DocumentType type;
    /**
     * Not final because getDisplayId fills it on first use when the value was built without one.
     */
    private String displayId;

    FileDocumentId(String id, DocumentType type) {
      this(id, type, null);
    }

    FileDocumentId(String id, DocumentType type, String displayId) {
      this.id = id;
      this.type = type;
      this.displayId = displayId;
    }

    public final boolean isValid() {
      return (this.id != null);
    }

    public final String getId() {
      return this.id;
    }

    public final DocumentType getType() {
      return this.type;
    }

    public final String getDisplayId(Context ctx) {
      // Reads the field once into a local so the check and the return use the same value. When it
      // is null, the type computes the name from ctx and the id, and the result is stored for
      // later calls. A computed null is recomputed on the next call.
      String displayId = this.displayId;
      if (displayId == null) {
        this.displayId = displayId
          = this.type.getDocumentDisplayName(ctx, this.id);
      }
      return displayId;
    }
  }

  /**
   * An Attachment is matched before the folder tests, so it is keyed as an attachment even when it
   * also lies in a share folder.
   */
  public static final FileDocumentId getDocumentIdForAnyFile(File file) {
    if (file instanceof Attachment) {
      return AttachmentType.getAttachmentDocumentId((Attachment)file);
    } else if (file.isOrIsInEntryShareFolder()) {
      // Entry share ids are built from the file together with its entry traction id.
      return AttachmentType.getEntryShareDocumentId(file,
                                                    file.getEntryTractionId());
    } else if (file.isOrIsInProjectShareFolder()) {
      // Whatever the project share lookup returns, valid or not, is passed back unchanged, with no
      // fallback to the generic type.
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * Same dispatch, but attachments and entry shares get their request-specific ids.
   */
  public static final FileDocumentId getDocumentIdForRequest(File file) {
    if (file instanceof Attachment) {
      return AttachmentType
        .getAttachmentDocumentIdForRequest((Attachment)file);
    } else if (file.isOrIsInEntryShareFolder()) {
      return AttachmentType.getEntryShareDocumentIdForRequest
        (file, file.getEntryTractionId());
    } else if (file.isOrIsInProjectShareFolder()) {
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * The request mode reaches only the attachment and entry share lookups.
   */
  public static final FileDocumentId getDocumentIdForRequest(File file,
                                                             Document.RequestMode requestMode) {
    if (file instanceof Attachment) {
      return AttachmentType.getAttachmentDocumentIdForRequest((Attachment)file,
                                                              requestMode);
    } else if (file.isOrIsInEntryShareFolder()) {
      return AttachmentType.getEntryShareDocumentIdForRequest
        (file, file.getEntryTractionId(), requestMode);
    } else if (file.isOrIsInProjectShareFolder()) {
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * Search index variant of the same dispatch.
   */
  public static final FileDocumentId getDocumentIdForSearchIndex(File file) {
    if (file instanceof Attachment) {
      return AttachmentType
        .getAttachmentDocumentIdForSearchIndex((Attachment)file);
    } else if (file.isOrIsInEntryShareFolder()) {
      return AttachmentType.getEntryShareDocumentIdForSearchIndex
        (file, file.getEntryTractionId());
    } else if (file.isOrIsInProjectShareFolder()) {
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * draftMode reaches only the attachment and entry share lookups.
   */
  public static final FileDocumentId getDocumentIdForSearchIndex(File file,
                                                                 boolean draftMode) {
    if (file instanceof Attachment) {
      return AttachmentType
        .getAttachmentDocumentIdForSearchIndex((Attachment)file, draftMode);
    } else if (file.isOrIsInEntryShareFolder()) {
      return AttachmentType.getEntryShareDocumentIdForSearchIndex
        (file, file.getEntryTractionId(), draftMode);
    } else if (file.isOrIsInProjectShareFolder()) {
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * Notification variant; project share and generic files get the same ids here as in every other
   * variant.
   */
  public static final FileDocumentId getFileDocumentIdForNotification(File file) {
    if (file instanceof Attachment) {
      return AttachmentType
        .getAttachmentDocumentIdForNotification((Attachment)file);
    } else if (file.isOrIsInEntryShareFolder()) {
      return AttachmentType.getEntryShareDocumentIdForNotification
        (file, file.getEntryTractionId());
    } else if (file.isOrIsInProjectShareFolder()) {
      return ProjectShareType
        .tryToGetProjectShareTypeDocumentIdForFilePath(file.getPath());
    } else {
      return FileType.getGenericFileTypeDocumentId(file.getPath());
    }
  }

  /**
   * Works from a path alone. It tries attachment ids, then project share ids, keeps the first
   * valid one, and otherwise falls back to the generic file id.
   */
  public static final FileDocumentId getDocumentIdForAnyFilePath(String filePath) {
    FileDocumentId id = AttachmentType
      .tryToGetAttachmentTypeDocumentIdForFilePath(filePath);
    if (id.isValid()) {
      return id;
    }
    id = ProjectShareType.tryToGetProjectShareTypeDocumentIdForFilePath(filePath);
    if (id.isValid()) {
      return id;
    }
    return FileType.getGenericFileTypeDocumentId(filePath);
  }

  // A path is non-blank and starts with a slash.
  protected static final boolean checkLooksLikePathQ(String path) {
    // isNotBlank rejects null, empty and whitespace-only strings before charAt runs, so charAt(0)
    // cannot fail. For example "/a" passes, while " /a" fails because its first character is a
    // space.
    return StringUtils.isNotBlank(path) && path.charAt(0) == '/';
  }

  @Override
  public final String getFamily() {
    // The family is read from the configuration's "family" key, with "file" given as the default.
    return SimpleProperties.loadString(getConfiguration(), "family", "file");
  }
}
