package com.bralatix.sdk.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.search.SearchFilterProcessor;
import com.bralatix.sdk.search.SearchFilterTerm;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for {@link File} objects.
 */
@Beta
public abstract class DefaultFileSearchFilterProcessor
	extends SearchFilterProcessor<File>
{
	/**
	 * Maps a search term name and its aliases to the matching property of the candidate; names are
	 * matched case-sensitively as given.
	 */
	@Override
	protected Object getValue(String termName, File candidate)
	{
		switch (termName)
		{
			case "file", "isfile":
			{
				return candidate.isFile();
			}//end case file

			case "directory", "isdirectory":
			{
				return candidate.isDirectory();
			}//end case directory

			case "dotfiles":
			{
				// Names starting with "!" or "?" count as dotfiles too; a null filename gives
				// false.
				return StringUtils.startsWithAny(candidate.getFilename(), ".", "!", "?");
			}//end case dotfiles

			case "name", "filename", "filename_blob":
			{
				return candidate.getFilename();
			}//end case name

			case "path", "filepath":
			{
				return candidate.getPath();
			}//end case path

			case "extension", "ext", "fileext", "fileextension", "filetype":
			{
				return candidate.getExtension();
			}//end case extension

			case "contenttype", "mimetype":
			{
				return candidate.getContentType();
			}//end case contenttype

			case "contentid", "cid":
			{
				return candidate.getContentId();
			}//end case contentid

			case "size", "bytesize":
			{
				return candidate.getByteSize();
			}//end case size

			case "date", "created", "creationdate":
			{
				return candidate.getDateCreated();
			}//end case date

			case "modified", "lastmodified", "modifieddate":
			{
				return candidate.getLastModified();
			}//end case modified

			case "project":
			{
				return candidate.getProject();
			}//end case project

			case "creator", "createdby":
			{
				return candidate.getCreatedBy();
			}//end case creator

			case "owner", "ownedby", "user":
			{
				return candidate.getOwner();
			}//end case owner

			case "modifier", "modifiedby", "lastmodifiedby":
			{
				return candidate.getLastModifiedBy();
			}//end case modifier

			case "locksupported", "supportslock":
			{
				return candidate.isLockSupported();
			}//end case locksupported
	
			case "versioncontrolsupported", "supportsversioncontrol", "supportsversions":
			{
				return candidate.isVersionControlSupported();
			}//end case versioncontrolsupported
	
			case "checkoutsupported", "supportscheckout":
			{
				return candidate.isCheckOutSupported();
			}//end case checkoutsupported

			case "locked":
			{
				// Locked means at least one lock exists; getLocks must not return null.
				return candidate.getLocks().iterator().hasNext();
			}//end case locked

			case "versioncontrolled", "versioncontrol", "versioned":
			{
				return candidate.isVersionControlled();
			}//end case versioncontrolled

			case "checkedout":
			{
				return candidate.isCheckedOut();
			}//end case checkedout

			case "locker", "lockowner":
			{
				return candidate.getLockOwner();
			}//end case locker

			case "checkoutowner":
			{
				// The owner is reported only while checked out, so a stale owner on a checked-in
				// file is ignored.
				if (candidate.isCheckedOut())
				{
					return candidate.getCheckOutOwner();
				}//end if

				return null;
			}//end case checkoutowner

			case "version":
			{
				return candidate.getVersion();
			}//end case version

			case "versioncomment":
			{
				return candidate.getVersionComment();
			}//end case versioncomment

			case "descriptionsupported", "supportsdescription":
			{
				return candidate.isDescriptionSupported();
			}//end case descriptionsupported

			case "desc", "description":
			{
				return candidate.getDescription();
			}//end case description

			case "entry":
			{
				return candidate.getEntryTractionId();
			}//end case entry

			case "image", "isimage":
			{
				return candidate.isImage();
			}//end case image

			case "status":
			{
				return candidate.getStatus();
			}//end case status

			case "documentid":
			{
				return candidate.getDocumentId();
			}//end case documentid

			case "documenttype":
			{
				// Throws if the candidate has no document type, unlike the other cases, which pass
				// nulls through.
				return candidate.getDocumentType().getName();
			}//end case documenttype

			case "permissions":
			{
				return candidate.getPermissions();
			}//end case permissions

			// Unknown term names and null both give null, so such terms never select on a real
			// value.
			case null, default:
			{
				return null;
			}//end default
		}//end switch
	}//end getValue()

	@Override
	protected boolean matchesOther(SearchFilterTerm term, Object value)
	{
		// Permissions need their own matching rule; every other value type goes through the
		// generic matching.
		if (value instanceof FilePermissions perms)
		{
			return matchesFilePermissions(term, perms);
		}//end if

		return super.matchesOther(term, value);
	}//end matchesOther()

	/**
	 * An exact match requires equal permissions; any other match type requires
	 * the permissions to include all of the searched ones.
	 */
	protected boolean matchesFilePermissions(SearchFilterTerm term, FilePermissions permissions)
	{
		// The search value is decoded as a permission encoding, e.g. a term like "permissions:..."
		// supplies the encoded set.
		FilePermissions searchPerms = FilePermission.forEncoding(term.getSearchValue());

		return switch (term.getSuggestedTextSearchMatchType())
		{
			case EXACT -> permissions.equals(searchPerms);
			// Any match type other than EXACT is treated as containment: the file must hold every
			// searched permission, and may hold more.
			default -> permissions.hasAllOf(searchPerms);
		};
	}//end matchesFilePermissions()

}//end DefaultFileSearchFilterProcessor
