package tsi.http;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.RangeNotFoundMessageException;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**I am TSI's model of an HTTP request range.<BR>
  This is immutable and there is no inherent restriction that the range is
  something that the source can actually satisfy.<BR>
  Usually constructed by factory method <TT>getInstance</TT>.
 */
public final class RequestRange
{
	
	/**
	 * Only byte ranges are recognised; any other unit yields null.
	 */
	private static final String BYTE_RANGE_PREFIX = "bytes=";
	
	/**Get a byte range in the form <TT>long</TT>[2] { start, end }<BR>
	  from the <TT>Range</TT> header of your request.<BR>
	  The start and end values are not validity-checked, indeed either may be
	  -1L when omitted from the header.</P>
	  <P>If there is no usable range specified, returns null.</P>
	 */
	public static final long[] parseRangeHeader(final TsiServletRequest req)
	{
		return parseRangeHeader(req.getHeader("Range"));
	}
	
	/**
	 * Only the text up to the first dash is split, so a list such as "0-1,5-6" makes the end parse
	 * fail, which is logged and gives null. "-500" gives {-1, 500} and "100-" gives {100, -1}.
	 */
	@VisibleForTesting
	public static final long[] parseRangeHeader(String range)
	{
		range = StringUtils.trimToEmpty(range);
		if (range.isEmpty())
		{
			return null;
		}
		if (!range.startsWith(BYTE_RANGE_PREFIX))
		{
			return null;
		}
		try
		{
			range = range.substring(BYTE_RANGE_PREFIX.length());
			final int dash = range.indexOf('-');
			if (dash == -1)
			{
				return null;
			}
			return new long[] {
				getValue(StringUtil.getTrimmedSubstring(range, 0, dash)),
				getValue(StringUtil.getTrimmedSubstring(range, dash+1)),
			};
		}
		catch (final Exception e)
		{
			Debug.logInfo(Debug.http, e, "Failed to parse request range header");
		}
		return null;
	}
	
	public static final RequestRange getInstance(final TsiServletRequest req, final Servable source)
	{

		return getInstance(req, source.getByteSize(), source.getLastModified());
	}
	
	/**
	 * Returns null when there is no usable Range header or the If-Range check fails; the caller
	 * then serves the whole entity. A missing If-Range header does not block the range.
	 */
	public static final RequestRange getInstance(final TsiServletRequest req,
	  final long totalByteSize, final long lastMod)
	{
		final long[] range = parseRangeHeader(req.getHeader("Range"));
		
		if (range == null) return null;
		
		// A failed If-Range check means the whole entity is served instead of a range.
		if (RequestHeaderUtil.getIfRangeCondition(req, lastMod).failed()) return null;


		
		return getInstanceFromRawRangeParameters(range[0], range[1], totalByteSize);
	}
	
	@VisibleForTesting
	static final RequestRange getInstanceFromRawRangeParameters(final long startParam,
	  final long endParam, final long totalByteSize)
	{
		// A negative start means the suffix form. For 1000 bytes, "-300" gives 700-999.
		if (startParam < 0L)
		{
			// Last-n-bytes request
			return getRangeForLastNBytes(endParam, totalByteSize);
		}
		if (endParam < 0L)
		{
			// Start at desired byte, return all of the remaining bytes up to the
			// final byte
			return getRangeForStartByte(startParam, totalByteSize);
		}
		else
		{
			// Specific interval request
			return getRangeForSpecificInterval(startParam, endParam,
			  totalByteSize);
		}
	}
	
	/**
	 * A count larger than the total gives a negative start, which is not checked here.
	 */
	@VisibleForTesting
	static final RequestRange getRangeForLastNBytes(final long byteCount,
	  final long totalByteSize)
	{
		final long start = totalByteSize - byteCount;
		final long end = totalByteSize - 1L;
		return new RequestRange(start, end, totalByteSize);	
	}
	
	@VisibleForTesting
	static final RequestRange getRangeForStartByte(final long startParam,
	  final long totalByteSize)
	{
		// The range ends at the highest possible byte in the source.
		final long end = totalByteSize - 1L;
		return new RequestRange(startParam, end, totalByteSize);
	}
	
	@VisibleForTesting
	static final RequestRange getRangeForSpecificInterval(final long startParam,
	  final long endParam, final long totalByteSize)
	{
		return new RequestRange(startParam, endParam, totalByteSize);
	}
	/**
	 * Empty text stands for an omitted bound and becomes -1; non-numeric text throws
	 * NumberFormatException.
	 */
	private static final long getValue(final String valueStr)
	{
		if (valueStr.isEmpty())
		{
			return -1;
		}
		return Long.parseLong(valueStr);  
	}
	
	//**********************************************************************************
	// Non-static members
	//**********************************************************************************
	
	
	/**Raw range parameter 1*/
	private final long start;
	
	/**Raw range parameter 2*/
	private final long end;
	
	/**Side value not part of the range request but nonetheless key to defining an
	  interpretation that is specific to the request's target.
	 */
	private final long totalByteSize;
	
	/**Deliberately doesn't validity-check its parameters against the request
	  target's size.
	 */
	public RequestRange(final long start, final long end, final long totalByteSize)
	{
		this.start = start;
		this.end = end;
		this.totalByteSize = totalByteSize;
	}
	@Override
    public final String toString()
	{
		return this.start + "-" + this.end + "/" + this.totalByteSize;
	}
	@Override
    public final boolean equals(final Object other)
	{
		if (other instanceof RequestRange otherRange)
			return this.start == otherRange.start &&
			  this.end == otherRange.end &&
			  this.totalByteSize == otherRange.totalByteSize;
		return false;
	}
	
	@Override
    public final int hashCode()
	{
		return Objects.hash(this.start, this.end, this.totalByteSize);
	}
	
	/**
	 * Throws RangeNotFoundMessageException when start or end is at or past the total size, before
	 * any writer is made. A negative start is not rejected here.
	 */
	public final FileResponseWriter getResponseWriter(final Servable source,
	  final boolean head)
	{
		checkSatisfiableRangeX();
		if (head)
		{
			return new EntityRangeHeadFileResponseWriter(this.start, this.end);
		}
		return new EntityRangeGetFileResponseWriter(this.start, this.end);
	}
	private final void checkSatisfiableRangeX()
	  throws RangeNotFoundMessageException
	{
		if (this.start >= this.totalByteSize)
			throw new RangeNotFoundMessageException("Start " + this.start + " >= " +
			  this.totalByteSize);
		if (this.end >= this.totalByteSize)
			throw new RangeNotFoundMessageException("End " + this.end + " >= " +
			  this.totalByteSize);
	}
}
