package core.traction.journal.draft;

import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-only totals for private drafts, made of three abstract values plus default methods that
 * turn them into localized text and a property view. getSummary joins the draft count, user count,
 * temporary file count and size into one string. asGetProperty exposes the numbers and summaries
 * by name.
 */
public interface PrivateDraftCollectionStats {
	/**
	   Return the number of private drafts.
	 */
	public int getCount();
	/**
	   Return the number of unique users that have at least one current private draft.
	   Precondition: Each {@link PrivateDraftRecord} has a valid user ID.
	 */
	public int getUniqueUserCount();

	public FileCollectionStats getTemporaryAttachments();
	
	/*
	   Default methods.
	 */
	
	/**
	   Generates a localized summary of the draft count, the unique user count,
	   the temporary attachment count and their total size.
	 */
	public default String getSummary() {
		StringBuilder ret = new StringBuilder();
		
		// Exactly 1 picks the singular message with no argument; any other value, including 0,
		// uses the plural message with the formatted number.
		if (getCount() == 1) {
			ret.append(i18n.core("private_draft_count_singular"));
		} else {
			ret.append(i18n.core("private_draft_count_plural", new Object[] { getFormattedCount() }));
		}
		ret.append(", ");
		
		if (getUniqueUserCount() == 1) {
			ret.append(i18n.core("private_draft_unique_user_count_singular"));
		} else {
			ret.append(i18n.core("private_draft_unique_user_count_plural", new Object[] { getFormattedUniqueUserCount() }));
		}
		// A semicolon separates the draft part from the attachment part, while commas join the
		// items within each part.
		ret.append("; ");
		
		FileCollectionStats tempAttachments = getTemporaryAttachments();
		if (tempAttachments.getFileCount() == 1) {
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_singular"));
		} else {
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_plural", new Object[] { tempAttachments.getFormattedFileCount() }));
		}
		ret.append(", ");
		
		ret.append(tempAttachments.getSizeSummary());
		
		return ret.toString();
	}

	public default String getFormattedCount() {
		return i18n.getFormattedNumber(getCount());
	}

	public default String getFormattedUniqueUserCount() {
		return i18n.getFormattedNumber(getUniqueUserCount());
	}
	
	public default GetProperty asGetProperty() {
		return new GetProperty() {
			public final String[] getPropertyNames() {
				return new String[] { "count", "formattedcount", "usercount", "formattedusercount", "tempfilesummary", "summary" };
			}

			public final String getProperty(String name) {
				// A null name becomes an empty string, so the switch does not throw and instead
				// falls to the default, which returns null.
				switch (StringUtils.defaultString(name)) {
				case "summary":
					return PrivateDraftCollectionStats.this.getSummary();
				case "tempfilesummary":
					return PrivateDraftCollectionStats.this.getTemporaryAttachments().getSizeSummary();
				case "count":
					// Raw counts go through the double-to-string conversion, while the formatted
					// variants use the localized number format.
					return NativeTypeConversion.doubleToString(PrivateDraftCollectionStats.this.getCount());
				case "formattedcount":
					return PrivateDraftCollectionStats.this.getFormattedCount();
				case "usercount":
				// Accepted as an alias even though only usercount appears in the property names;
				// formatteduniqueusercount is handled the same way.
				case "uniqueusercount":
					return NativeTypeConversion.doubleToString(PrivateDraftCollectionStats.this.getUniqueUserCount());
				case "formattedusercount":
				case "formatteduniqueusercount":
					return PrivateDraftCollectionStats.this.getFormattedUniqueUserCount();
				default:
					return null;
				}
			}
		};
	}
}
