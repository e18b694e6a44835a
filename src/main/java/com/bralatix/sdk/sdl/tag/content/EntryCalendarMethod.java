package com.bralatix.sdk.sdl.tag.content;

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
 * Prints the calendar method for the current entry.
 * <p>
 * Erased entries and events without a start date give "CANCEL".
 * <p>
 * If the current user is the author, an invitee, an owner or a member of the entry, gives "REQUEST".
 * <p>
 * Otherwise, when the calendar is for e-mail, gives the value of the "calendarmethod" variable; else prints nothing.
 **/
public final class EntryCalendarMethod extends Tag
{
	public EntryCalendarMethod(final Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		final Entry entry = scope.getCurrentEntry();
		if(entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return;
		}

		printIfNotEmpty(out, getMethodName(scope, entry));
	}
	/**
	 * Order matters: cancellation is checked before any membership test, so an erased entry gives
	 * CANCEL even for its author.
	 */
	private final String getMethodName(final Scope scope, final Entry entry)
	{
		if(entry.wasErased() || (entry.isEvent() && (entry.getStartDate() == null))) { return "CANCEL"; }

		final User user = scope.getContext().getUser();

		// Relies on getAuthor being non-null, since equals is called on it.
		if(entry.getAuthor().equals(user)) { return "REQUEST"; }

		// EITHER counts a user whether their membership status is active or inactive.
		if(entry.getInvitees().contains(user, ActiveStatusFilter.EITHER) || entry.getOwners().contains(user, ActiveStatusFilter.EITHER) || entry.getMembers().contains(user, ActiveStatusFilter.EITHER))
		{
			return "REQUEST";
		}

		if(isForEmail(scope))
		{
			return getDefaultEmailCalendarMethod(scope);
		}

		// Null makes eval print nothing.
		return null;
	}

	private final boolean isForEmail(final Scope scope)
	{
		// Read as a global variable; absent or unparsable values mean not for e-mail.
		return NativeTypeConversion.stringToBoolean(Objects.toString(scope.getGlobalVariable("calendarisforemail"), null), false);
	}

	private final String getDefaultEmailCalendarMethod(final Scope scope)
	{
		return Objects.toString(scope.getVariable("calendarmethod"), null);
	}
}
