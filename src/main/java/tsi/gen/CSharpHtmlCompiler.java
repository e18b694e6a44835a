/*
 * Turns an HTML template marked with TSIFILE, TSISTATIC and TSIGEN comments into a C# class
 * written to a .cs file named after that class. compile reads the file and cuts its text into
 * CSharpBlock records at each marker, then hands them to genJava. Each TSISTATIC block becomes a
 * write method whose #$name$ placeholders become string arguments, or private string fields when
 * the name ends in '_'. display calls those methods in template order and writes TSIGEN text
 * inline. The field list is gathered by a dry run of the method writer, which must finish before
 * fields and constructor are emitted.
 */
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

public class CSharpHtmlCompiler {
	/**
	 * Marker types are compared, ignoring case, with the first token after <!--; any other comment
	 * is left inside the block text.
	 */
	public static final String FILE = "TSIFILE";
	public static final String STATIC = "TSISTATIC";
	public static final String GEN = "TSIGEN";
	public static final String SC = "<!--";
	public static final String EC = "-->";
	public static final String PARAM_PREFIX = "#$";
	public static final String PARAM_SUFFIX = "$";
	public static final int PARAM_PREFIX_LEN = PARAM_PREFIX.length();
	public static final int PARAM_SUFFIX_LEN = PARAM_SUFFIX.length();

	/**
	 * Line ending written after every generated C# line.
	 */
	public static String NL = "\r\n";

	public final static int INDENT=4;
	/**
	 * Returns count levels of four spaces, so indent(3) is twelve spaces.
	 */
	static String indent(int count) {
		char[] c=new char[count*INDENT];
		for (int j=0; j<c.length; j++)
			c[j]=' ';

		return new String(c);
	}

	public static void main(String[] args) {
		if (NL == null) {
			System.out.println("Failed to get line separator.");
			return;
		}

		boolean r = false;

		// Each argument is compiled on its own; an exception from one file is printed and counted
		// as a failure without stopping the rest.
		for (int i=0; i<args.length; i++) {
			r = false;

			try {
				r = compile(args[i]);
			} catch (CSharpHtmlCompilerException e) {
				System.out.println(e.toString());
				r = false;
			}

			if (r == true)
				System.out.println((i+1) + " success    " + args[i]);
			else
				System.out.println((i+1) + " failed     " + args[i]);
		}
	}


	/**
	 * Returns false if the file cannot be read or the .cs file cannot be written, and throws
	 * CSharpHtmlCompilerException when no TSIFILE marker names a class.
	 */
	public static boolean compile(String file) {
		String outfile = null;
		String extend = null;
		String implement = null;
		String pkg = null;
		String imp = null;
		Vector<CSharpBlock> blocks = new Vector<CSharpBlock>();

		// Stays null until the first TSISTATIC or TSIGEN marker, so appendToBlock drops any text
		// before it.
		StringBuffer curBlock = null;

		String fdata = null;

		fdata = readFile(file);
		if (fdata == null)
			return false;

		String fdataUpper = fdata.toUpperCase();

		int sc=0, ec=-1;
		// s is where the text not yet copied into a block starts; each handled marker copies fdata
		// from s up to sc, then moves s past its -->.
		int s=0, e=0;

		String nextname = null;	

		boolean ignoreBlock = false;
		// ec starts at -1 so the first search begins at offset 0; later searches start after the
		// last -->, and unrecognised comments stay in the pending text because s is not moved.
		while ((sc = fdata.indexOf(SC, ec + 1)) != -1) {
			// If "-->" is missing, the scan ends and the rest of the text stays in the current block.
			ec = fdata.indexOf(EC, sc);
			if (ec == -1)
				break;

			String type = getType(fdata, sc, ec);

			// TSIFILE closes no block: the text before it joins the current block, and its class
			// value names the output file and the C# class.
			if (type.equalsIgnoreCase(FILE)) {
				e = sc;
				appendToBlock(curBlock, fdata, s, e);
				String name = getValue("class", fdata, fdataUpper, sc, ec);
				if (name != null) {
					outfile = name;
					extend = getValue("extends", fdata, fdataUpper, sc, ec);	
					implement = getValue("implements", fdata, fdataUpper, sc, ec);				
					pkg = getValue("package", fdata, fdataUpper, sc, ec);
					imp = getValue("import", fdata, fdataUpper,  sc, ec);					
				}

				s = ec + EC.length();
			} else if (type.equalsIgnoreCase(STATIC)) {
				// The previous block is stored under the name of the marker that opened it, and
				// this marker's name waits in nextname until the next store.
				e = sc;
				appendToBlock(curBlock, fdata, s, e);
				storeBlock(curBlock, nextname, ignoreBlock, blocks);
				nextname = getValue("name", fdata, fdataUpper, sc, ec);
				curBlock = new StringBuffer();
				ignoreBlock = false;
				s = ec + EC.length();
			} else if (type.equalsIgnoreCase(GEN)) {
				// Generated regions get no name and the ignore flag, so writeFunctions skips them
				// and display writes their text inline.
				e = sc;
				appendToBlock(curBlock, fdata, s, e);
				storeBlock(curBlock, nextname, ignoreBlock, blocks);
				nextname = null;
				curBlock = new StringBuffer();
				ignoreBlock = true;
				s = ec + EC.length();
			}

		}

		

		// The text after the last marker closes the final block.
		e = fdata.length();
		appendToBlock(curBlock, fdata, s, e);
		storeBlock(curBlock, nextname, ignoreBlock, blocks);

		if (outfile == null)
			throw new CSharpHtmlCompilerException("tsifile must appear");

		return generateJava(outfile, extend, implement, pkg, imp, blocks);
	}

