/*
 * Parses one byte range from the Range header into inclusive start and end offsets within a
 * resource of known size. getInstance parses the header, drops the range when an If-Range date
 * check fails, and builds the instance by branching on which side of the dash was empty. An
 * unsatisfiable start is not rejected at that point but later, when getResponseWriter is called. A
 * null result at any stage means that no range applies.
 */
package tsi.http;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.http.RangeNotFoundMessageException;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class RequestRange {
	private static final String BYTE_RANGE_PREFIX = "bytes=";
	
	public static final long[] parseRangeHeader(TsiServletRequest req) {
		return parseRangeHeader(req.getHeader("Range"));
	}
	
	/**
	 * Returns {start, end} with -1 for an empty side. For example, "bytes=0-99" gives {0, 99},
	 * "bytes=500-" gives {500, -1} and "bytes=-200" gives {-1, 200}.
	 */
	@VisibleForTesting
	public static final long[] parseRangeHeader(String range) {
		range = StringUtils.trimToEmpty(range);
		if (range.isEmpty()) return null;
		if (!range.startsWith(BYTE_RANGE_PREFIX)) return null;
		try {
			range = range.substring(BYTE_RANGE_PREFIX.length());
			// Only the first dash splits the value. A list such as "0-1,5-6" leaves "1,5-6" as the
			// end text, which fails to parse, so the catch returns null.
			int dash = range.indexOf('-');
			if (dash == -1) return null;
			else {
				return new long[] { getValue(StringUtil.getTrimmedSubstring(range, 0, dash)), getValue(StringUtil.getTrimmedSubstring(range, dash + 1)) };
			}
		}
		catch (Exception e) {
			Debug.logInfo(Debug.http, e, "Failed to parse request range header");
			return null;
		}
	}
	
	private final long totalByteSize;
	private final long start;
	private final long end;
	
	public static final RequestRange getInstance(TsiServletRequest req, Servable source) {
		return getInstance(req, source.getByteSize(), source.getLastModified());
	}
	
	/**
	 * Returns null when the Range header is missing or unparsable, or when an If-Range date is
	 * present and does not match lastMod. An If-Range that is absent or not a date does not block
	 * the range.
	 */
	public static final RequestRange getInstance(TsiServletRequest req, long totalByteSize, long lastMod) {
		long[] range = parseRangeHeader(req.getHeader("Range"));
		if (range == null) return null;
		else {
			if (RequestHeaderUtil.getIfRangeCondition(req, lastMod).failed()) return null;
			else {
				return getInstanceFromRawRangeParameters(range[0], range[1], totalByteSize);
			}
		}
	}
	
	@VisibleForTesting
	static final RequestRange getInstanceFromRawRangeParameters(long startParam, long endParam, long totalByteSize) {
		// A negative start means the text before the dash was empty, which is a suffix range. A
		// negative end means an open-ended range. When both sides are empty, the suffix branch
		// runs with a count of -1.
		if (startParam < 0) {
			return getRangeForLastNBytes(endParam, totalByteSize);
		} else if (endParam < 0) {
			return getRangeForStartByte(startParam, totalByteSize);
		} else {
			return getRangeForSpecificInterval(startParam, endParam, totalByteSize);
		}
	}
	
	/*
		Per RFC 9110 § 14.1.2:
			"A client can request the last N bytes of the selected representation using a suffix-length. If the selected representation is shorter than the specified suffix-length, the entire representation is used."
			"If a valid byte-range-set includes at least one byte-range-spec with a first-byte-pos that is less than the current length of the representation, or at least one suffix-byte-range-spec with a non-zero suffix-length,
				 then the byte-range-set is satisfiable."
			"Otherwise, the byte-range-set is unsatisfiable. If the byte-range-set is unsatisfiable, the server SHOULD send a response with a 416 (Range Not Satisfiable) status code."
	*/
	
	@VisibleForTesting
	static final RequestRange getRangeForLastNBytes(long byteCount, long totalByteSize) {
		// For a 1000-byte resource, a count of 200 gives 800-999 and a count of 2000 is clamped to
		// 0-999. The count of -1 from "bytes=-" gives start 1001, which checkSatisfiableRangeX
		// later rejects.
		long start = Math.max(0, totalByteSize - byteCount);
		long end = totalByteSize - 1;
		return new RequestRange(start, end, totalByteSize);
	}
	
	@VisibleForTesting
	static final RequestRange getRangeForStartByte(long startParam, long totalByteSize) {
		long end = totalByteSize - 1;
		// The start is not checked against the size here; a start past the end is rejected only
		// when a writer is requested.
		return new RequestRange(startParam, end, totalByteSize);
	}
	
	@VisibleForTesting
	static final RequestRange getRangeForSpecificInterval(long startParam, long endParam, long totalByteSize) {
		// A reversed interval gives null, not an unsatisfiable range. Otherwise the end is clamped
		// to the last byte, so 900-5000 on a 1000-byte resource becomes 900-999.
		if (startParam > endParam) return null;
		return new RequestRange(startParam, Math.min(endParam, totalByteSize - 1), totalByteSize);
	}
	
	private static final long getValue(String valueStr) {
		// Empty text means the side was omitted. Non-numeric text throws NumberFormatException,
		// which parseRangeHeader catches.
		if (valueStr.isEmpty()) return -1;
		else {
			return Long.parseLong(valueStr);
		}
	}
	
	public RequestRange(long start, long end, long totalByteSize) {
		this.start = start;
		this.end = end;
		this.totalByteSize = totalByteSize;
	}
	
	@Override
	public final String toString() {
		return this.start + "-" + this.end + "/" + this.totalByteSize;
	}
	
	@Override
	public final boolean equals(Object other) {
		if (other instanceof RequestRange) {
			RequestRange otherRange = (RequestRange) other;
			if (start != otherRange.start) return false;
			if (end != otherRange.end) return false;
			if (totalByteSize != otherRange.totalByteSize) return false;
			return true;
		}
		else return false;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(this.start, this.end, this.totalByteSize);
	}
	
	public final FileResponseWriter getResponseWriter(Servable source, boolean head) {
		// This runs first so that an unsatisfiable range throws before any writer is created.
		checkSatisfiableRangeX();
		if (head) return new EntityRangeHeadFileResponseWriter(start, end);
		else return new EntityRangeGetFileResponseWriter(start, end);
	}
	
	private final void checkSatisfiableRangeX() throws RangeNotFoundMessageException {
		// For a zero-byte resource, every range built by the factories fails here, because their
		// starts are never negative.
		if (this.start >= this.totalByteSize) throw new RangeNotFoundMessageException("Start " + start + " >= " + this.totalByteSize);
		if (this.end >= this.totalByteSize) throw new RangeNotFoundMessageException("End " + end + " >= " + this.totalByteSize);;
	}
}
