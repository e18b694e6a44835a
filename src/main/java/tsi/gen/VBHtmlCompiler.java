package tsi.gen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This is a compiler, which takes a generation template file, and produces a VB
 * class file.
 * 
 *  The valid type tags are:
 *      tsistatic name=<name>
 *      tsigen
 *      tsifile class=<classname>
 *          
 *  The valid parameter replacements are:
 *      #$<parameter name>$
 */

public class VBHtmlCompiler
{

	/**
	 * The start tag.
	 */
    public static final String SC = "<!--";
    
	/**
	 * The end tag.
	 */
	public static final String EC = "-->";

	/**
	 * The parameter pre-fix.
	 */
	public static final String PARAM_PREFIX = "#$";

	/**
	 * The parameter post-fix.
	 */
	public static final String PARAM_SUFFIX = "$";
	
	/**
	 * The length of the parameter prefix.
	 */
	public static final int PARAM_PREFIX_LEN = PARAM_PREFIX.length();
	
	/**
	 * The length of the parameter suffix.
	 */
	public static final int PARAM_SUFFIX_LEN = PARAM_SUFFIX.length();
	
	/**
	 * The line separator.
	 */
    public static String NL = "\r\n";
    
    /**
     * @param i_level The indentation level.
     * @return       The string of white space to add to the beginning of
     *               the line to make it look nice.
     */
	static String indent( final int i_level )
	{
		// Level 1 gives no padding and each extra level adds INDENT spaces, so indent(2) is 4
		// spaces and indent(3) is 8. A level below 1 makes a negative array size and throws.
		char c[] = new char[( (i_level -1) * INDENT )];
		for ( int i =0; i < c.length; i++ )
            c[i] = ' ';

		return new String( c );
	}
    
	/**
	 * The number of spaces per indentation level.
	 */
    public static final int INDENT = 4;
    
    /**
     * Tag types are matched with equalsIgnoreCase, so the template may write these in any case. A
     * comment whose first token is none of them is passed through as ordinary text.
     */
    public static final String FILE = "TSIFILE";
    public static final String STATIC = "TSISTATIC";
    public static final String GEN = "TSIGEN";

    /**
     * Each argument is compiled on its own, and a failure in one file does not stop the files
     * after it. The printed counter starts at 1.
     */
    public static void main( final String[] input_args)
    {
        if(NL == null)
		{
			System.out.println("Failed to get line separator.");
			return;
		}
		boolean ok = false;
        int i;
		for(i = 0; i < input_args.length; i++)
		{
            ok =false;
			try
			{
				ok = compile(input_args[i]);
			}
            catch(final VBHtmlCompilerException e)
			{
				System.out.println(e.toString());
				ok = false;
			}

			if(ok)
			{
				System.out.println(i + 1 + " success    " + input_args[i]);
			}
            else
			{
				System.out.println(i + 1 + " failed     " + input_args[i]);
			}
		}
    }
    
