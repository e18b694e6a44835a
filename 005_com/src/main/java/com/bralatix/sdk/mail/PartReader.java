/*
 * Reads the content of a MIME part either into a StringBuilder or into a local file, choosing how
 * by the type that getContent returns. The static factories build a reader and run readContentPart
 * once. String content is written whole, while multipart, nested-message and stream content are
 * copied one char at a time through writeChar. In file mode, the running count red is checked
 * against the server's attachment size limit, and the file handle is closed in a finally block
 * once reading ends.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.Multipart;
import javax.mail.Part;

/**
 * read the content of a mime part either into a string or into a file
 */
public class PartReader
{
   private final Part part;
   /**
    * true if passed a file and the write went past the
    * server's attachment size limit, thus the file was 'too large'
    */
   public boolean tooLarge;
   /**
    * number of characters read
    */
   public int red;
   /**
    * File target; it is non-null only in file mode, and its presence is what routes writes to the
    * file instead of buff.
    */
   private BufferedRandomAccessFile ra;

   /**
    * String target; used only when ra is null.
    */
   private StringBuilder buff;


   private PartReader(Part part)
   {
      this.part = part;
      tooLarge = false;
      red = 0;
      ra = null;
      buff = null;
   }

   private PartReader(Part part, FileData fd) throws IOException
   {
      this(part);
      // Opens fd.localfname read-write; an IOException here leaves intoFile before any content is
      // read.
      ra = new BufferedRandomAccessFile(fd.localfname, "rw");
   }

   private PartReader(Part part, StringBuilder optional)
   {
      this(part);
      // With a null optional a fresh builder is made; otherwise text is appended after whatever
      // the caller's builder already holds.
      buff = optional == null ? new StringBuilder() : optional;
   }


   public static PartReader intoFile(Part part, FileData fd)
                        throws IOException, javax.mail.MessagingException
   {
      PartReader ret = new PartReader(part, fd);

      ret.readContentPart();

      return ret;
   }

   public static PartReader intoString(Part part, StringBuilder optional)
   throws IOException, javax.mail.MessagingException
   {
      PartReader ret = new PartReader(part, optional);

      ret.readContentPart();

      return ret;
   }

   private void readString(String str) throws IOException
   {
      // red is assigned the full length before writing, so the single size check in writeString
      // sees the whole string's count.
      red = str.length();

      writeString(str);
   }

   private void writeString(String str) throws IOException
   {
      // In file mode the whole string is checked once; if it is over the limit, nothing at all is
      // written.
      if (ra != null)
      {
         // check size, treating the char count as the byte count
         if (!ServerConfiguration.getInstance().getServer().allowAttachmentSizeBytes(red))
            tooLarge = true;
         else
            ra.writeBytes(str);
       }
       else
       {
          buff.append(str);
       }
   }

   private void writeChar(char c) throws IOException
   {
      if (ra != null)
      {
         // The limit is checked only when red is a multiple of 5120, e.g. at 5120 but not at 5121.
         // Once tooLarge is set it stays set and later chars are dropped.
         if (tooLarge || (red % (1024*5)) != 0)
         {
         }
         else
         {
            // check size every 5K, treating the char count as the byte count
            tooLarge = !ServerConfiguration.getInstance().getServer().allowAttachmentSizeBytes(red);
         }
         if (!tooLarge)
            ra.writeByte((byte)c);
      }
      else
         buff.append(c);
   }

   private void readMultipart(Multipart mp) throws IOException, javax.mail.MessagingException
   {
      if (Debug.mime.enabled())
      {
         // debugging only; failures here are logged and ignored
         try
         {
            int count = mp.getCount();

            for (int j = 0; j < count; j++)
            {
               Debug.mime.println("   " + j + " " + mp.getBodyPart(j));
            }
         }
         catch (javax.mail.MessagingException me)
         {
            Debug.mime.println("Exception enumerating Multipart BodyParts:");
            me.printStackTrace(Debug.mime);
         }
      }

      // The body parts are not read one by one; the enclosing part's raw stream is copied as a
      // whole.
      InputStream is = part.getInputStream();

      readInputStream(is);
   }

   private void readMessage() throws IOException, javax.mail.MessagingException
   {
      InputStream is = part.getInputStream();

      readInputStream(is);
   }

   private void readInputStream(InputStream is) throws IOException
   {
      // just read chars.
      int c;
      try
      {
         while((c = is.read()) != -1)
         {
            // red is raised before writeChar, so the first char is seen with red 1 and checks fall
            // at 5120, 10240 and so on.
            red++;
            writeChar((char)c);
         }
      }
      finally
      {
         // Closing in finally releases the stream even when a write throws.
         is.close();
      }
   }

   /*
    * read the content of the part according to it's object type
    */
   private void readContentPart() throws IOException, javax.mail.MessagingException
   {
      try
      {
      // Content of any other type matches no branch, so nothing is written and red stays 0.
      Object partContent = part.getContent();

      if (partContent instanceof String)
      {
         Debug.mime.println("Part is a String");
         Debug.mime.println("---------------------------");
         readString((String)partContent);
      }
      else
      if (partContent instanceof Multipart)
      {
         Debug.mime.println("Part is a Multipart");
         Debug.mime.println("---------------------------");
         readMultipart((Multipart)partContent);
      }
      else
      if (partContent instanceof javax.mail.Message)
      {
         Debug.mime.println("Part is a nested Message");
         Debug.mime.println("---------------------------");
         readMessage();
      }
      else
      if (partContent instanceof InputStream)
      {
         Debug.mime.println("Part is an InputStream");
         Debug.mime.println("---------------------------");
         readInputStream((InputStream)partContent);
      }
      }
      finally
      {
      // Runs after every branch, including on exceptions, so the file is closed once reading ends.
      FileUtil.close(ra);
      }
   }

}
