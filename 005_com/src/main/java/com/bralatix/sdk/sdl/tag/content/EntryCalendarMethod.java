package com.bralatix.sdk.sdl.tag.content;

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
 * Emits a method to use for iTIP/iCal generation determining whether the user is the intended recipient of the invite or just a subscriber.
 * <p>
 * This method will emit <code>"REQUEST"</code> if the current user ({@link Scope#getContext()}) is either the author, an invitee,
 * an owner, or a member.
 * <p>
 * It will emit <code>"CANCEL"</code> if the current entry is erased, or if the current entry is an event and has no start date.
 * Otherwise, when generating for email, it emits the value of the variable "calendarmethod". If nothing applies, this emits nothing.
 */
public final class EntryCalendarMethod extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        printIfNotEmpty(out, getMethodName(scope, entry));
    }

    private final String getMethodName(Scope scope, Entry entry)
    {
        // Cancellation is checked first, so an erased entry gives CANCEL even for its author.
        if (entry.wasErased() ||
                (entry.isEvent() && entry.getStartDate() == null)) {
            return "CANCEL";
        }
        final User user = scope.getContext().getUser();

        // Invitees, owners and members are matched whether active or inactive.
        if (entry.getAuthor().equals(user) ||
                entry.getInvitees().contains(user, ActiveStatusFilter.EITHER) ||
                entry.getOwners().contains(user, ActiveStatusFilter.EITHER) ||
                entry.getMembers().contains(user, ActiveStatusFilter.EITHER)) {
            return "REQUEST";
        }
        // Outside email output nothing is printed for other users; in email output the
        // "calendarmethod" variable is printed when it is set.
        return isForEmail(scope) ? getDefaultEmailCalendarMethod(scope) : null;
    }

    /*
     * Whether the global variable "calendarisforemail" is set to true.
     */
    private final boolean isForEmail(final Scope scope)
    {
        // The global variable may be of any type, so it is turned into a string before parsing,
        // and null means false.
        return NativeTypeConversion.stringToBoolean(Objects.toString(scope.getGlobalVariable("calendarisforemail"), null), false);
    }

    private final String getDefaultEmailCalendarMethod(final Scope scope)
    {
        return Objects.toString(scope.getVariable("calendarmethod"), null);
    }
}