    /**
     * Splits the template into blocks at each tsistatic and tsigen tag. Text before the first
     * tsistatic or tsigen tag is dropped because curBlock is still null there. Returns false when
     * the file cannot be read, and throws when no tsifile tag carries a class value.
     */
    public static boolean compile( final String file )
	{
		String outfile = null;
        String extend = null;
        String implement = null;
        String pkg = null;
        String imp = null;
        
		final Vector<VBBlock> blocks = new Vector<VBBlock>();		// The sections in this file.

		int s;
		int e;

		s = 0;
		e = 0;

		boolean ignoreBlock;			// Should this block be ignored.
		String nextname;						// What is the next blocks name, based on the current block.
		StringBuffer curBlock = null;				// What part of the file are we on.

		// Read the file
		final String fdata = readFile(file);
		if(fdata == null)
			return false;

		final String fdataUpper = fdata.toUpperCase();

		int sc = 0;
		int ec = -1;
		String type;

		nextname = null;
		ignoreBlock = false;
		// Scanning restarts one character past the last "-->", so text between tags is never
		// checked for tags. An opening "<!--" with no closing "-->" ends the scan, and the rest of
		// the file is kept as text.
		while((sc = fdata.indexOf(SC, ec+1)) != -1)
		{
			// Get the type
			ec = fdata.indexOf(EC, sc);
			if(ec == -1)
				break;

			type = getType(fdata, sc, ec);

			if(type.equalsIgnoreCase(FILE))
			{
				// Append the text before this tag to the current block.
				e = sc;
				appendToBlock(curBlock, fdata, s, e);

				final String name = getValue("class", fdata, fdataUpper, sc, ec);
				if(name != null)
                {
					outfile = name;
                    extend = getValue( "extends", fdata, fdataUpper, sc, ec );
                    implement = getValue( "implements", fdata, fdataUpper, sc, ec );
                    pkg = getValue( "package", fdata, fdataUpper, sc, ec);
                    imp = getValue( "import", fdata, fdataUpper, sc, ec);
                }

				// The tsifile tag itself is cut out of the output, but the current block keeps
				// collecting text. No new block is started here.
				s = ec + EC.length();
			}
			else if(type.equalsIgnoreCase(STATIC))
			{
				// This means that we finished a block, so store the block info.
				e = sc;
				appendToBlock(curBlock, fdata, s, e);
				// The name read from this tag belongs to the block that starts after it, which is
				// why nextname is stored one step later than it is read.
				storeBlock(curBlock, nextname, ignoreBlock, blocks);
				nextname = getValue("name", fdata, fdataUpper, sc, ec);

				curBlock = new StringBuffer();
				ignoreBlock = false;

				s = ec + EC.length();
			}
			else if(type.equalsIgnoreCase(GEN))
			{
				// This means that we finished a block, so store the block info.
				e = sc;
				appendToBlock(curBlock, fdata, s, e);
				storeBlock(curBlock, nextname, ignoreBlock, blocks);
				nextname = null;
				curBlock = new StringBuffer();

				// tsigen text is written straight into display() and never becomes a write
				// function.
				ignoreBlock = true;

				s = ec + EC.length();
			}
		}

		// Whatever follows the last tag closes the final block.
		e = fdata.length();
		appendToBlock(curBlock, fdata, s, e);
		storeBlock(curBlock, nextname, ignoreBlock, blocks);

		if(outfile == null)
			throw new VBHtmlCompilerException("tsifile must appear");

		return generateJava(outfile, extend, implement, pkg, imp, blocks);

    }

/* Begin Utility functions */

	public static void appendToBlock(final StringBuffer curBlock, final String fdata, final int s, final int e)
	{
		if(curBlock != null)
			curBlock.append(fdata.substring(s, e));
	}

	public static int storeBlock(final StringBuffer curBlock, final String nextname, final boolean ignoreBlock, final Vector<VBBlock> blocks)
	{
		if(curBlock == null)
			return -1;

		final VBBlock b = new VBBlock();
		b.text = curBlock;
		b.ignore = ignoreBlock;
		b.name = nextname;
		blocks.addElement(b);
		return blocks.size()-1;
	}

	/**
	 * The type is the first token after "<!--", so spaces between the two are allowed.
	 */
	public static String getType(final String fdata, final int sc, final int ec)
	{
		return (getToken(fdata, sc + SC.length()));
	}

	/**
	 * The key is found by searching the upper-cased copy, so it matches in any case. A hit is
	 * accepted only if it starts at or before ec. It can also match as part of a longer word, such
	 * as "class" inside "subclass".
	 */
	public static String getValue(final String name, final String fdata, final String fdataUpper, final int sc, final int ec)
	{
		int s = 0;

		s = fdataUpper.indexOf(name.toUpperCase(), sc);
		if(s != -1 && s <= ec)
		{
			final int eq = fdata.indexOf('=', s);
			final String ret = getToken(fdata, eq);
			return ret;
		}
		else
			return null;
	}

