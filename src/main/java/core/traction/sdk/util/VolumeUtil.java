package core.traction.sdk.util;

import com.bralatix.sdk.Context.VolumeType;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.util.StringUtil;

import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import tsi.sdk.Context_;

public final class VolumeUtil {
	public static final String COOKIE_BLOCK_SEPARATOR = ".";

	private VolumeUtil() {
		// hide constructor
	}

	/**
	 * Per-request holder so the cookie is split once and shared by the content and comment volume
	 * steps.
	 */
	private static final class UnparsedVolume {
		public final Context_ ctx;
		public String[] cookieBlocks;

		private UnparsedVolume(Context_ ctx) {
			this.ctx = ctx;
		}
	}

	public static final class ParsedVolume {
		private final char volumeCode;
		private final char commentVolumeCode;

		public ParsedVolume(char volumeCode, char commentVolumeCode) {
			this.volumeCode = volumeCode;
			this.commentVolumeCode = commentVolumeCode;
		}

		public final char getVolumeCode() {
			return this.volumeCode;
		}

		public final char getCommentVolumeCode() {
			return this.commentVolumeCode;
		}
	}

	/******************** static top level exposed methods ****************/

	public static final ParsedVolume getOrSetVolumeFromCookie(Context_ ctx) {
		UnparsedVolume data = new UnparsedVolume(ctx);
		char volumeCode = parseVolume(data);
		// Runs after parseVolume, so it sees the cookie blocks that call already parsed or
		// modified.
		char commentVolumeCode = parseCommentVolume(data);
		return new ParsedVolume(volumeCode, commentVolumeCode);
	}

	/******************** static utility functions **********************/

	/**
	 * Returns {@code val}, right-padded with {@code stretchWith}'s trailing
	 * characters if it is shorter than {@code stretchWith}.
	 */
	public static final String stretchWithDefaults(String val, String stretchWith) {
		int valLength = val.length();
		if (valLength < stretchWith.length()) {
			// E.g. val "yn" and defaults "nnnyy" give "ynnyy".
			return val + stretchWith.substring(valLength);
		}
		return val;
	}

	/**
	 * Returns the current view's volume index, or always volume 7 when searching
	 * in fulltext mode.
	 */
	private static final int getEffectiveVolumeIndex(UnparsedVolume data) {
		int viewIndex = data.ctx.getTractionView().getVolumeIndex();

		if (data.ctx.jreq().getSearchActive()) {
			SearchExpression search = data.ctx.jreq().getSearch();

			if (search != null && search.isFulltext()) {
				// Fulltext search always uses position 7 of a volume block, whatever the current
				// view's index.
				viewIndex = 7;
			}
		}
		return viewIndex;
	}

	/**
	 * Separates high-level cookie elements which are separated by "." into
	 * more specific blocks representing individual volume settings.
	 */
	private static final void parseCookieBlocks(UnparsedVolume data, String rawCookieVal) {
		// a limit of -1 is necessary to avoid varying results based
		// on cookie values that end with COOKIE_BLOCK_SEPARATOR.
		data.cookieBlocks = rawCookieVal.split(Pattern.quote(COOKIE_BLOCK_SEPARATOR), -1);

		int blockCount = data.cookieBlocks.length;
		// Cookies are always normalized to two blocks: extra blocks are dropped and missing ones
		// become empty strings.
		int priorToJive9 = 2;

		// normalize to exactly two blocks, padding missing ones with empty strings
		if (blockCount != priorToJive9) {
			String[] newCookieBlocks = new String[priorToJive9];
			int i = 0;
			for (; i < blockCount && i < priorToJive9; i++) {
				newCookieBlocks[i] = data.cookieBlocks[i];
			}
			for (; i < priorToJive9; i++) {
				// An empty block is later stretched to that volume type's full defaults.
				newCookieBlocks[i] = new String("");
			}
			data.cookieBlocks = newCookieBlocks;
		}
	}

