package tsi.sdk.sdl.compile;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tools.codegen.java.HtmlToJava;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import tsi.sdk.sdl.SdlFactory_;
import tsi.sdk.sdl.SdlSource;

public final class Tokenizer {

	/**
	 * A file position
	 */
	public static final class SourcePosition {
		/**
		 * The file name
		 */
		public String fileName;
		
		/**
		 * The current line number
		 */
		public int lineNumber = 1;
		
		public final void record( Token token ) {
			token.fname = fileName;
			token.lineNumber = lineNumber;
		}
		
		@Override
		public String toString() {
			return fileName + ':' + lineNumber;
		}
	}
	
	/**
	 * Utility to find source code.
	 */
	public static abstract class SourceLocator {
		/**
		 * The current source position / name
		 */
		public SourcePosition position;
		
		/**
		 * Given a reference to a file, locate the actual source for that file
		 * 
		 * @param fname the file reference
		 * @return the actual location
		 */
		public abstract String locate( String fname );
	}
	
	public static final class SourceFileLocator extends SourceLocator {
		/**
		 * The directory path that forms the root of this source tree
		 */
		private final String fpath;
		
		/**
		 * Find the last occurance of a path seperator, either on unix or windows
		 * @param fname the file name to search
		 * @return the last /, \ or :
		 */
		static final int lastPathSeperator( String fname ) {
			int fslash = fname.lastIndexOf('/');
			int bslash = fname.lastIndexOf('\\');
			int colon = fname.lastIndexOf(':');
			return fslash > bslash ? Math.max(fslash, colon) : Math.max(bslash, colon);
		}
		
		/**
		 * Create a new file-based source locator
		 * @param fname the file being tokenized
		 */
		public SourceFileLocator(String fname) {
			int slash = lastPathSeperator(fname);
			this.fpath = slash == -1 ? "" : fname.substring( 0, slash + 1 );
			
			position = new SourcePosition();
			position.fileName = fname;
		}

		@Override
		public final String locate(String fname) {
			return fpath + fname;
		}
		
		@Override
		public String toString() {
			return String.valueOf(position);
		}
	}
	