	/**
	 * Both spaces and '=' and '-' act as delimiters, so a value can contain none of them. A token
	 * that runs to the end of the file goes past the last character and throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getToken(final String fdata, int s)
	{
		while(fdata.charAt(s) == ' ' || fdata.charAt(s) == '=' || fdata.charAt(s) == '-')
			s++;

		int e = s;
		while(fdata.charAt(e) != ' ' && fdata.charAt(e) != '=' && fdata.charAt(e) != '-')
			e++;

		final String ret = fdata.substring(s, e);
		return ret;
	}

/* Begin VB Generation */

	public static boolean generateJava(final String outfile, final String extend, final String implement,
        final String pkg, final String imp, final Vector<VBBlock> blocks)
	{
		try
		{
			final boolean r = genJava(outfile, extend, implement, pkg, imp, blocks);
			return r;
		}
		catch( final IOException e )
		{
            return false;
        }
    }

	static boolean genJava(final String outfile, final String extend, final String implement,
        final String pkg, final String imp, final Vector<VBBlock> blocks )
    	throws IOException
    {
    	// The output name is the class value with ".cls" added, and it is written relative to the
    	// working directory. The extends, implements, package and import values are passed in but
    	// not written to the output.
    	final BufferedWriter w = new BufferedWriter(new FileWriter(outfile+".cls"));
    	try
    	{

    	Vector<String> instvars = new Vector<String>();
    	// This is a dry run into a discarded buffer. It collects instance-variable names before
    	// the header is written, because the header has to declare them first.
    	final BufferedWriter fake = new BufferedWriter(new StringWriter());
    	writeFunctions(fake, blocks, instvars);

    	// Sort and uniqueify instance vars
    	final TreeSet<String> s = new TreeSet<String>(instvars);
    	instvars = new Vector<String>(s);

		w.write("VERSION 1.0 CLASS" + NL);
		w.write("BEGIN"+ NL );
		w.write("  MultiUse = -1  'True"+ NL );
		w.write("  Persistable = 0  'NotPersistable" + NL );
		w.write("  DataBindingBehavior = 0  'vbNone" + NL );
		w.write("  DataSourceBehavior  = 0  'vbNone" + NL );
		w.write("  MTSTransactionMode  = 0  'NotAnMTSObject" + NL );
		w.write("END"+ NL);

    	w.write("Attribute VB_Name = \"" + outfile + "\"" + NL);
		w.write("Attribute VB_GlobalNameSpace = False" + NL);
		w.write("Attribute VB_Creatable = True" + NL);
		w.write("Attribute VB_PredeclaredId = False" + NL);
		w.write("Attribute VB_Exposed = False" + NL);

		w.write("Option Explicit" + NL);

		writeInstanceVars(w, instvars);
		writeConstructors(w, outfile, instvars);

		writeDisplayFunction(w, blocks);
		writeFunctions(w, blocks, instvars);

		w.flush();
		return true;
    	}
    	finally
    	{
    		w.close();
    	}
	}

	static void writeDisplayFunction(final Writer w, final Vector<VBBlock> blocks)
		throws IOException
	{
		// Function Signature
		w.write(indent(1) + "Public Sub display(out as TextStream)" + NL);

		// Each ignored line is emitted inside a quoted VB string, so embedded quotes are doubled
		// first. Every line except the last uses WriteLine, so line breaks are kept and no break
		// is added after the last line.
		w.write(indent(2) + "On Error Resume Next" + NL);

		// Function Body
		final int sz = blocks.size();
		for(int i = 0; i < sz; i++)
		{
			final VBBlock cur = blocks.elementAt(i);

			if(cur.ignore)
			{
				String next = null;

				// Read back in all the quotes
				final BufferedReader r = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
				String line = r.readLine();
				next = line;
				while(line != null)
				{
					next = r.readLine();

					if(next == null)
					{
						// This is the last line, so just append to the first buffer
						w.write(indent(2) + "Call out.Write(\"" + line + "\")" + NL);
					}
					else
					{
						w.write(indent(2) + "Call out.WriteLine(\"" + line + "\")" + NL);
					}

					line = next;
				}
			}
			else
			{
				final Vector<String> params = new Vector<String>();
				// For each parameter, display() passes the literal "#$name$" placeholder text
				// rather than a value. The instvars gathered here are thrown away.
				replaceParams(cur.text, params, new Vector<String>());

				if(cur.name == null)
					throw new VBHtmlCompilerException("Unnamed tsistatic block");

				w.write(indent(2) + "Call write" + cur.name +"(out");
				final int psz = params.size();
				for(int j = 0; j < psz; j++)
					w.write(", \"" + PARAM_PREFIX + params.elementAt(j) + PARAM_SUFFIX + "\"");
				w.write(")" + NL);
			}

		}

    	// Function Ending
		w.write(indent(1) + "End Sub" + NL + NL + NL);
    }

