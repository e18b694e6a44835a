package com.bralatix.sdk.file;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SDL;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple interface that represents stats gathered over a collection of files,
 * e.g., total size and the count of files and directories.
 */
@SDL
public interface FileCollectionStats
{
	public int getDirectoryCount();
	public int getFileCount();
	public double getByteSize();

	/**
	 * Gets a consolidated, localized summary of this instance.
	 */
	public default String getSummary()
	{
		StringBuilder ret = new StringBuilder();
		// Zero counts take the plural form, e.g. "0 files"; only exactly one takes the singular.
		if (getFileCount() == 1)
		{
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_singular"));
		}//end if
		else
		{
			ret.append(i18n.core("cfi_filedetails_directorysize_filecount_plural", getFormattedFileCount()));
		}//end else

		ret.append(" (");

		if (getDirectoryCount() == 1)
		{
			ret.append(i18n.core("cfi_filedetails_directorysize_directorycount_singular"));
		}//end if
		else
		{
			ret.append(i18n.core("cfi_filedetails_directorysize_directorycount_plural", getFormattedDirectoryCount()));
		}//end else

		ret.append("), ");
		ret.append(getSizeSummary());
		return ret.toString();
	}//end getSummary()

	/**
	 * Gets the formatted size of this instance followed by its byte count.
	 */
	public default String getSizeSummary()
	{
		StringBuilder ret = new StringBuilder();
		ret.append(getFormattedSize());
		ret.append(" (");
		ret.append(getFormattedByteSize());
		ret.append(" B)");
		return ret.toString();
	}//end getSizeSummary()

	public default String getFormattedSize()
	{
		return AbstractFile.getFormattedSize(getByteSize());
	}//end getFormattedSize()

	public default String getFormattedByteSize()
	{
		// Casting truncates any fractional byte count; values beyond the long range are clamped.
		return i18n.getFormattedNumber((long) getByteSize());
	}//end getFormattedByteSize()

	public default String getFormattedDirectoryCount()
	{
		return i18n.getFormattedNumber(getDirectoryCount());
	}//end getFormattedDirectoryCount()

	public default String getFormattedFileCount()
	{
		return i18n.getFormattedNumber(getFileCount());
	}//end getFormattedFileCount()

	/**
	 * Exposes these stats as named string properties for templates; names not listed return null.
	 */
	default GetProperty asGetProperty()
	{
		return new GetProperty()
		{
			@Override
			public final String[] getPropertyNames()
			{
				// Lists one alias per property; getProperty also accepts "directorycount",
				// "filecount", "formatteddirectories" and "formattedfiles".
				return new String[]
				{ "bytesize", "formattedsize", "formattedbytesize", "directories", "formatteddirectorycount", "files", "formattedfilecount", "summary" };
			}//end getPropertyNames()

			@Override
			public final String getProperty(String name)
			{
				// A null name is treated as empty and falls through to null instead of throwing.
				return switch (StringUtils.defaultString(name))
				{
					case "summary" -> getSummary();
					// The raw byte size is given unformatted, so callers can parse it, unlike
					// "formattedbytesize".
					case "bytesize" -> NativeTypeConversion.doubleToString(getByteSize());
					case "formattedsize" -> getFormattedSize();
					case "formattedbytesize" -> getFormattedByteSize();
					case "directories", "directorycount" -> NativeTypeConversion.intToString(getDirectoryCount());
					case "formatteddirectories", "formatteddirectorycount" -> getFormattedDirectoryCount();
					case "files", "filecount" -> NativeTypeConversion.intToString(getFileCount());
					case "formattedfiles", "formattedfilecount" -> getFormattedFileCount();
					default -> null;
				};
			}//end getProperty()
		};
	}//end asGetProperty()

}//end interface FileCollectionStats