	public static void appendToBlock(StringBuffer curBlock, String fdata, int s, int e) {
		if (curBlock == null)
			return;
		curBlock.append(fdata.substring(s,e));
	}

	/**
	 * Returns the stored block's index, or -1 when there is no current block.
	 */
	public static int storeBlock(StringBuffer curBlock, String nextname, boolean ignoreBlock, Vector<CSharpBlock> blocks) {
		if (curBlock == null)
			return -1;

		CSharpBlock b = new CSharpBlock();
		b.text = curBlock;
		b.ignore = ignoreBlock;
		b.name = nextname;
		blocks.addElement(b);

		return blocks.size()-1;
	}

	/**
	 * For <!-- TSISTATIC name=x --> the type is TSISTATIC.
	 */
	public static String getType(String fdata, int sc, int ec) {
		return getToken(fdata, sc+SC.length());
	}

	public static String getValue(String name, String fdata, String fdataUpper, int sc, int ec) {
		int eq;
		int s=0;

		// Search the upper-case copy so field names match regardless of case,
		// but return the value with its original case
		s = fdataUpper.indexOf(name.toUpperCase(), sc);
		// Only a match starting before this marker's --> counts; the value is the token after the
		// next '='.
		if ( (s != -1) && (s <= ec)) {
			eq = fdata.indexOf('=', s);
			String ret = getToken(fdata, eq);
			return ret;
		}

		return null;
	}

	/**
	 * Skips spaces, '=' and '-' from s, then reads up to the next of those characters, so values
	 * cannot hold them; starting at "= head -->" it returns head.
	 */
	public static String getToken(String fdata, int s) {
		int e;

		for (; (fdata.charAt(s) == ' ') 
			|| (fdata.charAt(s) == '=') 
			|| (fdata.charAt(s) == '-'); s++) ;
		for (e = s; (fdata.charAt(e) != ' ') 
			&& (fdata.charAt(e) != '=') 
			&& (fdata.charAt(e) != '-'); e++) ;

		String ret = fdata.substring(s, e);

		return ret;
	}

	public static boolean generateJava(String outfile, String extend, String implement, 
		String pkg, String imp, Vector<CSharpBlock> blocks) {
		try {
			boolean r = genJava(outfile, extend, implement, pkg, imp, blocks);
			return r;
		} catch (IOException e) {
			return false;
		}
	}



	static boolean genJava(String outfile, String extend, String implement, 
		String pkg, String imp, Vector<CSharpBlock> blocks) throws IOException {

		BufferedWriter w = new BufferedWriter(new FileWriter(outfile + ".cs"));

		Vector<String> instvars = new Vector<String>();

		// Output of the first pass is discarded; it runs only so replaceParams fills instvars
		// before the fields and constructor, which come first in the class, are written.
		BufferedWriter fake = new BufferedWriter(new StringWriter());

		// First pass to grab all the instance vars
		writeFunctions(fake, blocks, instvars);	
		// The TreeSet puts fields and constructor arguments in alphabetical order.
		TreeSet<String> s = new TreeSet<String>(instvars);
		instvars = new Vector<String>(s);


//for .NET only
w.write("using System;" + NL);
// System.IO supplies the TextWriter type taken by every generated method.
w.write("using System.IO;" + NL + NL + NL);
w.write("namespace Traction" + NL);
w.write("{" + NL);
w.write(indent(1) + "public class " + outfile + NL);
w.write(indent(1) + "{" + NL);


		writeInstanceVars(w, instvars);

		writeConstructors(w, outfile, instvars);

		writeDisplayFunction(w, blocks);

		// Second pass to write out code
		writeFunctions(w, blocks, instvars);				
		w.write(indent(1) + "}" + NL);
w.write("}" + NL);

		w.flush();
		w.close();

		return true;
	}

