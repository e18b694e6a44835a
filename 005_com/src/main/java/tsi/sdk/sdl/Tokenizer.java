package tsi.sdk.sdl;

import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tools.codegen.java.HtmlToJava;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tsi.config.SdlFactory_;

public class Tokenizer {
	
	
	private static volatile String I18N_MSG_TAG = "i18n.msg";
	public static final String getI18nMsgTagName() {
		return I18N_MSG_TAG;
	}
	/**
	 * Sets the name to use for referencing i18n messages.
	 * 
	 * @param name new value for tag name of messages
	 */
	public static final void setI18nMsgTagName(String name) {
		Objects.requireNonNull(name, "name");
		I18N_MSG_TAG = name;
	}

	public static final class FilePosition {
		public String fileName;
		public int lineNumber = 1;

		public final void record(Token token) {
			token.fname = this.fileName;
			token.lineNumber = this.lineNumber;
		}
		
		@Override
		public String toString() {
			return fileName+":"+lineNumber;
		}
	}
	
	public static class FileLocator {
		
		String fpath;
		public FilePosition position;
		public FileLocator (String fname) {
			int slash = lastPathSeperator(fname);
			fpath = (slash == -1) ? "":fname.substring(0, slash+1);
			position = new FilePosition();
			position.fileName = fname;
		}
		
		private static final int lastPathSeperator(String fname) {
			int fslash = fname.lastIndexOf('/');
			int bslash = fname.lastIndexOf('\\');
			int colon  = fname.lastIndexOf(':');
			return (fslash > bslash) ? Math.max(fslash, colon):Math.max(bslash, colon);
		}
		
		public String locate (String fname) {
			return fpath+fname;
		}
		