	static void writeInstanceVars(final Writer w, final Vector<String> instvars )
		throws IOException
	{
		w.write( NL );
		final int sz = instvars.size();
		for(int i = 0; i < sz; i++)
			w.write(indent(1) + "Private " + instvars.elementAt(i).toString() + " as String" + NL);
		w.write( NL );
	}

	static void writeConstructors( final Writer w, final String clsname, final Vector<String> instvars )
		throws IOException
	{
		if ( ( instvars == null ) || ( instvars.size() == 0 ) )
		{
			return;
		}

		// Function Signature
		w.write(NL + indent(1) + "Public Sub Initialize(");
			final int sz = instvars.size();
			for(int i = 0; i < sz; i++)
		{
			if(i != 0)
				w.write(", ");

			final String cur = instvars.elementAt(i).toString();
			// Instance-variable names end with '_', and the parameter drops that last character.
			// For example, "title_" becomes the argument "title", which is then assigned to
			// title_.
			w.write(cur.substring(0, cur.length()-1)+ " as String");
		}
		w.write(")" + NL);

		// Function Body
		w.write(indent(2) + "On Error Resume Next" + NL);
		for(int i = 0; i < sz; i++)
		{
			final String cur = instvars.elementAt(i).toString();
			w.write(NL + indent(2) + cur + " = " + cur.substring(0, cur.length()-1));
		}

		// Function Ending
		if(sz > 0)
			w.write( NL + indent(1) );
		w.write( "End Sub" + NL );
	}

	static void writeFunctions(final Writer w,final Vector<VBBlock> blocks, final Vector<String> instvars )
		throws IOException
	{
		VBBlock cur = null;
		final int sz = blocks.size();
		for(int i = 0; i < sz; i++)
		{
			cur = blocks.elementAt(i);
			if(!cur.ignore)
				writeFunction(w, cur.name, cur.text, instvars);
		}
	}

	static void writeFunction(final Writer w,final String name,final StringBuffer block, final Vector<String> instvars )
		throws IOException
	{
		final StringBuffer[] blocks;
        StringBuffer tb = null;
		final Vector<String> params = new Vector<String>();

		// First we escape the existing " so they can be printed in VB.
		tb = escapeQuotes(block);

		// then we find all of the params in this block
		blocks = replaceParams(tb, params, instvars);

		// Generate the header
		writeFunctionSignature(w, name, params);

		// replaceParams alternates text and parameter names, so odd indexes hold parameters. Those
		// are written unquoted, as VB identifiers.
		for(int i = 0; i < blocks.length; i++)
			writeSection(w, blocks[i], (i & 1) == 1);

    	// Function Ending
		w.write( indent(1) + "End Sub" + NL + NL + NL );
	}

	static void writeSection(final Writer w,final StringBuffer block, final boolean paramblock )
		throws IOException
	{
		String next = null;

		// Read back in all the quotes
		final BufferedReader r = new BufferedReader(new StringReader(block.toString()));
		String line = r.readLine();
		next = line;
		while(line != null)
		{
			next = r.readLine();

			if(next == null)
			{
				// This is the last line, so just append to the first buffer
				if(paramblock)
					w.write(indent(2) + "Call o.Write(" + line + ")" + NL);
				else
					w.write(indent(2) + "Call o.Write(\"" + line + "\")" + NL);
			}
			else if(paramblock)
				w.write(indent(2) + "Call o.Write(" + line + ")" + NL);
			else
				w.write(indent(2) + "Call o.WriteLine(\"" + line + "\")" + NL);

			line = next;
		}
	}