	static void writeDisplayFunction(Writer w, Vector<CSharpBlock> blocks) throws IOException {
		w.write(indent(2) + "public void display(TextWriter o) {" + NL);


		int sz = blocks.size();

		for (int i=0; i < sz; i++) {
			CSharpBlock cur = blocks.elementAt(i);
			if (cur.ignore == true) {
				// Text is quote-escaped to sit inside C# literals; every line but the last uses
				// WriteLine, so text a, newline, b gives o.WriteLine("a") then o.Write("b").
				BufferedReader r = new BufferedReader(new StringReader(escapeQuotes(cur.text).toString()));
				String line = r.readLine();
				String next = line;

				while (line != null) {
					next = r.readLine();		
					if (next == null)
						w.write(indent(3) + "o.Write(\"" + line + "\");" + NL);
					else
						w.write(indent(3) + "o.WriteLine(\"" + line + "\");" + NL);
					line = next;
				}

			} else {
				Vector<String> params = new Vector<String>();

				// Names ending in '_' go to a throwaway vector, since those are fields, not
				// arguments.
				replaceParams(cur.text, params, new Vector<String>());

				if (cur.name == null)
					throw new CSharpHtmlCompilerException("Unnamed tsistatic block");

				// A block with a null name cannot exist among these, since the first stored block
				// always comes from a named or ignored marker; the check covers TSISTATIC without
				// a name value.
				w.write(indent(3) + "write" + cur.name + "(o");

				int psz = params.size();
				// Each argument is its own placeholder text, so the generated display prints
				// placeholders unchanged, e.g. writeheader(o, "#$title$").
				for (int j=0; j<psz; j++)
					w.write(", \"#$" + params.elementAt(j) + "$\"");


				w.write(");" + NL);
			}
		
		}

		w.write(indent(2) + "}" + NL + NL + NL);
	}

	static void writeInstanceVars(Writer w, Vector<String> instvars) throws IOException {
		w.write(NL);

		int sz = instvars.size();
		for (int i=0; i<sz; i++) {
			w.write(indent(2) + "private string " + instvars.elementAt(i).toString() + ";" + NL);
		}

		w.write(NL);
	}

	/**
	 * No constructor is written when there are no fields. Otherwise each field minus its trailing
	 * '_' becomes an argument: field title_ gives argument title and the line title_ = title;.
	 */
	static void writeConstructors(Writer w, String clsname, Vector<String> instvars) throws IOException {
		String cur;
		int sz;

		if ((instvars == null) || (instvars.size() == 0))
			return;

		w.write(NL + indent(2) + "public " + clsname + "(");


		sz = instvars.size();
		for (int i=0; i<sz; i++) {
			if (i != 0)
				w.write(", ");
			cur = instvars.elementAt(i).toString();
			w.write("string " + cur.substring(0, (cur.length() - 1)));
		}
		w.write(") {");

		for (int i=0; i<sz; i++) {
			cur = instvars.elementAt(i).toString();
			w.write(NL + indent(3) + cur + " = " + cur.substring(0, (cur.length() - 1)) + ";");
		}

		if (sz > 0)
			w.write(NL + indent(2));

		w.write("}" + NL);
	}

	/**
	 * Writes one method per TSISTATIC block; replaceParams adds field names to instvars along the
	 * way.
	 */
	static void writeFunctions(Writer w, Vector<CSharpBlock> blocks, Vector<String> instvars) throws IOException {
		CSharpBlock cur = null;

		int sz = blocks.size();
		for (int i=0; i<sz; i++) {
			cur = blocks.elementAt(i);
			if (cur.ignore == true)
				continue;
			writeFunction(w, cur.name, cur.text, instvars);
		}
	}

	static void writeFunction(Writer w, String name, StringBuffer block, Vector<String> instvars) throws IOException {
		// Escaping runs before splitting so every literal segment is ready to quote.
		block = escapeQuotes(block);

		Vector<String> params = new Vector<String>();

		// Segments alternate literal text and placeholder names, so odd indexes are names written
		// as bare C# variables: "Hi #$name$!" gives o.Write("Hi "); o.Write(name); o.Write("!").
		StringBuffer[] blocks = replaceParams(block,  params, instvars);

		writeFunctionSignature(w, name, params);

		for (int i=0; i<blocks.length; i++)
			writeSection(w, blocks[i], ((i&1)==1));

		w.write(indent(2) + "}" + NL + NL + NL);
	}

