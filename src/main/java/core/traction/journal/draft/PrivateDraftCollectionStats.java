/*
 * A read-only view of private-draft statistics: a draft count, a distinct user count and temporary
 * attachment file stats. Implementers supply the three getters. The default methods build
 * localized, number-formatted text from them, and asGetProperty exposes the same values as string
 * properties looked up by name.
 */
package core.traction.journal.draft;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface PrivateDraftCollectionStats
{
	public int getCount();
	public int getUniqueUserCount();

	public FileCollectionStats getTemporaryAttachments();

	/**
	 * Builds three localized parts joined by ", " then "; ", then appends the attachment size
	 * summary after ", ". Each part uses its singular key when the count is exactly 1 and its
	 * plural key with the formatted number otherwise. For example, 3 drafts, 1 user and 2 files
	 * give a plural draft part, a singular user part and a plural file part.
	 */
	public default String getSummary()
	{
		final StringBuilder ret = new StringBuilder();
		if (this.getCount() == 1)
			ret.append(i18n.core("private_draft_count_singular"));
		else
			ret.append(i18n.core("private_draft_count_plural", new String[] { this.getFormattedCount() }));
		ret.append(", ");
		if (this.getUniqueUserCount() == 1)
			ret.append(i18n.core("private_draft_unique_user_count_singular"));
		else
			ret.append(i18n.core("private_draft_unique_user_count_plural", new String[] { this.getFormattedUniqueUserCount() }));
		ret.append("; ");
		final FileCollectionStats tempAttachments = this.getTemporaryAttachments();
		if (tempAttachments.getFileCount() == 1)
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_singular"));
		else
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_plural", new String[] { tempAttachments.getFormattedFileCount() }));
		ret.append(", ");
		ret.append(tempAttachments.getSizeSummary());
		return ret.toString();
	}

	public default String getFormattedCount()
	{
		return i18n.getFormattedNumber(this.getCount());
	}

	public default String getFormattedUniqueUserCount()
	{
		return i18n.getFormattedNumber(this.getUniqueUserCount());
	}

	public default GetProperty asGetProperty()
	{
		return new GetProperty()
		{
			@Override
			public final Set<String> getPropertyNames()
			{
				// Lists only the primary names, while getProperty also accepts the aliases
				// uniqueusercount and formatteduniqueusercount.
				return ImmutableSet.of(
					"count",
					"formattedcount",
					"usercount",
					"formattedusercount",
					"tempfilesummary",
					"summary");
			}

			@Override
			public final String getProperty(final String name)
			{
				// A null name becomes an empty string, so the switch does not throw and falls to
				// the default null.
				switch (StringUtils.defaultString(name))
				{
					case "count":
						// Raw counts go through the double-to-string conversion, unlike the
						// formatted variants, which use localized number formatting.
						return NativeTypeConversion.doubleToString(getCount());
					case "formattedcount":
						return getFormattedCount();
					case "usercount":
					case "uniqueusercount":
						return NativeTypeConversion.doubleToString(getUniqueUserCount());
					case "formattedusercount":
					case "formatteduniqueusercount":
						return getFormattedUniqueUserCount();
					case "tempfilesummary":
						return getTemporaryAttachments().getSizeSummary();
					case "summary":
						return getSummary();
					default:
						return null;
				}
			}
		};
	}
}
