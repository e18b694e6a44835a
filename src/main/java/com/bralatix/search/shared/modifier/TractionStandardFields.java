/*
 * Fills in the standard search fields for documents being indexed. applyToAny sets fields that any
 * source document has: source, document id, dates, type, path, and the computed status, project,
 * read, label and tag fields. applyToEntry adds entry ids, title, HTML content, author and
 * editors, page names, and one or more fields for each property, with suffixes picked from the
 * property's search type. applyToFile adds an author found through a creator, owner and modifier
 * fallback, plus mimetype, filename, description, attachment id, content and MD5 hash. Static
 * helpers resolve the author, the attachment id, the type name and property dates.
 */
package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.File;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.search.StandardComputedFields;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Sets the standard Traction fields on documents being indexed.
 */
public final class TractionStandardFields extends AbstractIndexingModifier
{
  /**
   * Returns the first valid user among creator, owner and last modifier,
   * or an invalid user if none is valid.
   */
  public static final User getAuthor(File file, Context context)
  {
    User author = file.getCreatedBy();
    if (author != null && author.isValid())
    {
      return author;
    }

    author = file.getOwner();
    if (author != null && author.isValid())
    {
      return author;
    }

    author = file.getLastModifiedBy();
    if (author != null && author.isValid())
    {
      return author;
    }

    // The fallback user is created from id -1 instead of returning null, because applyToFile reads
    // its id and display name without checking.
    return context.getSdkFactory().createUser(-1);
  }

  /**
   * Returns the TractionId of the file if it is an attachment, otherwise null.
   */
  public static final TractionId getTractionId(File file)
  {
    if (file instanceof Attachment)
    {
      // Only attachments carry a TractionId; for any other file applyToFile writes no tractionid
      // field.
      return ((Attachment)file).getTractionId();
    }
    return null;
  }

  /**
   * Parses an entry property value as a millisecond timestamp; returns null
   * if it cannot be parsed.
   */
  private final static java.util.Date getDateFromEntryProperty(String epName, 
                                                               String epType,
                                                               String epVal, 
                                                               TractionId entryId)
  {
    try
    {
      // The value is taken as milliseconds since the epoch, so "1000" gives one second after it.
      // Any exception, such as a non-numeric value, is logged as a warning and turned into null.
      long l = Long.parseLong(epVal);
      java.util.Date d = new java.util.Date(l);
      Debug.extsearch.println("Setting property ", epName, "_t", " to ", d);
      return d;
    }
    catch (Exception e)
    {
      Debug.logWarning(Debug.extsearch, e, "The entry property " + epName + " = " + epVal + " in "
                       + entryId + " could not be parsed as a long (date)");

      return null;
    }
  }

  /**
   * Get the type name for a document.
   */
  private final static String getTypeName(Document sourceDocument)
  {
    if (sourceDocument instanceof Entry)
    {
      final Entry entry = (Entry) sourceDocument;
      final String customType = entry.getCustomEntryType();

      // A custom type wins unless it is blank or the literal "_default"; an entry with custom type
      // "bug" is indexed as "bug". Non-entries always fall through to their document type's name.
      if (StringUtils.isNotBlank(customType) && !"_default".equals(customType))
      {
        Debug.extsearch.println("Using custom type ", customType, " for ", entry);
        return customType;
      } // if
    }
    return sourceDocument.getDocumentType().getName();
  }

  /**
   * Entry property values are cut to their first 1024 characters before any suffixed or date field
   * is written.
   */
  public static final int INDEX_MAXLENGTH = 1024;

  public TractionStandardFields(Configuration config)
  {
    super(config);
  }

  @Override
  protected final void applyToAny(IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    final Document sourceDocument = indexingDocument.getSourceDocument();
    // These six fields are written for every source document, before any computed fields.
    indexingDocument.setField("source", "traction");
    indexingDocument.setField("documentid", sourceDocument.getDocumentIdForSearchIndex());
    indexingDocument.setField("creationdate", sourceDocument.getDateCreated());
    indexingDocument.setField("lastmod", sourceDocument.getDateLastModified());
    indexingDocument.setField("type", getTypeName(sourceDocument));
    indexingDocument.setField("path", sourceDocument.getPath());

    final StandardComputedFields scf = StandardComputedFields.getInstance(sourceDocument);

    {
      List<String> list = scf.getStatusField();
      // status_pdh is written only together with a non-empty status list, so a document with no
      // status gets neither field.
      if (!CollectionsUtil.isNullOrEmpty(list))
      {
        indexingDocument.setField("status", list);
        indexingDocument.setField("status_pdh",
          String.valueOf(scf.getPdhStatus().getChar()));
      }
    }

    String tStatus = scf.getUniqueId();
    if (tStatus != null)
    {
      // id_unique is left out entirely when no unique id is computed, rather than indexed as null.
      indexingDocument.setField("id_unique", tStatus);
    }

    // The project id is turned into a string, and stays null when there is no project id.
    indexingDocument.setField("p", Objects.toString(scf.getProjIdField(), null));
    indexingDocument.setField("r", scf.getProjReadField());

    final List<Long> labellist = scf.getLabelsField();
    final List<String> taglist = scf.getTagsField();

    // Tags are written only inside this branch, so a document with tags but no labels gets no tags
    // field.
    if (CollectionsUtil.size(labellist) > 0)
    {
      // Label ids are indexed as strings, so label 42 becomes "42".
      List<String> labelIdStrList = labellist.stream().map(Object::toString).collect(Collectors.toList());
      indexingDocument.setField("label", labelIdStrList);
      indexingDocument.setField("tags", taglist);
    }
  }