	static void writeSection(Writer w, StringBuffer block, boolean paramblock) throws IOException {
		BufferedReader r = new BufferedReader(new StringReader(block.toString()));
		String line = r.readLine();
		String next = line;

		// readLine strips line breaks, so every line but the last uses WriteLine to restore them.
		while (line != null) {
			next = r.readLine();		
			if (next == null) {
				if (paramblock)
					w.write(indent(3) + "o.Write(" + line + ");" + NL);
				else
					w.write(indent(3) + "o.Write(\"" + line + "\");" + NL);
			} else {
				if (paramblock)
					w.write(indent(3) + "o.Write(" + line + ");" + NL);
				else
					w.write(indent(3) + "o.WriteLine(\"" + line + "\");" + NL);
			}

			line = next;
		}
	}



	static void writeFunctionSignature(Writer w, String name, Vector<String> params) throws IOException {
		w.write(indent(2) + "public void write" + name + "(TextWriter o");

		int sz = params.size();
		for (int i=0; i<sz; i++)
			w.write(", string " + params.elementAt(i));
		w.write(") {" + NL);
	}


	/**
	 * Throws when a #$ has no closing $ or encloses nothing; each name is recorded once, in
	 * first-seen order, in instvars if it ends in '_', else in params.
	 */
	static StringBuffer[] replaceParams(StringBuffer block, Vector<String> params, Vector<String> instvars) throws IOException {
		int s, e = 0;

		String wk = block.toString();
		String param;

		Vector<StringBuffer> retvec = new Vector<StringBuffer>();
		StringBuffer ret = new StringBuffer();

		while ((s = wk.indexOf(PARAM_PREFIX, e)) != -1) {
			ret.append(wk.substring(e,s));

			s = s + PARAM_PREFIX_LEN;

			if ((e = wk.indexOf(PARAM_SUFFIX, s)) == -1)
				throw new CSharpHtmlCompilerException("There is no close " + PARAM_SUFFIX +
					" on a paramter in block: " + wk);

			param = wk.substring(s, e);
			e += PARAM_SUFFIX_LEN;

			if (param.length() == 0)
				throw new CSharpHtmlCompilerException("0 Length parameter in block; " + wk);

			if (param.charAt(param.length()-1) == '_') {
				if (instvars.indexOf(param) == -1)
					instvars.addElement(param);
			} else {
				if (params.indexOf(param) == -1)
					params.addElement(param);
			}

			// The literal before the placeholder and then its name go in as two segments, keeping
			// literals at even indexes.
			retvec.addElement(ret);
			ret = new StringBuffer();
			ret.append(param);
			retvec.addElement(ret);
			ret = new StringBuffer();
		}

		// e is 0 when no placeholder was found, so the whole block becomes one literal segment.
		ret.append(wk.substring(e));
		retvec.addElement(ret);

		StringBuffer[] retarray = new StringBuffer[retvec.size()];

		retvec.copyInto(retarray);

		return retarray;
	}

	/**
	 * Works on a copy and puts a backslash before each backslash and double quote, so text a"b
	 * becomes a\"b.
	 */
	static StringBuffer escapeQuotes(StringBuffer str) {
		int i = 0;

		str = new StringBuffer(str.toString());

		while (i < str.length()) {
			switch (str.charAt(i)) {
			case '\\':
			case '"':
				// The inserted backslash moves the character one place on, so i steps twice to
				// get past it.
				str.insert(i, '\\');
				i++;
				break;
			default:
				break;
			}

			i++;
		}

		return str;
	}

	/**
	 * Returns the whole file as a string, or null if it is missing or a read fails; reading goes
	 * in 4096-char chunks until read returns -1.
	 */
	public static String readFile(String file) {
		BufferedReader r = null;
		StringWriter sw = null;
		String ret = null;
		try {
			r = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			return null;
		}

		try {
			sw = new StringWriter();
			int bytesRead = 0;
			while (bytesRead >= 0) {
				char[] c = new char[4096];

				bytesRead = r.read(c, 0, 4096);
				if (bytesRead > 0)
					sw.write(new String(c, 0, bytesRead));
			}

			ret = sw.toString();
			sw.close();
			r.close();
		} catch (IOException e) {
			return null;
		}

		return ret;
	}


}