		@Override
		public String toString() {
			return String.valueOf(position);
		}
	}
	
	
	public final static void main (String[] args) {
		if (args.length == 0) {
			System.err.println("usage: java tsi.sdk.sdl.Tokenizer < file>");
			System.exit(0);
		}
		
		boolean success;
		
		try {
			SdlFactory_ factory = new SdlFactory_();
			factory.init("config", false);
			List<Token> blocks = new ArrayList<Token>();
			Tokenizer p = new Tokenizer(factory);
			p.tokenize(HtmlToJava.readFile(args[0]), blocks, new FileLocator(args[0]));
			success = true;
			for (int i=0,j=1;i<blocks.size();i++,j++) {
				System.err.println(j+" "+blocks.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		if (success) {
			System.out.println(" success    "+args[0]);
		} else {
			System.out.println(" failed     "+args[0]);
		}
	}

	private final static String removeEscapesFromText (String value) {
		if (value != null) {
			value = StringUtil.findReplace(value, "\\\"", "\"");
			value = StringUtil.findReplace(value, "\\\'", "\'");
		}
		return value;
	}
	
	private final List<TokenSyntaxException> warnings = new ArrayList<TokenSyntaxException>();
	
	private final SdlFactory factory;
	private boolean isStrictMode = false;
	private boolean isTextMode = false;
	
	public Tokenizer(SdlFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * Returns true if the name passed represents a recognized template tag name.
	 */
	public boolean isTemplateTag(String name) {
		return factory.isTag(name) || SdlParser.isBuiltinTag(name) || SdlParser.isImpliedIncludeTag(name);
	}
	
	public int tokenize(String fileContents, List<Token> blocks, FileLocator locator) {
		return tokenize (fileContents, blocks, locator, null);
	}

	public int tokenize(String fileContents, List<Token> blocks, FileLocator locator, CompiledTemplate_ template) {
		// Tokenizes from index 0 without a stop character, then prints the warnings this call
		// collected to standard output and, when a template is given, adds each to it as well; warnings
		// accumulate on the same instance, but each call reports only its own.
		int first = warnings.size();
		int ret = tokenize(fileContents.toCharArray(), 0, blocks, false, '\0', locator);
		for (TokenSyntaxException cur:warnings.subList(first, warnings.size())) {
			cur.logDetails(IOUtil.getFlushInsteadOfClosePrintWriter(System.out, true));
			if (template != null) {
				template.addWarning(cur);
			}
		}
		return ret;
	}
	
	/**
	 * Given a set of characters named 'c' in a Syntax we think is SDL, parse the literal and SDL
	 * blocks.
	 */
	public int tokenize(char[] c, int start, List<Token> blocks, boolean stopAtChar, char stopChar, FileLocator locator) {
		Token tag = new Token();
		StringBuilder fixed = new StringBuilder();
		int i;
		for (i=start;i<c.length;i++) {
			switch (c[i]) {
			case '_':
				if (matchesNext(c, i, '_')) {
					i = parseUnderscores (c, i, tag, locator);
					if (tag.name != null) {
						blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
						blocks.add(tag);
						fixed = new StringBuilder();
						tag = new Token();
						break;
					}
				}
				// Drop through to treat it as normal text.
			case '\n':
				// Both a '_' that did not open a tag and a newline fall through to here, so only a
				// real newline advances the line count before the character is appended as text.
				if (c[i] == '\n') {
					locator.position.lineNumber++;
				}
			default:
				// A stop character only ends the run when stopping was requested, it is not at
				// index 0, and it is not preceded by a backslash; otherwise it is kept as literal
				// text.
				if (!stopAtChar || c[i] != stopChar || i == 0 || c[i-1] == '\\') {
					fixed.append(c[i]);
				} else {
					// We've reached the end because our caller asked us to stop
					// when we find the specified character.
					blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
					// Returns the index of the stop character itself, so callers parsing quoted or
					// bracketed values must step past it.
					return i;
				}
				break;
			case '<':
				boolean foundTag = false;
				// "<!--" followed at once by "-" (the five characters "<!---") marks an SDL
				// comment that is dropped; other comments are kept as text unless they are a
				// static include.
				if (matchesNext(c, i, "!--")) {
					// Comment is starting.. break 
					if (matchesNext(c, i+3, '-')) {
						i = skipSDLcomment(c, i, locator);
						break;
					} else if (isStaticInclude(c,i)) {
						i = parseStaticInclude(c,i,blocks,fixed, locator);
						break;
					}
					// Only the '<' is appended here; the rest of the comment is picked up as
					// ordinary text on the next passes of the loop.
					fixed.append(c[i]);
					break;
				}
				if (matchesNext(c, i, "?sdl")) {
					int pdstart = i;
					Token pd = new Token();
					// Parsing starts five characters on, just past "<?sdl"; the directive's
					// attributes set the strict and text modes for the rest of this tokenizer's
					// input.
					i = parseTagAttributes(c, i+5, pd, fixed, locator);
					List<TokenAttribute> attrs = pd.attributes;
					int sz = (attrs != null) ? attrs.size():0;
					for (int x=0;x<sz;x++) {
						TokenAttribute cur = attrs.get(x);
						String name = cur.name;
						String value = cur.getSimpleValue();
						if ("strict".equals(name)) {
							if ("true".equals(value)) {
								isStrictMode = true;
							} else if ("false".equals(value)) {
								isStrictMode = false;
							} else {
								warnings.add(new TokenSyntaxException("<?sdl strict= directive must be true or false.", c, pdstart, i, locator.position));
							}
						} else if ("text".equals(name)) {
							if ("true".equals(value)) {
								isTextMode = true;
							} else if ("false".equals(value)) {
								isTextMode = false;
							} else {
								warnings.add(new TokenSyntaxException("<?sdl text= directive must be true or false.", c, pdstart, i, locator.position));
							}
						}
					}
				} else {
					i = parseTag(c, i, tag, fixed, locator);
					if (tag.name != null) {
						foundTag = true;
					} else {
						// The tag name was not a template tag, so the '<' goes back into the text
						// and parsing resumes from the index parseTag returned.
						fixed.append('<');
					}
				}
				if (foundTag) {
					blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
					blocks.add(tag);
					fixed = new StringBuilder();
					tag = new Token();
				}
				break;
			case '$':
				if (matchesNext(c, i, '{')) {
					i = parseImpliedVariableReference (c, i, tag, fixed, locator);
					if (tag.name != null) {
						blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
						blocks.add(tag);
						fixed = new StringBuilder();
						tag = new Token();
						break;
					}
				}
				fixed.append('$');
				break;
			case '#':
				if (matchesNext(c, i, '$')) {
					i = parseImpliedVariableReference (c, i, tag, fixed, locator);
					if (tag.name != null) {
						blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
						blocks.add(tag);
						fixed = new StringBuilder();
						tag = new Token();
						break;
					}
				} else if (matchesNext(c, i, '{')) {
					i = parseI18nResource (c, i, tag, fixed, locator);
					if (tag.name != null) {
						blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
						blocks.add(tag);
						fixed = new StringBuilder();
						tag = new Token();
						break;
					}
				}
				// Drop through to append the '#'.
				fixed.append('#');
				break;
			}
		}
		blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
		return i;
	}
	
	/**
	 * True when the characters after c[i] equal s; the bounds check needs end < c.length, where
	 * end is the index of the last character compared.
	 */
	final static boolean matchesNext(char[] c, int i, String s) {
		int len = s.length(), end = i + len, k = 0;
		if (end >= c.length) {return false;}
		for (int j = i+1;j<=end;j++) {
			if (c[j] != s.charAt(k++)) {
				return false;
			}
		}
		return true;
	}
	final static boolean matchesNext(char[] c, int i, char d) {
		int nextIndex = i + 1;
		if (nextIndex < c.length && c[nextIndex] == d) {
			return true;
		}
		return false;
	}
	
	/** Parses ${foo[0].a.b.c}. */
	public int parseImpliedVariableReference (char[] c, int curindex, Token tag, StringBuilder fixed, FileLocator locator) {
		List<TokenAttribute> indicies = null;
		int endname = -1;
		int start = curindex + 2;
		for (int i=start;i<c.length;i++) {
			switch (c[i]) {
			case '}':
				// Shouldn't go past our own delimeter
				if (c[curindex] == '#') {
					return curindex;
				}
			case '$':
				
				// In a '${' reference a second '$' aborts the match, while a '#$' reference closes
				// on it.
				if (c[curindex] == '$' && c[i] == '$') {
					return curindex;
				}
				
				// yep, we've found the parameter.
				tag.name = "var.get";
				tag.value = null;
				// The tag text covers the whole reference, from the opening two-character marker
				// to the closing delimiter inclusive.
				tag.setText (c, start-2, i);
				locator.position.record(tag);
				TokenAttribute nameattr = new TokenAttribute();
				nameattr.name = "name";
				nameattr.valueBlocks = new ArrayList<Token>();
				// With no '[' seen, the name runs up to the closing delimiter; otherwise it stops
				// at the first '['.
				if (endname == -1) {
					endname = i;
				}
				StringBuilder name = new StringBuilder();
				name.append(c, start, endname - start);
				nameattr.valueBlocks.add(Token.newFixed (name, isTextMode, locator.position));
				tag.addAttribute(nameattr);
				if (indicies != null) {
					for (TokenAttribute ta:indicies) {
						tag.addAttribute(ta);
					}
				} else {
					// A reference without indices gets a "default" attribute holding its own raw
					// text, e.g. "${foo}", so it can still be rendered as written.
					TokenAttribute defattr = new TokenAttribute();
					defattr.name = "default";
					defattr.valueBlocks = new ArrayList<Token>();
					StringBuilder def = new StringBuilder();
					def.append(c, curindex, (i-curindex+1));
					defattr.valueBlocks.add (Token.newFixed (def, isTextMode, locator.position));
					tag.addAttribute(defattr);
				}
				return i;
			case '{':
			case ':':
			case '=':
			case '\\':
			case '@':
			case '!':
			case '"':
			case '\'':
			case ' ':
			case '(':
			case ')':
			case '<':
			case ';':
			case '/':
			case ',':
			case '%':
			case '^':
			case '|':
			case ']':
			case '>':
			case '\t':
			case '*':
			case '&':
			case '+':
			case '\n':
			case '\r':
			case '`':
			case '#':
			case '~':
				// Any of these characters means this is not a reference; returning curindex leaves
				// the marker to be appended as plain text.
				return curindex;
			case '[':
				if (endname == -1) {endname = i;}
				if (indicies == null) { indicies = new ArrayList<TokenAttribute>(); }
				TokenAttribute index = new TokenAttribute();
				index.name = "index";
				index.valueBlocks = new ArrayList<Token>();
				// The index expression is tokenized recursively until an unescaped ']', and the
				// returned index points at that ']', which the loop then steps over.
				i = tokenize(c, i+1, index.valueBlocks, true, ']', locator);
				indicies.add(index);
				break;
			}
		}
		// Reaching the end of input without a delimiter is treated as no reference.
		return curindex;
	}
	
	/** Parses #{foo.bundle#key}. */
	public int parseI18nResource (char[] c, int curindex, Token tag, StringBuilder fixed, FileLocator locator) {
		int start = curindex + 2;
		for (int i=start;i<c.length;i++) {
			switch (c[i]) {
			case '}':
				// yep, we've found the parameter.
				tag.name = getI18nMsgTagName();
				tag.value = null;
				tag.setText (c, start-2, i);
				locator.position.record(tag);
				// "#{foo.bundle#key}" gives bundle "foo.bundle" and key "key"; with no '#' the
				// whole trimmed text is the key and no bundle attribute is added.
				String key = StringUtil.getTrimmedString(c, start, i - start);
				String bundle = null;
				int pound = key.indexOf('#');
				if (pound != -1) {
					bundle = StringUtil.getTrimmedSubstring(key, 0, pound);
					key = StringUtil.getTrimmedSubstring(key, pound+1);
				}
				TokenAttribute keyattr = new TokenAttribute();
				keyattr.name = "key";
				keyattr.valueBlocks = new ArrayList<Token>();
				keyattr.valueBlocks.add(Token.newFixed (key, isTextMode, locator.position));
				tag.addAttribute(keyattr);
				if (bundle != null) {
					TokenAttribute bundleattr = new TokenAttribute();
					bundleattr.name = "bundle";
					bundleattr.valueBlocks = new ArrayList<Token>();
					bundleattr.valueBlocks.add(Token.newFixed (bundle, isTextMode, locator.position));
					tag.addAttribute(bundleattr);
				}
				return i;
			case '{':
			case ':':
			case '=':
			case '\\':
			case '!':
			case '"':
			case '\'':
			case ' ':
			case '(':
			case ')':
			case '<':
			case ';':
			case '/':
			case ',':
			case '%':
			case '[':
			case '$':
			case '^':
			case '|':
			case ']':
			case '>':
			case '\t':
			case '*':
			case '&':
			case '+':
			case '\n':
			case '\r':
			case '`':
			case '~':
				return curindex;
			}
		}
		return curindex;
	}
	
	/**
	 * Parses the tag starting at c[i]. If its name is a template tag, fills in
	 * tag and its attributes and returns the index where parsing stopped.
	 */
	public int parseTag(char[] c, int i, Token tag, StringBuilder fixed, FileLocator locator) {
		StringBuilder name = new StringBuilder();
		int next = parseTagName(c, i, name, fixed);
		int start = i;
		String n = name.toString();
		if (!n.isEmpty()) {
			boolean isEndTag = false;
			boolean hasDollarSigns = false;
			boolean isTrailingSlash = false;
			
			
			// A leading '/' marks an end tag; names in the form $name$ lose their dollar signs and
			// are flagged as strict style.
			if (n.charAt(0) == '/') {
				n = n.substring(1);
				isEndTag = true;
			}
			if (!n.isEmpty() && n.charAt(0) == '$') {
				n=n.substring(1);
				if (!n.isEmpty() && n.charAt(n.length()-1) == '$') {
					n = n.substring(0, n.length()-1);
				}
				hasDollarSigns = true;
			}
			// Beware: slash may exist a second time -- such as if name is </$path/$>
			if (!n.isEmpty() && n.charAt(0) == '/') {
				n = n.substring(1);
				isEndTag = true;
			}
			
			// In strict style, valid tags must have the $tag_name$ format.
			if (!isStrictMode || hasDollarSigns) {
				// Check for a trailing slash so that we know if it's case is </path/>
	
				int lastCharIndex = n.length() - 1;
				// Only a name longer than one character followed directly by '>' is treated as an
				// empty tag like <path/>.
				if (lastCharIndex > 0 && n.charAt(lastCharIndex) == '/' && next < c.length && c[next] == '>') {
					n = n.substring(0, lastCharIndex);
					isTrailingSlash = true;
				}
				// The slash if any has been stripped so that we have the pure tag name.
				
				if (isTemplateTag(n)) {
					tag.name = n;
					locator.position.record(tag);
					if (isEndTag) {tag.addOption(TokenOption.CLOSE_TAG);}
					if (hasDollarSigns) {tag.addOption(TokenOption.STRICT_STYLE_TAG);}
					if (isTrailingSlash) {tag.addOption(TokenOption.EMPTY_TAG_STYLE);}
					i = next;
					i = parseTagAttributes(c, i, tag, fixed, locator);
					tag.setText(c,start,i);
				}
			}
		}
		return i;
	}
	
	/** Parses __foo__. */
	public int parseUnderscores (char[] c, int curindex, Token tag, FileLocator locator) {
		int start = curindex + 2;
		int i;
		for (i=start;i<c.length;i++) {
			switch (c[i]) {
			case '{':
			case '\\':
			case '@':
			case ':':
			case '=':
			case '!':
			case '"':
			case '#':
			case '$':
			case ' ':
			case '\'':
			case '(':
			case ')':
			case '<':
			case ';':
			case '/':
			case ',':
			case '?':
			case '>':
			case '%':
			case '[':
			case ']':
			case '\t':
			case '*':
			case '}':
			case '|':
			case '&':
			case '+':
			case '\n':
			case '\r':
			case '`':
			case '^':
			case '~':
				return curindex;
			case '_':
				// A tag needs a closing "__"; the returned index is the second closing underscore,
				// so the main loop resumes just after it.
				if ((i+1) < c.length && c[i+1] == '_') {
					tag.name = StringUtil.getTrimmedString(c, start, i - start);
					tag.value = null;
					tag.addOption(TokenOption.UNDERSCORE_STYLE_TAG);
					tag.setText (c, start-2, i+1);
					locator.position.record(tag);
					return i+1;
				}
				break;
			}
		}
		return curindex;
	}
	
	public boolean isStaticInclude(char[] c, int curindex) {
		
		// Skips the four characters of "<!--" and any whitespace, then checks whether the next
		// word is "#include".
		int start = TokenizerUtil.skipWhitespace (c, curindex+4);
		int i = TokenizerUtil.getNextSpaceCharacterOrEnd(c, start);
		String firstword = new String(c, start, (i - start));
		return firstword.equals("#include");
	}
	
	public int parseStaticInclude (char[] c, int curindex, List<Token> blocks, StringBuilder fixed, FileLocator locator) {
		int start = TokenizerUtil.skipWhitespace (c, curindex+4);
		int i = TokenizerUtil.getNextSpaceCharacterOrEnd(c, start);
		StringBuilder file = null;
		while (file == null && i < c.length) {
			TokenAttribute attr = new TokenAttribute();
			int after = parseSingleAttribute(c, i, null, attr, locator);
			if (after == i) {
				break;
			}
			if ("file".equalsIgnoreCase(attr.name)) {
				// Expect just one Token
				file = new StringBuilder();
				for (int j=0;j<attr.valueBlocks.size();j++) {
					file.append(attr.valueBlocks.get(j).value);
				}
			}
			i = after;
			// If we reach a -- then we know we're at the end.
			if (c[i-1] == '-' && c[i-2] == '-') {
				if (file != null) {
					if (file.toString().endsWith("--")) {
						file = new StringBuilder(file.substring(0, file.length()-2));
					}
				}
				i -= 2;
				break;
			}
		}
		for(;i<c.length;i++) {
			if (c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>') {
				break;
			}
		}
		
		// Leaves the index on the '>' of "-->", which the main loop then steps past.
		i+=2;
		
		if (file != null) {
			// locate file relative to the current file.
			String include = locator.locate(file.toString());
			File f = new File(include);
			if (!f.exists()) {
				warnings.add(new TokenSyntaxException("Can't find file to include at '"+include+"' -- skipping", c, curindex, i, locator.position));
			} else {
				blocks.add(Token.newFixed(fixed, isTextMode, locator.position));
				tokenize(HtmlToJava.readFile(include).toCharArray(), 0, blocks, false, '\0', new FileLocator(include));
				fixed.delete(0, fixed.length());
			}
		}
		
		return i;
	}
	
	/**
	 * Skips the SDL comment found at c[i], which must be the start marker &lt;!-- .
	 */
	public int skipSDLcomment(char[] c, int i, FileLocator locator) {
		// Starts five characters on, past "<!---", and returns the index of the final '>';
		// newlines inside still count toward the line number.
		for (i+=5;i<c.length;i++) {
			if (c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>') {
				// we've reached the end.
				i+=2;
				break;
			}
			if (c[i] == '\n') {
				locator.position.lineNumber++;
			}
		}
		return i;
	}

	/** 
	 * Tokenizes the current html-style comment such that the comment itself is stored in value.
	 * This method does not provide a means for nested comments, so any two encountered markers
	 * (&#45;&#45;&gt;)in the standard HTML comment format (&lt;!--other text&#45;&#45;&gt;) will 
	 * terminate comment processing.
	 */
	public int parseComment(char[] c, int curindex, Token tag, StringBuilder fixed,FileLocator locator) {
		int start = curindex + 4;
		int i;
		for (i=start;i<c.length;i++) {
			if (c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>') {
				// we've reached the end.
				break;
			}
		}
		tag.name = "!--";
		tag.value = new String(c, start, i - start);
		tag.addOption(TokenOption.COMMENT);
		locator.position.record(tag);
		return i + 2;
	}
	
	/**
	 * Scans forward until it finds the end of the tag name, returns the index
	 * where it stops.  The tag name can contain trailing/preceeding whitespace,
	 * so this method indicates the conditions where parsing will end and the
	 * upper layer can decide how to handle it.
	 * 
	 * @return index of correct position, as explained above.
	 */
	public int parseTagName(char[] c, int i, StringBuilder name, StringBuilder fixed) {
		StringBuilder local = new StringBuilder();
		// The first character, the '<', is kept in local and left out of the name; a nested '<'
		// ends the scan with no name, and the caller keeps the text and rescans from there.
		local.append(c[i++]);
		for (;i<c.length;i++) {
			switch (c[i]) {
			case '<':
				return i;
			case '>':
			case ' ':
				// we've found the end.
				name.append(local.substring(1));
				return i;
			default:
				local.append(c[i]);
				break;
			}
		}
		// At the end of input no name is produced; the caller keeps the scanned text.
		return i;
	}
	
	public int parseTagAttributes(char[] c, int i, Token tag, StringBuilder fixed, FileLocator locator) {
		TokenAttribute attr = new TokenAttribute();
		int after;
		while (i < c.length) {
			after = parseSingleAttribute(c, i, tag, attr, locator);
			if (after != i) {
				i = after;
				// Steps that advance without giving a name, such as skipped whitespace, reuse the
				// same attribute object.
				if (attr.name != null) {
					tag.addAttribute(attr);
					attr = new TokenAttribute();
				}
			} else {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Parses the attribute appearing at c[i] until it reaches
	 * either a space or the literal ( = ). 
	 */
	public int parseSingleAttribute(char[] c, int i, Token tag, TokenAttribute attr, FileLocator locator) {
		int start = TokenizerUtil.skipWhitespace (c, i);
		int end = -1;
		int space = -1;
		for (;i<c.length;i++) {
			boolean handleDefault = false;
			switch (c[i]) {
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				if (c[i] == '\n') {
					locator.position.lineNumber++;
				}
				space = i;
				break;
			case '\'':
			case '"':
				if ((i-1) >= 0 && c[i-1] == '\\') {
					if (Debug.sdl.enabled()) {
						Debug.sdl.println();
						TokenizerUtil.logRange(Debug.sdl, c, i-1, i);
						Debug.sdl.println("Treating escaped quote as normal text.");
					}
					handleDefault = true;
					break;
				}
				if (end == -1) {
					// If there is not a space and = leading up to this quoted attribute, then this isn't really
					// an attribute.
					if ((i-1) < 0 || (i-1) != space) {
						// Find the end of this thing
						for (i++;i<c.length;i++) {
							switch (c[i]) {
							case '\t':
							case ' ':
							case '>':
								break;
							default:
								continue;
							}
							break;
						}
						
						TokenSyntaxException e = new TokenSyntaxException("Malformed attribute ignored", c, start, i - 1, locator.position);
						e.logDetails(Debug.sdl);
						warnings.add(e);
						return i;
					}
				}
				if (end != -1) {
					attr.name = StringUtil.getTrimmedString(c, start, end-start);
				} else {
					attr.name = "";
				}
				attr.valueBlocks = new ArrayList<Token>();
				// The quoted value is tokenized up to the matching unescaped quote, so it can hold
				// references and tags; the index then moves past the closing quote.
				i = tokenize(c, i+1, attr.valueBlocks, true, c[i], locator);
				// Remove escapes from the text blocks.
				removeEscapesFromFixedBlocks(attr.valueBlocks);
				i++;
				return i;
			case '?':
			case '$':
			case '/':
				// If this is followed by a > character, then don't include it in the name
				if ((i+1) < c.length && c[i+1]=='>') {
					if (c[i] == '/' && tag != null) {
						tag.addOption(TokenOption.EMPTY_TAG_STYLE);
					}
					String n = StringUtil.getTrimmedString(c, start, i-start);
					if (!n.isEmpty()) {
						attr.name = n;
					}
				}
				i++;
				return i;
			case '=':
				end = i;
				break;
			case '>':
				String n = StringUtil.getTrimmedString(c, start, i-start);
				if (!n.isEmpty()) {
					attr.name = n;
				}
				return i;
			default:
				handleDefault = true;
			}
			if (handleDefault) {
				if (end != -1) {
					attr.name = StringUtil.getTrimmedString(c, start, end-start);
					for (;i<c.length;i++) {
						switch (c[i]) {
						case '>':
						case '\t':
						case ' ':
						case '/':
						case '?':
						case '$':
							break;
						case '\'':
						case '"':
							if (c[i-1] == '\\') {continue;}
							break;
						default:
							continue;
						}
						break;
					}
					// An unquoted value runs from just after '=' up to the character before the
					// one that stopped the scan, and is tokenized without a stop character.
					String value = StringUtil.getTrimmedString(c, end+1, (i-1) - end);
					attr.valueBlocks = new ArrayList<Token>();
					tokenize(value.toCharArray(), 0, attr.valueBlocks, false, ' ', locator);
					// Remove escapes from the text blocks.
					removeEscapesFromFixedBlocks(attr.valueBlocks);
					return i;
				}
				// A bare word with no '=' becomes an attribute name with no value, and parsing
				// resumes just past the space after it.
				if (space > start) {
					String name = StringUtil.getTrimmedString(c, start, space-start);
					if (!name.isEmpty()) {
						attr.name = name;
					}
					i = space + 1;
					return i;
				}
			}
		}
		return i;
	}
	
	private void removeEscapesFromFixedBlocks(List<Token> blocks) {
		if (blocks != null) {
			for (Token cur : blocks) {
				if (cur.isFixedText()) {
					cur.value = removeEscapesFromText(cur.value);
				}
			}
		}
	}
}
