package core.traction.util.task.tag;

import com.google.common.collect.ImmutableSet;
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
 * Enqueues cancellation messages for an entry.
 */
public class EnqueueCancellationMessageNotifications extends Tag {
    
    /** {@inheritDoc} **/
    @Override
    public void eval(Scope scope, PrintWriter out)
            throws IOException {
        
        // Does nothing but log when there is no entry in scope.
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null) {
            this.logMissingObjectWarning(scope, Entry.class);
            return;
        }
        
        // The start date is required, because the notification is about a calendar event.
        if (currentEntry.getStandardDate(Entry.STANDARD_DATE_START) == null) {
            this.logWarning(scope, new IllegalArgumentException(),
                    "The entry " + currentEntry + " does not have a start date.");
            return;
        }
        
        Set<User_> sendToUsers = this.getUsers(scope, currentEntry);
        if (sendToUsers.isEmpty()) {
            return;
        }
        
        // Built once and shared by every user's task, since it depends only on the entry.
        String paramsStr = NotifyAboutErasedCalendarEvent.getQueryString(currentEntry);
        
        ViewBasedTask task;        
        for (User_ user : sendToUsers) {
            // One task per user, each rendered as that user, so each message is produced in that
            // user's own context.
            task = ViewBasedTask.createViewRequestTask("notify_about_erased_calendar_event", user);
            task.setParameters(paramsStr);
            
            // Enqueued on the blocking processor, one task per unique user.
            TaskProcessor.blocking().enqueue(task);
        }
    }
    
    
    /**
     * Get the set of users to notify. The roles are returned using the
     * {@code getRoles} method and the active users associated with each
     * role for the entry are added to the returned set.
     * 
     * @param scope The binding scope context.
     * @param currentEntry The entry whose users are collected.
     * @return Returns a set of unique users.
     */
    private final Set<User_> getUsers(Scope scope, Entry currentEntry) {
        // A set, so a user who holds several roles on the entry is notified only once.
        Set<User_> ret = new HashSet<User_>();
        
        for (Entry.UserRole role : this.getRoles(scope)) {
            
            // Only active users are included, and each is cast to User_, so every one must be that
            // concrete type.
            role.getUsersForEntry(currentEntry).getActive()
                .stream()
                // cast to the internal user type
                .map(User_.class::cast)
                .forEach(ret::add);
        }
        
        return ret;
    }
    
    /**
     * Get a set of roles from the scope. This method reads the {@code roles}
     * attribute value. If a value is found, it is converted to a set of
     * strings, which are then processed so that roles are resolved using the
     * {@code Entry.getUserRole} method and nulls are removed. If no role 
     * string could be mapped to a {@code Entry.UserRole} implementation
     * (or the attribute was not found), the default role set is returned.
     * 
     * @param scope The binding scope context.
     * @return Returns a set of role implementations.
     */
    private final Set<Entry.UserRole> getRoles(Scope scope) {
        Set<String> roleNames = new HashSet<String>();
        // An absent or empty attribute leaves roleNames empty and falls through to the defaults.
        NativeTypeConversion.stringToList(
                this.getAttributeValue("roles", scope), roleNames);
        
        Set<Entry.UserRole> roles =
                roleNames.stream()
                    .map(Entry::getUserRole)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        
        // Used when no attribute is given and also when every name given is unrecognised.
        if (roles.isEmpty()) {
            return ImmutableSet.of(
                Entry.StandardAuthoredUserRole.INVITEE,
                Entry.StandardAuthoredUserRole.ASSIGNEE,
                Entry.StandardAuthoredUserRole.MEMBER,
                Entry.StandardAuthoredUserRole.OWNER);
        }
        
        return roles;
    }
    
}