  @Override
  protected final void applyToEntry(Entry entry, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    TractionId entryId = entry.getTractionId();

    // The entry is indexed by its short name and by its fully qualified id, in two separate
    // fields.
    indexingDocument.setField("tractionid", entryId.getName());
    indexingDocument.setField("fqid", entryId.getFqid());

    indexingDocument.setField("title", entry.getTitle());

    // Add in the HTML as content for the plain text
    indexingDocument.addContent();

    indexingDocument.setField("mimetype", "text/html");

    User author = entry.getAuthor();
    indexingDocument.setField("authorid", author.getId());
    indexingDocument.setField("author", author.getDisplayName());
    setUsersField(indexingDocument, "editorid", entry.getContributors());

    // add in the entry's page names as searchable names
    List<String> names = new ArrayList<String>();
    // Page names with a null display name are skipped, and the filename field is set even when the
    // resulting list is empty.
    PageNameIterator pagenames = entry.getPageNames();
    while (pagenames.hasNext())
    {
      PageName pagename = pagenames.next();
      String name = pagename.getDisplayName();
      if (name != null)
      {
        names.add(name);
      }
    }
    indexingDocument.setField("filename", names);

    // properties
    GetProperty entryProps = entry.getProperties();
    EntryClass entryClass = entry.getEntryClass();

    for (String pname : entryProps.getPropertyNames())
    {
      String pval = entryProps.getProperty(pname);
      // Trimming comes first, so a value made only of whitespace yields no field at all.
      pval = StringUtils.trimToNull(pval);
      if (pval == null)
      {
        continue;
      }

      String ptype = entryClass.getEntryPropertySearchType(pname);

      // truncate overly long property values
      if (pval.length() > INDEX_MAXLENGTH)
      {
        // Truncation happens before any suffix is chosen, so every variant and the date parse see
        // the same value of at most 1024 characters.
        pval = pval.substring(0, INDEX_MAXLENGTH);
      }

      // add a "_s" string property for exact match
      if (ptype.contains("string"))
      {
        Debug.extsearch.println("Setting property ", pname, "_s", " to ", pval);
        indexingDocument.setField(pname + "_s", pval);
      }

      // add a "_nl" string property for non-lowercased
      if (ptype.contains("nl"))
      {
        Debug.extsearch.println("Setting property ", pname, "_nl", " to ", pval);
        indexingDocument.setField(pname + "_nl", pval);
      }

      // add a "_text" property
      if (ptype.contains("text"))
      {
        Debug.extsearch.println("Setting property ", pname, "_text", " to ", pval);
        indexingDocument.setField(pname + "_text", pval);
      }

      // if it looks like a date, stuff in _t date field too
      if (Strings.CI.contains(pname, "date") || ptype.contains("date"))
      {
        java.util.Date d = getDateFromEntryProperty(pname, ptype, pval, entry.getTractionId());
        if (d != null)
        {
          indexingDocument.setField(pname + "_t", d);
        }
      }
    }

    String propertiesRendering = entry.getPropertiesRenderingForFulltext();
    // The full-text rendering of all properties is indexed as one "props" field, in addition to
    // the per-property fields above.
    indexingDocument.setField("props", propertiesRendering);

    // template flag
    indexingDocument.setField("_template_b", entry.isTemplate());
  }

  @Override
  protected final void applyToFile(File file, IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
    // The author comes from the creator, then the owner, then the last modifier, and finally the
    // id -1 user, so the fields below always have a user to read.
    final User author = getAuthor(file, indexingDocument.getIndexingContext().getContext());
    indexingDocument.setField("authorid", author.getId());
    indexingDocument.setField("author", author.getDisplayName());

    indexingDocument.setField("mimetype", file.getMimetype());
    Debug.extsearch.println("setting filename field to ", file.getFilename());
    // A file's filename field is a single string, whereas entries store a list of page names under
    // the same field name.
    indexingDocument.setField("filename", file.getFilename());

    // Set description
    String desc = file.getDescription();
    if (desc != null)
    {
      indexingDocument.setField("description", desc);
    }

    // Set tractionid if this file is an attachment.
    final TractionId fileTractionId = getTractionId(file);
    // Files get a tractionid only when they are attachments, and never an fqid, unlike entries.
    if (fileTractionId != null)
    {
      indexingDocument.setField("tractionid", fileTractionId.getName());
    }

    Debug.extsearch.println(indexingDocument);
    // add the content field
    indexingDocument.addContent();

    // Set content hash
    indexingDocument.setField("content_hash", file.getMD5Hash());

    Debug.extsearch.println("Indexing file: ", file.getPath());
  }

}
