package com.bralatix.sdk.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.search.SearchFilterProcessor;
import com.bralatix.sdk.search.SearchFilterTerm;

import org.apache.commons.lang3.Strings;

import static org.apache.commons.lang3.StringUtils.defaultString;

/**
 * Partial implementation of {@link SearchFilterProcessor} for {@link File} searches.
 * <p>
 * Provides basic property support for Files and recognizes a few other value types
 * like {@link FilePermissions}.
 * <p>
 * To use this as a starting point for {@link File} search filters, subclass this and implement any callback
 * methods which should be supported on top of what is done here.
 *
 */
@Beta
public abstract class DefaultFileSearchFilterProcessor extends SearchFilterProcessor<File> {
	// ----- PROTECTED METHODS ----- //
	/**
	 * Provides basic value support for a File.
	 *
	 * <table>
	 * <tr><th>Property</th><th>Corresponding <code>file</code> Property Query</th></tr>
	 * <tr><td colspan="2">Filesystem Attributes:</td></tr>
	 * <tr><td>file, isfile</td><td>{@link File#isFile()}</td></tr>
	 * <tr><td>directory, isdirectory</td><td>{@link File#isDirectory()}</td></tr>
	 * <tr><td>dotfiles</td><td>{@link File#getFilename()} starts with ".", "!" or "?"</td></tr>
	 * <tr><td>filename, name</td><td>{@link File#getFilename()}</td></tr>
	 * <tr><td>filepath, path</td><td>{@link File#getPath()}</td></tr>
	 * <tr><td>ext, fileext, filetype, fileextension, extension</td><td>{@link File#getExtension()}</td></tr>
	 * <tr><td>contentid, cid</td><td>{@link File#getContentId()}</td></tr>
	 * <tr><td>size, bytesize</td><td>{@link File#getByteSize()}</td></tr>
	 * <tr><td>date, creationdate, created</td><td>{@link File#getDateCreated()}</td></tr>
	 * <tr><td>modified, modifieddate, lastmodified</td><td>{@link File#getLastModified()}</td></tr>
	 * <tr><td>createdby, creator</td><td>{@link File#getCreatedBy()}</td></tr>
	 * <tr><td>ownedby, owner, user</td><td>{@link File#getOwner()}</td></tr>
	 * <tr><td>lastmodifiedby, modifiedby, modifier</td><td>{@link File#getLastModifiedBy()}</td></tr>
	 * <tr><td>status</td><td>{@link File#getStatus()}</td></tr>
	 * <tr><td colspan="2">Document Support:</td></tr>
	 * <tr><td>documentid</td><td>{@link File#getDocumentId()}</td></tr>
	 * <tr><td>documenttype</td><td>{@link File#getDocumentType()}<code>.getName()</code></td></tr>
	 * <tr><td>permissions</td><td>{@link File#getPermissions()}</td></tr>
	 * <tr><td colspan="2">Lock Support:</td></tr>
	 * <tr><td>locksupported, supportslock</td><td>{@link File#isLockSupported()}</td></tr>
	 * <tr><td>locked</td><td>number of {@link File#getLocks()} is &gt; 0</td></tr>
	 * <tr><td colspan="2">Version Control Support:</td></tr>
	 * <tr><td>versioncontrolsupported, supportsversioncontrol</td><td>{@link File#isVersionControlSupported()}</td></tr>
	 * <tr><td>versioncontrolled</td><td>{@link File#isVersionControlled()}</td></tr>
	 * <tr><td>version</td><td>{@link File#getVersion()}</td></tr>
	 * <tr><td>versioncomment</td><td>{@link File#getVersionComment()}</td></tr>
	 * <tr><td colspan="2">Checkout Support:</td></tr>
	 * <tr><td>checkoutsupported, supportscheckout</td><td>{@link File#isCheckOutSupported()}</td></tr>
	 * <tr><td>checkedout</td><td>{@link File#isCheckedOut()}</td></tr>
	 * <tr><td>checkoutowner</td><td>{@link File#getCheckOutOwner()} (only if {@link File#isCheckedOut()})</td></tr>
	 * <tr><td colspan="2">Miscellaneous:</td></tr>
	 * <tr><td>descriptionsupported, supportsdescription</td><td>{@link File#isDescriptionSupported()}</td></tr>
	 * <tr><td>desc, description</td><td>{@link File#getDescription()}</td></tr>
	 * <tr><td>entry</td><td>{@link File#getEntryTractionId()}</td></tr>
	 * <tr><td>image, isimage</td><td>{@link File#isImage()}</td></tr>
	 * </table>
	 *
	 * <p><strong>Note:</strong> The file content is <strong>not</strong> provided here. A subclass may add it by
	 * overriding {@link #getValue(String, File)} and calling <code>super.getValue(termName, candidate)</code> for
	 * everything else.
	 *
	 */
	@Override
	protected Object getValue(String termName, File candidate) {
		// A null term name becomes "" and falls through to the default branch, so it yields null
		// instead of throwing from the string switch.
		switch(defaultString(termName)) {
			// Filesystem Attributes
			case "file":
			case "isfile":
				return candidate.isFile();
			case "directory":
			case "isdirectory":
				return candidate.isDirectory();
			case "dotfiles":
				// A null filename is taken to mean "not a dotfile", because startsWithAny returns
				// false for null input.
				return Strings.CS.startsWithAny(candidate.getFilename(),".","!","?");
			case "name":
			case "filename":
			// "filename_blob" resolves to the same plain filename as "name". It is not listed in
			// the table above, and neither are "contenttype", "mimetype", "project", "locker",
			// "lockowner", "versioncontrol", "versioned" or "supportsversions".
			case "filename_blob":
				return candidate.getFilename();
			case "path":
			case "filepath":
				return candidate.getPath();
			case "ext":
			case "fileext":
			case "filetype":
			case "fileextension":
			case "extension":
				return candidate.getExtension();
			case "contenttype":
			case "mimetype":
				return candidate.getContentType();
			case "contentid":
			case "cid":
				return candidate.getContentId();
			case "size":
			case "bytesize":
				return candidate.getByteSize();
			case "date":
			case "created":
			case "creationdate":
				return candidate.getDateCreated();
			case "modified":
			case "lastmodified":
			case "modifieddate":
				return candidate.getLastModified();
			case "project":
				return candidate.getProject();
			case "creator":
			case "createdby":
				return candidate.getCreatedBy();
			case "owner":
			case "ownedby":
			case "user":
				return candidate.getOwner();
			case "modifier":
			case "modifiedby":
			case "lastmodifiedby":
				return candidate.getLastModifiedBy();
			case "locksupported":
			case "supportslock":
				return candidate.isLockSupported();
			case "versioncontrolsupported":
			case "supportsversioncontrol":
			case "supportsversions":
				return candidate.isVersionControlSupported();
			case "checkoutsupported":
			case "supportscheckout":
				return candidate.isCheckOutSupported();
			case "locked":
				// This only checks whether the first element exists, so it does not walk the whole
				// collection of locks; getLocks() must therefore return a non-null Iterable.
				return candidate.getLocks().iterator().hasNext();
			case "versioncontrolled":
			case "versioncontrol":
			case "versioned":
				return candidate.isVersionControlled();
			case "checkedout":
				return candidate.isCheckedOut();
			case "locker":
			case "lockowner":
				return candidate.getLockOwner();
			case "checkoutowner":
				// The owner is reported only while the file is checked out, so a stale owner on a
				// file that has been checked in reads as null.
				return candidate.isCheckedOut() ? candidate.getCheckOutOwner() : null;
			case "version":
				return candidate.getVersion();
			case "versioncomment":
				return candidate.getVersionComment();
			case "descriptionsupported":
			case "supportsdescription":
				return candidate.isDescriptionSupported();
			case "desc":
			case "description":
				return candidate.getDescription();
			case "entry":
				return candidate.getEntryTractionId();
			case "image":
			case "isimage":
				return candidate.isImage();
			case "status":
				return candidate.getStatus();
			// Document Support
			case "documentid":
				return candidate.getDocumentId();
			case "documenttype":
				// getDocumentType() must return non-null for this term; otherwise the lookup
				// throws a NullPointerException instead of returning null.
				return candidate.getDocumentType().getName();
			case "permissions":
				return candidate.getPermissions();
			default:
				// Unknown term names yield null. Subclasses that add terms should handle their own
				// names first and then delegate here.
				return null;
			}
		}
	/**
	 * Handles matching for value types which are not otherwise recognized.
	 * <p>
	 * Currently, this supports a candidate value type of {@link FilePermissions}.
	 *
	 */
	@Override
	protected boolean matchesOther(SearchFilterTerm term, Object value) {
		// FilePermissions values are not handled by the base processor, so they are caught here
		// before delegating for any other type.
		if (value instanceof FilePermissions) {
			return matchesFilePermissions(term,(FilePermissions)value);
			}
		return super.matchesOther(term,value);
		}
	// ----- PROTECTED ----- //
	/**
	 * Treats {@link SearchFilterTerm#getSearchValueText()} as encoding for {@link FilePermissions} and tests the
	 * given candidate value as a result.
	 * <p>
	 * Test is determined using {@link SearchFilterTerm#getSuggestedTextSearchMatchType()}:
	 * <ul>
	 * <li><code>EXACT</code> - permissions are an exact match</li>
	 * <li>Otherwise, only an inclusive match is tested</li>
	 * </ul>
	 *
	 * @param term
	 * 		A {@link SearchFilterTerm}. Must be non-<code>null</code>.
	 * @param permissions
	 * 		The {@link FilePermissions} to test.  Must be non-<code>null</code>.
	 * @return
	 * 		<code>true</code> if <code>permissions</code> is the same as (or an inclusive match if not <code>EXACT</code>)
	 * 		the permissions given by {@link FilePermission#forEncoding(String)} given
	 * 		<code>term.{@link SearchFilterTerm#getSearchValueText() getSearchValueText()}</code>; <code>false</code>
	 * 		otherwise.
	 */
	protected boolean matchesFilePermissions(SearchFilterTerm term, FilePermissions permissions) {
		final FilePermissions searchPerms=FilePermission.forEncoding(term.getSearchValueText());
		// Only EXACT asks for equality. Every other match type is a superset test, so a file with
		// more permissions than the search value still matches.
		switch(term.getSuggestedTextSearchMatchType()) {
			case EXACT:
				return permissions.equals(searchPerms);
			default:
				return permissions.hasAllOf(searchPerms);
			}
		}
	}