	/**
	 * Tests the tokenizer
	 */
	public static final void main( String[] args ) {
		if( args.length == 0 ) {
			System.err.println( "usage: java tsi.sdk.sdl.Tokenizer < file>" );
			System.exit( 0 );
		}
		
		boolean success = false;
		try {			
			SdlFactory_ factory = SdlFactory_.createInstanceDefault("config");
			
			List<Token> blocks = new ArrayList<Token>();			
			Tokenizer tokenizer = new Tokenizer( factory );
			
			tokenizer.tokenize( HtmlToJava.readFile(args[0]), blocks, new SourceFileLocator(args[0]) );
			success = true;
			
			int i=0;
			for (Token token : blocks) {
				System.err.println(  ++i + " " + token);
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} 
		
		if( success )		System.out.println( " success    " +args[0] );
		else				System.out.println( " failed     " +args[0] );
	}
	
	/**
	 * Take escaped quote markers, e.g. \" and unescapes them from a string.
	 */
	private static final String removeEscapesFromText( String value ) {
		if( value != null ) {
			value = StringUtil.findReplace( value, "\\\"", "\"" );
			value = StringUtil.findReplace( value, "\\'", "'" );
		}
		return value;
	}
	
	
	private final List<TokenSyntaxException> warnings = new ArrayList<TokenSyntaxException>();
	private final SdlFactory_ factory;
    private boolean isStrictMode = false;
    private boolean isTextMode = false;
	
	/**
	 * Initialize a new tokenizer
	 * @param factory used to get the list of available tags
	 */
	public Tokenizer( SdlFactory_ factory ) {
		this.factory = factory;
	}	
	
	/**
	 * Used by the Tokenizer to see if a given name is potentially a tag.
	 * <p>
	 * The Tokenizer accepts names of tags known to the factory, builtin tags and implied include tags.
	 * @param name the tag name to look for
	 * @return true if the tokenizer should treat this name as a possible tag
	 */
	public boolean isTemplateTag( String name ) {
		return		factory.isTag(name) 
				||  SdlParser.isBuiltinTag( name )
				||  SdlParser.isImpliedIncludeTag(name);
	}
	
	/**
	 * Tokenize some source
	 * @param source the source to convert into Tokens
	 * @param blockTokens the list to populate
	 * @throws IOException if an exception occurs reading the file
	 */
	public int tokenize( SdlSource source, List<Token> blockTokens, Consumer<? super TokenSyntaxException> onWarning ) throws IOException {
		return tokenize(source.getContentsAsString(), blockTokens, source.getLocator(), onWarning);
	}
	
	/**
	 *  
	 * @param fileContents the file to tokenize.
	 * @param blocks the list to populate
	 * @param locator utility to find source files.
	 */
	public int tokenize(String fileContents, List<Token> blocks, SourceLocator locator ) {
		return tokenize(fileContents, blocks, locator, null);
	}
	
	
	/**
	 *  
	 * @param fileContents the file to tokenize.
	 * @param blocks the list to populate with tokens.
	 * @param locator utility to find source files.
	 * @param onWarning consumer of errors / warnings parsing the file
	 */
	public int tokenize(String fileContents, List<Token> blocks, SourceLocator locator, Consumer<? super TokenSyntaxException> onWarning) {
		final int first = warnings.size();
		final int ret = tokenize( fileContents.toCharArray(), 0, blocks, false, '\0', locator );

		for (TokenSyntaxException cur : warnings.subList(first, warnings.size())) {
			cur.logDetails(IOUtil.getFlushInsteadOfClosePrintWriter(System.out, true));
			
			if( onWarning != null )
				onWarning.accept(cur);
		}
		return ret;
	}
	

	
	/**
	 * The underlying tokenize implementation.
	 * @param c the content array being tokenized
	 * @param start the position on the array to start tokenizing at
	 * @param blocks a list of tokens to populate
	 * @param stopAtChar if true, the parse should terminate as soon as a free-floating
	 * 			non-escaped char of type stopChar is encountered.
	 * @param stopChar the character to search for when stopAtChar is true
	 * 
	 * @param locator used to find source files to parse (for example, for <!-- #include -->
	 */
	public int tokenize( char[] c, int start, List<Token> blocks, boolean stopAtChar, char stopChar, SourceLocator locator) {
		int i = start;
		Token tag = new Token();
		StringBuilder fixed = new StringBuilder();
		while( i < c.length ) {
			switch( c[i] ) {
				// #$name$ variable references and #{bundle#key} i18n resources
				case '#':
					// Both #$name$ and #{...} forms fall back to a literal '#' when their parser
					// returns without setting a tag name.
					if( matchesNext( c, i, '$' ) ) {
						i = parseImpliedVariableReference( c, i, tag, fixed, locator );
						// Each parser signals success only by setting tag.name, so the fixed text
						// seen so far is flushed before the tag to keep the tokens in source
						// order.
						if( tag.name != null ) {
							blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
							blocks.add( tag );
							fixed = new StringBuilder();
							tag = new Token();
						} else {
							fixed.append('#');
						}
					} else if( matchesNext( c, i, '{' ) ) {
						i = parseI18nResource( c, i, tag, fixed, locator );
						if( tag.name != null ) {
							blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
							blocks.add( tag );
							fixed = new StringBuilder();
							tag = new Token();
						} else {
							fixed.append('#');
						}
					} else {
						fixed.append('#');
					}
					break;

				// ${name} variable references
				case '$':
					// '${' is an indicator fixed text should stop
					if( matchesNext( c, i, '{' ) ) {
						// Returns the index of the closing brace on success, which the trailing
						// i++ steps past; on failure it returns the original index, so only the
						// '$' is consumed here.
						i = parseImpliedVariableReference( c, i, tag, fixed, locator );
						if( tag.name != null ) {
							blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
							blocks.add( tag );
							fixed = new StringBuilder();
							tag = new Token();
						} else {
							fixed.append('$');
						}
					} else {
						fixed.append('$');
					}
					break;

				case '_': 
					// __x__ is supported and '__' is an indicator that fixed text should stop
					if( matchesNext( c, i, '_' ) ) {
						i = parseUnderscores( c, i, tag, locator );
						if( tag.name != null ) {
							blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
							blocks.add( tag );								
							fixed = new StringBuilder();
							tag = new Token();
							// A recognised __name__ token ends this case; otherwise control falls
							// through so the underscore is still counted and appended as ordinary
							// text.
							break;
						}
					}
				/* no break */
				case '\n':
					// count lines for source positions
					if( c[i] == '\n')
						locator.position.lineNumber++;
					
				// Shared by '_' and '\n' through fall-through, so the stop-character check also
				// applies to them.
				default:
					// if we need to stop now
					if( stopAtChar && c[i] == stopChar && i!= 0 && c[i-1] != '\\' ) {
						blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
						return i;
					}
					fixed.append( c[i] );
					break;
				
					
				// </tag>, <tag ... /> are basic tags
				case '<': {
					boolean foundTag = false;
					
					// <!--- ... --> comments
					// <!-- #include file --> inline file includes
					if( matchesNext( c, i, "!--")) {
						// Position i+3 is the last '-' of "<!--", so a match means "<!---", the
						// SDL comment form whose text is dropped.
						if( matchesNext( c, i+3, '-' ))
							i = skipSDLcomment( c, i, locator );
						// <!-- #include-->
						else if( isStaticInclude( c, i ) )
							i = parseStaticInclude( c, i, blocks, fixed, locator );
						// normal comments have no special meaning
						else
							fixed.append( '<' );
					}
					else if (matchesNext(c, i, "?sdl")) {
						final int pdstart = i;
						Token pd = new Token();
						
						// i + 5 is the last character of "<?sdl", so attribute parsing starts just
						// after the directive name.
						i = parseTagAttributes(c, i + 5, pd, fixed, locator);
						
						// parse the <?sdl directive attributes
						
						List<TokenAttribute> attrs = pd.attributes;
						// The strict and text directives change state for the rest of this
						// tokenizer's input, including tokens produced after this point.
						int sz = attrs != null ? attrs.size() : 0;
						for( int x=0; x<sz; x++ ) {
							TokenAttribute cur = attrs.get(x);
							String name = cur.name;
							String value = cur.getSimpleValue();
							
							if("strict".equals(name)) {
								if("true".equals(value))
									isStrictMode = true;
								else if("false".equals(value))
									isStrictMode = false;
								else
									warnings.add( new TokenSyntaxException(	"<?sdl strict= directive must be true or false.", c, pdstart, i, locator.position));
							} else if("text".equals(name)) {
								if("true".equals(value))
									isTextMode = true;
								else if("false".equals(value))
									isTextMode = false;
								else
									warnings.add( new TokenSyntaxException(	"<?sdl text= directive must be true or false.", c, pdstart, i, locator.position));
							}
						}
					}
					
					// else it must be a normal <tag ...> <tag/>
					else {
						// In strict mode parseTag returns i unchanged for tags not wrapped in
						// $...$, which leaves the tag name null so '<' is kept as text.
						i = parseTag( c, i, tag, fixed, locator );
						if( tag.name != null )
							foundTag = true;
						else 
							fixed.append( '<' );
					}
					
					

					// if we found a tag, flush fixed and tag views.
					if( foundTag ) {
						blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
						blocks.add( tag );								
						fixed = new StringBuilder();
						tag = new Token();
					}
					
					break;
				}
			}
			
			// forward
			i++;
		}
		
		// add any last text
		blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
		return i;
	}

	/**
	 * Test the char array to see if it matches the characters specified by a string
	 * @param c the char array
	 * @param i the index in that array
	 * @param s the string to match at that index
	 * @return true if the character array matches the string at the specified index
	 */
	final static boolean matchesNext( char[] c, int i, String s ) {
		// length of the string
		int len = s.length();
		
		// position to check
		int end = i + len;
		
		// if we are searching beyond the end of the array, return false always.
		if( end >= c.length )
			return false;
		
		// Matching starts at i+1; the string is compared against the characters after position i,
		// not including c[i].
		int k = 0;
		for( int j=i+1; j<=end; j++ ) {
			if( c[j] != s.charAt(k++) ) {
				return false;
			}
				
		}
	
		return true;
	}


	final static boolean matchesNext( char[] c, int i, char d ) {
		int nextIndex = i+1;
		if(nextIndex<c.length && c[nextIndex] == d )
			return true;
		return false;
	}

	
	/**
	 * Handles both #$name$ and ${name}; curindex is the leading '#' or '$', and the name starts
	 * two characters later. On any rejection this returns curindex, so the caller emits just one
	 * literal character.
	 */
	public int parseImpliedVariableReference( char[] c, int curindex, Token tag, StringBuilder fixed, SourceLocator locator) {
		List<TokenAttribute> indicies = null;
		int endname = -1;
		int start = curindex + 2;
		int i = start;
		for( ; i<c.length; i++ ) {
			switch( c[i] ) {				
				// reject tags that are only whitespace
				case '\t':
				case ' ':
				case '\n':
				case '\r':
				
				case '!':
				case '"':
				case '#':
				case '%':
				case '&':
				case '\'':
				case '(':
				case ')':
				case '*':
				case '+':
				case ',':
				case '/':
				case ':':
				case ';':
				case '<':
				case '=':
				case '>':
				case '@':
				case '\\':
				case ']':
				case '^':
				case '`':
				case '{':
				case '|':
				case '~':
					return curindex;
					
				// [index] parts are tokenized up to the closing ]
				case '[':
					// The name ends at the first '['; each [index] is tokenized recursively up to
					// an unescaped ']', and i moves to that bracket.
					if(endname == -1)
						endname = i;

					if(indicies == null)
						indicies = new ArrayList<TokenAttribute>();

					TokenAttribute index = new TokenAttribute();
					index.name = "index";
					index.valueBlocks = new ArrayList<Token>();
					i = tokenize( c, i+1, index.valueBlocks, true, ']', locator );
					indicies.add( index );
					break;

				// a closing brace only ends ${...} references
				case '}':
					// A '}' closes only a ${ reference; in the #$ form it is rejected. When this
					// does not return, control falls through into the '$' case.
					if( c[curindex] == '#' )
						return curindex;

				// check for the end of the implied variable reference
				case '$':
					// In the ${ form, a '$' before the closing '}' rejects the reference; in the
					// #$ form, the '$' is the terminator.
					if( c[curindex] == '$' && c[i] == '$' )
						return curindex;
					
					// At this point, we have a fully qualified ${var[index]} reference
					// Setup for the get variable first.
					tag.name = "var.get";
					tag.value = null;
					tag.setText(c, start-2, i);
					locator.position.record(tag);
					
					// Add in name attribute
					TokenAttribute nameattr = new TokenAttribute();
					nameattr.name = "name";
					nameattr.valueBlocks = new ArrayList<Token>();
						
					if(endname == -1)
						endname = i;

					StringBuilder name = new StringBuilder();
					// If no '[' was seen, endname is the terminator, so for "${abc}" at index 0
					// the name is c[2..5) = "abc".
					name.append( c, start, endname - start );
					
					nameattr.valueBlocks.add( Token.newFixed(name, this.isTextMode, locator.position) );
					tag.addAttribute( nameattr );
					
					// Add in the [index] attributes
					if( indicies != null ) {
						for(TokenAttribute ta : indicies) {
							tag.addAttribute( ta );
						}
					}
					// Without indices, the original reference text is the default value
					else {
						TokenAttribute defattr = new TokenAttribute();
						defattr.name = "default";
						defattr.valueBlocks = new ArrayList<Token>();
						
						StringBuilder def = new StringBuilder();
						// The default value is the whole raw reference, including both delimiters;
						// for "${ab}" at index 0 with i = 4, len = 5.
						int len = i - curindex + 1;
						def.append( c, curindex, len );
						defattr.valueBlocks.add( Token.newFixed(def, this.isTextMode, locator.position) );
						tag.addAttribute( defattr );
					}
					
					return i;
					
			}							
		}
		
		return curindex;
	}





	/**
	 * Parse an i18n resource reference with the format #{bundle#key} or #{key}.
	 * @param c the content array being processed
	 * @param curindex the position of the #
	 * @param tag the tag to populate
	 * @param fixed pending fixed text
	 * @param locator the current source location
	 * @return the position of the closing }, or curindex if no resource was found
	 */
	public int parseI18nResource( char[] c, int curindex, Token tag, StringBuilder fixed, SourceLocator locator) {
		int start = curindex + 2;
		for( int i=start; i<c.length; i++ ) {
			switch( c[i] ) {
				// reject tags that are only whitespace
				case '\t':
				case ' ':
				case '\n':
				case '\r':
				
				case '!':
				case '"':
				case '$':
				case '%':
				case '&':
				case '\'':
				case '(':
				case ')':
				case '*':
				case '+':
				case ',':
				case '/':
				case ':':
				case ';':
				case '<':
				case '=':
				case '>':
				case '[':
				case '\\':
				case ']':
				case '^':
				case '`':
				case '{':
				case '|':
				case '~':
					return curindex;
					
				//if has a }, its the end of the i18n reference
				case '}':
					// At this point, we have a fully qualified #{bundle#key} reference
					tag.name = factory.getI18nMsgTagName();
					tag.value = null;
					tag.setText(c, start-2, i);
					locator.position.record(tag);

					// The text between "#{" and "}" is trimmed; a '#' in it separates the bundle
					// from the key, e.g. "#{msgs#greet}" gives bundle "msgs" and key "greet".
					String key = StringUtil.getTrimmedString(c, start, i - start);
					String bundle = null;
					
					int pound = key.indexOf('#');
					if(pound != -1) {
						bundle = StringUtil.getTrimmedSubstring(key, 0, pound);
						key = StringUtil.getTrimmedSubstring(key, pound+1);
					}
					
					TokenAttribute keyattr = new TokenAttribute();
					keyattr.name = "key";
					keyattr.valueBlocks = new ArrayList<Token>();
					keyattr.valueBlocks.add( Token.newFixed(key, this.isTextMode, locator.position) );
					tag.addAttribute(keyattr);
					
					if(bundle != null) {					
						TokenAttribute bundleattr = new TokenAttribute();
						bundleattr.name = "bundle";
						bundleattr.valueBlocks = new ArrayList<Token>();
						bundleattr.valueBlocks.add( Token.newFixed(bundle, this.isTextMode, locator.position) );
						tag.addAttribute(bundleattr);
					}
					
					return i;

			}			
		}		
		return curindex;
	}



	
	
	/**
	 * Parse a tag.  Handles attributes and returns the next closing bracket
	 * Does not handle inline content
	 * @param c
	 * @param i
	 */
	public int parseTag( char[] c, int i, Token tag, StringBuilder fixed, SourceLocator locator ) {
		
		StringBuilder name = new StringBuilder();
		int next = parseTagName( c, i, name );
		int start = i;
		
		
		// find the tag name, e.g. <tag attr="value" /> inside the <>'s
		String n = name.toString();
		
		if(!n.isEmpty()) {	
			boolean isEndTag = false;
			boolean hasDollarSigns = false;
			boolean isTrailingSlash = false;
			
			// A leading '/' can appear before or after the $...$ wrapper, so both orders, "</$x$>"
			// and "<$/x$>", mark a close tag.
			if(n.charAt(0) == '/') {
				n = n.substring(1);
				isEndTag = true;
			}
			
			if(!n.isEmpty() && n.charAt(0) == '$') {
				n = n.substring(1);
				if(!n.isEmpty() && n.charAt(n.length()-1) == '$')
					n = n.substring(0, n.length()-1);
				
				hasDollarSigns = true;
			}
			
			if(!n.isEmpty() && n.charAt(0) == '/') {
				n = n.substring(1);
				isEndTag = true;
			}
			
			// are in strict mode and did not find something in $$, so treat as fixed
			if(isStrictMode && !hasDollarSigns)
				return i;
			
			//if the name, has a trailing slash, convert to / tag
			//e.g. <tag/>
			int lastCharIndex = n.length()-1;		
			// A trailing '/' marks an empty tag only when the name is longer than one character
			// and '>' follows immediately.
			if( lastCharIndex > 0
				&& n.charAt(lastCharIndex) == '/'
				&& next < c.length
				&& c[next] == '>' ) {
				n = n.substring( 0, lastCharIndex );
				isTrailingSlash = true;
			} 
			

			
			//see if this tag is supported
			if( isTemplateTag(n) ) {
				tag.name = n;
				locator.position.record(tag);
				
				// set the close tag option if necessary
				if(isEndTag) tag.addOption( TokenOption.CLOSE_TAG );
				if(hasDollarSigns) tag.addOption( TokenOption.STRICT_STYLE_TAG );
				
				// set the self closing/empty tag syntax if necessary
				if(isTrailingSlash) tag.addOption( TokenOption.EMPTY_TAG_STYLE );

				// now parse the attributes that follow the tag
				i = next;				
				i = parseTagAttributes( c, i, tag, fixed, locator );
				
			    tag.setText(c, start, i);
			}
		}
		return i;
	}





	/** 
	 * Parse a tag that uses the underscore notation e.g. 
	 * __foo__
	 */
	public int parseUnderscores( char[] c, int curindex, Token tag, SourceLocator locator ) {
		// The name starts after the opening "__"; it ends at the next "__", and any punctuation or
		// whitespace before that rejects the token.
		int start = curindex + 2;
		int i;
		for( i=start; i<c.length; i++ ) {
			switch( c[i] ) {
				// reject tags that are only whitespace
				case '\t':
				case ' ':
				case '\n':
				case '\r':
				
				case '!':
				case '"':
				case '#':
				case '$':
				case '%':
				case '&':
				case '\'':
				case '(':
				case ')':
				case '*':
				case '+':
				case ',':
				case '/':
				case ':':
				case ';':
				case '<':
				case '=':
				case '>':
				case '?':
				case '@':
				case '[':
				case '\\':
				case ']':
				case '^':
				case '`':
				case '{':
				case '|':
				case '}':
				case '~':
					return curindex;
					
				// a second __ closes the tag name
				case '_':
					if( i + 1 < c.length && c[i+1] == '_' ) {
						tag.name = StringUtil.getTrimmedString(c, start, i-start);
						tag.value = null;
						tag.addOption( TokenOption.UNDERSCORE_STYLE_TAG );
						tag.setText(c, start-2, i+1);
						locator.position.record(tag);
						// Returns the index of the second closing underscore, so the caller's i++
						// moves past the whole token.
						return i + 1;
					}
					break;
			}
					
		}
		// no closing __ was found, so this is fixed text
		return curindex;
	}






	/**
	 * Check to see if the current source position is a static include.
	 */
	public boolean isStaticInclude( char[] c, int curindex ) {
		// advance forward into position so that &lt;!-- #
		// &lt;!-- #include file = "foo.sdl" -->
		int start = TokenizerUtil.skipWhitespace(c, curindex + 4 );
		int i = TokenizerUtil.getNextSpaceCharacterOrEnd(c, start );
		
		// test to see if the first token is #include
		String firstword = new String(c, start, i - start);
		return firstword.equals("#include");
	}

	public int parseStaticInclude( char[] c, int curindex, List<Token> blocks, StringBuilder fixed, SourceLocator locator ) {
		// advance forward into position so that &lt;!-- #
		// &lt;!-- #include file = "foo.sdl" -->
		int start = TokenizerUtil.skipWhitespace(c, curindex + 4 );
		int i = TokenizerUtil.getNextSpaceCharacterOrEnd(c, start );
		
		StringBuilder file = null;
		
		// now look for file = 
		while( file == null && i < c.length ) {
			TokenAttribute attr = new TokenAttribute();
			int after = parseSingleAttribute( c, i, null, attr, locator );
			if( after == i )
				break;
			if( "file".equalsIgnoreCase(attr.name)) {
				file = new StringBuilder();
				for( int j=0; j<attr.valueBlocks.size(); j++ ) {
					file.append( attr.valueBlocks.get(j).value );
				}
			}
			i = after;

			// stop on the end of a !--
			if( c[i-1] == '-' && c[i-2] == '-' ) {
				// the dash protection allows for not having closing quotes
				// on triple dash <!-- #include foo-->
				if( file != null && file.toString().endsWith("--"))
					file = new StringBuilder( file.substring(0, file.length() - 2 ) );
				i = i - 2;	// chop off the dashes
				break;
			}
		}	
		
		// attempt to move to the first '-->' string.
		for( ; i<c.length; i++ ) {
			if( c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>' ) {
				break;
			}
		}
		
		// return the position after the -->
		i=i+2;


		// at this point, we should have a filename that we are going to include
		if( file != null ) {
			// The include path is resolved relative to the directory of the including file, and
			// line numbers restart in a new locator for that file.
			String include = locator.locate( file.toString() );

			File f = new File(include);

			if( !f.exists() ) {
				warnings.add( new TokenSyntaxException( "Can't find file to include at '"+include+"' -- skipping", c, curindex, i, locator.position) );
			} else {
				// Pending text is flushed before the included tokens and then cleared, so text is
				// neither duplicated nor reordered around the include.
				blocks.add( Token.newFixed(fixed, this.isTextMode, locator.position) );
				tokenize( HtmlToJava.readFile( include ).toCharArray(), 0, blocks, false, '\0', new SourceFileLocator(include) );
				fixed.delete(0,fixed.length());
			}
		}

		return i;
	}





	/**
	 * This method is called when the tokenizer finds a comment with 
	 * the format &lt;!--- --&gt;.
	 * <p>
	 * We simply pop forward into the parse
	 * input stream until a closing --&gt; is encountered.  The text
	 * in between is ignored.
	 * <p>
	 * @param c the content array being processed
	 * @param i the starting position
	 * @param locator used to count the skipped lines
	 * 
	 * @return the curindex after the end of the comment block
	 */
	public int skipSDLcomment( char[] c, int i, SourceLocator locator ) {
		// advance past <!---
		i += 5;
		
		// attempt to move to the first '-->' string.
		for( ; i<c.length; i++ ) {
			if( c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>' ) {
				// the position after the -->
				i += 2;
				break;
			}
			// Newlines inside the skipped comment still advance the line count, so later tokens
			// report correct line numbers.
			if( c[i] == '\n' )
				locator.position.lineNumber++;
		}
		
		return i;
	}

	
	/**
	 * Parse a comment with the format <!-- comment -->.
	 * <p>
	 * The current implementation does not attempt to parse the content
	 * within the comments.
	 */
	public int parseComment( char[] c, int curindex, Token tag, StringBuilder fixed, SourceLocator locator ) {
		// advance past <!--
		int start = curindex + 4;
		int i = start;
		
		
		// attempt to move to the first '-->' string.
		for( ; i<c.length; i++ ) {
			if( c[i] == '-' && i+2 < c.length && c[i+1] == '-' && c[i+2] == '>' ) {
				break;
			}
		}
		
		// setup the tag
		tag.name = "!--";
		tag.value = new String(c, start, i - start );
		tag.addOption( TokenOption.COMMENT );
		locator.position.record(tag);

		// return the position after the -->
		return i + 2;
	}	
	
	
	/**
	 * Parse the name of a tag.
	 * This is the portion immediately after the &lt; and up until the first space or &gt;
	 * @param c content being parsed
	 * @param i current curindex in content array
	 * @param name used to record the name of the tag; text that turns out not to be a tag name
	 *             is left to the caller
	 */
	public int parseTagName( char[] c, int i, StringBuilder name ) {
		// use a local because we might have to abandon this name an revert to fixed text.		
		StringBuilder local = new StringBuilder();
		
		// read to first space
		local.append( c[i++] );
		
		// The first character, the '<', is kept in local but left out of the name. A nested '<'
		// ends the scan with no name, so the caller keeps the text as fixed text and rescans from
		// there.
		for( ; i<c.length; i++ ) {
			switch( c[i] ) {
				case ' ':
				case '>':
					// in these cases, we should have found a valid tag name
					// note: if the last character is a /, then the tag has an empty syntax
					// e.g. <foo/> (the closing > is optional in that case).  parseTag handles that logic
					name.append( local.substring(1) );
					return i;
					
				// Nested < s are not allowed in inline tag names.
				case '<':
					return i;
					
				default:
					local.append( c[i] );
					break;
			}					
		}
		
		// we failed the find a space or close, so its likely fixed text
		// move to the end of the array
		
		return i;

	}
	
	/**
	 * Parse the attributes of a tag as specified by the sdl spec
	 * @param c the content being parsed
	 * @param i the current position in the content
	 * @param tag the tag being populated
	 * @param fixed pending fixed text
	 * @param locator the current source location
	 * @return the new position
	 */
	public int parseTagAttributes( char[] c, int i, Token tag, StringBuilder fixed, SourceLocator locator) {

		
		// loop until we hit the end of the tag
		TokenAttribute attr = new TokenAttribute();
		while( i < c.length ) {
		
			// A single TokenAttribute is reused until one gets a name, so calls that only consume
			// whitespace or '=' do not add empty attributes.
			int after = parseSingleAttribute( c, i, tag, attr, locator );
			
			// make sure we aren't stuck.
			if( after == i )
				break;
			
			i = after;
			if( attr.name != null ) {
				tag.addAttribute( attr );
				attr = new TokenAttribute();
			}			
		}
		return i;
	}
	
	
	
	/**
	 * Parses the next occurrence of an attribute name.  
	 * @param c the content being parsed
	 * @param i the position to start parsing at
	 * @param tag the tag we should populate with an attribute if we find one
	 * @return the next index to parse at
	 */
	public int parseSingleAttribute( char[] c, int i, Token tag, TokenAttribute attr, SourceLocator locator ) {
		// point to the next non whitespace char
		int start = TokenizerUtil.skipWhitespace( c, i );		
		
		// set end == -1 to mark as not found
		int end = -1;
		int space = -1;
		while( i < c.length ) {
			boolean handleDefault = false;
			switch( c[i] ) {
				// whitespace immediatly past the index marks "next" for the end point
				case ' ':
				case '\t':
				case '\n':
				case '\r':
					if( c[i] == '\n')
						locator.position.lineNumber++;
					
					space = i;
					break;
					
				// \" was found, the customary escape character for quote
				case '\'':
				case '"':
					if( i-1 >=0 && c[i-1] == '\\' ) {
						if( Debug.sdl.enabled() ) {
							Debug.sdl.println();
							TokenizerUtil.logRange(Debug.sdl, c, i-1, i );
							Debug.sdl.println( "Treating escaped quote as normal text." );
						}
						handleDefault = true;
						break;
					}
					// if we hit this point, there is an attribute reference with
					// no name to the left.
					if( end == -1  && (i-1 < 0 || i-1 != space )  ) {						
						// try to scan forward at least to the next space or end
						// of the tag
						for( ; i<c.length; i++ ) {
							switch( c[i] ) {
								case ' ': 
								case '\t':
								case '>':
									break;
									
								default:
									continue;
							}
							break;
						}
												
						TokenSyntaxException e = new TokenSyntaxException( "Malformed attribute ignored", c, start, i-1, locator.position);					
						e.logDetails( Debug.sdl );
						warnings.add( e );

						// return the location of the +1 char in the tag, so it can be parsed as fixed text
						return i;	
					}
				
					// if we found an attribute, record name:value pair
					if( end != -1 ) {
						attr.name = StringUtil.getTrimmedString(c, start, end - start );
					} else {
						attr.name = "";
					}
					
					
					// The quoted value is tokenized until the matching unescaped quote character,
					// so ${...} and tags inside values become tokens; i + 1 steps past the closing
					// quote.
					i = tokenize( c, i+1, attr.valueBlocks=new ArrayList<Token>(), true, c[i], locator );
					
					removeEscapesFromFixedBlocks( attr.valueBlocks );
					
					return i + 1;
					
				case '=':
					
					end = i;
					break;
					
				// this char could denote the end of the tag.  But, need to check to make
				// sure near by chars don't also indicate its nested content
				case '?':
				case '$':
				case '/':							
					// indicate the end of the tag has been found.
					// bump forward to point past the / character
					if( i+1 < c.length && c[i+1] == '>' ) {
						// at this point, we know that other tags can calculate
						// if an attribute makes them have empty syntax or not
						if( c[i] == '/' && tag != null )
							tag.addOption( TokenOption.EMPTY_TAG_STYLE );
												
						String n = StringUtil.getTrimmedString(c, start, i - start );	
						if( !n.isEmpty() )
							attr.name = n;						
					}
				
					i++;		
					
					return i;

				case '>':
					// if we found an attribute key, trim and record it
					
					String n = StringUtil.getTrimmedString(c, start, i - start );	
					if( !n.isEmpty() )
						attr.name = n;
					 
					return i;
					
				default:
					handleDefault = true;
					break;
			}
			
			if( handleDefault ) {
				// if we found an attribute, record name:value pair
				if( end != -1 ) {
					// save the interim name now
					attr.name = StringUtil.getTrimmedString(c, start, end - start );							
					
					// attempt to scan for the end of the value
					for( ; i<c.length; i++ ) {
						switch( c[i] ) {
							case ' ':
							case '\t':
							case '>':
							case '?':
							case '$':
							case '/':
								break;
								
							case '\'':
							case '"':
								if( c[i-1] == '\\' )
									continue;
								break;
								
							default:
								continue;
						}
						break;
					}
					
					// An unquoted value runs from after '=' up to the character before the stop
					// character, e.g. for "a=bc d" with '=' at index 1, the value is "bc".
					String value = StringUtil.getTrimmedString(c, end + 1, i - 1 - end );

					attr.valueBlocks = new ArrayList<Token>();
					tokenize( value.toCharArray(), 0, attr.valueBlocks, false, ' ', locator );
					
					removeEscapesFromFixedBlocks( attr.valueBlocks );
					return i;
				}
				
				// try parsing looser attributes
				if( space > start ) {		
					String name = StringUtil.getTrimmedString(c, start, space - start ); 
					if( !name.isEmpty() )
						attr.name = name;
					return space + 1;
				}		
			}
			i++;
		}
					
		return i;
	}


	private void removeEscapesFromFixedBlocks(List<Token> blocks) {
		if( blocks != null ) {
			for (Token cur : blocks) {
				if( cur.isFixedText() )
					cur.value = removeEscapesFromText( cur.value );
			}
		}
	}
}
