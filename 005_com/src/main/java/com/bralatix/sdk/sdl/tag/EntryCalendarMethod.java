/*
 * Picks a method word for the scope's current entry and writes it, writing nothing when there is
 * no entry or no case applies. Erased entries and events without a start date get CANCEL. The
 * author, and anyone found in the invitee, owner or member lists, gets REQUEST. Everyone else gets
 * the scope's calendarmethod variable, but only when the global calendarisforemail flag reads
 * true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * eval() only. Tag evaluates to the calendar method (RFC 5546) that
 * should be used with the current entry. Evaluates to nothing if no
 * value is appropriate.
 */
public final class EntryCalendarMethod extends Tag
{
    public EntryCalendarMethod(Configuration config)
    {
        super(config);
    }

   @Override
   public final void eval(final Scope sdlScope, final PrintWriter out)
   throws IOException
   {
      final Entry entry = sdlScope.getCurrentEntry();
      if (entry == null)
      {
         logMissingObjectWarning(sdlScope, Entry.class);
         return;
      }
      // getMethodName returns null when no case matches, so the write goes through
      // write_if_not_null and the tag can render empty.
      write_if_not_null(out, getMethodName(sdlScope, entry));
   }
   
   private final String getMethodName(final Scope sdlScope, final Entry entry)
   {
      // Cancellation is tested before the author check, so even the author of an erased entry gets
      // CANCEL rather than REQUEST.
      if (entry.wasErased() || (entry.isEvent() && (entry.getStartDate() == null)))
      {
         return "CANCEL";
      }
      final User currUser = sdlScope.getContext().getUser();
      // Special case for sender
      if (entry.getAuthor().equals(currUser))
      {
         return "REQUEST";
      }
      // Invitees, owners and members get a request; anyone else only when rendering for email
      else if (entry.getInvitees().contains(currUser, ActiveStatusFilter.EITHER) || entry.getOwners().contains(currUser, ActiveStatusFilter.EITHER) || entry.getMembers().contains(currUser, ActiveStatusFilter.EITHER))
      {
         return "REQUEST";
      }
      else if (isForEmail(sdlScope))
      {
         // The email default is read as an ordinary scope variable, not as a global like the flag;
         // if it is unset, Objects.toString yields null and nothing is written.
         return getDefaultEmailCalendarMethod(sdlScope);
      }
      else
      {
         return null;
      }
   }
   
   private final boolean isForEmail(final Scope sdlScope)
   {
      // An unset global turns into null here rather than the text "null", and false is passed to
      // stringToBoolean as the default.
      final String calendarisforemail = Objects.toString(sdlScope.getGlobalVariable("calendarisforemail"), null);
      return NativeTypeConversion.stringToBoolean(calendarisforemail, false);
   }
   
   private final String getDefaultEmailCalendarMethod(final Scope sdlScope)
   {
      return Objects.toString(sdlScope.getVariable("calendarmethod"), null);
   }
}
