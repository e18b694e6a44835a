/*
 * Maps documents onto a common set of search fields. applyToAny sets shared fields such as source,
 * ids, dates, type, path, status, project and label fields. applyToEntry adds the title, content,
 * author, editors, page names and typed property fields for entries, and applyToFile adds the
 * author, mimetype, filename, description, id and content hash for files. Entry properties are
 * written under suffixed field names chosen by each property's search type, cut to INDEX_MAXLENGTH
 * characters, and date-like values are parsed as epoch milliseconds. Static helpers pick a file's
 * author, read an attachment's id and choose a type name.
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
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.search.StandardComputedFields;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Standard adaption of Traction Entities to the SearchEngine's idea of standard
 * fields
 */
public final class TractionStandardFields extends AbstractIndexingModifier {

	/**
	 * Maximum number of characters of a property value that gets indexed, so a 1500-character
	 * value keeps only its first 1024.
	 */
	public static final int INDEX_MAXLENGTH = 1024;

	/**
	 * Returns the best author available for a file; if creator, owner and
	 * modifier are invalid this method returns a user with an invalid id for
	 * use by a search server
	 * 
	 * @param file
	 *            a Traction file
	 * @param context
	 *            the context for creating the user
	 * @return the author of the file
	 */
	public static final User getAuthor(File file, Context context) {

		// Tries the creator, then the owner, then the last modifier, and returns the first one
		// that is non-null and valid.
		User author = file.getCreatedBy();
		if (author != null && author.isValid()) {
			return author;
		}

		author = file.getOwner();
		if (author != null && author.isValid()) {
			return author;
		}

		author = file.getLastModifiedBy();
		if (author != null && author.isValid()) {
			return author;
		}

		// When none of them qualifies, a user with id -1 is created instead of returning null, so
		// applyToFile can read getId and getDisplayName straight away.
		return context.getSdkFactory().createUser(-1);
	}

	public static final TractionId getTractionId(File file) {
		// Only attachments carry a TractionId; any other file gives null, and applyToFile then
		// leaves the tractionid field unset.
		if (file instanceof Attachment) {
			return ((Attachment) file).getTractionId();
		} else {
			return null;
		}
	}

	private static final Date getDateFromEntryProperty(String epName,
			String epType, String epVal, TractionId entryId) {
		try {
			// The value must be a whole number of milliseconds since the epoch; a formatted date
			// or a decimal throws and is handled below.
			long val = Long.parseLong(epVal);
			Date d = new Date(val);
			Debug.extsearch.println("Setting property ", epName, "_t",
					" to ", d);
			return d;
		} catch (Exception e) {
			// A parse failure is only logged as a warning, and returning null makes the caller
			// skip the _t field, so one bad property does not stop the rest of the entry from
			// being indexed.
			Debug.logWarning(Debug.extsearch, e, "The entry property "
					+ epName + " = " + epVal + " in " + entryId
					+ " could not be parsed as a long (date)");
		}
		return null;
	}