	static void writeFunctionSignature(final Writer w,final String name, final Vector<String> params )
		throws IOException
	{
		w.write(indent(1) + "Public Sub write" + name + "(o as TextStream");
		final int sz = params.size();
		for(int i = 0; i < sz; i++)
			w.write( ", " + params.elementAt(i) + " as String");
		w.write(")" + NL);
		w.write(indent(2) + "On Error Resume Next" + NL);
    }

    /**
     * Returns text, param, text, …, text, so the array length is always odd and at least 1. A name
     * ending in '_' goes to instvars; any other name goes to params. Duplicates are kept only
     * once. Scanning starts at the block start, and no "$" may appear inside a name.
     */
    static StringBuffer[] replaceParams(final StringBuffer block, final Vector<String> params, final Vector<String> instvars )
             throws IOException
    {
	final StringBuffer[] blocks;
	int s /* Start */, e =0;
	String param;
	String work = block.toString();

	/**
	 * Create a return vector.  This vector will hold the section first, then
	 * the section parameters.
	 */
	final Vector<StringBuffer> retvec = new Vector<StringBuffer>();

	/**
	 * The current block.
	 */
	StringBuffer ret = new StringBuffer();

	while ((s = work.indexOf(PARAM_PREFIX, e)) != -1)
		{
		ret.append(work.substring(e, s));

		s += PARAM_PREFIX_LEN;
		e = work.indexOf(PARAM_SUFFIX, s);

		if ( e == -1 )
		{
			throw new VBHtmlCompilerException( "There is no close $ on a paramter in block: " + work );
		}

		param = work.substring(s, e);

		if ( param.length() == 0 )
		{
			throw new VBHtmlCompilerException( "0 Length parameter in block; " + work );
		}

		if ( param.charAt( param.length() - 1 ) == '_' )
		{
			if ( instvars.indexOf( param ) == -1 )
			{
				instvars.addElement( param );
			}
		}
		else
		{
			if ( params.indexOf( param ) == -1 )
			{
				params.addElement( param );
			}
		}

		retvec.addElement( ret );
		ret = new StringBuffer();
		ret.append( param );
		retvec.addElement( ret );
		ret = new StringBuffer();

		// Skips the closing "$" so the next search starts after it.
		e += PARAM_SUFFIX_LEN;
		}

	// Append the last block
	ret.append( work.substring( e ) );
	retvec.addElement( ret );

	// Copy out to the return array
	blocks = new StringBuffer[ retvec.size() ];
	retvec.copyInto( blocks );

	return blocks;
    }

	static StringBuffer escapeQuotes( StringBuffer str )
	{
		// Works on a copy, so the caller's buffer is left unchanged. Each '"' becomes '""', and
		// the index skips the inserted character so it is not doubled again.
		str = new StringBuffer(str.toString());
		for(int i = 0; i < str.length(); i++)
		{
			switch(str.charAt(i))
			{
				case '\"':
                    str.insert(i, '\"');
					i++;
					break;
				default:
					break;
			}
		}
		return str;
	}

	/**
	 * Returns null when the file is missing or a read fails. Characters are decoded with the
	 * platform default charset.
	 */
	public static String readFile( final String file )
	{
		BufferedReader r = null;
		try
		{
			r = new BufferedReader(new FileReader(file));
		}
		catch(final FileNotFoundException e)
		{
			return null;
		}

		try
		{
			final StringWriter sw = new StringWriter();

			int bytesRead = 0;
			while(bytesRead >= 0)
			{
				final char[] c = new char[4*1024];
				bytesRead = r.read(c, 0, c.length);
				if(bytesRead > 0)
					sw.write(new String(c, 0, bytesRead));
			}

			final String ret = sw.toString();
			sw.close();
			r.close();
			return ret;
		}
		catch(final IOException e)
		{
		}

		return null;
	}

}
