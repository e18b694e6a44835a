package com.bralatix.sdk.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.net.MediaType;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedDocumentIdException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.http.RequestedVersionNotAvailableException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Iterator;
import java.util.SequencedCollection;
import java.util.SequencedSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves a file, a directory as a zip, or entry attachments as a zip; every successful path ends
 * by throwing ViewCompleteException rather than returning.
 */
public final class DownloadFile extends TractionView
{
  public static final String PARAM_NAME_SUBDIRECTORIES = "subdirectories";

  public static final String PARAM_NAME_ATTACHMENT_NUMBER = "attachmentNumber";

  public static final String PARAM_NAME_ATTACHMENTS_TYPE = "attachmentsType";

  public static final String ATTACHMENTS_TYPE_INLINE = "inline";

  public static final String ATTACHMENTS_TYPE_NONINLINE = "noninline";

  public static final String ATTACHMENTS_TYPE_ALL = "all";

  public static final String PARAM_EXACT = "exact";

  /**
   * Callback from {@link #zipDirectory(File, ZipOutputStream)} or
   * {@link #handleAttachments(EntryIterator)} that will write the files out
   * to the specified zip output stream.
   */
  private static abstract class ZipFileDownloadCallback<F extends File> implements Consumer<F>
  {
    private final ZipOutputStream zip;

    protected ZipFileDownloadCallback(ZipOutputStream zip)
    {
      this.zip = zip;
    }

    @Override
    public final void accept(F file)
    {
      // prepareForRead runs before the entry is built so the name, timestamp and comment come from
      // the file that will actually be read.
      file = prepareForRead(file);
      ZipEntry zipEntry;
      try
      {
        zipEntry = getZipEntry(file);
      } catch (RuntimeException e)
      {
        Debug.logError(e, "Failed to add " + file + " to this zip stream");
        throw new TractionRuntimeException("There was a problem adding the file " + file.getDirectURL(null));
      }
      try
      {
        // Directories get a name ending in "/" but no content; closeEntry still runs for them.
        zip.putNextEntry(zipEntry);
        if (file.isFile())
        {
          try (InputStream fileInput = file.getInputStream())
          {
            fileInput.transferTo(zip);
          }
        }
        // Flushing after each entry pushes bytes to the response as the zip grows instead of
        // holding the whole archive.
        zip.closeEntry();
        zip.flush();
      } catch (IOException | RuntimeException e)
      {
        Debug.logError(e, "Failed to add " + file + " to this zip stream");
        throw new TractionRuntimeException("There was a problem adding the file " + file.getDirectURL(null));
      }
    }

    private final ZipEntry getZipEntry(F file)
    {
      ZipEntry zipEntry = new ZipEntry(getZipEntryName(file));
      zipEntry.setLastModifiedTime(FileTime.fromMillis(file.getLastModified().getTime()));
      String desc = file.getDescription();
      if (StringUtils.isNotBlank(desc))
      {
        zipEntry.setComment(desc);
      }

      return zipEntry;
    }

    protected abstract String getZipEntryName(F file);

    protected F prepareForRead(F file)
    {
      return file;
    }
  }

  private final class DirectoryZipFileDownloadCallback extends ZipFileDownloadCallback<File>
  {
    private final int rootDirectoryPathLen;

    /**
     * Paths are URL-decoded so zip entry names hold readable characters, and directories always
     * end in "/" so the root prefix length matches child paths.
     */
    static final String getDirectoryPath(File file)
    {
      String path = UrlUtil.getUrlDecoded(file.getPath());
      if (file.isDirectory() && !path.endsWith("/"))
      {
        return path + '/';
      } else
      {
        return path;
      }
    }

    private DirectoryZipFileDownloadCallback(ZipOutputStream zip, File rootDirectory)
    {
      super(zip);
      // Entry names are child paths with this prefix cut off; for a root "/docs/" (length 6),
      // "/docs/a/b.txt" becomes "a/b.txt".
      this.rootDirectoryPathLen = getDirectoryPath(rootDirectory).length();
    }

    @Override
    protected final String getZipEntryName(File file)
    {
      return getDirectoryPath(file).substring(rootDirectoryPathLen);
    }

