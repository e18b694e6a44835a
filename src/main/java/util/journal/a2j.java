/*
 * Converts a text journal, given as the second command-line argument, into binary journal entries
 * written through the dbdriver opened on the directory given as the first. main calls
 * createAndRun, which calls doMain(), which opens the input file and the journal and hands both to
 * the record loop in doMain(in, driver). Each record starts with MSG or ADM, and its fields are
 * encoded into a fresh servio buffer by decode_msg (with readbody for TOKnn body tokens) or
 * decode_adm (with rwprops), then written under the running record number pos. Every reader pulls
 * tokens and lines from the one shared file pointer, so each must stop exactly where the next one
 * expects to start. Failures are mapped to a CompletionStatus whose ordinal becomes the process
 * exit code.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.journal.servio;

import util.admin.Util;

/** Program to convert an ASCII journal to the binary journal format.
 * Name is short for ASCII->Journal.
 */
public class a2j {

	/**
	 * Body token type codes: the number after "TOK" in the text selects the case in readbody, and
	 * outtxt writes the same number as the leading type byte, adding 128 when a two-byte length
	 * follows.
	 */
	static final int TextTypeRaw = 0;
	static final int TextTypeNL = 1;
	static final int TextTypeMark = 2;
	static final int TextTypeErr = 3;
	static final int TextTypeTag = 4;
	static final int TextTypeRawW = 5;
	static final int TextTypeItemS = 8;
	static final int TextTypeItemE = 9;
	static final int TextTypeCat = 32;
	static final int TextTypeURL = 33;
	static final int TextTypeURLA = 34;
	static final int TextTypeURLB = 35;
	static final int TextTypeImgRef = 36;
	static final int TextTypeTraction = 37;
	static final int TextTypeTractionV = 38;
	static final int TextTypeURLimp = 39;
	static final int TextTypeCatOn = 40;
	static final int TextTypeCatOff = 41;
	static final int TextTypeRel = 42;
	static final int TextTypeRecat = 43;
	static final int TextTypeSumm = 44;
	static final int TextTypeEffectivity = 46;
	static final int TextTypeAdmin = 50;
	static final int TextTypeEmailHeader = 51;
	static final int TextTypeEmailBody = 52;
	static final int TextTypeInflator = 60;
	static final int TextTypeInternal = 61;
	/** Entry properties. */
	static final int TextTypeEntryProperties = 62;
	/** Text token for a configuration entry. */
	static final int TextTypeConfigureToken = 63;
	static final int TextTypeWikiLink = 64;
	static final int TextTypeWikiLinkOp = 65;
	static final int TextTypeLink = 66;
	/** Link options for a url token. */
	static final int TextTypeLinkOptions = 67;
	static final int TextTypeParsedConfig = 69;
	/** Type to allow storing an opaque plugin token. */
	static final int TextTypeOpaqueType = 70;
	static final int TextTypeTractionU = 71;
	static final int TextTypeLongStr = 254;
	static final int TextTypeEOF = 255;
	private final File journalDirectory;
	private final File asciiJournalFile;
	
	/**
	 * Thrown for any input the parser cannot place; fpos records the input file pointer at the
	 * moment of failure, so it usually points just past the offending text.
	 */
	private static final class IllegalAsciiJournalTextFormatException extends Exception {
		private static final long serialVersionUID = -6948084279403206832L;
		private final String tok;
		private final long fpos;
		private final String context;
		private IllegalAsciiJournalTextFormatException(final long fpos, final String context) {
			this(null, fpos, context);
		}
		private IllegalAsciiJournalTextFormatException(final String tok, final long fpos, final String context) {
			this(tok, fpos, context, null);
		}
		private IllegalAsciiJournalTextFormatException(final String tok, final long fpos, final String context,
				final Throwable cause) {
			// The message always says "Unknown token type", whatever the context, while toString
			// gives the shorter context/token/position form.
			super("Unknown token type for " + context + ": " + getErrorTokenString(tok) + " @" + fpos,
					cause);
			this.tok = tok; this.fpos = fpos; this.context = context;
		}
		public final String toString() {
			return context + ": " + getErrorTokenString(tok) + " @ " + fpos;
		}
	}
	