	/**
	 * Parses the TractionView cookie, where '.' separates the blocks belonging to
	 * the {@code VolumeType} values, and returns the requested block stretched
	 * with that {@code VolumeType}'s defaults.
	 * 
	 * If the cookie does not exist, the cookie blocks are set to the default
	 * volume settings and the defaults of {@code vType} are returned.
	 * 
	 * @return The cookie value for the requested volume settings.
	 */
	private static final String getVolumeFromCookie(UnparsedVolume data, VolumeType vType) {
		Cookie volCookie = data.ctx.req.getCookie("TractionView");

		if (volCookie != null) {
			String val = volCookie.getValue();

			// Parses only once per request so a block already changed by modifyVolume is not
			// overwritten.
			if (data.cookieBlocks == null) {
				parseCookieBlocks(data, val);
			}
			return mergeWithDefault(data, vType);
		}
		// Without a cookie the blocks start from the default settings, which modifyVolume then
		// edits and writes back.
		if (data.cookieBlocks != null) {
			return mergeWithDefault(data, vType);
		}
		data.cookieBlocks = VolumeType.getDefaultVolumeSettings();
		return vType.getDefaults();
	}

	private static final String mergeWithDefault(UnparsedVolume data, VolumeType vType) {
		int blockCount = data.cookieBlocks.length;
		int blockIdx = vType.getCookieBlockIndex();

		// Stretches only the block of the requested type; the other blocks stay as parsed.
		for (int i = 0; i < blockCount; i++) {
			if (blockIdx == i) {
				data.cookieBlocks[i] = stretchWithDefaults(data.cookieBlocks[i], vType.getDefaults());
				break;
			}
		}
		return data.cookieBlocks[blockIdx];
	}

	/**
	 * Determines the user's volume for content by either looking for an explicitly
	 * requested volume or inheriting a volume setting from their existing cookie
	 * settings.
	 * 
	 * If an explicitly requested volume is found, the cookie is updated to change
	 * that volume's setting unless the request targets sections. Otherwise the
	 * volume is read from the cookie, or defaults to 'n' when there is no view.
	 */
	private static final char parseVolume(UnparsedVolume data) {
		char vol = data.ctx.formparser.getVolume();

		char ret;

		if (vol != '\0') {
			/*
			 * If vol requested explicitly, then change the cookie value to reflect
			 * the change.
			 */
			switch (vol) {
			// Every character, listed or not, is taken as given.
			case 'y':
			case 'n':
			case 'c':
			default:
				ret = vol;
				break;
			}
			// Requests that target sections use the volume for this response only and leave the
			// cookie unchanged.
			if (!data.ctx.jreq().hasTargetSections()) {
				modifyVolume(data, VolumeType.CONTENT, ret);
			}
		} else {
			if (data.ctx.getTractionView() != null) {
				String cookieVol = getVolumeFromCookie(data, VolumeType.CONTENT);

				// The block must be at least as long as the effective index plus one, which
				// stretching with the defaults provides.
				ret = cookieVol.charAt(getEffectiveVolumeIndex(data));
			} else {
				ret = 'n'; // currently a sensible default
			}
		}
		return ret;
	}

	private static final char parseCommentVolume(UnparsedVolume data) {
		char vol = data.ctx.formparser.getCommentVolume();

		char ret;

		if (vol != '\0') {
			/*
			 * If vol requested explicitly, then change the cookie value to reflect
			 * the change.
			 */
			switch (vol) {
			case 'h':
			case 'e':
			case 'c':
			default:
				ret = vol;
				break;
			}
			if (!data.ctx.jreq().hasTargetSections()) {
				modifyVolume(data, VolumeType.COMMENTS, ret);
			}
		} else {
			if (data.ctx.getTractionView() != null) {
				String cookieCommentVol = getVolumeFromCookie(data, VolumeType.COMMENTS);

				ret = cookieCommentVol.charAt(getEffectiveVolumeIndex(data));
			} else {
				ret = 'e'; // currently a sensible default
			}
		}
		return ret;
	}

	/**
	 * Updates the cookie to reflect {@code newval} at the effective volume index
	 * for the given {@code vType}.
	 */
	private static final void modifyVolume(UnparsedVolume data, VolumeType vType, char newval) {
		String start = getVolumeFromCookie(data, vType);

		char[] chars = start.toCharArray();

		// substitute the new value for the specific volume index
		chars[getEffectiveVolumeIndex(data)] = newval;

		// substitute the new value for the specific cookie block
		data.cookieBlocks[vType.getCookieBlockIndex()] = new String(chars);

		// reconstruct the cookie by re-joining its blocks and add it to the response
		Cookie cookie = new Cookie("TractionView", StringUtil.join(data.cookieBlocks, COOKIE_BLOCK_SEPARATOR));
		// 157680000 seconds; the int product stays well below overflow.
		cookie.setMaxAge(60 * 60 * 24 * 365 * 5); // 5 years ahead
		data.ctx.addCookie(cookie);
	}
}
