/*
 * Prints the current entry's color as a template tag: the single label from the "color" bucket,
 * with a leading "color:" stripped regardless of case and the rest lower-cased, or an empty string
 * when there is no label.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryColorName extends Tag
{
    public EntryColorName(Configuration config)
    {
        super(config);
    }

   public static final String LABELNAME_BUCKET_NAME_COLOR = "color";
   
   public static final String COLOR_NONE = "";
   
   public static final String getColor(final Entry currentEntry)
   {
      LabelName singleLabelNameForBucket = SdkServiceUtil.getExpectedSingleLabelNameForBucket(currentEntry, LABELNAME_BUCKET_NAME_COLOR);
      // When the lookup yields no label, the empty COLOR_NONE is returned, so eval prints nothing.
      if (singleLabelNameForBucket == null) {
         return COLOR_NONE;
      }
      // For example "COLOR:Red" becomes "red", while "Blue" is only lower-cased to "blue".
      return StringUtils.removeStartIgnoreCase(singleLabelNameForBucket.getLocalName(), "color:").toLowerCase();
   }
   
   @Override
   public final void eval(final Scope scope, final PrintWriter out)
   throws IOException
   {
      final Entry currentEntry = scope.getCurrentEntry();
      // Without a current entry, a warning is logged and nothing is written to out.
      if (currentEntry == null)
      {
         logMissingObjectWarning(scope, Entry.class);
         return;
      }
      out.print(getColor(currentEntry));
   }
}