	private static final String getErrorTokenString(final String tok) {
		if (tok == null)
			return "?";
		return '\"' + tok + '\"';
	}
	/**
	 * Reads characters until delim or a newline and returns them without that terminator, which is
	 * consumed; spaces are skipped only before the first character. For "  TOK12 abc" with delim '
	 * ' it returns "TOK12" and leaves the pointer at 'a'. A newline always ends the token, even
	 * when delim is ' ', and sets waseof[0] so callers can detect the end of a line of
	 * space-separated values.
	 */
	String gettoken(BufferedRandomAccessFile in, char delim, boolean[] waseof) throws IOException {
		StringBuffer buf = null;
		char c = 0;
		boolean leadin = true;
		for (;;) {
			if (buf == null) {
				buf = new StringBuffer();
			} else {
				// Each character is appended on the next pass, after it has been checked against
				// the terminators, so the terminator itself never enters the buffer.
				buf.append(c);
			}
			// A -1 from read() becomes 0xFFFF as a char, so the > 0xFF test turns the end of input
			// into EOFException, which doMain(in, driver) uses to find the end of the journal.
			c = (char) in.read();
			if (c < 0 || c > 0xFF) {
				throw new EOFException();
			}
			if (leadin) {
				if (c == ' ') { // hop over any leading spaces
					do {
						c = (char) in.read();
						if (c < 0 || c > 0xFF)
							throw new EOFException();
					} while (c == ' ');
				}
				leadin = false;
			}
			if (c == '\n') {
				if (waseof != null) {
					waseof[0] = true;
				}
			} else if (c != delim) {
				continue;
			}
			return buf.toString();
		}
	}

