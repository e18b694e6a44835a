package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;

/**
 * Displays an operation-complete confirmation page.
 */
public class OperationComplete
{
   /** Refresh the pane that opened the window. */
   public final static int FLAG_REFRESH_OPENER = 1 << 0;

   /** Do not display a close button. */
   public final static int FLAG_NO_CLOSE_BUTTON = 1 << 1;

   /**
    * Display the confirmation page.
    *
    * @param context The context
    * @param htmltitle The title for the HTML page
    * @param message The message text
    * @param flags The combined OperationComplete.FLAG_* for the page
    * @param duration The duration passed to the page template
    */
   public final static void display(Context context,
                                    String htmltitle,
                                    String message,
                                    int    flags,
                                    int    duration)
   throws IOException
   {
      // The template sees every value as a string: booleans become "true"/"false" and duration its
      // decimal text.
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl.createTemplate("com.bralatix.sdl.all.operationcomplete");
      Tag root = template.getRootBlock(sdl);
      Scope scope = sdl.createScope(template, context, root);
      scope.setVariable("htmltitle",      htmltitle);
      scope.setVariable("message",        message);
      scope.setVariable("reload",         (isSet(OperationComplete.FLAG_REFRESH_OPENER, flags) ? "true" : "false"));
      // The flag is inverted here: setting FLAG_NO_CLOSE_BUTTON sends close="false".
      scope.setVariable("close" ,         (isSet(OperationComplete.FLAG_NO_CLOSE_BUTTON, flags) ? "false" : "true"));
      scope.setVariable("duration",       String.valueOf(duration));

      root.eval(scope, context.getOutputStream());
   } // end display


   /**
    * True when any bit of flag is set in flags; a zero flag always gives false.
    */
   public final static boolean isSet(int flag, int flags)
   {
      return ((flags & flag) != 0);
   } // end isSet

} // end class OperationComplete
