/*
 * Splits a journal into two outputs according to a filter file of lines of the form project min
 * max. A message whose project has a filter entry and whose id has reached min goes, with its
 * body, to the filter output. Other messages, and all lines outside messages, go to the new
 * journal. An entry advances min past each filtered id and is removed once an id reaches max, so
 * later messages of that project go back to the new journal.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import tsi.journal.servio;

public class splitjournal {
	/**
	 * For each project, [0] is the next id expected in the filtered range and [1] is the last id
	 * to filter.
	 */
	HashMap<Integer,int[]> filterelements;

	public static void main(String argv[])
	{
		String rev = "$Revision: 1.4 $";

		System.err.println("splitjournal - " + rev.substring(1,rev.length()-1) + "\n");
		if (argv.length != 4) {
			System.err.println("Syntax splitjournal filterfile j2a_journal newjournal filteroutput");
			System.exit(1);
			}

		splitjournal sj = new splitjournal();
		sj.filterelements = new HashMap<Integer,int[]>();

		try {
			BufferedRandomAccessFile f = new BufferedRandomAccessFile(argv[0], "r");
			String inp;
			while ((inp=f.readLine()) != null)
				{
				StringTokenizer st = new StringTokenizer(inp);
				int i = 0;
				int pj = -1;
				int min = -1;
				int max = -1;
				while(st.hasMoreTokens())
					{
					switch(i)
						{
						case 0:
							pj = Integer.parseInt(st.nextToken());
							break;
						case 1:
							min = Integer.parseInt(st.nextToken());
							break;
						case 2:
							max = Integer.parseInt(st.nextToken());
							break;
						default:
							break;
						}
					i += 1;
					}

				// A line with fewer than three tokens, or a project listed twice, stops the
				// program.
				if (i < 3)
					{
					System.err.println("Filter line bad: " + inp);
					System.exit(1);
					}

				int ar[] = new int[2];
				ar[0] = min;
				ar[1] = max;
				Integer ipj = pj;
				if (sj.filterelements.containsKey(ipj))
					{
					System.err.println("Filter key use already. " + pj);
					System.exit(1);
					}
				sj.filterelements.put(ipj,ar);
				}
			f.close();
		} catch (FileNotFoundException e) {
			System.err.println("Cannot open filter input file.");
			System.exit(1);
		} catch (IOException e) {
			System.err.println("Error reading filter input file.");
			System.exit(1);
			}

		BufferedRandomAccessFile inpf = null;
		BufferedRandomAccessFile outf = null;
		BufferedRandomAccessFile filtf = null;

		try {
			inpf = new BufferedRandomAccessFile(argv[1], "r");
			} catch (FileNotFoundException e) {
				System.err.println("Cannot open journal input text file.");
				System.exit(1);
			} catch (IOException e) {
				System.err.println("IOException open output journal file.");
				System.exit(1);
				}

		try {
			File fl = new File(argv[2]);
			fl.delete();
			outf = new BufferedRandomAccessFile(argv[2], "rw");
			} catch (IOException e) {
				System.err.println("Cannot open output journal file.");
				System.exit(1);
				}

		try {
			File fl = new File(argv[3]);
			fl.delete();
			filtf = new BufferedRandomAccessFile(argv[3], "rw");
			} catch (IOException e) {
				System.err.println("Cannot open output filter file.");
				System.exit(1);
				}

		try
		{
			sj.do_main(inpf,outf,filtf);

			outf.close();
			filtf.close();
			inpf.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	private void do_main(BufferedRandomAccessFile inpf,BufferedRandomAccessFile outf,BufferedRandomAccessFile filtf) throws IOException
	{
		boolean inmessage = false;
		boolean filt_started = false;
		BufferedRandomAccessFile of = outf;

		String inp;

		for(;;)
		{
			if( (inp = inpf.readLineUTF8()) == null)
				break;

			if (inp.startsWith("EMSG"))
				{
				inmessage = false;
				}

			else if (inp.startsWith("MSG"))
				{
				if (!inmessage)
					{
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

					// Example with the filter 1 20 22: MSG 1 19 goes to the journal. Ids 20 and 21
					// go to the filter output as min advances to 21 and then 22. Id 22 reaches
					// max, goes to the filter output and removes the entry. Id 23 then goes to the
					// journal.
					if (filterelements.isEmpty())
						{
						of = outf;
						}
					else
						{
						Integer oi = pj;
						int minmax[] = filterelements.get(oi);
						if (minmax != null)
							{
							if (id < minmax[0])
								{
								of = outf;
								}
							else
								{
								// Filtered ids are expected to be consecutive from min; a gap only
								// prints a warning.
								if (id != minmax[0])
									System.err.println("Warning! unexpected filter");

								minmax[0] = id + 1;
								if (id < minmax[1])
									{
									filt_started = true;
									of = filtf;
									}
								else
									{
									filt_started = false;
									filterelements.remove(oi);
									of = filtf;
									}
								}
							}
						else
							{
							// A project with no filter entry, met while a range is in progress,
							// only prints a warning.
							if (filt_started && filterelements.size() > 0)
								System.err.println("Warning! entry record not in filter list encountered while filters remain");

							of = outf;
							}
						}

					inmessage = true;
					}
				}

			else
				{
				// Lines outside any message always return to the journal. A message's body lines
				// and its EMSG line stay with the stream chosen at its header.
				if (!inmessage)
					{
					if (of != outf)
						System.err.println("Warning! admin record in filter stream");

					of = outf;
					}
				}

			servio.writestringUTF8(of,inp);
			of.write('\n');
			}
	}

};
