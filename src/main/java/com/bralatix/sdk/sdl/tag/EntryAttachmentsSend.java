package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * This tag looks at the current Entry scope and registers its attachments with the include manager
 * so that they are sent in the response.
 * 
 * 
 * <sdl:entries>
 *   <sdl:entry.title/>
 *   <sdl:entry.attachments>
 *     <sdl:entry.attachment.send/> <br/>
 *     <sdl:entry.attachment.name/>
 *     <img src='<sdl:entry.attachment.url/>'/>
 *   </sdl:entry.attachments>
 * </sdl:entries>
 */
public class EntryAttachmentsSend extends Tag
  {
    public EntryAttachmentsSend(Configuration config)
    {
        super(config);
    }

  /**
   * The lambda makes the Iterable call getAttachments each time it is iterated, rather than taking
   * a snapshot now.
   */
  public static final Iterable<? extends Attachment> getAttachments(Entry entry)
    {
    return entry::getAttachments;
    }
  
  public final void eval(Scope scope,PrintWriter out)
    {
    Entry entry = scope.getCurrentEntry();
    if(entry == null)
      {
      logMissingObjectWarning(scope,Entry.class);
      return;
      }
    
    // The attachments are only registered with the include manager here; this tag writes nothing
    // to the output.
    scope.getContext().getIncludeManager().registerFilesInResponse( getAttachments(scope,entry) );
    }

  
  /* May be overridden in order to change the set of attachments which are sent such as when the user has selected their
   * own set of attachments on a web form or otherwise.
   */
  protected Iterable<? extends Attachment> getAttachments(Scope scope,Entry entry)
    {
    return getAttachments(entry);
    }
  }
