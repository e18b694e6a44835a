/*
 * Drops repeated project and user records from the ADM blocks of a journal text file, in two
 * passes over the same input. The first pass (do_main with no output) records, per project name
 * and per user name, the file offset of the first and last record and a count, in data[kind][use];
 * printstats then prints the counts. The input is rewound, and the second pass copies each MSG
 * block whole. It rebuilds each ADM block keeping only the first and last record for each name,
 * found by matching offsets from the first pass.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tsi.journal.servio;

public class rmdups {

	static final int HASH_PROJ = 0;
	static final int HASH_CAT = 1;
	static final int HASH_USER = 2;
	static final int HASH_GPROP = 3;
	static final int HASH_NUM = 4;

	static final int USE_FIRST = 0;
	static final int USE_LAST = 1;
	static final int USE_COUNT = 2;
	static final int USE_NUM = 3;

	/**
	 * The first index is a HASH_ kind and the second a USE_ slot. Each map is keyed by record name
	 * and holds Long offsets (USE_FIRST, USE_LAST) or counts (USE_COUNT).
	 */
	HashMap data[][];

	/**
	 * Reads characters up to delim or a newline, skipping leading spaces. The end of the string
	 * ends the token as a newline does.
	 */
	String gettoken(String str, char delim, boolean waseof[]) throws IOException
		{
		// Example: with delim ':' and str "  alice:admin" the result is alice. waseof[0] is set
		// only when the end of the string, not delim, ended the token.
		StringBuilder sb = new StringBuilder();
		char ch = 0;
		boolean leadin = true;

		int cpos = 0;
		for(;;)
		{
			ch = cpos < str.length() ? str.charAt(cpos++) : '\n';
			if (ch < 0)
				throw new EOFException();

			if (leadin)
			{
				if (ch == ' ')
				{
					for(;;)
					{
						ch = cpos < str.length() ? str.charAt(cpos++) : '\n';
						if (ch < 0)
							throw new EOFException();
						if (ch != ' ')
							break;
					}
				}

				leadin = false;
			}

			if (ch == '\n')
			{
				if (waseof != null)
					waseof[0] = true;
				break;
			}

			if (ch == delim)
				break;

			sb.append(ch);
		}

		return sb.toString();
		}

	/**
	 * Only the PROJ and USER maps are filled, so the category and GPROP titles print with no
	 * entries under them.
	 */
	private void printstats()
	{
		String Titles[] = {
			"Project Totals:",
			"Category Totals:",
			"User Totals:",
			"GPROP Totals:"
			};
		for(int i=0;i<Titles.length;i++)
			{
			Set keys = data[i][USE_COUNT].keySet();
			System.out.println(Titles[i]);
			for(Iterator it = keys.iterator();it.hasNext();)
				{
				String st = (String)it.next();
				Long lval = (Long)data[i][USE_COUNT].get(st);
				System.out.println(st + " " + lval);
				}
			}
	}

	/**
	 * Skips, or copies when copy is set, lines through the one starting with lasttoken. End of
	 * file throws EOFException.
	 */
	private void popst(BufferedRandomAccessFile inpf,StringBuffer ob,String lasttoken,String linedata,boolean copy) throws IOException
		{
		String str;
		if (copy)
			{
			ob.append(linedata);
			ob.append('\n');
			}
		for(;;)
			{
			str = inpf.readLineUTF8();
			if (str == null)
				throw new EOFException();
			if (copy)
				{
				ob.append(str);
				ob.append('\n');
				}
			if(str.startsWith(lasttoken))
				break;
			}
		}

	/**
	 * Reads an ADM block through EADM into ob, starting from the header line admdata. With outf
	 * null it only gathers PROJ and USER offsets and counts. With an output, the block is written
	 * only when a kept line set mustflush, so a block whose records were all dropped is left out.
	 */
	void decode_adm(BufferedRandomAccessFile inpf,BufferedRandomAccessFile outf,String admdata) throws IOException
	{
		String str;
		boolean lp = true;
		StringBuffer ob = new StringBuffer(admdata);
		boolean mustflush = false;

		ob.append('\n');

		while(lp)
			{
			// The offset before the read identifies a record in both passes.
			long pos = inpf.getFilePointer();
			String linedata = inpf.readLineUTF8();
			if (linedata == null)
				throw new EOFException();

			if (linedata.startsWith("  JINFO"))
				{
				ob.append(linedata);
				ob.append('\n');
				mustflush = true;
				}
			else if (linedata.startsWith("  PROJ"))
				{
				// The project key is the text after the PROJ tag up to the next space. The user
				// key below stops at ':' instead.
				str = gettoken(linedata.substring(7),' ',null);

				if (outf == null)
					{
					Long lval = pos;
					if (data[HASH_PROJ][USE_FIRST].get(str) == null)
						{
						data[HASH_PROJ][USE_FIRST].put(str,lval);
						data[HASH_PROJ][USE_COUNT].put(str,1L);
						}
					else
						{
						data[HASH_PROJ][USE_COUNT].put(str,((Long)data[HASH_PROJ][USE_COUNT].get(str)) + 1L);
						}
					data[HASH_PROJ][USE_LAST].put(str,lval);
					popst(inpf,ob,"  EPROJ",linedata,false);
					}
				else
					{
					// The first occurrence is copied, and continue skips the last-occurrence
					// check, which covers a name seen only once.
					Long val = (Long)data[HASH_PROJ][USE_FIRST].get(str);
					if (val.longValue() == pos)
						{
						popst(inpf,ob,"  EPROJ",linedata,true);
						mustflush = true;
						continue;
						}
					val = (Long)data[HASH_PROJ][USE_LAST].get(str);
					boolean cont = false;
					// Records that are neither first nor last are read through EPROJ and dropped.
					if (val.longValue() == pos)
						cont = true;

					popst(inpf,ob,"  EPROJ",linedata,cont);
					if (cont)
						mustflush = true;
					}
				}
			else if (linedata.startsWith("  CAT"))
				{
				popst(inpf,ob,"  ECAT",linedata,true);
				mustflush = true;
				}
			else if (linedata.startsWith("  USER"))
				{
				str = gettoken(linedata.substring(7),':',null);

				if (outf == null)
					{
					Long lval = pos;
					if (data[HASH_USER][USE_FIRST].get(str) == null)
						{
						data[HASH_USER][USE_FIRST].put(str,lval);
						data[HASH_USER][USE_COUNT].put(str,1L);
						}
					else
						{
						data[HASH_USER][USE_COUNT].put(str,((Long)data[HASH_USER][USE_COUNT].get(str)) + 1L);
						}
					data[HASH_USER][USE_LAST].put(str,lval);
					popst(inpf,ob,"  EUSER",linedata,false);
					}
				else
					{
					Long val = (Long)data[HASH_USER][USE_FIRST].get(str);
					if (val.longValue() == pos)
						{
						popst(inpf,ob,"  EUSER",linedata,true);
						mustflush = true;
						continue;
						}
					val = (Long)data[HASH_USER][USE_LAST].get(str);
					boolean cont = false;
					if (val.longValue() == pos)
						cont = true;

					popst(inpf,ob,"  EUSER",linedata,cont);
					if (cont)
						mustflush = true;
					}
				}
			else if (linedata.startsWith("  GPROP"))
				{
				popst(inpf,ob,"  EGPROP",linedata,true);
				mustflush = true;
				}
			else if (linedata.startsWith("  FLUSH"))
				{
				ob.append(linedata);
				ob.append('\n');
				mustflush = true;
				}
			else if (linedata.startsWith("  MID"))
				{
				ob.append(linedata);
				ob.append('\n');
				mustflush = true;
				}
			else if (linedata.equals("EADM"))
				{
				ob.append(linedata);
				ob.append('\n');
				lp = false;
				}
			else {
				// An unrecognised line ends the program, closing the output first.
				System.err.println("Unknown ADM token: \"" + linedata + "\"");
				if (outf != null)
					outf.close();
				System.exit(1);
				}
			}

		if (mustflush && outf != null)
			servio.writestringUTF8(outf, ob.toString());
	}

	public static void main(String argv[])
	{
		if (argv.length != 2) {
			System.err.println("Syntax rmdups input_text output_text");
			System.exit(1);
			}

		BufferedRandomAccessFile inpf = null;

		try {
			inpf = new BufferedRandomAccessFile(argv[0], "r");
		}  catch (FileNotFoundException e) {
			System.err.println("Cannot open journal input text file.");
			System.exit(1);
		}  catch (IOException e) {
			System.err.println("IOException in open.");
			System.exit(1);
			}

		BufferedRandomAccessFile outf = null;

		try {
			rmdups pj = new rmdups();
			pj.data = new HashMap[HASH_NUM][];
			for (int i=0;i<pj.data.length;i++) {
				pj.data[i] = new HashMap[USE_NUM];
				for(int j=0;j<USE_NUM;j++)
					pj.data[i][j] = new HashMap();
				}

			// In the first pass outf is null, so nothing is written and only offsets and counts
			// are recorded.
			pj.do_main(inpf,null);

			pj.printstats();
			// Rewinding lets the second pass read the same offsets the first pass recorded.
			inpf.seek(0);

			// Deleting any existing output first means the output holds only this run's lines.
			new File(argv[1]).delete();
			outf = new BufferedRandomAccessFile(argv[1], "rw");

			pj.do_main(inpf,outf);

		} catch(IOException e1) {
			e1.printStackTrace(System.err);
		} catch(ParseException e2) {
			e2.printStackTrace(System.err);
		} finally {
			try {
				if (outf != null)
					outf.close();
				inpf.close();
			} catch(IOException e3) {
				e3.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Each top-level entry is either a MSG block ending at an EMSG line or an ADM block handled by
	 * decode_adm; anything else exits. An EOFException from a block cut off by end of file prints
	 * Done and ends the loop. A clean end of file ends it without that message.
	 */
	private void do_main(BufferedRandomAccessFile input_file,BufferedRandomAccessFile output_file) throws IOException,ParseException
	{
		for(;;)
		{
			try {
				String linedata = input_file.readLineUTF8();
				if (linedata == null)
					break;

				if(linedata.startsWith("MSG "))
					{
					for(;;)
						{
						if (output_file != null)
							{
							servio.writestringUTF8(output_file, linedata);
							output_file.write('\n');
							}
						linedata = input_file.readLineUTF8();
						if (linedata == null)
							throw new EOFException();
						// A message with no EMSG ends processing at end of file.
						if(linedata.equals("EMSG"))
							break;
						}
					if (output_file != null)
						{
						servio.writestringUTF8(output_file, linedata);
						output_file.write('\n');
						}
					}

				else if (linedata.startsWith("ADM "))
					{
					decode_adm(input_file,output_file,linedata);
					}

				else {
					System.err.println("Unknown type for entry: " + linedata);
					if (output_file != null)
						output_file.close();
					System.exit(1);
					}

			} catch(EOFException e) {
					System.out.println("\n\nDone. ");
					break;
				}
			}
	}

}
