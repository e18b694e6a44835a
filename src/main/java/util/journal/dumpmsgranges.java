/*
 * Scans a text journal line by line and reports, for each project number, the runs of consecutive
 * message ids taken from "MSG" lines. Two parallel vectors indexed by project hold the first id of
 * the current run and the next id expected, where 0 means the project has not been seen. A gap
 * prints the line's file offset, the project and the run that just ended. At end of file, the open
 * run of every seen project is printed.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class dumpmsgranges
{
	
  
  public static void main(String[] argv)   
  {
	String rev = "$Revision: 1.5 $";
    System.err.println("dumpmsgranges - " + 
    		rev.substring(1,rev.length() - 1) +
    		"\n");

    if (argv.length != 1) {		
		System.err.println("Syntax dumpmsgranges j2a_journal");
		System.exit(1);
	}

    try {
	    dumpmsgranges pj = new dumpmsgranges();
		pj.do_main(argv[0]);
    } catch (java.io.IOException e) {
    	e.printStackTrace(System.err);
    }
  }

	
  private void do_main(String journal) throws java.io.IOException
  {
    BufferedRandomAccessFile f = null;

    try {
    	f = new BufferedRandomAccessFile(journal, "r");
    } catch (FileNotFoundException e) {
		System.err.println("Cannot open journal input text file.");
		System.exit(1);
	}

	String inp;
	long pos;
	// Set by a MSG line and cleared by an EMSG line, so further MSG lines before the matching EMSG
	// are not counted.
	boolean inmessage = false;
	Vector<Integer> projmin = new Vector<Integer>();
	Vector<Integer> projmax = new Vector<Integer>();
	
	while (true)
	{
		pos = f.getFilePointer();
		if ((inp = f.readLine()) == null) {
			break;
		}
		if (inp.startsWith("EMSG")) {
			inmessage = false;
		}
		if (inp.startsWith("MSG") && ! inmessage)
		{
			// Get project number and message id
			int pj = 0;
			int id = 0;
			
			// Tokens after the first four characters give the project and then the id, and any
			// further tokens are ignored.
			StringTokenizer st = new StringTokenizer(inp.substring(4));
			int i = 0;
			while (st.hasMoreTokens()) {
				if (i == 0) {
					pj = Integer.parseInt( st.nextToken() );
				} else if (i == 1) {					
					id = Integer.parseInt( st.nextToken() );
				} else {
					break;
				}
				i++;
			}
			boolean added = false;
			// Grows both vectors so that pj is a valid index, with new slots starting at 0.
			while (projmin.size() <= pj) {
				projmin.addElement(0);
				projmax.addElement(0);
				added = true;
			}
			if (added || projmax.elementAt(pj) == 0) {
				projmin.set(pj,new Integer(id));
			}
			
			// For project 2 with ids 5, 6, 9: after 5 the run is 5 and next is 6; 6 matches, so
			// next becomes 7; 9 does not, so "pos 2 5-6" is printed and the run restarts at 9 with
			// next 10.
			Integer nodeval = projmax.elementAt(pj);
			if (nodeval != id && nodeval != 0) {
				System.out.println(pos + " " + pj + " " +
									projmin.elementAt(pj) + "-" + (nodeval - 1));
				projmin.set(pj,new Integer(id));
				projmax.set(pj,new Integer(id));
			}
				
			projmax.set(pj,new Integer(id+1));
			
			inmessage = true;
		}
	}

	f.close();
	
	System.out.println("--------------------------");
	System.out.println("-      Final Totals      -");
	System.out.println("--------------------------");
	for(int i = 0; i < projmin.size(); i++) {
		if ( projmax.elementAt(i) != 0)
			System.out.println(i + " " + projmin.elementAt(i) +
					"-" + (projmax.elementAt(i) - 1));
	}
  }   
}
