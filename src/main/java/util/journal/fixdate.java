/*
 * Walks a journal of hex-encoded records from start to end, opened read-write so that a date can
 * be rewritten in place. Each record's header gives a project, an id, a date and a length, and the
 * length selects between a message with typed tokens and a non-message entry with typed items.
 * When a record's date is earlier than the previous record's date, it is raised to one more than
 * that date. All other fields are read only to move the file pointer past them, and each character
 * is echoed into a fresh servio buffer per record. The scan ends when a read hits end of file, and
 * then prints the total kept in sum.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import tsi.journal.servio;

public class fixdate
{	
	/**
	 * Text type codes returned by dcreadstring; readbody switches on them to decide how many extra
	 * fields follow each string.
	 */
	static final int TextTypeRaw = 0x00;
	static final int TextTypeNL = 0x01;
	static final int TextTypeMark  = 0x02;
	static final int TextTypeErr = 0x03; 
	static final int TextTypeTag = 0x04;
	static final int TextTypeRawW = 0x05;
    static final int TextTypeItemS = 0x08;
    static final int TextTypeItemE = 0x09;
    static final int TextTypeCat = 0x20;
    static final int TextTypeURL = 0x21;
    static final int TextTypeURLA = 0x22;
    static final int TextTypeURLB = 0x23;
    static final int TextTypeImgRef = 0x24;
    static final int TextTypeTraction = 0x25;
    static final int TextTypeTractionV = 0x26;
    static final int TextTypeURLimp = 0x27;
    static final int TextTypeCatOn = 0x28;
    static final int TextTypeCatOff = 0x29;
    static final int TextTypeRel = 0x2a;
    static final int TextTypeRecat = 0x2b;
    static final int TextTypeSumm = 0x2c;
    static final int TextTypeEffectivity = 0x2e;
    static final int TextTypeAdmin = 0x32;
    static final int TextTypeEmailHeader = 0x33;
    static final int TextTypeEmailBody = 0x34;
    static final int TextTypeInflator = 0x3c;
    static final int TextTypeInternal = 0x3d;
    static final int TextTypeEntryProperties = 0x3e;
	static final int TextTypeConfigureToken = 0x3f;
	static final int TextTypeWikiLink = 0x40;
	static final int TextTypeWikiLinkOp = 0x41;
	static final int TextTypeLink = 0x42;
	static final int TextTypeLinkOptions = 0x43;
			
    /**
     * These two values are prefix codes inside dcreadstring: 254 introduces a long string and 255
     * ends a body.
     */
    static final int TextTypeLongStr = 254;
    static final int TextTypeEOF = 255;
    
    /**
     * Running total of text lengths of the inflator, internal, entry-properties and effectivity
     * strings, shared by all instances.
     */
    static int sum = 0;
    
    /**
     * Replaced with a new servio for each record; dcreadline, dcreadbytes and dcputline write
     * every character into it.
     */
    servio logsb;
    
	/**
	 * Reads through the newline without echoing it and returns the line without the newline. At
	 * end of file, f.read() returns -1, which casts to char 65535, so the check above 255 turns
	 * end of file into an EOFException.
	 */
	private String dcgetline(BufferedRandomAccessFile f) throws IOException {
		StringBuffer sb = new StringBuffer();
		
		char c;
		do {
			c = (char) (f.read());
			if (c < 0 || c > 255)
				throw new EOFException(); 
			sb.append(c);
		} while (c != '\n');
		
		return sb.substring(0,sb.length() - 1);
	}
	
	private void dcputline(String line) throws IOException {
		for(int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			logsb.write((int)c);
		}
		logsb.write('\n');
	}
	
	/**
	 * Category lines keyed by their id, filled from non-message type 2 items.
	 */
	Hashtable<Integer, String> cats =
		new Hashtable<Integer,String>();
	
	private String  dcreadline(BufferedRandomAccessFile f) throws IOException {
		StringBuffer sb = new StringBuffer();
		
		char c;
		do {
			c = (char) (f.read());
			if (c < 0 || c > 255)
				throw new EOFException(); 
			sb.append(c);
			logsb.write((int)c);
		} while (c != '\n');
		
		return sb.substring(0,sb.length() - 1);
	}
	
	private String dcreadbytes(BufferedRandomAccessFile f, int num) throws IOException {
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < num; i++) {
			char c = (char) (f.read());
			if (c < 0 || c > 255)
				throw new EOFException(); 
			sb.append(c);
			logsb.write((int)c);
		}
		
		return sb.toString();		
	}
	
	/**
	 * Parses num characters as hex. Sixteen F characters map to -1, because Long.parseLong rejects
	 * that value as out of range.
	 */
	private long dchexbytes(BufferedRandomAccessFile f, int num) throws IOException {
		String hex = dcreadbytes(f, num);		
		if (num == 16 && hex.equals("FFFFFFFFFFFFFFFF")) {
			return -1;
		} else 
		{
			return Long.parseLong(hex, 16);
		}
	}
	
	/**
	 * Reads a two-digit hex code, then a length, then that many characters, and appends them to sb
	 * when sb is not null. Codes below 127 carry a 2-digit length; 255 returns at once with no
	 * length; 254 is followed by the real code and an 8-digit length; other codes carry a 4-digit
	 * length and have 128 subtracted, so "85" (133) gives type 5.
	 */
	private int dcreadstring(BufferedRandomAccessFile f,
							  StringBuffer sb) throws IOException {
		int cmd;
		int len;
				
		cmd = (int)dchexbytes(f, 2);				
		if (cmd < 127) {		
			len = (int)dchexbytes(f, 2);
		} else if (cmd == TextTypeEOF) {
			return cmd;
		} else if (cmd == TextTypeLongStr) {
			cmd = (int)dchexbytes(f, 2);
			len = (int)dchexbytes(f, 8);
		} else {
			len = (int)dchexbytes(f, 4);
			cmd -= 128;
		}
		String text = dcreadbytes(f,len);
		
		if (sb != null) sb.append(text);
		return cmd;		
	}
	
	/**
	 * Reads typed strings of a message body until the EOF code and skips the extra fields each
	 * type carries; an unknown code ends the program.
	 */
	void readbody(BufferedRandomAccessFile f)
		throws IOException
	{
		boolean loop = true;
		while (loop) {
			int cmd;
			StringBuffer nsb = new StringBuffer();
			
			cmd = dcreadstring(f, nsb);
			
			switch (cmd) {
				case TextTypeEOF:
					loop = false;
					// The single character after the EOF code still belongs to the body.
					dcreadbytes(f,1); // trailing byte
					break;
				case TextTypeInflator:
				case TextTypeInternal:
				case TextTypeEntryProperties:
					sum += nsb.length();
					break;
					
				case TextTypeRaw:
				case TextTypeNL:
				case TextTypeRawW:
				case TextTypeMark:
				case TextTypeErr:
				case TextTypeAdmin:
				case TextTypeItemS:
				case TextTypeItemE:
				case TextTypeCat:
				case TextTypeEmailBody:
				case TextTypeTag:
				case TextTypeURL:
				case TextTypeTraction:
				case TextTypeURLimp:
				case TextTypeCatOn:
				case TextTypeCatOff:
				case TextTypeRel:
					break;
					
				// An email header is followed by a 4-digit count of strings.
				case TextTypeEmailHeader:
					int num = (int)dchexbytes(f, 4);
					while (num-- > 0) {
						dcreadstring(f, null);
					}
					break;
					
				case TextTypeSumm:
				{
					// Summary items: type 1 has one string, type 2 has two strings, types 3 and 4
					// have two 16-digit values, and other types have nothing extra.
					num = (int)dchexbytes(f, 4);
					while (num-- > 0) {
						int type = (int)dchexbytes(f, 4);
						switch (type) {
						case 0x01:
							dcreadstring(f, null);
							break;
						case 0x02:
							dcreadstring(f, null);
							dcreadstring(f, null);
							break;
						case 0x04:
							dchexbytes(f,16);
							dchexbytes(f,16);
							break;
						case 0x03:
							dchexbytes(f,16);
							dchexbytes(f,16);
							break;
						}
					}
					break;
				}
				case TextTypeRecat:						
					// A recategorise string is followed by a 16-digit and a 4-digit value, then
					// two lists, each a 4-digit count of 8-digit values.
					dchexbytes(f,16); 
					dchexbytes(f,4); 
					num = (int)dchexbytes(f,4); 
					 while (num-- > 0) {
						 dchexbytes(f, 8);
					 }
					 num = (int)dchexbytes(f,4);
					 while (num-- > 0) {
						 dchexbytes(f, 8);
					 }
					 break;
					 					
				case TextTypeImgRef:		
					dcreadstring(f, null); 
					dcreadstring(f, null); 
					break;
					
				case TextTypeURLB:
					dcreadstring(f, null); 
					dcreadstring(f, null); 
					dcreadstring(f, null); 
					dcreadstring(f, null); 
					break;
					
				case TextTypeURLA:
					dcreadstring(f, null); 
					break;

				case TextTypeTractionV:
					dcreadstring(f, null); 
					dcreadstring(f, null); 
					break;
					
				case TextTypeWikiLinkOp: {
					// The first four characters of the text are hex flags, and one more string
					// follows when bit 0x04 or 0x10 is set.
					short op = Short.parseShort(nsb.toString().substring(0,4), 16); 
					if ((op & 0x14) != 0)
						dcreadstring(f, null);
					break;
				}
				
				case TextTypeConfigureToken:	{				
					dcreadstring(f, null); 
					int num2 = (int)dchexbytes(f,4); 
					while (num2 > 0) {
						num2--;
						dcreadstring(f,null);
						dcreadstring(f,null);
					}
					break;
				}
				
				case TextTypeLink: {
					String lstr = nsb.toString();							
					// The text starts with a 2-digit link type and a 4-character pair count, and a
					// count starting with 'F' reads no pairs. For "230002", the type is 35 and
					// there are 2 pairs, then one string plus three more for type 35.
					short typ = Short.parseShort(lstr.substring(0,2), 16);
					String amt = nsb.toString().substring(2, 6);
					short len1;
					if (amt.charAt(0) == 'F') len1 = (short) -1;
					else len1 = Short.parseShort(amt,16);
					if (len1 > 0) {
						while (len1-- > 0) {
							dcreadstring(f, null); 
							dcreadstring(f, null);
						}
					}

					dcreadstring(f, null);			  	
					switch (typ) {
						case 35:
							dcreadstring(f,null);
							dcreadstring(f,null);
							dcreadstring(f,null);
							break;
						case 33:
						case 37:
						case 39:
							break;
						case 34:
							dcreadstring(f,null);
							break;
						case 38:
							dcreadstring(f,null);
							break;
						case 64:
							dcreadstring(f,null);
							break;
						case 36: 
							dcreadstring(f,null);
							dcreadstring(f,null);
							dcreadstring(f,null);
							break;
						default:
							System.err.println("Unknown link type " + typ +
									"");						
					}							  					
					break;
				}
			
		  case TextTypeEffectivity: {
			  sum += nsb.length();
			  dcreadstring(f, null); 
			  dchexbytes(f,16); 
			  dchexbytes(f,16); 
			  break;
		  }
					
			  	  default:				  
				  	System.err.println("\n\nBad tag " + cmd + " " + f.getFilePointer() );
				  	System.exit(1);
			}
		}
	}

    public static void main(String[] argv)
    {
		try {
			if (argv.length != 1) {		
				System.err.println("Syntax fixdate Journal");
				System.exit(1);
			}
	
			fixdate pj = new fixdate();
			
			pj.do_main(argv[0]);
		} catch (java.io.IOException e) {
			e.printStackTrace(System.err);
		}
    }

    private void do_main(String journal) throws java.io.IOException
    {
		BufferedRandomAccessFile f = null;

		try {
			// Opened "rw" because backward dates are overwritten in place.
			f = new BufferedRandomAccessFile(journal, "rw");
		} catch (FileNotFoundException e) {
			System.out.println("Cannot open journal");
			System.exit(1);
		}
    
		long pos;
		
		// data portion
		try {			
			// pos only counts records for the progress line.
			pos = 1;
			long lastdate = 0;
			long lastproj = 0;
			long lastid = 0;
			while (true) {	
								
				String header;
				int len = 0;

				logsb = new servio();
				
				// Project, id and date are parsed first and the pointer is rewound, so that
				// dcreadbytes reads the whole 36-character header again and echoes it into logsb.
				long curpos = f.getFilePointer();
				long curproj = (int)dchexbytes(f,4);
				long curid = (int)dchexbytes(f,8);
				long curdate = dchexbytes(f,16);
				f.seek(curpos);
				header = dcreadbytes(f,4 + 8 + 16 + 8);
				// The length comes from the first eight header characters, and 0xFFFFFFFF selects
				// the non-message branch.
				len = (int)Long.parseLong(header.substring(0,8),16);
									
				// If the previous date is 1000 and this one is 990, then 1001 is written back.
				// Project 0xFFFF records are not adjusted, but they still become the reference for
				// the next record.
				if (curproj != 0xFFFF && 
						curdate < lastdate){
					
					System.err.println("Date adjusted " + 
							curproj + " " + curid + " " +
							new Date(curdate).toString() + " " +
							new Date(lastdate).toString() + " " +
							curdate + " " +
							lastdate + " " +
							lastproj + " " +
							lastid);					
					
					curdate = lastdate + 1;
					// The header ends with the 16-character date and an 8-character field, so
					// stepping back 24 characters reaches the start of the date; the seek after
					// the write moves forward past that last field.
					f.seek(f.getFilePointer() - 8 - 16);
					servio.writelong(f,curdate);
					f.seek(f.getFilePointer() + 8);
				}
				lastdate = curdate;
				lastproj = curproj;
				lastid = curid;
									    		
				if (len != 0xFFFFFFFF) 
				{
					// Message					
					while (true) {
						// Each message token is a 4-digit type, an 8-digit index and 16 skipped
						// characters; type 0xFFFF plus one character ends the message.
						int type = (int)dchexbytes(f, 4);
						if (type == 0xFFFF) {
							dcreadbytes(f,1);
							break;
						}												
						long index = dchexbytes(f, 8);
						dcreadbytes(f, 16);
						switch (type) {
							case 0x0001: {
								// Reads index minus 2 values, so index 5 reads three and an index
								// of 2 or less reads none.
								while (index-- > 2) {
									dchexbytes(f,8);
								}
								break;
							}
								
							case 0x0004: {
								break;
							}
							
							case 0x0005: {									
								dchexbytes(f,16);												   
								dchexbytes(f,4);
								// Only these index values carry a trailing 8-digit value; for
								// index 5 it is looked up in cats.
								if (index == 6 ||
									index == 5 ||
									index == 14 ||
									index == 10) {						
									int val = (int)dchexbytes(f,8);											   								
									if (index == 5) {
										cats.get(val);
									}
								}
								break;
							}

							case 0x0006: {		
								// skip the fields beyond the first four
								if (index > 4)
									for(int i = 0; i < index - 4; i++ )
										dchexbytes(f, 4);
								break;
							}
							case 0x10: {
								readbody(f);
								break;
							}
							default:
								System.err.println("\nUnknown token " + type);
								System.err.println(f.getFilePointer());											  
								System.exit(1);
						}
					}							  	
				} else {
					// not msg
					dcreadbytes(f,1);		  			  
					// A non-message entry is one character, then typed items until 0xFFFF plus one
					// character.
					boolean lp = true;
					while (lp) {
						String nstr;
						int type;
						type = (int)dchexbytes(f,4);
						switch (type) {
							case 0:
								int len2;
								len2 = (int)dchexbytes(f,4);
								dcreadbytes(f,len2);
								break;
							case 0x1: {
								dcreadbytes(f,12);							  
								// Reads the line without echo and writes it out with dcputline, so
								// logsb receives the same characters that dcreadline would give.
								nstr = dcgetline(f);
								dcputline(nstr);
								rwprops(f);
								break;
							}

							case 0x2: {
								int catid;
								// The category line is stored under its 8-digit id for the lookups
								// done by message tokens of type 5.
								catid = (int)dchexbytes(f,8);
								dcreadbytes(f,8);
								String line2 = dcreadline(f);
								cats.put(catid, line2);
								rwprops(f);
								break;
							}

							case 0x11: {
								nstr = dcreadline(f);
								break;
							}

							case 0x12:	{
								nstr = dcreadline(f);
								break;
							}

							case 0x13: {
								nstr = dcreadline(f);																			
								rwprops(f);
								break;
							}
				  	
							case 0x10: {
								nstr = dcreadline(f);												
								rwprops(f);
								break;
							}

							case 0xFFFF: {
								dcreadbytes(f,1);		  					
								lp = false;
								break;
							}
							default:
								System.out.println("\nUnknown token in non-entry type " + type  + "@" + f.getFilePointer() );
								System.exit(1);
						}
					}					
				}
			pos++;          
			System.out.print("Processing #" + pos + "\r");
	      
		  }
	    } catch (EOFException e) {
	      // An EOFException from any read is the only normal exit from the record loop.
	      System.out.println("\n\nDone." + sum);
		}
    }

	/**
	 * Reads a 4-digit count of line pairs; a count of zero still consumes one line.
	 */
	void rwprops(BufferedRandomAccessFile f) throws IOException {
		int len = (int)dchexbytes(f,4);
		if (len != 0) {
			while (len-- > 0) {
				dcreadline(f);
				dcreadline(f);
			}
		} else {
			dcreadline(f);
		}
	}
}