    @Override
    protected final File prepareForRead(File file)
    {
      String path = file.getPath();
      // Pure ASCII paths are read as listed; only paths with a character of 128 or above are
      // looked up again through the journal.
      if (path == null || path.chars().allMatch(c -> c < 128))
      {
        // straightforward to retrieve
        return file;
      }
      try
      {
        // try to resolve the file again
        File resolved = context.getJournal().getFile(path, context.getDefaultJournalRequest());
        if (!resolved.isValid())
        {
          // fall back to the listed resource
          return file;
        } else
        {
          return resolved;
        }
      } catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e)
      {
        // Whether the resource is not accessible or no longer exists, the listed file object is used as it is.
        Debug.logWarning(Debug.io, e,
            "Could not re-resolve " + path + " for download; using the listed resource");
        return file;
      }
    }
  }

  private static final class AttachmentsZipFileDownloadCallback extends ZipFileDownloadCallback<Attachment>
  {
    private AttachmentsZipFileDownloadCallback(ZipOutputStream zip)
    {
      super(zip);
    }

    @Override
    protected final String getZipEntryName(Attachment attachment)
    {
      // Group the attachments by project and entry, then by attachment id
      TractionId attachmentId = attachment.getTractionId();
      // Project name and entry are joined with no separator between them, followed by the
      // attachment id, so attachments with equal file names stay in separate folders.
      return "attachments/" + attachmentId.getProject().getName() + attachmentId.getEntry() + "/"
          + attachmentId.getId() + "/" + attachment.getFilename();
    }
  }

  public DownloadFile(ViewAssembly assembly)
  {
    super(assembly);
  }

  @Override
  public final void generate() throws IOException
  {
    // Try to retrieve a directly specified URL value first
    String url = SimpleProperties.loadString(context.getUrl(), "url");
    if (StringUtils.isNotBlank(url))
    {
      handleFileDownload(url);
    } else
    {
      // No explicit URL to the file was specified, so perhaps we were given the ID to the attachment?
      SequencedSet<? extends TractionId> ids = context.getUrl().getEntriesSelected();
      if (ids.isEmpty())
      {
        throw new MessageException("No URL specified for download.");
      } else
      {
        handleAttachmentDownload(ids);
      }
    }
  }

  @Override
  public final int getVolumeIndex()
  {
    return 0;
  }

  @Override
  public final boolean requiresCurrentProject()
  {
    return false;
  }

  private final void handleFileDownload(String url) throws IOException
  {
    try
    {
      File file = context.getJournal().getFile(url, context.getDefaultJournalRequest());
      if (!file.isValid())
      {
        throw new FileNotFoundException("Failed to find the file " + url);
      }
      if (file.isDirectory())
      {
        handleDirectory(url, file);
      } else
      {
        handleFile(file);
      }
      // Completion is signalled by exception; it is thrown after output is written, and the catch
      // clauses below do not match it unless it is a TractionRuntimeException subtype.
      throw new ViewCompleteException();
    } catch (AuthenticationException ae)
    {
      // bail
      ae.bail(context);
      throw new ViewCompleteException();
    } catch (DraftNotVisibleException e)
    {
      throw new ForbiddenException(e);
    } catch (UnrecognizedDocumentIdException | RequestedVersionNotAvailableException e)
    {
      // only requested versions should trigger this so should be safe to say request was malformed
      throw new MessageException(e);
    } catch (EntryOutOfRangeException e)
    {
      // unexpected for file downloads and doesn't provide any additional information
      throw new FileNotFoundException(e);
    } catch (DocumentLoadFailedException e)
    {
      // valid informative exceptions thrown on error, maybe validator threw one, maybe backend. Best
      // we can do is wrap in TRE.
      throw new TractionRuntimeException(e);
    } catch (TractionRuntimeException e)
    {
      // simply rethrow any explicit Traction exceptions, no reason to log or wrap
      throw e;
    } catch (RuntimeException e)
    {
      // squawk loudly about this
      Debug.logError(e, "There was a problem attempting to handle a file download request");
      // obscures original exception since this could be a null pointer or unchecked cast
      // and doesn't help the user at all to complain about.
      throw new TractionRuntimeException(i18n.core("http_status_message_500"));
    }
  }

  private final void handleAttachmentDownload(SequencedCollection<? extends TractionId> ids) throws IOException
  {
    try
    {
      // A single id honours attachmentNumber and exact; several ids always zip every selected
      // attachment.
      if (ids.size() == 1)
        handleAttachments(ids.getFirst());
      else
        handleAttachments(ids);
      throw new ViewCompleteException();
    } catch (AuthenticationException ae)
    {
      // bail
      ae.bail(context);
      throw new ViewCompleteException();
    } catch (DraftNotVisibleException e)
    {
      throw new ForbiddenException(e);
    } catch (UnrecognizedDocumentIdException | RequestedVersionNotAvailableException e)
    {
      // only requested versions should trigger this so should be safe to say request was malformed
      throw new MessageException(e);
    } catch (EntryOutOfRangeException e)
    {
      // unexpected for file downloads and doesn't provide any additional information
      throw new FileNotFoundException(e);
    } catch (DocumentLoadFailedException e)
    {
      // valid informative exceptions thrown on error, maybe validator threw one, maybe backend. Best
      // we can do is wrap in TRE.
      throw new TractionRuntimeException(e);
    } catch (TractionRuntimeException e)
    {
      // simply rethrow any explicit Traction exceptions, no reason to log or wrap
      throw e;
    } catch (RuntimeException e)
    {
      // squawk loudly about this
      Debug.logError(e, "There was a problem attempting to handle an attachment download request");
      // obscures original exception since this could be a null pointer or unchecked cast
      // and doesn't help the user at all to complain about.
      throw new TractionRuntimeException(i18n.core("http_status_message_500"));
    }
  }

  private final void handleDirectory(String url, File directory) throws IOException, DocumentLoadFailedException
  {
    // Set up the zip output stream and the headers
    try (ZipOutputStream zip = setUpZipOutputStream(directory.getFilename()))
    {
      zipDirectory(directory, zip);
      zip.finish();
      zip.flush();
    }
  }

  private final void zipDirectory(File directory, ZipOutputStream zip) throws DocumentLoadFailedException
  {
    Consumer<File> callback = new DirectoryZipFileDownloadCallback(zip, directory);

    // Subdirectories are included by default. Without them, a child that fails is logged and
    // skipped so one bad file does not abort the download.
    if (downloadSubdirectories())
    {
      FileUtil.safelyTraverseChildren(directory, callback);
    } else
    {
      FileIterator children = directory.getChildren();
      while (children.hasNext())
      {
        File child = children.next();
        try
        {
          callback.accept(child);
        } catch (RuntimeException e)
        {
          /*
           * Multiple problems including but not limited to the fact that this file can be deleted or renamed
           * while we are processing.
           */
          Debug.logWarning(Debug.io, e, "Skipping " + child + " which could not be added to the download");
        }
      }
    }
  }

  private final void handleFile(File file) throws IOException
  {
    context.getResponse().setDefaultDownloadHeaders(file.getFilename(), file.getContentType());
    try (InputStream fileInput = file.getInputStream())
    {
      // copy directly from source to output stream
      IOUtil.copyToEOF(fileInput, context.getOutputStream());
    }
  }

  private final boolean downloadSubdirectories()
  {
    return context.getUrl().getBooleanProperty(PARAM_NAME_SUBDIRECTORIES, true);
  }

  private final void handleAttachments(TractionId id) throws IOException, DocumentLoadFailedException,
      AuthenticationException
  {
    // Integer.MIN_VALUE marks the parameter as absent, which zips all of the entry's attachments
    // instead of serving one.
    int attachmentNumber = SimpleProperties.loadInt(context.getUrl(), PARAM_NAME_ATTACHMENT_NUMBER,
        Integer.MIN_VALUE);
    Entry entry;
    if (context.getUrl().getBooleanProperty(PARAM_EXACT, false))
    {
      entry = context.getJournal().getExactEntry(id, context.createCleanJournalRequest());
    } else
    {
      entry = context.getJournal().getEntry(id, context.createCleanJournalRequest());
    }
    if (attachmentNumber == Integer.MIN_VALUE)
    {
      handleAttachments(new CollectionEntryIterator(ImmutableList.of(entry), 0));
    } else
    {
      handleFile(entry.getAttachment(attachmentNumber));
    }
  }

  private final void handleAttachments(Collection<? extends TractionId> ids) throws IOException
  {
    handleAttachments(context.getJournal().getEntries(ids, context.createCleanJournalRequest()));
  }

  private final void handleAttachments(EntryIterator entries) throws IOException
  {
    Iterator<Attachment> attachments = Iterators.concat(Iterators.transform(entries, this::getAttachments));

    // Checked before headers are set so an empty selection can still produce an error message
    // instead of an empty zip.
    if (!attachments.hasNext())
      throw new MessageException("No recognized IDs specified for attachments download.");

    // Set up the zip output stream and the headers
    try (ZipOutputStream zip = setUpZipOutputStream("attachments"))
    {
      AttachmentsZipFileDownloadCallback callback = new AttachmentsZipFileDownloadCallback(zip);
      while (attachments.hasNext())
      {
        // Add each attachment to the zip file
        callback.accept(attachments.next());
      }

      // Finished, write out the zip file and close up shop
      zip.finish();
      zip.flush();
    }
  }

  private final AttachmentIterator getAttachments(Entry entry)
  {
    // Read per entry, so all entries use the same filter; a missing or unknown value falls through
    // to all attachments.
    String attachmentsType = SimpleProperties.loadString(context.getUrl(), PARAM_NAME_ATTACHMENTS_TYPE);

    // several spellings are accepted for each attachments type
    switch (StringUtils.lowerCase(StringUtils.trimToEmpty(attachmentsType)))
    {
      case ATTACHMENTS_TYPE_INLINE:
      case "related":
        return entry.getInlineImages();
      case ATTACHMENTS_TYPE_NONINLINE:
      case "other":
      case "non-inline":
        return entry.getNonInlineAttachments();
      case ATTACHMENTS_TYPE_ALL:
      default:
        return entry.getAttachments();
    }
  }

  private final ZipOutputStream setUpZipOutputStream(String name) throws IOException
  {
    context.getResponse().setDefaultDownloadHeaders(name + ".zip", MediaType.ZIP.toString());
    // Entry names and comments are encoded with the external charset, not the zip default.
    return new ZipOutputStream(context.getOutputStream(), Encoding.getExternalEncodingCharset());
  }
}
