/*
 * Supplies shared behaviour for attachment descriptions: identity, number and URLs come from the
 * identifier that subclasses return from getTractionId, and the extension and icon come from
 * getFilename. Equality and hashing rest on the identifier alone, so two infos with the same
 * identifier are equal whatever their file names.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.JavaFileUtil;

import java.util.Objects;

/**
 * Partial implementation of {@link AttachmentInfo}.
 */
public abstract class AbstractAttachmentInfo
	implements AttachmentInfo
{
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [" + getTractionId() + ":" + getFilename() + "]";
	}//end toString()

	@Override
	public boolean equals(Object other)
	{
		// Accepts any AttachmentInfo implementation, not just this class, so infos of different
		// kinds compare equal when their identifiers match.
		if (other instanceof AttachmentInfo o)
		{
			return Objects.equals(getTractionId(), o.getTractionId());
		}//end if

		return false;
	}//end equals()

    @Override
	public int hashCode()
	{
		// Hashes the same identifier that equals compares, so equal objects get equal hashes.
		return getTractionId().hashCode();
	}//end hashCode()

    @Override
    public String getExtension()
    {
    	return JavaFileUtil.getExtension(getFilename(), null);
    }//end getExtension()

    @Override
    public Icon getIcon(Dimensions<Integer> maxDimensions)
    {
    	// The icon is looked up on the globally configured server by file name, not by identifier.
    	return ServerConfiguration.getInstance().getServer().getAttachmentIcon(getFilename(), maxDimensions);
    }//end getIcon()

    @Override
    public int getNumber()
    {
    	return getTractionId().getId();
    }//end getNumber()

    @Override
    public String getURL(TractionUrlGenerator urlgen)
    {
    	// URLs use the identifier's name, whereas getNumber uses its numeric id.
    	return urlgen.rapidSelector(getTractionId().getName());
    }//end getURL()

    @Override
    public String getEmbeddingURL(TractionUrlGenerator urlgen)
    {
    	return urlgen.rapidSelectorEmbedded(getTractionId().getName());
    }//end getEmbeddingURL()

}//end AbstractAttachmentInfo
