/*
 * Counts an entry's attachments, using an optional "mode" property to count only inline images,
 * only non-inline attachments, or all of them.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

public class EntryAttachmentCountEntryField extends EntryAssociatedQuantityEntryField
{
  private static final String PROP_NAME_MODE = "mode";
  private static enum Mode
  {
    INLINE,
    NONINLINE,
    BOTH;
    
    /**
     * Lenient parse: case is ignored, "non_inline" is also accepted for NONINLINE, and missing or
     * unrecognised text gives BOTH.
     */
    private static final Mode fromString(String str)
    {
      if(str == null) return BOTH;
      
      // else...
      if(INLINE.name().equalsIgnoreCase(str))
      {
        return INLINE;
      }
      else if(NONINLINE.name().equalsIgnoreCase(str) || "non_inline".equalsIgnoreCase(str))
      {
        return NONINLINE;
      }
      else
      {
        return BOTH;
      }
    }
  }
  
  private final Mode mode;
  
  public EntryAttachmentCountEntryField(Configuration config)
  {
    super(config);
    
    this.mode = Mode.fromString(SimpleProperties.loadString(config, PROP_NAME_MODE));
  }

  @Override
  protected final int getCountForEntry(Entry entry)
  {
    return switch(mode)
    {
      case INLINE -> entry.getInlineImageCount();
      case NONINLINE -> entry.getNonInlineAttachmentCount();
      case BOTH -> entry.getAttachmentCount();
    };
  }
  
  @Override
  protected final boolean requiresSpecialHandlingForProxyEntries(Entry entry)
  {
    // A proxy entry is counted through getCountForEntry on the proxy itself instead of summing
    // over the entries it proxies.
    return false;
  }
}