	/**
	 * Writes one typed text item: for a byte length up to 255, a type byte and a one-byte length;
	 * up to 0x7FFF, type+128 and a short length; beyond that, the TextTypeLongStr marker, the real
	 * type and an int length. A 300-byte text of type 1 is written as byte 129 and short 300,
	 * followed by the UTF-8 bytes.
	 */
	static void outtxt(servio out, String text, int type) {
		int len = servio.getUTF8StringLen(text);
		if (len <= 0xFF) {
			out.writebyte((byte) type);
			out.writebyte((byte) len);
		} else if (len <= 0x7FFF) {
			out.writebyte((byte) (type + 128));
			out.writeshort((short) len);
		} else {
			out.writebyte((byte) TextTypeLongStr);
			out.writebyte((byte) type);
			out.writeint(len);
		}
		out.writestringUTF8(text);
	}
	/**
	 * Reads one token of the form "TOKn" and returns n; any other token is a format error. A token
	 * shorter than three characters makes substring throw a runtime exception, which createAndRun
	 * reports as OTHER_UNEXPECTED_PROBLEM.
	 */
	int checktoken(BufferedRandomAccessFile in)
			throws IOException, IllegalAsciiJournalTextFormatException {
		String tok = gettoken(in, ' ', null);
		if (!tok.substring(0,3).equals("TOK"))
			throw new IllegalAsciiJournalTextFormatException(tok, in.getFilePointer(), "readbody");
		return Integer.parseInt(tok.substring(3));
	}
	/**
	 * Copies one complete "TOKn text" item to the output under its own type n and returns n, so
	 * callers can check that following lines carry the same number.
	 */
	int rwstring(BufferedRandomAccessFile in, servio logsb)
			throws IOException, IllegalAsciiJournalTextFormatException {
		int cmd = checktoken(in);
		String text = getstring(in);
		outtxt(logsb, text, cmd);
		return cmd;
	}
	/**
	 * Reads the text of a TextTypeRaw item, which may span several lines and ends on the first
	 * line ending in " ~"; lines are joined with '\n'. The first two and last two characters of
	 * the joined text are dropped, and "~~" becomes "~": the line "~ a~~b ~" yields "a~b".
	 */
	String getstringesc(int cmd, BufferedRandomAccessFile in) throws IOException {
		StringBuffer buf = new StringBuffer();
		boolean firstline = true;
		for (;;) {
			String line = in.readLineUTF8();
			if (line.endsWith(" ~")) {
				if (!firstline)
					buf.append('\n');
				buf.append(line);
				int index = buf.length();
				return buf.toString().substring(2, index - 2)
                    .replaceAll("~~", "~");
			}
			if (!firstline)
				buf.append('\n');
			firstline = false;
			buf.append(line);
		}
	}
	/**
	 * Collects the rest of the current line and every following line, joined by '\n', until a line
	 * that starts with four spaces, "TOK" and a digit.
	 */
	String getstring(BufferedRandomAccessFile in) throws IOException {
		StringBuffer buf = new StringBuffer();
		boolean firstline = true;
		for (;;) {
			long pos = in.getFilePointer();
			String line = in.readLineUTF8();
			if (line.startsWith("    TOK") && line.length() > 7 && Character.isDigit(line.charAt(7))) {
				// Seeking back leaves that TOK line unread, so the next checktoken or gettoken
				// sees it; gettoken skips its four leading spaces.
				in.seek(pos);
				return buf.toString();
			} else {
				if (!firstline)
					buf.append('\n');
				firstline = false;
				buf.append(line);
			}
		}
	}	
	/**
	 * Copies body tokens until TOK255, which writes the end marker and stops. Most types are one
	 * text item, but several are followed by further TOK lines that the case must consume in
	 * order, or the next pass of checktoken would misread them.
	 */
	void readbody(final BufferedRandomAccessFile in, final servio logsb)
			throws IOException, ParseException, IllegalAsciiJournalTextFormatException {
		String text;
		boolean loop = true;
		while (loop) {
			int cmd = checktoken(in);
			switch (cmd) {
			// Only raw text uses the " ~" framing of getstringesc; every other text type ends at
			// the next TOK line.
			case TextTypeRaw:
				text = getstringesc(cmd, in);
				outtxt(logsb, text, cmd);
				break;
			case TextTypeItemS:
			case TextTypeItemE:
			case TextTypeNL:
			case TextTypeMark:
			case TextTypeErr:
			case TextTypeTag:
			case TextTypeRawW:
			case TextTypeImgRef:
			case TextTypeCat:
			case TextTypeURL:
			case TextTypeTraction:
			case TextTypeURLimp:
			case TextTypeCatOn:
			case TextTypeCatOff:
			case TextTypeRel:
			case TextTypeAdmin:
			case TextTypeOpaqueType:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				break;
			// TextTypeURLA carries one following item, URLB four and TractionV two, each copied by
			// rwstring with whatever type its own TOK line gives.
			case TextTypeURLA:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				cmd = rwstring(in, logsb);
				break;
			case TextTypeURLB:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				cmd = rwstring(in, logsb);
				cmd = rwstring(in, logsb);
				cmd = rwstring(in, logsb);
				cmd = rwstring(in, logsb);
				break;
			case TextTypeTractionV:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				cmd = rwstring(in, logsb);
				cmd = rwstring(in, logsb);
				break;
			// Layout: empty typed header, hex item id as a long, category id as a short, then a
			// "TOKn remove" line and a "TOKn add" line, each written as a short count followed by
			// one int per number.
			case TextTypeRecat: {
				outtxt(logsb, "", cmd);
				// ITEMID
				logsb.writelong(Long.parseLong(gettoken(in, ' ', null), 16));
				// CATID
				logsb.writeshort(Short.parseShort(gettoken(in, '\n', null)));
				// delcat
				boolean[] eofFlag = { false };
				if (checktoken(in) != cmd)
					throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeRecat");
				String keyword = gettoken(in, ' ', eofFlag);
				if (!keyword.equals("remove"))
					throw new IllegalAsciiJournalTextFormatException(keyword, in.getFilePointer(),
							"TypeRecat (expecting remove)");
				Vector<String> values = new Vector<String>();
				// Values are read until gettoken hits the newline, so "remove" followed directly
				// by a newline gives a count of 0.
				while (!eofFlag[0]) {
					values.add(gettoken(in, ' ', eofFlag));
				}
				int sz = values.size();
				logsb.writeshort((short)sz);
				for (int i = 0; i < sz; ++i)
					logsb.writeint(Integer.parseInt(values.elementAt(i)));
				// newcat
				eofFlag[0] = false;
				if (checktoken(in) != cmd)
					throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeRecat");
				String keyword1 = gettoken(in, ' ', eofFlag);
				if (!keyword1.equals("add"))
					throw new IllegalAsciiJournalTextFormatException(keyword1, in.getFilePointer(),
							"TypeRecat (expecting add)");
				values = new Vector<String>();
				while (!eofFlag[0]) {
					values.add(gettoken(in, ' ', eofFlag));
				}
				sz = values.size();
				logsb.writeshort((short)sz);
				for (int i = 0; i < sz; ++i)
					logsb.writeint(Integer.parseInt(values.elementAt(i)));
				break;
			}
			// Layout: empty typed header, a short entry count, then for each entry a TOK44 line
			// whose first number is written as a short; type 1 adds one raw text, type 2 two raw
			// texts, types 3 and 4 two longs, and any other type nothing more.
			case TextTypeSumm: {
				outtxt(logsb, "", cmd);
				int num = Integer.parseInt(gettoken(in, '\n', null));
				logsb.writeshort((short) num);
				while (num-- > 0) {
					if (checktoken(in) != cmd)
						throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeSumm");
					int type = Integer.parseInt(gettoken(in, ' ', null));
					logsb.writeshort((short) type);
					switch (type) {
					case 1:
						outtxt(logsb, getstring(in), TextTypeRaw);
						break;
					case 2:
						outtxt(logsb, getstring(in), TextTypeRaw);
						// The type number on this second TOK44 line is consumed but not written;
						// only the first one reaches the output.
						if (checktoken(in) != cmd)
							throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeSumm");
						type = Integer.parseInt(gettoken(in, ' ', null));
						outtxt(logsb, getstring(in), TextTypeRaw);
						break;
					case 3:
						logsb.writelong(Long.parseLong(gettoken(in, ' ', null)));
						logsb.writelong(Long.parseLong(gettoken(in, '\n', null)));
						break;
					case 4:
						logsb.writelong(Long.parseLong(gettoken(in, ' ', null)));
						logsb.writelong(Long.parseLong(gettoken(in, '\n', null)));
						break;
					default:
					}
				}
				break; }
			// After rwstring, cmd holds the type of the item just copied, so both date lines must
			// carry that same TOK number rather than 46. Each date is parsed with df and written
			// as epoch milliseconds.
			case TextTypeEffectivity:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				cmd = rwstring(in, logsb);
				sum += text.length();
				if (checktoken(in) != cmd)
					throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeEffectivity");
				String datestr = getstring(in);
				logsb.writelong(df.parse(datestr).getTime());
				if (checktoken(in) != cmd)
					throw new IllegalAsciiJournalTextFormatException(in.getFilePointer(), "TypeEffectivity");
				datestr = getstring(in);
				logsb.writelong(df.parse(datestr).getTime());
				break;
			// Layout: the rest of the TOK69 line as typed text, then repeated "num dst value"
			// groups written as bytes, ended by a lone 255. Type 0 carries a long and type 1 a
			// string; any other type is logged and has no value.
			case TextTypeParsedConfig: {
				text = gettoken(in, '\n', null);
				outtxt(logsb, text, cmd);
				parse_configs : while(true) {
					int num = Integer.parseInt(gettoken(in, ' ', null));
					logsb.writebyte((byte)num);
					// gettoken also stops at a newline, so a final line holding just "255" ends
					// the loop.
					if (num == 0xff) break parse_configs;
					int dst = Integer.parseInt(gettoken(in, ' ', null));
					logsb.writebyte((byte)dst);
					switch (num) {
					case 0:
						logsb.writelong(Long.parseLong(gettoken(in, '\n', null)));
						break;
					case 1:
						outtxt(logsb, gettoken(in, '\n', null), cmd);
						break;
					default:
						// j2a writes no value for an unknown config type, so none is read here: the
						// type is logged and the next line holds the next type number.
						Debug.logError(new IllegalAsciiJournalTextFormatException(String.valueOf(num),
								in.getFilePointer(), "ParsedConfig Type"),
								"Ignoring unexpected parsed configured token type");
					}
				}
				break;
			}
			// Headers are gathered first, because the short count must be written before any
			// header text.
			case TextTypeEmailHeader: {
				outtxt(logsb, "", cmd);
				Vector<String> headers = new Vector<String>();
				for (;;) {
					headers.add(getstring(in));
					// Any token other than TOK255 just separates two headers, without a check of
					// its number; the TOK255 that ends the list is consumed here and does not end
					// the body.
					if (gettoken(in, ' ', null).equals("TOK255")) break;
				}
				int sz = headers.size();
				logsb.writeshort((short) sz);
				for (int i = 0; i < sz; ++i) {
					outtxt(logsb, headers.elementAt(i), cmd);
				}
				break;
			}
			case TextTypeEmailBody:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				break;
			// sum grows by the character count of these texts, not their UTF-8 byte count.
			case TextTypeInternal:
			case TextTypeInflator:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				sum += text.length();
				break;
			case TextTypeEntryProperties:
				text = getstring(in);
				outtxt(logsb, text, cmd);
				sum += text.length();
				break;
			// The text is expected to hold a bracketed prefix ending in "] ": only the part after
			// it is written, and the count lies between the first character and four characters
			// before the ']'. For "[2abcd] x", "] " is at 6, so "x" is written, the count is "2",
			// and two pairs of items are then copied.
			case TextTypeConfigureToken: {
				text = getstring(in);
				final int index = text.indexOf("] ");
				outtxt(logsb, text.substring(index + 2), cmd);
				cmd = rwstring(in, logsb);
				short num;
				// The count is written after the one rwstring item, so the output order is text,
				// item, count, pairs.
				logsb.writeshort(num = Short.parseShort(text.substring(1, index - 4)));
				while (num > 0) {
					--num;
					cmd = rwstring(in, logsb);
					cmd = rwstring(in, logsb);
				}
				break;
			}
			// The text is rebuilt in a separate buffer: four hex digits give the op short, the
			// next sixteen characters go through dehexify to a long, and the remainder is UTF-8;
			// the buffer is then written as one typed item.
			case TextTypeWikiLinkOp: {
				text = getstring(in);
				final servio sv = new servio();
				final short op;
				sv.writeshort(op = Short.parseShort(text.substring(0, 4), 16));
				sv.writelong(dehexify(text.substring(4, 20), in));
				sv.writestringUTF8(text.substring(20));
				outtxt(logsb, new String(sv.getData()), cmd);
				// rel_nodeid & user data
				if ((op & 0x14) != 0)
					cmd = rwstring(in, logsb);
				break;
			}
			case TextTypeLink: {
				final short typ = Short.parseShort(gettoken(in, ' ', null));
				final int num = Integer.parseInt(gettoken(in, ' ', null));
				final String rest = gettoken(in, '\n', null);
				logsb.writebyte((byte) cmd);
				// The length byte counts 6 bytes ahead of the text: 2 hex digits for typ, 4 for the
				// short num, plus the rest. It uses the char count, not the UTF-8 byte count, and num is
				// narrowed to a byte before being widened to a short.
				logsb.writebyte((byte) (6 + rest.length()));
				logsb.writebyte((byte) typ);
				logsb.writeshort((short) (byte) num);
				logsb.writestringUTF8(rest);
				for (int i = 0; i < num; ++i) {
					rwstring(in,logsb); // type
					rwstring(in,logsb); // key
				}
				rwstring(in,logsb); // url
				// typ selects how many items follow the url: one for URLA, TractionV, WikiLink and
				// TractionU, three for URLB and ImgRef, none for any other value.
				switch (typ) {
					case TextTypeURLA: rwstring(in,logsb); break; // text
					case TextTypeTractionV: rwstring(in,logsb); break; // text
					case TextTypeURLB:
						rwstring(in,logsb); // name
						rwstring(in,logsb); // mime
						rwstring(in,logsb); // data
						break;
					case TextTypeWikiLink: rwstring(in,logsb); break; // text
					case TextTypeTractionU: rwstring(in,logsb); break; // text
					case TextTypeImgRef:
						rwstring(in,logsb); // name
						rwstring(in,logsb); // info
						rwstring(in,logsb); // text
						break;
				}
				break;
			}
			// This is the only way out of readbody; running out of input instead raises
			// EOFException.
			case TextTypeEOF:
				logsb.writebyte((byte) cmd);
				logsb.writepad();
				loop = false;
				break;
			// The rest of the unknown item is read only to put its text into the error message.
			default:
				throw new IllegalAsciiJournalTextFormatException("tag " + cmd + " " + getstring(in),
						in.getFilePointer(), "readbody");
			}
		}
	}
	/**
	 * Parses a hex string, except that when its first len characters are all lowercase 'f' it
	 * returns -1. Long.parseLong rejects "ffffffffffffffff" as out of range, so this case maps the
	 * all-ones value to -1 instead.
	 */
	long parsehex(String inp, int len) {
		if (inp.length() >= len) {
			int i = len - 1;
			while (i >= 0) {
				if (inp.charAt(i) == 'f') {
					--i;
				} else {
					break;
				}
			}
			if (i < 0) {
				return -1;
			}
		}
		return Long.parseLong(inp, 16);
	}
	/**
	 * Copies the sections of one MSG record until EMSG, each written as a short section code (1,
	 * 4, 5, 6 or 16) followed by its fields; TYPEBODY hands over to readbody for the body tokens.
	 */
	void decode_msg(BufferedRandomAccessFile in, servio logsb)
			throws IOException, ParseException, IllegalAsciiJournalTextFormatException
	{
		boolean[] waseof = new boolean[1];
		for (;;) {
			String tok = gettoken(in, ' ', null);
			if (tok.equals("CATID")) {
				Vector<String> v = new Vector<String>();
				waseof[0] = false;
				while (true) {
					v.add(gettoken(in, ' ', waseof));
					if (waseof[0]) break;
				}
				// The count goes through a short before being written as an int, and the ids are
				// zero-padded to at least two: "CATID 7" writes count 1, then 7 and 0.
				logsb.writeshort((short) 1);
				int sz = v.size();
				logsb.writeint((short) sz);
				int i;
				for (i = 0; i < sz; ++i)
					logsb.writeint(Integer.parseInt(v.elementAt(i)));
				while (i++ < 2)
					logsb.writeint(0);
			} else if (tok.equals("TYPEMSG")) {
				logsb.writeshort((short) 4);
				logsb.writeint(Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writelong(Long.parseLong(gettoken(in, '\n', null)));
			} else if (tok.equals("TYPEMETA")) {
				logsb.writeshort((short) 5);
				int ind;
				logsb.writeint(ind = Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writelong(Long.parseLong(gettoken(in, ' ', null), 16));
				logsb.writelong(parsehex(gettoken(in, ' ', null), 16));
				logsb.writeshort(Short.parseShort(gettoken(in, ' ', null)));
				int doValue = Integer.parseInt(gettoken(in, '\n', null));
				// Only when ind is 5, 6, 10 or 14 is the last number written; for other values it
				// is read from the line and dropped.
				if (ind == 6 || ind == 5 || ind == 10 || ind == 14) {
					logsb.writeint(doValue);
				}
			} else if (tok.equals("ITEMID")) {
				Vector<String> v = new Vector<String>();
				waseof[0] = false;
				while (true) {
					v.add(gettoken(in, ' ', waseof));
					if (waseof[0]) break;
				}	
				logsb.writeshort((short) 6);
				int sz = v.size();
				logsb.writeint((short) sz);
				int i;
				for (i = 0; i < sz; ++i)
					logsb.writeshort(Short.parseShort(v.elementAt(i)));
				// Item ids are padded with -1 shorts to at least four entries.
				while (i++ < 4)
					logsb.writeshort((short) -1);
			} else if (tok.equals("TYPEBODY")) {
				logsb.writeshort((short) 16);
				logsb.writeint(Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writelong(Long.parseLong(gettoken(in, '\n', null)));
				readbody(in, logsb);
			} else if (tok.equals("EMSG")) {
				break;
			} else {
				System.err.println("Bad token in MSG " + tok);
				throw new IllegalAsciiJournalTextFormatException(tok, in.getFilePointer(), "MSG");
			}
		}
	}
	/**
	 * Reads "PROP name" / "PVAL value" line pairs until the first other token, which must equal
	 * EOS. Writes a short count, then each name and value as UTF-8, each followed by writepad;
	 * with no properties a single writepad follows the count.
	 */
	void rwprops(BufferedRandomAccessFile in, servio logsb, String EOS)
			throws IOException, IllegalAsciiJournalTextFormatException {
		Vector<String> pname = new Vector<String>();
		Vector<String> pval = new Vector<String>();
		String token;
		for (;;) {
			token = gettoken(in, ' ', null);
			if (token.equals("PROP")) {
				pname.add(in.readLineUTF8());
				token = gettoken(in, ' ', null);
				if (token.equals("PVAL"))
					pval.add(in.readLineUTF8());
				else
					throw new IllegalAsciiJournalTextFormatException(token, in.getFilePointer(),
							"entry properties (expecting PVAL)");
			} else {
				break;
			}
		}
		if (token.equals(EOS)) {
			int sz = pname.size();
			logsb.writeshort((short) sz);
			for (int i = 0; i < sz; ++i) {
				logsb.writestringUTF8(pname.elementAt(i));
				logsb.writepad();
				logsb.writestringUTF8(pval.elementAt(i));
				logsb.writepad();
			}
			if (sz == 0) {
				logsb.writepad();
			}
			return;
		} else {
			throw new IllegalAsciiJournalTextFormatException(token, in.getFilePointer(),
					"entry properties (expecting " + EOS + " or PVAL)");
		}
	}
	/**
	 * Copies the entries of one ADM record until EADM, each starting with a short code: 0 JINFO, 1
	 * PROJ, 2 CAT, 0x10 USER, 0x11 FLUSH, 0x12 MID, 0x13 GPROP. PROJ, CAT, USER and GPROP are
	 * followed by a property list ended by their own E-prefixed token.
	 */
	void decode_adm(BufferedRandomAccessFile in, servio logsb)
			throws IOException, IllegalAsciiJournalTextFormatException {
		for (boolean more = true; more; ) {
			// trim strips trailing whitespace such as a carriage return, unlike the token reads in
			// decode_msg and readbody.
			String tok = gettoken(in, ' ', null).trim();
			if (tok.equals("JINFO")) {
				logsb.writeshort((short)0);
				String text = in.readLineUTF8();
				// JINFO is the only text here written with an explicit short length instead of a
				// following writepad.
				logsb.writeshort((short)servio.getUTF8StringLen(text));
				logsb.writestringUTF8(text);
			} else if (tok.equals("PROJ")) {
				logsb.writeshort((short)1);
				logsb.writeshort((short)Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writeint(Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writestringUTF8(in.readLineUTF8());
				logsb.writepad();
				rwprops(in, logsb, "EPROJ");
			} else if (tok.equals("CAT")) {
				logsb.writeshort((short)2);
				logsb.writeint(Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writeint(Integer.parseInt(gettoken(in, ' ', null)));
				logsb.writestringUTF8(in.readLineUTF8());
				logsb.writepad();
				rwprops(in, logsb, "ECAT");
			} else if (tok.equals("USER")) {
				logsb.writeshort((short)0x10);
				logsb.writestringUTF8(in.readLineUTF8());
				logsb.writepad();
				rwprops(in, logsb, "EUSER");
			} else if (tok.equals("FLUSH")) {
				logsb.writeshort((short)0x11);
				logsb.writestringUTF8(in.readLineUTF8());
				logsb.writepad();
			} else if (tok.equals("MID")) {
				logsb.writeshort((short)0x12);
				logsb.writestringUTF8(in.readLineUTF8());
				logsb.writepad();
			} else if (tok.equals("GPROP")) {
				logsb.writeshort((short)0x13);
				logsb.writeshort((short)Integer.parseInt(gettoken(in, '\n', null)));
				logsb.writepad();
			    rwprops(in, logsb, "EGPROP");
			} else if (tok.equals("EADM")) {
				more = false;
			} else {
				throw new IllegalAsciiJournalTextFormatException(tok, in.getFilePointer(), "ADM");
			}
		}
	}
	
	/**
	 * main exits with the ordinal, so the declared order fixes the exit codes, with SUCCESS as 0;
	 * reordering the constants changes them. Only the three argument and input-path problems print
	 * the usage text.
	 */
	public static enum CompletionStatus {
		SUCCESS(false), INVALID_ARGUMENTS(true), JOURNAL_DIRECTORY_INVALID(true), ASCII_JOURNAL_CANT_OPEN(true),
		JOURNAL_DB_FILE_CANT_OPEN(false), UNEXPECTED_IO_PROBLEM(false), ASCII_JOURNAL_FORMAT_PROBLEM(false),
		OTHER_UNEXPECTED_PROBLEM(false);
		
		private final boolean shouldPrintUsage;
		
		private CompletionStatus(final boolean shouldPrintUsage) {
			this.shouldPrintUsage = shouldPrintUsage;
		}
		
		private final boolean shouldPrintUsage() { return shouldPrintUsage; }
	}
	
	/**
	 * Sets the thread name and runs the shared process setup before the conversion, then prints
	 * usage when the status calls for it.
	 */
	public static void main(final String[] args) {
		ThreadsUtil.tryToSetCurrentThreadName("a2j");

		Util.basicInitForOtherProcess(args);
		final CompletionStatus status = createAndRun(args);
		if (status.shouldPrintUsage()) printUsage();
		System.exit(status.ordinal());
	}
	private static final void printUsage() {
		System.err.println("Usage: " + a2j.class.getSimpleName()
				+ " <new journal directory> <ASCII journal text input file>");
		System.err.println("   (The new journal directory path must already exist.)");				
	}
	private static final void logFatal(final Throwable cause, final String context) {
		System.err.println();
		Debug.logFatal(cause, context);
	}
	/**
	 * Requires exactly two arguments, directory then input file. Checked failures are turned into
	 * a status inside doMain(); this level catches only runtime exceptions, reporting the record
	 * reached, and always logs the finish time.
	 */
	private static final CompletionStatus createAndRun(final String[] args) {
		if (args.length != 2)
			return CompletionStatus.INVALID_ARGUMENTS;
		final a2j instance = new a2j(new File(args[0]), new File(args[1]));
		Debug.logImportantInfo(a2j.class.getSimpleName() + " starting at "
				+ DateFormats.getHttpDateFormat().format(new Date()));
		try {
			return instance.doMain();
		} catch (final RuntimeException e) {
			logFatal(e, a2j.class.getSimpleName() + " failed with an unexpected error ("
					+ instance.progressSummaryString() + ')');
			return CompletionStatus.OTHER_UNEXPECTED_PROBLEM;
		} finally {
			Debug.logImportantInfo(a2j.class.getSimpleName() + " finished at "
					+ DateFormats.getHttpDateFormat().format(new Date()));
		}
	}
	/**
	 * Format for every date read from the input: record headers and effectivity dates.
	 */
	private final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S Z");
	/**
	 * Running character total of effectivity, internal, inflator and entry-property texts.
	 */
	int sum = 0;
	/**
	 * Number of the record being converted: passed to driver.writeEntry and shown in progress and
	 * error messages.
	 */
	long pos;
	private a2j(final File journalDirectory, final File asciiJournalFile) {
		this.journalDirectory = journalDirectory;
		this.asciiJournalFile = asciiJournalFile;
	}
	@Override public String toString() {
		return "Target Journal: " + journalDirectory + "; ASCII Journal Input: " + asciiJournalFile;
	}
	private String progressSummaryString() {
		return "@ record " + pos;
	}
	/**
	 * Each resource is opened in its own try-with-resources, so which catch runs tells whether the
	 * input file, the journal or the conversion failed; the resources close in reverse order on
	 * every path.
	 */
	private CompletionStatus doMain() {
		if (!journalDirectory.exists() || !journalDirectory.isDirectory()) {
			logFatal(new IllegalArgumentException(),
					"The path " + journalDirectory + " is not a directory (is a file or doesn't exist)");
			return CompletionStatus.JOURNAL_DIRECTORY_INVALID;
		}
		Debug.logImportantInfo("Using ASCII journal text file " + asciiJournalFile);
		try (BufferedRandomAccessFile asciiJournal = new BufferedRandomAccessFile(asciiJournalFile, "r")) {
			try (dbdriver journalDirectoryDriver = new dbfile(journalDirectory.getPath())) {
				try (dbdriver realDriver = journalDirectoryDriver.getJournalFd(true)) {
					Debug.logImportantInfo("Using " + realDriver);
					try {
						doMain(asciiJournal, realDriver);
						System.err.println();
						Debug.logImportantInfo("Finished successfully " + progressSummaryString());						
					} catch (final IOException e) {
						logFatal(e, "There was an unexpected I/O problem (" + progressSummaryString() + ')');
						return CompletionStatus.UNEXPECTED_IO_PROBLEM;
					} catch (final ParseException | IllegalAsciiJournalTextFormatException e) {
						logFatal(e, "The input file contained some text that was unrecognized, illegal in the location "
								+ "where it appeared, or otherwise improperly formatted");
						return CompletionStatus.ASCII_JOURNAL_FORMAT_PROBLEM;
					}
				} catch (final IOException e) {
					// This handler receives IOExceptions from getJournalFd and from closing the
					// driver it returned.
					logFatal(e, "Cannot open the journal file for read/write mode in " + journalDirectory);
					return CompletionStatus.JOURNAL_DB_FILE_CANT_OPEN;
				}
			}
		} catch (final IOException e) {
			// An IOException from creating or closing the dbfile is not caught by the inner
			// handlers and lands here too, reported as the input file.
			logFatal(e, "Cannot open journal input text file");
			return CompletionStatus.ASCII_JOURNAL_CANT_OPEN;			
		}
		return CompletionStatus.SUCCESS;
	}
	/**
	 * Turns an ArrayIndexOutOfBoundsException from servio.dehexify into a format error carrying
	 * the input position.
	 */
	private static long dehexify(final String text, final BufferedRandomAccessFile in) throws IOException, IllegalAsciiJournalTextFormatException {
		try {
			return servio.dehexify(text);
		} catch (final ArrayIndexOutOfBoundsException e) {
			throw new IllegalAsciiJournalTextFormatException(text, in.getFilePointer(), "dehexify", e);
		}
	}
	/** Main processing loop */
    private void doMain(final BufferedRandomAccessFile in, final dbdriver driver) throws IOException,
    		ParseException, IllegalAsciiJournalTextFormatException {
    	// inRecord becomes true only after the header token is read, so an EOF while reading that
    	// token ends the loop normally, while an EOF later in a record is reported as a truncated
    	// record.
    	boolean inRecord = false;
    	try {
	        pos = 1;
	        for(;;) {
	    		System.err.print('\r' + "Processing: " + progressSummaryString());
	        	int pid = -1;
	        	int mid = -1;
	        	int userid = -1;
	        	String datestr = null;
	            // A new buffer for each record, so every writeEntry call receives exactly one
	            // record.
	            final servio logsb = new servio();
	        	long fpos = in.getFilePointer();
	        	String tok = gettoken(in, ' ', null);
	        	inRecord = true;
	        	if (tok.equals("MSG")) {
	        		pid = Integer.parseInt(gettoken(in, ' ', null));
	        		mid = Integer.parseInt(gettoken(in, ' ', null));
	        		userid = Integer.parseInt(gettoken(in, ' ', null));
	        		datestr = gettoken(in, '\n', null);
	
	        		// Both record kinds share the header layout: short project id, int message id,
	        		// long date in milliseconds, int user id; ADM records use -1 for the first
	        		// two.
	        		logsb.writeshort((short)pid);
	        		logsb.writeint(mid);
	        		logsb.writelong(df.parse(datestr).getTime());
	        		logsb.writeint(userid);
	        		decode_msg(in, logsb);
	        		// A -1 short followed by writepad ends the record's sections.
	        		logsb.writeshort((short) -1); logsb.writepad();
	        	} else if (tok.equals("ADM")) {
	        		pid = -1;
	        		mid = -1;
	        		userid = Integer.parseInt(gettoken(in, ' ', null));
	        		datestr = gettoken(in, '\n', null);
	
	        		logsb.writeshort((short) pid);
	        		logsb.writeint(mid);
	        		logsb.writelong(df.parse(datestr).getTime());
	        		logsb.writeint(userid);
	        		logsb.writepad();
	        		decode_adm(in,logsb);
	        		logsb.writeshort((short) -1); logsb.writepad();
	        	} else {
	        		throw new IllegalAsciiJournalTextFormatException(tok, fpos, "record type header");
	        	}
	        	// A record is written only after it has been fully decoded, so a failure part way
	        	// through leaves no partial entry for that record.
	        	driver.writeEntry(pos, logsb);
	    		++pos;
	    		inRecord = false;
	        }
	    } catch(final EOFException e) {
	    	if (inRecord)
	    		throw new IllegalAsciiJournalTextFormatException(null, in.getFilePointer(), "truncated record", e);
	    }
    }
}
