package com.bralatix.sdk.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/** XMLCharacterStringReader is a FilterReader, used to eliminate invalid XML characters.
  *
  * <p> XML only allows certain characters in a Unicode string.
  * Using XML-invalid characters will result in a SAXParseException: character reference &#X is an invalid XML character.",
  * where X is the invalid character reference.
  *
  * <p> Furthermore, XML currently discourages other characters, and recommends that they not be used.  This is done
  * in order to prevent XML parsers from trying to interpret the strings in unexpected ways.
  * 
  * <p> If you use a character reference to  an XML-discouraged character within XML text, some parsers will fail
  * while others will pass the discouraged character through to your content handler.
  */
public class XMLCharacterStringReader extends FilterReader {


	/** Are the characters with the given code safe for use in XML?
	  * 
	  * @param charRef the unicode character reference to check.
	  * 
	  * @return true, if the character is a valid Unicode character and is not restricted by XML
	  * standards; false, otherwise.
	  */
	public static final boolean isSafeXMLCharacter(int charRef) {
		// Uses the defaults of the three-argument form: restricted characters are rejected,
		// discouraged ones are allowed.
		return isSafeXMLCharacter(charRef, false, true);
	}


	/** Are the characters with the given code safe to use as raw text within XMl elements?
	  * 
	  * @param charRef the unicode character reference to check.
	  * @param avoidDiscouragedChars avoid the characters that the XML standards discourage?
	  * @param avoidRestrictedChars avoid the characters that the XML standards explicitly restrict?
	  * 
	  * @return true, if the character is a valid Unicode character, is not restricted (when avoidRestrictedChars
	  * is true) and is not discouraged (when avoidDiscouragedChars is true); false, otherwise.
	  */
	public static final boolean isSafeXMLCharacter(int charRef, boolean avoidDiscouragedChars, boolean avoidRestrictedChars) {
		// Validity is checked first, so 0x0, surrogates, 0xFFFE and 0xFFFF and values above
		// 0x10FFFF are rejected whatever the two flags say.
		if (!isValidXMLCharacter(charRef)) {
			return false;
		}
		// Restricted C0 and C1 control characters pass the Char production but are rejected here
		// when asked. For example, 0x1 is valid but restricted, while 0x9 is not restricted.
		if (avoidRestrictedChars && isRestrictedXMLCharacter(charRef)) {
			return false;
		}
		// The discouraged set includes the 0x7F-0x84 and 0x86-0x9F ranges that the restricted
		// check also covers. Either flag alone therefore rejects those characters.
		if (avoidDiscouragedChars && isDiscouragedXMLCharacter(charRef)) {
			return false;
		}
		return true;
	}
		

	/** Is a character code plausibly compatible with the full range of the Unicode character set used in 
	  * XML documents?
	  * 
	  * @param charRef the decimal number representing a Unicode character.
	  * 
	  * @return true, if the character number could represent a Unicode character; false, otherwise.
	  */
	public static final boolean isValidXMLCharacter(int charRef) {
		//
		// SPECIFICATION: Here, we adopt the Char production from section 2.2 of the XML specification.
		//
		if (charRef == 0x0) {
			return false;
		}
		// Surrogate code units 0xD800-0xDFFF are rejected one at a time. The char-based read and
		// write paths therefore replace each half of a supplementary pair separately.
		if (charRef > 0xD7FF && charRef < 0xE000) {
			return false;
		}
		if (charRef > 0xFFFD && charRef < 0x10000) {
			return false;
		}
		if (charRef > 0x10FFFF) {
			return false;
		}
		return true;
	}


	/** Is a character explicitly excluded by the XML standards under every circumstance.
	  * 
	  * @param charRef the decimal number representing a Unicode character.
	  * 
	  * @return true, if the character is explicitly outside the character ranges called out by the Char
	  *	production; false, otherwise.
	  */
	public static final boolean isRestrictedXMLCharacter(int charRef) {
		// Tab, line feed and carriage return are the only C0 controls XML allows, so they are
		// tested before the 0x1-0x1F range.
		if ((charRef == 0x9) || (charRef == 0xA) || (charRef == 0xD)) {
			return false;
		}
		if ((charRef >= 0x1) && (charRef <= 0x1F)) {
			return true;
		} else if ((charRef >= 0x7F) && (charRef <= 0x84)) {
			// 0x85 is left out of both ranges, so it is never restricted.
			return true;
		} else if ((charRef >= 0x86) && (charRef <= 0x9F)) {
			return true;
		}
		return false;
	}


