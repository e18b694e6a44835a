package com.bralatix.sdk.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

  public class XMLCharacterStringWriter extends FilterWriter  {
    public static PrintWriter createDefaultInstanceWithPrintWriterWrapper(Writer out)
    {
      // Both restricted and discouraged characters are replaced. PrintWriter swallows IOExceptions
      // from this writer and records them in its error flag.
      return new PrintWriter(new XMLCharacterStringWriter(out, true, true));
    }
	
    protected boolean avoidDiscouragedChars = true;
    protected boolean avoidRestrictedChars = true;
    protected char replacementChar = XMLCharacterStringReader.DEFAULT_REPLACEMENT_CHARACTER;

    public XMLCharacterStringWriter(Writer sw, boolean avoidDiscouragedChars, boolean avoidRestrictedChars) {
      this(sw, avoidDiscouragedChars, avoidRestrictedChars, XMLCharacterStringReader.DEFAULT_REPLACEMENT_CHARACTER);
    }
    
    public XMLCharacterStringWriter(Writer sw, boolean avoidDiscouragedChars, boolean avoidRestrictedChars, char replacementChar) {
    	super(sw);
    	this.avoidDiscouragedChars = avoidDiscouragedChars;
    	this.avoidRestrictedChars = avoidRestrictedChars;
    	// Same fallback as the reader: an unsafe replacement character becomes a space.
    	this.replacementChar = 
    		XMLCharacterStringReader.isSafeXMLCharacter(replacementChar, avoidDiscouragedChars, avoidRestrictedChars) 
    		?
    		replacementChar
    		:
    		XMLCharacterStringReader.DEFAULT_REPLACEMENT_CHARACTER;
    }

    /** Writes a character to the underlying Writer, replacing it with a space character if it is NOT one
      * of the valid characters in a simple Unicode string.
      * 
      * <p> XML also discourages some Unicode characters, which this wrapper also replaces with space
      * characters.
      * 
      * @param c any character.  If c is not a valid XML Unicode string character, the wrapper writes a
      * space character to the underlying Writer instead.
      * 
      * @exception IOException you should see SocketExceptions or FileExceptions from the underlying Writer.
      */
    public void write(int c) throws IOException
    {
      // This single-char path always substitutes a space, not replacementChar.
      if (!XMLCharacterStringReader.isSafeXMLCharacter(c, avoidDiscouragedChars, avoidRestrictedChars)) {
        c = ' ';
      }
      super.write(c);
    }

    public void write(char[] buf, int off, int len) throws IOException {
      // A copy is made so the caller's array is left unchanged. Only off to off+len is filled; the
      // rest stays zero but is never written out.
      char[] safeBuf = new char[buf.length];
      for (int i = off, writeChars = 0; ((i < safeBuf.length) && (writeChars < len)); writeChars++, i++) {
    	  char c = buf[i];
          if (!XMLCharacterStringReader.isSafeXMLCharacter(c, avoidDiscouragedChars, avoidRestrictedChars)) {
            c = replacementChar;
          }
          safeBuf[i] = c;
      }
      
      out.write(safeBuf, off, len);
    }

    /**
     * Replaces unsafe characters throughout the whole array, not only within the off and len range,
     * and then writes the given range.  Use {@link #write(char[], int, int)} to replace only the
     * characters that are written.
     */
    public void writeInPlace(char[] buf, int off, int len) throws IOException
    {
      // The whole array is scanned and modified in the caller's buffer, including chars outside
      // off and len.
      for (int i = 0; i < buf.length; ++i)
      {
        if (! XMLCharacterStringReader.isSafeXMLCharacter(buf[i], avoidDiscouragedChars, avoidRestrictedChars))
        {
          buf[i] = replacementChar;
        }
      }
      out.write(buf, off, len);
    }

    /** Writes a String (subsequence) to the underlying Writer, replacing any non-XML Unicode characters
      * in the String (subsequence) with the replacement character.
      * 
      * <p> XML also discourages some Unicode characters, which this wrapper also replaces.
      * 
      * @param str any String (subsequence).  If str, between the off and len offsets, has any character that is not
      * a valid XML Unicode string character, the wrapper replaces it with the replacement character before
      * writing it to the underlying Writer.
      * 
      * @exception IOException you should see SocketExceptions or FileExceptions from the underlying Writer.
      */
    public void write(String str, int off, int len)
       throws IOException {
    	 int strLen = str.length();
         // The prefix before off is kept so that off and len still index the same positions in the
         // rebuilt string.
         StringBuffer safeStr = new StringBuffer(str.substring(0, off));
         int i = off;
         for (int writeChars = 0; ((i < strLen) && (writeChars < len)); writeChars++, i++) {
        	  char c = str.charAt(i);
              if (!XMLCharacterStringReader.isSafeXMLCharacter(c, avoidDiscouragedChars, avoidRestrictedChars)) {
                    c = replacementChar;
              }
        	  safeStr.append(c);
         }
         // The tail after the range is appended unchanged, keeping the rebuilt string the same
         // length as str.
         if (i < strLen) {
        	 safeStr.append(str.substring(i));
         }

         str = safeStr.toString();

         out.write(str, off, len);

    }
  }
