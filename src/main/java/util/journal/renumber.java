/*
 * Renumbers the messages of a journal snippet so that they follow on from a full journal. The
 * first pass over the journal (do_count) records, for each project number, the id one past the
 * last message, and prints each break in a run of consecutive ids. The second pass (do_renumber)
 * copies the snippet and shifts every id at or above the snippet's first id for that project by
 * that amount. The vectors projmin, projmax and nprojmin carry state between the passes, so
 * do_count must run first.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import tsi.journal.servio;

public class renumber {

	public static void main(String argv[])
	{
		String rev = "$Revision 1.0$";

		System.err.println("renumber - " + rev.substring(1,rev.length()-1) + "\n");
		if (argv.length != 3) {
			System.err.println("Syntax renumber j2a_journal j2a_snippit j2a_output");
			System.exit(1);
			}

		try {
			renumber pj = new renumber();
			pj.do_count(argv[0]);

			pj.do_renumber(argv[1],argv[2]);


			} catch(IOException e) {
				e.printStackTrace(System.err);
			}
	}

	/**
	 * All three are indexed by project number. projmin holds the start of the current run of
	 * consecutive ids and projmax holds one past the last id seen. nprojmin holds the first id
	 * seen in the snippet, or -1 for a slot added for a project not yet seen.
	 */
	Vector projmin = new Vector();
	Vector projmax = new Vector();
	Vector nprojmin = new Vector();

	/**
	 * Tracks runs of consecutive ids per project from the MSG project id headers. Example: MSG 1
	 * 5, MSG 1 6, MSG 1 9 leaves projmax[1]=10 and prints the offset of the third header, then 1
	 * 5-6. The last run of each project is never printed.
	 */
	private void do_count(String journal) throws IOException
	{
		BufferedRandomAccessFile f = null;

		try {
			f = new BufferedRandomAccessFile(journal, "r");
			} catch (FileNotFoundException e) {
				System.err.println("Cannot open journal input text file.");
				System.exit(1);
		}

		boolean inmessage = false;

		for(;;)
			{
			long pos = f.getFilePointer();

			String inp;

			if( (inp=f.readLine()) == null)
				break;

			if (inp.startsWith("EMSG"))
				inmessage = false;

			if (inp.startsWith("MSG"))
				{
				// Only the first MSG line after an EMSG, or at the start of the file, counts as a
				// header.
				if (inmessage)
					continue;

				int pj = 0;
				int id = 0;
				StringTokenizer st = new StringTokenizer(inp.substring(4));
				int i = 0;
				while(st.hasMoreTokens())
					{
					if (i == 0) {
						pj = Integer.parseInt(st.nextToken());
					} else if (i == 1) {
						id = Integer.parseInt(st.nextToken());
					} else {
						break;
					}
					i += 1;
					}

				// Growing the vectors fills new slots with 0. Only this project's slot takes the
				// id as its run start.
				boolean added = false;
				while (projmin.size() <= pj)
					{
					projmin.addElement(0);
					projmax.addElement(0);
					added = true;
					}
				if (added)
					projmin.set(pj,id);

				Integer ival = (Integer)projmax.elementAt(pj);
				int nodeval = ival.intValue();
				if ((nodeval != id)  && (nodeval != 0))
					{
					System.out.println(pos + " " + pj + " " + ((Integer)projmin.elementAt(pj)).toString() + "-" + String.valueOf(nodeval - 1));
					projmin.set(pj,id);
					projmax.set(pj,id);
				}

				projmax.set(pj,id + 1);

				inmessage = true;
				}

			}

		f.close();
	}

	/**
	 * Copies the snippet line by line, rewriting message headers and the id references in message
	 * bodies. pj and lowval, set from the current header, apply to the body lines until EMSG.
	 * Lines with no known prefix are written as read.
	 */
	private void do_renumber(String inpfile,String outfile) throws IOException
	{
		BufferedRandomAccessFile f = null;
		BufferedRandomAccessFile fout = null;

		try {
			f = new BufferedRandomAccessFile(inpfile, "r");
			} catch (FileNotFoundException e) {
				System.err.println("Cannot open input snippet file.");
				System.exit(1);
		}

		try {
			fout = new BufferedRandomAccessFile(outfile, "rw");
			} catch (IOException e) {
				System.err.println("Cannot open output file.");
				System.exit(1);
				}

		boolean inmessage = false;

			int lowval = 0;
			int pj = 0;
			int id = 0;

		for(;;)
			{
			String inp;

			if( (inp=f.readLineUTF8()) == null)
				break;

			if (inp.startsWith("EMSG"))
				inmessage = false;

			else if (inp.startsWith("MSG"))
				{
				if (!inmessage)
					{
					StringTokenizer st = new StringTokenizer(inp.substring(4));
					int i = 0;
					while(st.hasMoreTokens())
						{
						if (i == 0) {
							pj = Integer.parseInt(st.nextToken());
						} else if (i == 1) {
							id = Integer.parseInt(st.nextToken());
						} else {
							break;
						}
						i += 1;
						}

					boolean added = false;
					while (nprojmin.size() <= pj)
						{
						nprojmin.addElement(-1);
						added = true;
						}
					if (added)
						nprojmin.set(pj,id);

					// The new id is id - first snippet id + projmax. Example: if the journal's
					// project 1 ended at id 9 (projmax 10) and the snippet starts at MSG 1 3, then
					// MSG 1 5 becomes MSG 1 12.
					lowval = ((Integer)nprojmin.get(pj)).intValue();
					if (lowval == -1)
						{
						lowval = id;
						nprojmin.set(pj,id);
						}

					StringBuffer sb = new StringBuffer();
					sb.append("MSG ");
					sb.append(pj);
					sb.append(" ");
					sb.append(id - lowval + ((Integer)projmax.get(pj)).intValue());

					// The token loop stops before it consumes the third token, so every token
					// after the id is appended unchanged.
					while(st.hasMoreTokens())
						{
						sb.append(" ");
						sb.append(st.nextToken());
						}

					inp = sb.toString();

					inmessage = true;
					}
				}

			else if (inmessage)
				{
				if (inp.startsWith("  TYPEMSG "))
					{
					int req = 0;
					long ref = 0;
					StringTokenizer st = new StringTokenizer(inp.substring(11));
					int i = 0;
					while(st.hasMoreTokens())
						{
						if (i == 0) {
							req = Integer.parseInt(st.nextToken());
						} else if (i == 1) {
							ref = Long.parseLong(st.nextToken());
						} else {
							break;
						}
						i += 1;
						}

					switch (req)
						{
						case 8:
							System.out.println("Traction catrs found.");
							break;
						case 3:
							// Only a ref at or above projmax is shifted, and it uses the current
							// message's lowval.
							if (ref >= ((Integer)projmax.get(pj)).intValue())
								inp = "  TYPEMSG 3 " + (ref - lowval + ((Integer)projmax.get(pj)).intValue());
							break;
						}
					}

				else if (inp.startsWith("  TYPEMETA "))
					{
					StringTokenizer st = new StringTokenizer(inp.substring(11));
					int i = 0;
					long grammar[] = new long[5];
					while(st.hasMoreTokens())
						{
						String num = st.nextToken();
						// Fields 1 and 2 are hex. An all-ones value is stored as -1 because
						// Long.parseLong cannot fit it in a signed long.
						if (i == 1 || i == 2)
							if (num.equals("ffffffffffffffff"))
								grammar[i] = -1;
							else
								grammar[i] = Long.parseLong(num,16);
						else
							grammar[i] = Long.parseLong(num);

						i += 1;
						}
					// The type in field 0 selects which hex fields hold message ids. Types 1 and 4
					// use only field 2, type 10 uses only field 1, and all other types use both.
					switch((int)grammar[0])
						{
						case 1:
						case 4:
							grammar[2] = tryconvert(grammar[2]);
							break;
						case 5:
						case 6:
							grammar[1] = tryconvert(grammar[1]);
							grammar[2] = tryconvert(grammar[2]);
							break;
						case 10:
							grammar[1] = tryconvert(grammar[1]);
							break;
						default:
							grammar[1] = tryconvert(grammar[1]);
							grammar[2] = tryconvert(grammar[2]);
						}

					StringBuffer sb = new StringBuffer();
					sb.append("  TYPEMETA ");
					sb.append(Integer.toString((int)grammar[0]));
					sb.append(" ");
					sb.append(Long.toString(grammar[1],16));
					sb.append(" ");
					sb.append(Long.toString(grammar[2],16));
					sb.append(" ");
					sb.append(Integer.toString((int)grammar[3]));
					sb.append(" ");
					sb.append(Integer.toString((int)grammar[4]));
					inp = sb.toString();
					}

				else if (inp.startsWith("    TOK37 "))
					{
					String s = inp.substring(10);
					int mapid = Integer.parseInt(s.substring(0,4),16);
					// When the fifth character is not F, characters 4 to 15 hold a 12-digit hex
					// message id, which is rewritten at the same width.
					if (s.charAt(4) != 'F')
						{
						long messid = Long.parseLong(s.substring(4,16),16);
						messid = tryconvert(messid);
						inp = "    TOK37 " + s.substring(0,4) + newhexstr(messid,12) + s.substring(16);
						}
					}

				else if (inp.startsWith("    TOK42 "))
					{
					String s = inp.substring(10);
					// Characters 8-23 and 24-39 hold two 16-digit hex ids. The 8 leading
					// characters and the tail are kept.
					long smid = tryconvert(Long.parseLong(s.substring(8,24),16));
					long dmid = tryconvert(Long.parseLong(s.substring(24,40),16));
					inp = "    TOK42 " + s.substring(0,8) + newhexstr(smid,16) + newhexstr(dmid,16) + s.substring(40);
					}

				else if (inp.startsWith("    TOK43 "))
					{
					String s = inp.substring(10);
					// A hex id before the first space is converted and written without padding.
					if (!s.startsWith("remove") && !s.startsWith("add"))
						{
						int spacepos = s.indexOf(" ");
						long messid = Long.parseLong(s.substring(0,spacepos),16);
						inp = "    TOK43 " + Long.toHexString(tryconvert(messid)) + s.substring(spacepos);
						}
					}

				else if (inp.startsWith("    TOK60 "))
					{
					// TOK60 lines are copied unchanged
					}

				else if (inp.startsWith("    TOK61 "))
					{
					String str = inp.substring(10);
					int idp = 0;
					String lab = null;
					if (str.startsWith("It3y3It reclassifies"))
						{
						lab = str.substring(21);
						idp = lab.indexOf(' ');
						String mid = lab.substring(0,idp);
						inp = "It3y3It reclassifies " + convertlab(mid) + lab.substring(idp);
						}
					else
						{
						idp = str.lastIndexOf(' ');
						String mid = str.substring(idp+1);
						inp = str.substring(0,idp+1) + convertlab(mid);
						}
					inp = "    TOK61 " + inp;
					}
				}

			servio.writestringUTF8(fout,inp);
			fout.write('\n');
			}

		f.close();
		fout.close();
	}

	/**
	 * The prefix picks project 0, 1 or 2, and the digits after it, up to the first dot, are the
	 * id. Example, with nprojmin[1]=10 and projmax[1]=50: PCB12.3 gives id 12, tryconvert returns
	 * 52, and the result is PCB52.3. An unknown prefix warns and returns the label unchanged.
	 */
	String convertlab(String sid)
	{
		int pj = 0;
		int id = 0;
		int off = 0;

		if (sid.startsWith("Comments"))
			{
			pj = 0;
			off = 8;
			}
		else if (sid.startsWith("PCB"))
			{
			pj = 1;
			off = 3;
			}
		else if (sid.startsWith("WebMaster"))
			{
			pj = 2;
			off = 9;
			}
		else
			{
			System.err.println("Unknown project found.  " + sid);
			return sid;
			}

		int lpos = sid.indexOf(".",off);
		int lpos1 = lpos;
		if (lpos < 0)
			lpos = sid.length();

		id = Integer.parseInt(sid.substring(off,lpos));
		long nid = tryconvert((long)pj << 32 | (long)id);
		if (id != (nid & 0x0ffffffff))
			{
			String endstr = "";
			if (lpos1 >= 0)
				endstr = sid.substring(lpos1);

			sid = sid.substring(0,off) + Long.toString(nid & 0x0ffffffffL) + endstr;
			}

		return sid;
	}

	/**
	 * The high 32 bits of messid are the project and the low 32 bits the id. An id below the
	 * snippet's first id for that project is returned unchanged. Example: project 2, id 7, with
	 * nprojmin[2]=5 and projmax[2]=100, gives project 2, id 102.
	 */
	long tryconvert(long messid)
	{
		int pj = (int)(messid >> 32);
		int id = (int)(messid & 0x0ffffffff);

		int first = ((Integer)nprojmin.get(pj)).intValue();
		if (id < first)
			return messid;

		int off = id - first + ((Integer)projmax.get(pj)).intValue();
		long retval = pj;
		retval <<=  32;
		retval |= off;
		return retval;
	}

	/**
	 * Left-pads with zeros to num digits. A longer hex string is returned whole, not cut.
	 */
	String newhexstr(long id,int num)
	{
		String nstr = Long.toHexString(id);
		StringBuffer sb = new StringBuffer();
		for (int n=0;n<num - nstr.length();n++)
			sb.append('0');
		sb.append(nstr);
		return sb.toString();
	}

};