	/** Is a character discouraged by the XML standards.
	  * 
	  * @param charRef the decimal number representing a Unicode character.
	  * 
	  * @return true, if the character is discouraged; false, otherwise.
	  */
	public static final boolean isDiscouragedXMLCharacter(int charRef) {
		// UnicodeBlock.of throws IllegalArgumentException for values outside 0-0x10FFFF. Callers
		// that go through isSafeXMLCharacter reach this only after the validity check has passed.
		if (isInDiscouragedUnicodeBlock(charRef)) {
			return true;
		} else if ((charRef >= 0x7F) && (charRef <= 0x84)) {
			return true;
		} else if ((charRef >= 0x86) && (charRef <= 0x9F)) {
			return true;
		} else if ((charRef >= 0xFDD0) && (charRef <= 0xFDDF)) {
			// Noncharacters 0xFDD0-0xFDDF.
			return true;
		} else if (((charRef & 0xFFFE) == 0xFFFE)
			&&
			((charRef & 0xFF0000) >= 0x10000)
			&&
			((charRef & 0xFF000) <= 0x100000)
		) {
			return true;
		}
		return false;
	}


	/** Is the character in one of the UnicodeBlocks explicitly discouraged by W3C/XML standards?
	  * 
	  * @param charRef the decimal number representing a Unicode character.
	  * 
	  * @return true, if the character is in one of the discouraged Unicode character blocks; false, otherwise.
	  */
	public static final boolean isInDiscouragedUnicodeBlock(int charRef) {

		// Returns null for unassigned code points, and null matches none of the blocks below.
		Character.UnicodeBlock uBlock = Character.UnicodeBlock.of(charRef);

		if ((uBlock == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
			||
			(uBlock == Character.UnicodeBlock.CJK_COMPATIBILITY)
			||
			(uBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
			||
			(uBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS)
			||
			(uBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT)
		) {
			return true;
		}

		return false;
	}

	
	public static final char DEFAULT_REPLACEMENT_CHARACTER = ' ';
	protected boolean avoidDiscouragedChars = true;
	protected boolean avoidRestrictedChars = true;
	protected char replacementChar = DEFAULT_REPLACEMENT_CHARACTER;
	
	public XMLCharacterStringReader(String string, boolean avoidDiscouragedChars, boolean avoidRestrictedChars) {
		this(string, avoidDiscouragedChars, avoidRestrictedChars, DEFAULT_REPLACEMENT_CHARACTER);
	}
	
	public XMLCharacterStringReader(
		String string, 
		boolean avoidDiscouragedChars, 
		boolean avoidRestrictedChars,
		char replacementChar
	) {
		this(new StringReader(string), avoidDiscouragedChars, avoidRestrictedChars, replacementChar);
	}
	
	public XMLCharacterStringReader(Reader reader, boolean avoidDiscouragedChars, boolean avoidRestrictedChars) {
		this(reader, avoidDiscouragedChars, avoidRestrictedChars, DEFAULT_REPLACEMENT_CHARACTER);
	}

	public XMLCharacterStringReader(
		Reader reader, 
		boolean avoidDiscouragedChars, 
		boolean avoidRestrictedChars, 
		char replacementChar
	) {
		super(reader);
		this.avoidDiscouragedChars = avoidDiscouragedChars;
		this.avoidRestrictedChars = avoidRestrictedChars;
		// A replacement that would itself be filtered out under these flags falls back to a space.
		// This guarantees the replacement always passes the same check.
		this.replacementChar = 
			isSafeXMLCharacter(replacementChar, avoidDiscouragedChars, avoidRestrictedChars) 
			?
			replacementChar 
			:
			DEFAULT_REPLACEMENT_CHARACTER;
	}
	
	public int read() throws IOException {
		int ret = super.read();
		// end of stream (-1) is passed through unchanged
		if (ret >= 0 && !isSafeXMLCharacter(ret, avoidDiscouragedChars, avoidRestrictedChars)) {
			ret = replacementChar;
		}
		return ret;
	}

	/**
	 * On end of stream ret is -1 and the loop does not run. Only the chars actually read, from off
	 * to off+ret, are checked.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		int ret = super.read(cbuf, off, len);
		// The cbuf.length bound stops the loop at the array end even if ret reaches past it.
		for (int i = off, readChars = 0; ((i < cbuf.length) && (readChars < ret)); readChars++, i++) {
			if (!isSafeXMLCharacter(cbuf[i], avoidDiscouragedChars, avoidRestrictedChars)) {
				cbuf[i] = replacementChar;
			}
		}
		return ret;
	}
}
