/*
 * Queues one notify_about_erased_calendar_event view task for each active user who holds the
 * requested roles on the current entry, and writes nothing to the output. getRoles turns the
 * "roles" attribute into known roles, or falls back to invitee, assignee, member and owner.
 * getUsers merges the active users of those roles into one set. eval then gives every task the
 * same query string built from the entry and enqueues it on the blocking task processor.
 */
package core.traction.util.task.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.view.all.NotifyAboutErasedCalendarEvent;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.ViewBasedTask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Enqueues cancellation messages
 */
public class EnqueueCancellationMessageNotifications extends Tag {

    public EnqueueCancellationMessageNotifications(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        // An entry with no start date is skipped with a warning before any users are looked up, so
        // no task is queued.
        if (currentEntry.getStandardDate(Entry.STANDARD_DATE_START) == null) {
            logWarning(scope, new IllegalArgumentException(), "The entry " + currentEntry + " does not have a start date.");
            return;
        }

        Set<User_> sendToUsers = getUsers(scope, currentEntry);
        if (sendToUsers.isEmpty()) {
            return;
        }

        // The parameters depend only on the entry, so they are built once and shared by every
        // user's task.
        final String paramsStr = NotifyAboutErasedCalendarEvent.getQueryString(currentEntry);
        for (User_ user : sendToUsers) {
            ViewBasedTask task = ViewBasedTask.createViewRequestTask("notify_about_erased_calendar_event", user);
            task.setParameters(paramsStr);

            TaskProcessor.blocking().enqueue(task);
        }

    }

    private final Set<User_> getUsers(Scope scope, Entry entry) {
        // Collecting into a set merges users found under several roles, so someone who is both
        // owner and invitee gets one task.
        return getRoles(scope).stream()
                .flatMap(role -> role.getUsersForEntry(entry).getActive().stream())
                .map(User_.class::cast)
                .collect(Collectors.toSet());
    }

    private final Set<Entry.UserRole> getRoles(Scope scope) {
        Set<String> roleNames = new HashSet<>();
        NativeTypeConversion.stringToList(getAttributeValue("roles", scope), roleNames);

        // Names that getUserRole cannot resolve are dropped. If every name is unknown, the
        // fallback roles below are used.
        Set<Entry.UserRole> roles = roleNames.stream()
                .map(Entry::getUserRole)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        if (roles.isEmpty()) {
            // if no known roles were specified, fall back on all standard authored roles
            return ImmutableSet.of(
                    Entry.StandardAuthoredUserRole.INVITEE,
                    Entry.StandardAuthoredUserRole.ASSIGNEE,
                    Entry.StandardAuthoredUserRole.MEMBER,
                    Entry.StandardAuthoredUserRole.OWNER);
        }

        return roles;
    }
}