	private static final String getTypeName(Document sourceDocument) {
		if (sourceDocument instanceof Entry) {
			Entry entry = (Entry) sourceDocument;
			String customType = entry.getCustomEntryType();
			// A blank custom type, or the literal "_default", falls through to the name of the
			// document type.
			if (StringUtils.isNotBlank(customType)
					&& !"_default".equals(customType)) {
				Debug.extsearch.println("Using custom type ", customType,
						" for ", entry);
				return customType;
			}
		}
		return sourceDocument.getDocumentType().getName();
	}

	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		return false;
	}

	@Override
	protected final void applyToAny(IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		Document sourceDocument = indexingDocument.getSourceDocument();

		indexingDocument.setField("source", "traction");

		indexingDocument.setField("documentid",
				sourceDocument.getDocumentIdForSearchIndex());

		indexingDocument
				.setField("creationdate", sourceDocument.getDateCreated());
		indexingDocument.setField("lastmod",
				sourceDocument.getDateLastModified());

		indexingDocument.setField("type", TractionStandardFields.getTypeName(sourceDocument));
		indexingDocument.setField("path", sourceDocument.getPath());

		//
		// creates the following computed fields:
		// status -- list of status strings
		// status_pdh -- single-character computed status
		// id_unique -- computed unique identifier
		// p -- project id field
		// r -- project read field
		// label, tags -- label ids and tags

		StandardComputedFields scf = StandardComputedFields
				.getInstance(sourceDocument);

		List<String> status = scf.getStatusField();
		// Both status fields are set only when the status list is non-empty; status_pdh holds the
		// single character of the computed status as a string.
		if (!CollectionsUtil.isNullOrEmpty(status)) {
			indexingDocument.setField("status", status);
			indexingDocument.setField("status_pdh", String.valueOf(scf
					.getPdhStatus().getChar()));
		}

		String uniqueId = scf.getUniqueId();
		if (uniqueId != null) {
			indexingDocument.setField("id_unique", uniqueId);
		}

		// Objects.toString with a null default leaves p null when there is no project id, rather
		// than storing the string "null".
		indexingDocument.setField("p", Objects.toString(scf.getProjIdField(),
				null));

		indexingDocument.setField("r", scf.getProjReadField());
		
		// list of labels and tags associated with document; tags are only
		// set when there are labels
		List<Long> labellist = scf.getLabelsField();
        List<String> taglist = scf.getTagsField();
		// Label ids are converted from Long to String before they are set, and tags are written
		// only inside this branch, so a document with tags but no labels gets neither field.
		if (CollectionsUtil.size(labellist) > 0) {
            List<String> labelIdStrList = labellist.stream()
                     .map(Object::toString)
                     .collect(Collectors.toList());
			indexingDocument.setField("label", labelIdStrList);
			indexingDocument.setField("tags", taglist);
		}
	}

	@Override
	protected final void applyToEntry(Entry entry,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		TractionId entryId = entry.getTractionId();

		indexingDocument.setField("tractionid", entryId.getName());
		indexingDocument.setField("fqid", entryId.getFqid());

		indexingDocument.setField("title", entry.getTitle());

		// add the content field
		indexingDocument.addContent();
		// entries are indexed as HTML
		indexingDocument.setField("mimetype", "text/html");

		// Unlike the file path, entries take the author straight from the entry, with no fallback
		// to an owner or modifier.
		User author = entry.getAuthor();
		indexingDocument.setField("authorid", author.getId());
		indexingDocument.setField("author", author.getDisplayName());

		// Each contributor's id is appended to the multi-valued editorid field, one value per
		// contributor.
		UserIterator editors = entry.getContributors().getAll();

		while (editors.hasNext()) {
			User editor = editors.nextUser();
			indexingDocument.addToField("editorid", editor.getId());
		}

		List<String> l_names = new ArrayList<String>();
		PageNameIterator pagenames = entry.getPageNames();
		while (pagenames.hasNext()) {
			PageName pagename = pagenames.nextPageName();
			String name = pagename.getDisplayName();
			// Page names without a display name are skipped, and the filename field is set even
			// when the list ends up empty.
			if (name != null) {
				l_names.add(name);
			}
		}
		indexingDocument.setField("filename", l_names);

		// index each property according to its search type

		GetProperty entryProps = entry.getProperties();
		EntryClass entryClass = entry.getEntryClass();

		// The search type is matched by substring, so one property can produce several fields; a
		// type containing both "string" and "text" yields both propName_s and propName_text.
		for (String propName : entryProps.getPropertyNames()) {

			String epVal = entryProps.getProperty(propName);
			// Blank or whitespace-only values become null and are skipped, so no typed field is
			// written for them.
			epVal = StringUtils.trimToNull(epVal);

			if (epVal != null) {

				String epType = entryClass.getEntryPropertySearchType(propName);

				//
				// truncate values that are too long to be indexed

				boolean bTooLong = epVal.length() > INDEX_MAXLENGTH;

				if (bTooLong) {
					// Truncation happens before any typed field is set, including the date parse,
					// so every suffixed field gets the same shortened value.
					epVal = epVal.substring(0, INDEX_MAXLENGTH);
				}

				if (epType.contains("string")) {
					Debug.extsearch.println("Setting property ", propName,
							"_s", " to ", epVal);

					indexingDocument.setField(propName + "_s", epVal);
				}
				if (epType.contains("nl")) {
					Debug.extsearch.println("Setting property ", propName,
							"_nl", " to ", epVal);
					indexingDocument.setField(propName + "_nl", epVal);
				}

				if (epType.contains("text")) {
					Debug.extsearch.println("Setting property ", propName,
							"_text", " to ", epVal);

					indexingDocument.setField(propName + "_text", epVal);

				}

				// A date parse is tried when the name contains "date" in any case or the search
				// type mentions date; for example, a property named dueDate holding "abc" is
				// tried, logs a warning and gets no dueDate_t field.
				if (StringUtils.containsIgnoreCase(propName, "date")
						|| epType.contains("date")) {
					Date d = getDateFromEntryProperty(propName, epType, epVal,
							entry.getTractionId());
					if (d != null) {
						indexingDocument.setField(propName + "_t", d);
					}
				}
			}
		}

		// A full-text rendering of all properties is stored in its own field, apart from the
		// per-property fields above.
		String propsText = entry.getPropertiesRenderingForFulltext();
		indexingDocument.setField("props", propsText);

		indexingDocument.setField("_template_b", entry.isTemplate());
	}

	@Override
	protected final void applyToFile(File file,
			IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {

		// The author comes from the fallback chain in getAuthor, so it may be the placeholder user
		// with id -1.
		User author = getAuthor(file, indexingDocument.getIndexingContext()
				.getContext());
		indexingDocument.setField("authorid", author.getId());
		indexingDocument.setField("author", author.getDisplayName());

		indexingDocument.setField("mimetype", file.getMimetype());
		// set the filename:
		Debug.extsearch.println("setting filename field to ", file.getFilename());
		indexingDocument.setField("filename", file.getFilename());

		String d = file.getDescription();
		// The description is optional; without one the field is left unset.
		if (d != null) {
			indexingDocument.setField("description", d);
		}

		TractionId id = getTractionId(file);
		if (id != null) {
			indexingDocument.setField("tractionid", id.getName());
		}

		Debug.extsearch.println(indexingDocument);

		// add the content field
		indexingDocument.addContent();

		// MD5 hash of the file content
		indexingDocument.setField("content_hash", file.getMD5Hash());
		Debug.extsearch.println("Indexing file: ", file.getPath());
	}

}
