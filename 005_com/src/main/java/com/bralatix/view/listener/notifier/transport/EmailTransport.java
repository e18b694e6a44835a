/*
 * Builds and sends one email notification for one event and one notification profile. send wraps
 * send_, which calls setupMessage to render the configured SDL template into a Message, then sends
 * it unless skipSend says not to; a null message means there was nothing to report. setupMessage
 * fills the template scope, then branches by event source into modifyScopeAndMessageForFile or
 * modifyScopeAndMessageForEntry, which set sender, reply-to, subject and an event header. It then
 * evaluates the body, adds any calendar part and, for entries, attaches inline images and avatars
 * that the template recorded in scope globals. getNotificationProfiles separately builds automatic
 * HTML profiles, one per distinct non-preferred address of a user.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.GenericNotificationProfile;

/**
 * Transports event notifications to the user's
 * email address(es).
 */
public class EmailTransport extends EventTransport
{
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    /**
     * The name given to a header value that holds the 
     * original name of the event that triggered this
     * notification.
     */
    public static final String NOTIFICATION_EVENT_HEADER_NAME = "X-Traction-Notification-Event";


    /**
     * Server setting that chooses the From address: "author" uses the author's preferred email,
     * "serverinbox" uses the journal mailbox address, "serverfrom" uses the server default, and
     * any other non-blank value is used as the address itself. A blank result falls back to the
     * default sender.
     */
    public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS =
            "notifier_email_from_address";

    /**
     * Server setting holding a MessageFormat pattern for the From display name. Its arguments {0}
     * to {7} are the author's display name, the project's display name, the server name, the
     * journal display name, the friendly part of the default From setting, the mailbox friendly
     * name, and the author's first and last profile names. When it is absent, no display name is
     * built.
     */
    public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_FRIENDLY_NAME =
            "notifier_email_from_friendly";

    public static final String SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE =
            "notifier_email_replytarget_style";
    
    /**
     * User preference that, with the HTML format and snippets off, makes
     * postProcessScopeAndMesssageForEntry attach the inline images of every displayed entry.
     */
    public static final String USER_PROP_NAME_ATTACH_INLINE_IMAGES =
            "notifier_email_attach_inline_images";
    
    /**
     * User preference; when it is true, postProcessScopeAndMesssageForEntry returns before
     * attaching any images or avatars.
     */
    public static final String USER_PROP_NAME_SNIPPETS =
            "notifier_email_snippets";

    /**
     * User preference read twice: setupMessage seeds an empty avatar set in scope only when it is
     * true, and post-processing attaches avatars only when it is still true.
     */
    public static final String USER_PROP_NAME_SHOW_AVATARS =
            "notifier_email_show_avatars";
    
    /**
     * User preference naming the avatar size, passed to
     * ProfilePicture.DisplayType.getDisplayTypeFromName; it defaults to "tiny".
     */
    public static final String USER_PROP_NAME_AVATAR_SIZE =
            "notifier_email_avatar_size";

    /**
     * Names a property in this transport's configuration whose value is itself the name of the
     * server setting that holds the template. The lookup takes two steps, and the first step
     * defaults to "notifier_sdl".
     */
    public static final String PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING =
            "sdltemplate_setting";

    /**
     * Set in setupMessage from the raw event name before the entry branch runs, so a publish that
     * the entry branch rewrites to "post" still shows as the original event here.
     */
    public static final String VAR_EVENT = "event";

    /**
     * Used to set the global variable <code>html_title</code>, which
     * is used in the default message body.
     */
    public static final String VAR_HTML_TITLE = "html_title";

    public static final String VAR_AFFECTED_ENTRIES_LIST =
            "affected_entries_list";

    /**
     * Scope global: a string array with one reclassification id per reclassification, parallel to
     * the item and label-change arrays.
     */
    public static final String VAR_RECLASSIFIED_ENTRY_IDS =
            "reclassified_ids";
            
    /**
     * Scope global: parallel string array of item ids, where negative item ids are stored as "0".
     */
    public static final String VAR_RECLASSIFIED_ITEM_IDS =
            "reclassified_items";
            
    /**
     * Scope global: parallel string array of label change texts built by labelChangesDisplay.
     */
    public static final String VAR_LABEL_CHANGES =
            "label_changes";
            
    /**
     * Global variable that holds the entries being 
     * displayed by the notification.
     */
    public static final String VAR_DISPLAYED_ENTRIES =
            "displayedEntries";
    
    /**
     * Global variable that holds the avatar images being 
     * used by the notification.
     */
    public static final String VAR_DISPLAYED_AVATARS =
            "displayedAvatars";
    
    /**
     * Always set to "true" by setupMessage before the template runs.
     */
    public static final String VAR_CALENDAR_IS_FOR_EMAIL =
            "calendarisforemail";
            
    /**
     * Read back after the body is evaluated; when the template has set it, its text is attached as
     * a text/calendar body part.
     */
    public static final String VAR_CALENDAR_BODY =
            "calendarbody";

    /**
     * Preset to REQUEST before evaluation so a template only needs to set it to use another
     * method; a blank value after evaluation is reset to REQUEST.
     */
    public static final String VAR_CALENDAR_METHOD =
            "calendarmethod";

    public static final String VAR_CALENDAR_METHOD_DEFAULT =
            "REQUEST";
            
    // HTML-escaped comma separator
    public static final String COMMA_SEPARATED_LIST_COMMA_LITERAL = "&#x2c;";

    /**
     * Prefix placed before each removed label, while the next prefix goes before each added label.
     */
    public static final String REMOVED_LABEL_PREFIX = "-";
    public static final String ADDED_LABEL_PREFIX = "+";
    /**
     * Compared case-insensitively against edit titles, so a title that already starts with "Re:"
     * is not prefixed a second time.
     */
    public static final String THREADED_MESSAGE_SUBJECT_PREFIX = "re:";

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    /**
     * Returns true if the server is able to send outgoing email.
     */
    @Override
    public final boolean isAvailable(Context context, EventContext eventContext,
            NotificationProfile profile)
    {
        // Depends only on the server's outgoing mail state; the event and profile are not
        // consulted.
        return context.getServer().checkOutgoingEmailAvailableQ();
    }

    /**
     * Sends the specified the notifications.  The context and notification
     * profile are guaranteed to return <code>true</code> to
     * <code>isAvailable()</code> for each of their respective interfaces.
     */
    @Override
    public final void send(Context context, EventContext eventContext,
            NotificationProfile profile)
    {
        // Runtime exceptions are rethrown unchanged so callers see their real type, and only
        // checked exceptions are wrapped in TractionRuntimeException.
        try {
            send_(context, eventContext, profile);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Build, decide, send, log: the message is built before the skip decision, so a skipped send
     * still renders the template and attaches everything.
     */
    private final void send_(Context context, EventContext eventContext,
            NotificationProfile profile)
        throws JournalException, AuthenticationException, IOException,
            MessagingException
    {
        boolean skipSend;
        // ConfigurationException is thrown from methods that do not declare it, so it is unchecked
        // and passes through send without being wrapped.
        Message message = setupMessage(context, eventContext, profile);

        // Null message here indicates that
        // there was nothing to report to this user.
        if (message == null) {
            printDebugInfoNoMessage(context, eventContext, profile);
            return;
        }

        // The skip check runs only after a message exists, so an event with nothing to report is
        // logged as such and never reaches the skip logic.
        skipSend = skipSend(context, eventContext, message);
        if (Debug.event.enabled()) {
            printDebugInfo(context, eventContext, profile, skipSend);
        }

        if (!skipSend)
            message.send();

        // Logged in both outcomes; a skipped send carries the " SKIPPED" suffix.
        printSendOrSkipConfirmation(context, eventContext, profile,
                skipSend);
    }
    
    /**
     * Returns true if we should not actually <code>send()</code> the
     * notification.  This method examines properties in the
     * configuration and the context url.
     */
    protected boolean skipSend(Context context, EventContext eventContext,
            Message message)
    {
        // skipsend in either the transport configuration or the context URL suppresses sending,
        // and forcesend in the URL overrides both. For example, config skipsend=true with URL
        // forcesend=true sends, and URL skipsend=true alone skips.
        boolean skipSendConfig =
            SimpleProperties.loadBoolean(getConfiguration(), "skipsend", false);
        boolean skipSendUrl =
            SimpleProperties.loadBoolean(context.getUrl(), "skipsend", false);
        boolean forceSendUrl =
            SimpleProperties.loadBoolean(context.getUrl(), "forcesend", false);

        return ((skipSendConfig || skipSendUrl) && !forceSendUrl);
    }

    private final void printSendOrSkipConfirmation(Context context,
            EventContext eventContext, NotificationProfile profile,
            boolean skipSend)
    {
        // File events report their path and all other sources report their entry id, followed by
        // the recipient address and the user's name.
        Debug.log.println("[" + getListenerName(context) + "] " +
                eventContext.getEvent() + " event notification for " +
                (eventContext.getSourceType() == EventContext.SourceType.File ?
                        eventContext.getFileSource() : eventContext.getSource())
                + " sent to " +
                getEmailAddress(context.getUser(), profile) +
                " (" + context.getUser().getName() + ")" +
                (skipSend ? " SKIPPED" : ""));
    }

    private final void printDebugInfo(Context context,
            EventContext eventContext, NotificationProfile profile,
            boolean skipSend)
    {
        // Four message variants: a path or an entry id, each ending in " SKIPPED" or "...".
        String recipient = getEmailAddress(context.getUser(), profile);
        if (skipSend) {
            if (eventContext.getSourceType() == EventContext.SourceType.File)
                Debug.event.println("[",getListenerName(context), "] sending email notification (event="
                        , eventContext.getEvent(), "; path=", eventContext.getFileSource(),
                        "; recipient=\"", context.getUser().getName(), "\" - \"",
                        recipient, "\") SKIPPED");
            else
                Debug.event.println("[", getListenerName(context), "] sending email notification (event="
                        , eventContext.getEvent(), "; entry=", eventContext.getSource(),
                        "; recipient=\"", context.getUser().getName(), "\" - \"",
                        recipient, "\") SKIPPED");
        } else {
            if (eventContext.getSourceType() == EventContext.SourceType.File)
                Debug.event.println("[",getListenerName(context), "] sending email notification (event="
                        , eventContext.getEvent(), "; path=", eventContext.getFileSource(),
                        "; recipient=\"", context.getUser().getName(), "\" - \"", recipient, "\")...");
            else
                Debug.event.println("[",getListenerName(context), "] sending email notification (event="
                        , eventContext.getEvent(), "; entry=", eventContext.getSource(),
                        "; recipient=\"", context.getUser().getName(), "\" - \"", recipient, "\")...");
        }
    }

    private final void printDebugInfoNoMessage(Context context,
            EventContext eventContext, NotificationProfile profile)
    {
        Debug.event.println("[",getListenerName(context), "] NOT sending email notification (event="
                , eventContext.getEvent(), "; path=", eventContext.getFileSource(),
                "; recipient=\"", context.getUser().getName(), "\" - \"",
                getEmailAddress(context.getUser(), profile), 
                "\"): no message was produced, indicating there was nothing to notify the user about.");
    }

    // ------------------------------------------------------------------------
    // Protected Methods
    // ------------------------------------------------------------------------

    /**
     * Returns the email address to send notifications to.  The default
     * implementation uses the email address from the specified
     * NotificationProfile.  Subclasses can override this method to change
     * behavior.
     */
    public String getEmailAddress(com.bralatix.sdk.User user, NotificationProfile profile)
    {
        // Only the profile's "address" property is used; the user argument is ignored by this
        // implementation.
        return profile.getProperty("address");
    }

    public String getMessageFormat(Context context, NotificationProfile profile)
    {
        // Defaults to "html". The value picks the template block via getBlock, decides between an
        // HTML and a text body, and any value other than "text" allows image post-processing.
        return SimpleProperties.loadString(profile,
                "format", "html");
    }

    /**
     * Returns a display name for this profile, suitable for display (but not
     * editing).
     */
    @Override
    public String getDisplayName(Context context, NotificationProfile profile)
    {
        // A non-blank display_name wins; otherwise the profile name is shown, followed by the
        // email in parentheses when one exists. The email lookup uses the current scope's user,
        // not context.getUser().
        String displayName = profile.getProperty("display_name");
        if (!StringUtils.isBlank(displayName)) {
            return displayName;
        } else {
            String email = getEmailAddress(context.getCurrentScope()
                    .getCurrentUser(), profile);
            if (email == null) {
                return profile.getName();
            } else {
                return profile.getName() + " (" + email + ")";
            }
        }
    }

    /**
     * Validates this transport.  The given transport exists as a property on
     * one or multiple NotificationProfiles.  If there are warnings instead of
     * errors, they can be dumped to the out, and this method can return true.
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter pw)
    {
        // Nothing to validate.
        return false;
    }

    /**
     * Returns a string that should be used to determine if a
     * profile has been had a notication sent to it.
     */
    @Override
    protected String getSentId(Context context, EventContext eventContext,
            NotificationProfile profile)
    {
        // Keyed on the resolved address, so two profiles that resolve to the same address produce
        // the same sent id.
        return "email-" + getEmailAddress(context.getUser(), profile);
    }
    
    @Override 
    public Collection<? extends NotificationProfile> getNotificationProfiles(User user)
    {
        // Only non-preferred addresses become profiles here; the preferred address is excluded by
        // the helper below.
        return getNotificationProfilesForNonPreferredEmailAddresses(user);
    }
    
    protected final Collection<GenericNotificationProfile> 
    getNotificationProfilesForNonPreferredEmailAddresses(User user)
    {
        // Without a preferred email the result is empty, even if the user has other addresses on
        // file.
        String p = user.getPreferredEmail();
        if (p == null) {
            return Collections.emptyList();
        }
        Collection<GenericNotificationProfile> ret =
                new ArrayList<GenericNotificationProfile>();

        // Holds lowercase addresses already handled; the preferred address is added first so no
        // case variant of it ever becomes a profile.
        Set<String> seen = new HashSet<String>();
        String[] allAddresses =
                user.getUserPreferences().getEmailAddresses();
        
        // Do a pass to populate seenDomains, duplicateDomains
        Set<String> seenDomains = new HashSet<String>();
        // First pass: a domain that appears on two or more distinct addresses, counting the
        // preferred one, goes into duplicateDomains, and these addresses are later named by full
        // address instead of by domain.
        Set<String> duplicateDomains = new HashSet<String>();
        p = p.toLowerCase();
        seen.add(p);
        CollectionsUtil.addIfNotNull(StringUtils.defaultIfEmpty(MailUtil.getDomain(p), null), seenDomains);
        for (String addr : allAddresses) {
            // Addresses are compared in lowercase, like the preferred address, so any case variant
            // of it is excluded.
            if (addr != null && !seen.contains(addr.toLowerCase())) {
                seen.add(addr.toLowerCase());
                String domain = MailUtil.getDomain(addr);
                // Addresses with no domain are left out of the domain counting.
                if (!domain.isEmpty()) {
                    domain = domain.toLowerCase();
                    if (seenDomains.contains(domain)) {
                        duplicateDomains.add(domain);
                    } else {
                        seenDomains.add(domain);
                    }
                }
            }
        }
        
        // Do a pass to generate names
        seen.clear();
        // The seen set is rebuilt the same way as in the first pass, so the second pass visits
        // exactly the same distinct addresses in the same order.
        seen.add(p.toLowerCase());
        for (String addr : allAddresses) {
            if (addr != null && !seen.contains(addr.toLowerCase())) {
                seen.add(addr.toLowerCase());
                String domain = MailUtil.getDomain(addr);
                final String name;
                if (duplicateDomains.contains(domain.toLowerCase())) {
                    name = addr;
                } else {
                    name = domain;
                }
                // Each profile is built from an anonymous property source carrying the user id,
                // the address as given and the chosen name.
                ret.add(getDefaultGenericNotificationProfileFromProperties(getPropertiesForNonPreferredAddress(user.getId(), addr, name), user));
            }
        }
        
        return ret;
    }
    
    protected final GetProperty2 getPropertiesForNonPreferredAddress(
            final int userId, final String address, final String name) {
        // Property source for an automatic profile: the display name and the edit name both equal
        // the chosen name, the type is this transport's own name, and the format is fixed to
        // "html".
        return new GenericNotificationProfileGetProperty2() {
            @Override
            protected final int getUserId() {
                return userId;
            }
            @Override
            protected final String getName() {
                return name;
            }
            @Override
            public final String getDisplayName() {
                return getName();
            }
            
            @Override
            public final String getDisplayNameForEdit() {
                        return getDisplayName();
            }
            @Override
            protected final String getType() {
                return EmailTransport.this.getName();
            }
            @Override
            protected final String getAddress() {
                return address;
            }
            @Override
            protected final String getMessageFormat() { 
                return "html";
            }
            @Override
            protected final boolean isAutomatic() { return true; }
        };
    }

    /**
     * Looks up the current id in the entry's edit history and, when it has a predecessor, exposes
     * the previous version as A and the current one as B. For example, with history [x1, x2, x3]
     * and current x3, A=x2 and B=x3. If the current id is first or absent, neither global is set.
     */
    public static final void modifyScopeForEdit(Scope scope, Entry entry)
    {
        // Find the old edit ID.
        TractionId history[] = entry.getEditHistory();

        TractionId oldId = null;
        TractionId currentId = entry.getTractionId();
        // The loop does not stop at a match, so if the current id appeared more than once, the
        // predecessor of the last occurrence would be used.
        for (int i = 0; i < history.length; i++) {
            if (history[i].equals(currentId) && i > 0) {
                oldId = history[i - 1];
            }
        }

        // Set globals if possible.
        if (oldId != null) {
            scope.setGlobalVariable("A", oldId);
            scope.setGlobalVariable("B", currentId);
        }
    }

    /**
     * Fills three parallel arrays sized by the iterator's count, one slot per reclassification,
     * through appendReclassification.
     */
    public static final void modifyScopeForReclassify(Context context,
            Scope scope, Entry entry)
    {
        // Collect the reclassifications made by this entry.
        ReclassificationIterator recats = entry.getReferences()
                .getReclassifications(2);

        StringBuilder reclassified_id_list = new StringBuilder();
        String reclassified_entries[] = new String[recats.size()];
        String reclassified_items[] = new String[recats.size()];
        String label_changes[] = new String[recats.size()];

        // When debugging is on, this loop consumes the iterator, so it has to be reset before the
        // real pass below.
        if (Debug.event.enabled()) {
            while (recats.hasNext()) {
                Reclassification cur = recats.nextReclassification();
                Debug.event.println(cur);

                // Print added labels
                Debug.event.println(" adds: ");
                LabelName[] adds = cur.getAdded();
                for (int i = 0; i < adds.length; i++) {
                    Debug.event.println("  ", adds[i]);
                }

                // Print removed labels
                Debug.event.println(" rems: ");
                LabelName[] rems = cur.getRemoved();
                for (int i = 0; i < rems.length; i++) {
                    Debug.event.println("  ", rems[i]);
                }
            }
            // Rewinds the iterator so the collection pass starts again at the first
            // reclassification.
            recats.reset();
        }

        int index = 0;
        // The first reclassification is taken outside the loop so that ", " is appended only
        // between ids in the joined list.
        Reclassification recat = recats.nextReclassification();
        appendReclassification(recat, index, reclassified_id_list,
                reclassified_entries, reclassified_items, label_changes, 
                context.getDefaultJournalRequest());
        while (recats.hasNext()) {
            recat = recats.nextReclassification();
            index++;
            reclassified_id_list.append(", ");
            appendReclassification(recat, index, reclassified_id_list,
                    reclassified_entries, reclassified_items, label_changes,
                    context.getDefaultJournalRequest());
        }

        // The three arrays become template globals under their VAR_ names.
        scope.setGlobalVariable(VAR_RECLASSIFIED_ENTRY_IDS,
                reclassified_entries);
        scope.setGlobalVariable(VAR_RECLASSIFIED_ITEM_IDS,
                reclassified_items);
        scope.setGlobalVariable(VAR_LABEL_CHANGES,
                label_changes);
    }

    protected static void appendReclassification(Reclassification recat,
            int index, StringBuilder list, String entries[], String items[],
            String changes[], CJournalRequest jreq)
    {
        // Guards against an index beyond the arrays' size; the reclassification is logged and
        // dropped instead of throwing.
        if (index >= entries.length) {
            Debug.event.println("[EmailNotifier] Tried to add an appendReclassification with not enough space in the arrays.");
            return;
        }
        list.append(recat.getTractionId().toString());
        entries[index] = recat.getTractionId().toString();

        int itemid = recat.getTractionId().getId();
        if (itemid < 0) {
            // Negative item ids are reported as zero.
            itemid = 0;
        }
        items[index] = String.valueOf(itemid);

        LabelName[] removedlabels = recat.getRemoved();
        LabelName[] addedlabels = recat.getAdded();
        StringBuilder currentchanges = new StringBuilder();
        // The removed and added parts are joined with "; " only when both are present. For
        // example, one removed label and two added ones give "-a&#x2c; +b&#x2c; +c".
        if(removedlabels.length != 0){
            currentchanges.append(labelChangesDisplay(REMOVED_LABEL_PREFIX, COMMA_SEPARATED_LIST_COMMA_LITERAL + " ", removedlabels, jreq));
            if(addedlabels.length != 0) currentchanges.append("; ");
        }
        if(addedlabels.length != 0){
            currentchanges.append(labelChangesDisplay(ADDED_LABEL_PREFIX, COMMA_SEPARATED_LIST_COMMA_LITERAL + " ", addedlabels, jreq));
        }
        changes[index] = currentchanges.toString();
    }
    
    /**
     * Prefixes every label, not just the first. For example, three labels give "+x&#x2c; +y&#x2c;
     * +z". An empty array gives an empty string.
     */
    protected static String labelChangesDisplay(String changeprefix, String divider, LabelName[] labels, CJournalRequest jreq)
    {
        StringBuilder rv = new StringBuilder();
        if(labels.length != 0){
            rv.append(changeprefix);
            rv.append(labels[0].getDisplayName(jreq));
            for(int i = 1; i < labels.length; i++){
                rv.append(divider);
                rv.append(changeprefix);
                rv.append(labels[i].getDisplayName(jreq));
            }
        }
        return rv.toString();
    }

    /**
     * Returns null when the source-specific step reports nothing to notify. Otherwise the returned
     * message has a recipient, sender, subject, body and any attachments set.
     */
    protected Message setupMessage(Context context,
            EventContext eventContext, NotificationProfile profile)
        throws JournalException, AuthenticationException, IOException
    {
        // SDL Params
        String sdltemplate = getMessageBodyTemplate(context);
        // The raw event name is captured here and later published to the template unchanged.
        String event = eventContext.getEvent();

        // check the template
        if (sdltemplate == null) {
            // A missing template setting is a configuration error rather than an empty message.
            throw new ConfigurationException("["
                    + getListenerName(context)
                    + "] Configuration Error: can't determine which SDL template to use.");
        }

        Debug.event.println("[",getListenerName(context),"] Using SDL template ", sdltemplate);

        // sdl setup
        SdlFactory sdl = context.getSdlFactory();
        // The template name comes from the server setting chosen by getMessageBodyTemplate; an
        // unknown name also raises a ConfigurationException.
        CompiledTemplate template = sdl.createTemplate(sdltemplate);
        if (template == null) {
            throw new ConfigurationException("Configuration Error: Configuration Error: the SDL template "
                    + sdltemplate + " cannot be found.");
        }
        String messageFormat = getMessageFormat(context, profile);
        // The message format names the template block to render, so a profile with format "text"
        // renders a different block than an HTML one.
        Tag bodyBlock = template.getBlock(sdl, messageFormat);
        Scope scope = sdl.createScope(template, context, bodyBlock);

        // Message (user has to report that they can't send email)
        Message message;
        try {
            // Authentication and mail configuration failures are both turned into
            // ConfigurationException, with the user's name or the original message.
            message = context.getSdkFactory().createSmtpMessage(context);
        } catch (AuthenticationException ae) {
            throw new ConfigurationException("Configuration Error: The user \""
                    + context.getUser() + "\" being used to run this "
                    + "listener does not have permission to send mail.");
        } catch (MailConfigurationException mce) {
            throw new ConfigurationException("Configuration Error: "
                    + mce.getMessage());
        }

        // type-specific processing
        EventContext.SourceType sourceType = eventContext.getSourceType();

        // base setup
        scope.setVariable("sourceType", sourceType.getName());
        // Base globals are set before the source-specific step so that step and the template can
        // read or overwrite them.
        scope.setGlobalVariable(VAR_EVENT, event);
        scope.setVariable("notifier-state", eventContext.getState());
        scope.setGlobalVariable(VAR_CALENDAR_METHOD, 
                                VAR_CALENDAR_METHOD_DEFAULT);
        scope.setGlobalVariable(VAR_CALENDAR_IS_FOR_EMAIL, "true");
        // The avatar set is seeded empty only when the user shows avatars; the template adds user
        // ids to it and post-processing attaches their pictures.
        if (SimpleProperties.loadBoolean(context.getUser().getUserPreferences().getProperties(context), 
                USER_PROP_NAME_SHOW_AVATARS)) {
            scope.setGlobalVariable(VAR_DISPLAYED_AVATARS, new HashSet<String>());
        }

        // filter and populate by source
        switch (sourceType) {
        // File events take the file branch and every other source type takes the entry branch;
        // either can end the build by returning false.
        case File:
            // modify message and scope if necessary
            if (!modifyScopeAndMessageForFile(context, eventContext, profile,
                    scope, message)) {
                return null;
            }
            break;
        default:
            // modify message and scope if necessary
            if (!modifyScopeAndMessageForEntry(context, eventContext, profile,
                    scope, message)) {
                return null;
            }
        }

        // The recipient is checked after the source step, so an event with nothing to report
        // returns null before a missing address can raise an error.
        UserPreferences up = context.getUser().getUserPreferences();
        // Defaults
        String recipient = getEmailAddress(context.getUser(), profile);
        // A null or whitespace-only address raises ConfigurationException instead of producing a
        // message with no recipient.
        if ((recipient == null) || (recipient.trim().equals(""))) {
            throw new ConfigurationException(
                    "Configuration Error: Cannot notify "
                            + context.getUser().getName()
                            + " of "
                            + event
                            + " event ("
                            + context.getUrl().getEntry().toString()
                            + ") because no email address is associated with this notification profile.");
        }
        // The user's full name becomes the display name, encoded by MailUtil.
        recipient = MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(
                recipient, up.getFullName());

        // Send the message
        try {
            // An invalid address becomes a ConfigurationException that quotes the rejected
            // address.
            message.addRecipient(recipient, 1);
        } catch (AddressException ae) {
            throw new ConfigurationException(
                    "The preferred email address for user "
                            + context.getUser().getName()
                            + " (\"" + ae.getAddress()
                            + "\") does not appear to be valid.", ae);
        }

        // Process the template
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The body is rendered only after sender, subject and recipient are set, and the output
        // bytes are decoded with the internal encoding.
        bodyBlock.eval(scope, context.getSdkFactory().createOutputStream(baos));
        String bodyStr = baos.toString(Encoding.getInternalEncoding());
        // Only the exact value "html" gives an HTML body; any other format is sent as plain text.
        if ("html".equals(messageFormat)) {
            message.setBodyHtml(bodyStr);
        } else {
            message.setBodyText(bodyStr);
        }
        
        // see if we have a calendar invite
        String calendarBody = (String)scope.getGlobalVariable(VAR_CALENDAR_BODY);          
        // Both values may have been set by the template during evaluation, so they are read only
        // after eval.
        String calendarMethod = (String)scope.getGlobalVariable(VAR_CALENDAR_METHOD);          
        // The part's content type is built as "text/calendar; method=<method>; charset=<internal
        // encoding>", using quoted-printable transfer encoding and a calendar content class
        // header.
        if (calendarBody != null) {
            if (StringUtils.isBlank(calendarMethod)) {
                // If the template didn't specify a method, use REQUEST
                Debug.logWarning("EmailTransport: calendar method not specified. Defaulting to " + VAR_CALENDAR_METHOD_DEFAULT);
                calendarMethod = VAR_CALENDAR_METHOD_DEFAULT;
            }
            Map<String,String> headers = new HashMap<String,String>();
            headers.put("Content-Transfer-Encoding", "quoted-printable");
            headers.put("Content-Class", "urn:content-classes:calendarmessage");
            message.addBodyPart("text/calendar; method=" + 
                                calendarMethod + 
                                "; charset=" + 
                                Encoding.getInternalEncoding(),
                                calendarBody, 
                                headers);           
        }

        // Dump the content if necessary.
        if (Debug.event.enabled()) {
            // With event debugging on, the rendered body is also written to the context's output
            // stream.
            context.getOutputStream().print(bodyStr);
        }

        // make any post-template processing mods to the message (usually to include inline images)
        switch (sourceType) {
        // Post-processing runs after evaluation because it reads the entry and avatar collections
        // that the template filled in scope.
        case File:
            // no post-processing for files
            break;
        default:
            postProcessScopeAndMesssageForEntry(context, eventContext, profile, scope, message);
        }
        
        // Return the mail message
        return message;
    }

    protected final String getListenerName(Context context) {
        // Log prefix made of the view assembly's configuration name, a hyphen, and this
        // transport's configuration name.
        return (context.getViewAssembly().getConfiguration().getName() + "-" + getConfiguration().getName());
    }

    protected String getMessageBodyTemplate(Context context)
    {
        // First reads which server setting to use from this transport's configuration, then reads
        // the template name from that server setting, which may be null.
        String templatePropName = SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_MESSAGE_BODY_SDL_TEMPLATE_SETTING, "notifier_sdl");

        return SimpleProperties.loadString(context.getServer().getSettings(),
                templatePropName, null);
    }

    /**
     * Chooses the entry to show (scopeEntry), may rewrite the event name, and fills scope, sender,
     * reply-to, subject and header. Returns false only for a reclassify with no reclassifications.
     */
    protected boolean modifyScopeAndMessageForEntry(Context context,
            EventContext eventContext, NotificationProfile profile,
            Scope scope, Message message)
        throws JournalException, AuthenticationException, IOException
    {
        String event = eventContext.getEvent();
        TractionId id = eventContext.getSource();
        // entry is always the event source; later steps use it for edit history, reclassification
        // arrays and the header id, while display uses scopeEntry.
        Entry entry = context.getJournal().getEntry(id,
                context.getDefaultJournalRequest());
        Entry scopeEntry = entry;

        // If it was an edit, we need to load the edited version
        // instead of the old one, for all subsequent operations.
        if (event.equals("edit")) {
            // An edit event's source is the old version, so the updated version is loaded for
            // display and subject.
            scopeEntry = context.getJournal().getEntry(
                    entry.getEntryUpdated(),
                    context.getDefaultJournalRequest());
        }
        else if (event.equals("publish")) {
            // Only the first "publishes" reference is taken as the published target.
            ReferenceIterator refIter = entry.getReferences()
                    .getReferences("publishes", 2);
            Reference ref = refIter.nextReference();

            TractionId targetPublished = ref.getTractionId();
            TractionId currentPublishedId = targetPublished
                    .getCurrentPublishedId(context);

            // When the target is the current published version, it is reloaded with draft preview
            // off and the event becomes "post", so subject, reply-to and sender follow post rules.
            // A lookup failure is logged and the event stays "publish".
            if (targetPublished.equals(currentPublishedId)) {
                JournalRequest pubJreq = context.getDefaultJournalRequest()
                        .copy();
                pubJreq.setDraftPreviewMode(false);
                try {
                    scopeEntry = context.getJournal().getEntry(
                            targetPublished.getOriginal(), pubJreq);
                    event = "post";
                } catch (AuthenticationException ae) {
                    Debug.logWarning(Debug.event, ae,
                            "Failed to find published version of article just published");
                } catch (JournalException je) {
                    Debug.logWarning(Debug.event, je,
                            "Failed to find published version of article just published");
                }
            }
        }

        // Reclassify events for entries that result in no visible tags should not be processed
        if ( event.equals("reclassify") )
        {
            ReclassificationIterator recats = scopeEntry.getReferences().getReclassifications(2);
            // A reclassify whose shown entry lists no reclassifications produces no email;
            // setupMessage then returns null.
            if ( recats.size() == 0 ) {
                Debug.event.println("[", getListenerName(context), "] Skipping ", event, " notification for entry ", id.toString(),
                    " because no labels were applied by this entry that are visible to the user");
                return false;
            }
        }

        // we need to set the context because there are times when the filings
        // are saved in the context that need to be re-set
        context.getCurrentScope().setCurrentEntry(scopeEntry);
        // The entry is set on both the listener's context scope and the template scope.
        scope.setCurrentEntry(scopeEntry);

        // modify scope according to event type
        if (event.equals("edit")) {
            // Edit and reclassify scope data are built from the source entry, not the reloaded
            // scopeEntry.
            modifyScopeForEdit(scope, entry);
        }
        if (event.equals("reclassify")) {
            modifyScopeForReclassify(context, scope, entry);

        }

        // Sender address and friendly name both resolve the author from the source id and
        // scopeEntry; see getTargetAuthor.
        String sender = getSenderAddress(context, id, event, scopeEntry);
        String friendlySenderName = getSenderFriendlyName(context, id, event, scopeEntry);
        setSender(message, sender, friendlySenderName);

        // Reply-to is set only for these events; a publish rewritten to "post" also qualifies.
        if (event.equals("post")
                || event.equals("edit")
                || event.equals("reclassify"))
        {
            setReplyTo(event, scopeEntry, message, context);
        }

        String subject = getSubjectForEntry(context, event, scopeEntry);
        // The HTML title is taken before the reply-target suffix, so under the "subject" style
        // only the mail subject gets the " @id" suffix.
        scope.setGlobalVariable(VAR_HTML_TITLE, subject);
        subject = getModifiedSubjectForTargetId(subject, event, scopeEntry, context);
        setSubject(message, subject);

        try {
            // Header value is the final event name and the source entry id, for example "post
            // <id>" after a publish rewrite. A failure only logs a warning.
            message.setHeader(NOTIFICATION_EVENT_HEADER_NAME,
                    event + " " + entry.getTractionId());
        } catch (MessagingException me) {
            Debug.logWarning(Debug.event, me,
                    "Failed to set X-Traction-Notification-Event header");
        }

        return true;
    }

    /**
     * Post-like events use the plain title, reclassify may thread onto its single target, edit
     * threads onto itself, and any other event uses a localized subject.
     */
    public static final String getSubjectForEntry(Context context,
            String event, Entry scopeEntry)
    {
        if (event.equals("post")
                || event.equals("publish")
                || event.equals("unpublish")
                || event.equals("lock")
                || event.equals("unlock")
                || event.equals("hide")
                || event.equals("show"))
        {
            return scopeEntry.getTitleText();
        }
        else if (event.equals("reclassify")) {
            // Entries of type 3 keep their own title for reclassify events.
            if (scopeEntry.getEntryType() == 3) {
                return scopeEntry.getTitleText();
            }

            ReclassificationIterator recats = scopeEntry.getReferences()
                    .getReclassifications(2);

            // With exactly one reclassification the subject becomes "re: " plus the target's
            // title; if the target cannot be loaded, the entry's own title is used.
            if (recats.size() == 1) {
                TractionId targetId = recats.nextReclassification()
                        .getTractionId();

                try {
                    Entry targetEntry = context.getJournal().getEntry(targetId,
                            context.getDefaultJournalRequest());
                    return THREADED_MESSAGE_SUBJECT_PREFIX + " " + targetEntry.getTitleText();
                } catch (Exception e) {
                    Debug.logWarning(Debug.event, e, "Unable to load "
                            + targetId + " (target of tag change operation)");
                }
            }

            return scopeEntry.getTitleText();
        }
        else if (event.equals("edit")) {
            String titleText = scopeEntry.getTitleText();
            // For example, "Plan" becomes "re: Plan", while "Re: Plan" is returned as is.
            if (titleText.toLowerCase().startsWith(THREADED_MESSAGE_SUBJECT_PREFIX)) {
                return titleText;
            }
            else {
                return THREADED_MESSAGE_SUBJECT_PREFIX + " " + titleText;
            }
        }
        else {
            // The i18n key is built from the event name, for example
            // "email_notification_<event>_event_message_subject", with the entry id and title as
            // its two arguments.
            return i18n.core("email_notification_" + event + "_event_message_subject",
                    new String[] { scopeEntry.getTractionId().toString(),
                    scopeEntry.getTitleText() });
        }
    }

    /**
     * Sets path, current file, sender and subject for a file event, and always returns true.
     */
    protected boolean modifyScopeAndMessageForFile(Context context,
            EventContext eventContext, NotificationProfile profile,
            Scope scope, Message message)
        throws AuthenticationException
    {
        String event = eventContext.getEvent();
        String filePath = eventContext.getFileSource();
        File scopeFile;

        // A deleted file cannot be loaded, so scopeFile stays null, and the author and project
        // come from the URL userid and the default journal request instead.
        if ("file_delete".equals(event)) {
            scopeFile = null;
        }
        else {
            scopeFile = context.getJournal().getFile(filePath,
                    context.getDefaultJournalRequest());
        }

        // The path is set even for deletes, since no file object exists then.
        scope.setVariable("path", filePath);
        if (scopeFile != null) {
            scope.setCurrentFile(scopeFile);
            // we need to set the context because there are times when the
            // filings are saved in the context that need to be re-set
            context.getCurrentScope().setCurrentFile(scopeFile);
        }

        String sender = getSenderAddress(context, event, scopeFile, filePath);
        String friendlySenderName = getSenderFriendlyName(context, event, scopeFile, filePath);
        setSender(message, sender, friendlySenderName);
    
        // Subject.
        String subject;
        // Edit and create subjects use the file's last modifier; delete uses the user named by the
        // URL's userid.
        if ("file_edit".equals(event)) {
            User author = scopeFile.getLastModifiedBy();

            subject = i18n.core(
                    "email_notification_file_edit_event_message_subject",
                    new String[] { author.getDisplayName(), filePath });
        }
        else if ("file_delete".equals(event)) {
            User author = context.getSdkFactory().createUser(
                    SimpleProperties.loadInt(context.getUrl(), "userid"));

            subject = i18n.core(
                    "email_notification_file_delete_event_message_subject",
                    new String[] { author.getDisplayName(), filePath });
        }
        else {
            User author = scopeFile.getLastModifiedBy();
            subject = i18n.core(
                    "email_notification_file_create_event_message_subject",
                    new String[] { author.getDisplayName(), filePath });
        }
        scope.setGlobalVariable(VAR_HTML_TITLE, subject);

        setSubject(message, subject);

        // A failure to set the event header is ignored; the message is still sent.
        try {
            message.setHeader(NOTIFICATION_EVENT_HEADER_NAME,
                    event + " " + filePath);
        } catch (MessagingException me) {
            // Failure to set this event is non-fatal.
        }
        
        return true;
    }

    /**
     * Set the subject, encoding the string if necessary.
     */
    public final static void setSubject(Message message, String subject)
    {
        try {
            // Encodes the subject for a MIME header with UTF-8; if encoding fails, the raw subject
            // is set instead.
            subject = MimeUtility.encodeText(subject, "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
            Debug.logWarning(Debug.event, e, "MimeUtility.encodeText failed.");
        }
        message.setSubject(subject);
    }

    protected void setSender(Message message, String sender, String senderDisplayName)
    {
        // The display name is merged into the address before addFrom; an invalid result raises
        // ConfigurationException that quotes the rejected address.
        sender = MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(sender, senderDisplayName);
        try {
            message.addFrom(sender);
        } catch (AddressException ae) {
            throw new ConfigurationException(
                    "Configuration Error: Sender email address (\""
                            + ae.getAddress() + "\") is invalid.\n"
                            + "Original Message:  " + ae.getMessage());
        }
    }

    protected void setReplyTo(String event, Entry scopeEntry, Message message,
            Context context)
    {
        // Nothing is added unless the journal has a mailbox address and the mailbox is enabled.
        JournalProperties jProps = context.getJournal().getJournalProperties();
        String replyTo = jProps.getMailboxAddress();
        if (replyTo == null || !jProps.getMailboxEnabled()) {
            return;
        }

        // All good, add Reply-to field.
        replyTo = getModifiedReplyToForTargetId(replyTo, event, scopeEntry, context);
        // An invalid reply-to address is only logged, so the message still goes out without a
        // Reply-To.
        try {
            replyTo = MailUtil.getFriendlyNameWithSafelyEncodedDisplayName(
                            replyTo, jProps.getMailboxFriendlyName());
            message.addReplyTo(replyTo);
        } catch (AddressException ae) {
            Debug.logError(ae,
                    "Failed to set the reply-to address for this notification message");
        }
    }

    public final static String getModifiedReplyToForTargetId(String replyTo,
            String event, Entry scopeEntry, Context context)
    {
        String replytostyle = SimpleProperties.loadString(
                context.getServer().getSettings(),
                SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE,
                "replyto");
        if (!"replyto".equals(replytostyle)) {
            return replyTo;
        }

        // Post and edit target the entry's original id; reclassify targets its sole
        // reclassification only when there is exactly one, otherwise the mailbox is left
        // unchanged.
        if (event.equals("post") || event.equals("edit")) {
            return getModifiedReplyToForTargetId(replyTo, scopeEntry.getOriginalId());
        } else if (event.equals("reclassify")) {
            ReclassificationIterator recats = scopeEntry.getReferences()
                    .getReclassifications(2);
            if (recats.size() == 1) {
                return getModifiedReplyToForTargetId(replyTo, recats.nextReclassification()
                        .getTractionId());
            }
        }

        return replyTo;
    }

    private final static String getModifiedReplyToForTargetId(String replyTo,
            TractionId targetId)
    {
        // Drop the item, keeping the project and entry.
        targetId = targetId.removeItem();

        // If possible, get an ASCII string for the id. If not, use the FQID string.
        String idStr = getAsciiIdStr(targetId);

        // "+" and the id string go before the first "@", so the local part gains a +suffix; an
        // address with no "@" simply has "+id" appended.
        if (replyTo.indexOf("@") == -1) {
            // No "@" in the address: just append the id.
            return replyTo + "+" + idStr;
        } else {
            return replyTo.replaceFirst("@", "+" + idStr + "@");
        }
    }

    private final static String getAsciiIdStr(TractionId targetId)
    {
        // If any character of the project name is outside basic Latin, the numeric FQID is used
        // instead of the readable id string.
        String projName = targetId.getProject().getName();
        for (char c : projName.toCharArray()) {
            if (!i18n.isBasicLatin(c)) {
                return String.valueOf(targetId.getFqid());
            }
        }

        return targetId.toString();
    }

    public final static String getModifiedSubjectForTargetId(String subject,
            String event, Entry scopeEntry, Context context)
    {
        String replytostyle = SimpleProperties.loadString(
                context.getServer().getSettings(),
                SERVER_PROP_NAME_NOTIFIER_EMAIL_REPLYTARGET_STYLE,
                "replyto");
        if (!"subject".equals(replytostyle)) {
            return subject;
        }

        // For example, subject "Plan" becomes "Plan @<original id>" for a post or an edit.
        if (event.equals("post") || event.equals("edit")) {
            return subject + " @" + scopeEntry.getOriginalId().toString();
        } else if (event.equals("reclassify")) {
            ReclassificationIterator recats = scopeEntry.getReferences()
                    .getReclassifications(2);
            if (recats.size() == 1) {
                TractionId targetId = recats.nextReclassification()
                        .getTractionId();
                return subject + " @" + targetId.toString();
            }
        }

        return subject;
    }

    protected String getSenderAddress(Context context, TractionId id, String event, Entry entry)
            throws ConfigurationException
    {
        // Resolves the author, applies the server From setting with the default as fallback, and
        // throws through testForDefault if the result is still blank.
        return testForDefault(getServerConfiguredSenderAddress(context, event,
                getTargetAuthor(context, id, event, entry),
                getDefaultSenderAddress(context)));
    }

    public final static String getServerConfiguredSenderAddress(
            Context context, String event, com.bralatix.sdk.User author,
            String defaultSenderAddress)
    {
        GetProperty serverProps = context.getServer().getSettings();

        String sender = SimpleProperties.loadString(serverProps,
                SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS);
    
        String ret = null;
        // The author's preferred email is used when the setting is "author"; a blank preferred
        // email falls through to the default below.
        if ("author".equals(sender)) {
            ret = author.getUserPreferences().getPreferredEmail();
        }
        else if ("serverinbox".equals(sender)) {
            ret = context.getJournal().getJournalProperties()
                    .getMailboxAddress();
        }
        else if ("serverfrom".equals(sender)) {
            // leave null so the default below is used
        }
        else {
            ret = sender;
        }

        // The default may itself be blank; callers check the result with testForDefault.
        if (ret == null || ret.trim().length() == 0) {
            ret = defaultSenderAddress;
        }
        
        return ret;
    }

    /**
     * Overridable hook; the default reads the server's default From setting.
     */
    protected String getDefaultSenderAddress(Context context) {
        return getDefaultSenderAddressFromServerFromSetting(context);
    }

    public final static String getDefaultSenderAddressFromServerFromSetting(Context context) {
        // The server's default From setting may include a friendly name, so only the raw address
        // part is kept.
        return MailUtil.getRawAddressFromFriendlyEncoding(
                context.getServer().getSettings()
                .getDefaultEmailFrom());
    }

    public final static User getTargetAuthor(Context context, TractionId id, String event, Entry entry)
    {
        // For edits the update author is read from the exact source version; any exception falls
        // back to the given entry's update author. Other events use the entry's author.
        if ("edit".equals(event)) {
            try {
                return context.getJournal().getExactEntry(id,
                        context.getDefaultJournalRequest())
                        .getUpdateAuthor();
            } catch (Exception e) {
                return entry.getUpdateAuthor();
            }
        } else {
            return entry.getAuthor();
        }

    }

    protected String getSenderFriendlyName(Context context, TractionId id, 
            String event, Entry entry)
    {
        // The project comes from the entry's own id.
        return getSenderFriendlyName(context, getTargetAuthor(context, id, event, entry),
                entry.getTractionId().getProject());
    }

    public final static String getSenderFriendlyName(Context context, 
            com.bralatix.sdk.User author, Project project)
    {
        ServerSettings serverProps = context.getServer().getSettings();

        // get the pattern
        String friendlyNamePattern =
                SimpleProperties.loadString(serverProps,
                        SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_FRIENDLY_NAME);
        // Without a pattern no display name is built, and setSender receives null as the display
        // name.
        if (friendlyNamePattern == null) {
            return null;
        }

        // load the properties
        JournalProperties jProps = context.getJournal().getJournalProperties();
        GetProperty props = author.getUserPreferences().getProperties(
                context);
        // Profile first and last names may be null; they are still passed as arguments {6} and
        // {7}.
        String first = SimpleProperties.loadString(props, "profile_firstname");
        String last = SimpleProperties.loadString(props, "profile_lastname");
    
        // do the substitution
        return MessageFormat.format(friendlyNamePattern,
                author.getDisplayName(), project.getDisplayName(),
                serverProps.getServerName(),
                jProps.getDisplayName(),
                MailUtil.getFriendlyNameFromFriendlyEncoding(        // defaultEmailFrom
                        serverProps.getDefaultEmailFrom()),
                jProps.getMailboxFriendlyName(),                    // inboxFrom
                first, last);
    }

    protected String getSenderAddress(Context context, String event,
            File scopeFile, String filePath)
        throws ConfigurationException
    {
        // Unlike the entry variant, this path runs testForDefault twice, once inside the helper
        // and once here.
        return testForDefault(getServerConfiguredSenderAddress(context, event, scopeFile,
            filePath, getDefaultSenderAddress(context)));
    }

    public final static String getServerConfiguredSenderAddress(
            Context context, String event, File scopeFile, String filePath,
            String defaultSenderAddress)
    {
        GetProperty serverProps = context.getServer().getSettings();

        String sender = SimpleProperties.loadString(serverProps,
                SERVER_PROP_NAME_NOTIFIER_EMAIL_FROM_ADDRESS);

        String ret = null;
        // Author resolution mirrors modifyScopeAndMessageForFile: the last modifier for edits and
        // creates, and the URL's userid for deletes.
        if ("author".equals(sender)) {
            User author;
            if ("file_edit".equals(event)) {
                author = scopeFile.getLastModifiedBy();
            } else if ("file_delete".equals(event)) {
                author = context.getSdkFactory().createUser(
                        SimpleProperties.loadInt(context.getUrl(), "userid"));
            } else {
                author = scopeFile.getLastModifiedBy();
            }

            ret = author.getUserPreferences().getPreferredEmail();
        } else if ("serverinbox".equals(sender)) {
            ret = context.getJournal().getJournalProperties()
                    .getMailboxAddress();
        } else if ("serverfrom".equals(sender)) {
            // leave null so the default below is used
        } else {
            ret = sender;
        }

        if (ret == null || ret.trim().length() == 0) {
            ret = defaultSenderAddress;
        }

        // A blank result throws ConfigurationException here rather than returning.
        return testForDefault(ret);
    }

    protected String getSenderFriendlyName(Context context, String event,
            File scopeFile, String filePath)
    {
        User author;
        if ("file_edit".equals(event)) {
            author = scopeFile.getLastModifiedBy();
        } else if ("file_delete".equals(event)) {
            author = context.getSdkFactory().createUser(
                    SimpleProperties.loadInt(context.getUrl(), "userid"));
        } else {
            author = scopeFile.getLastModifiedBy();
        }

        // A deleted file has no loaded object, so its project comes from the default journal
        // request.
        Project project;
        if ("file_delete".equals(event)) {
            project = context.getDefaultJournalRequest().getProject();
        } else {
            project = scopeFile.getProject();
        }

        return getSenderFriendlyName(context,  author, project);
    }

    public final static String testForDefault(String address)
            throws ConfigurationException
    {
        // Null, empty or whitespace-only addresses raise ConfigurationException; any other value
        // is returned unchanged.
        if (address == null || "".equals(address.trim())) {
            throw new ConfigurationException("Configuration Error: Could not determine the address "
                    + "to use for the From field for the email transport.");
        }

        return address;
    }

    /**
     * Attaches inline images and avatars after the body is rendered. It stops early for the "text"
     * format, for users with snippets on, or for users without inline image attachment.
     */
    protected void postProcessScopeAndMesssageForEntry(Context context,
            EventContext eventContext, NotificationProfile profile,
            Scope scope, Message message)
    {
        // only for html
        if ("text".equals(getMessageFormat(context, profile)))
            return;
        
        // only for non-snippets
        GetProperty userPrefs = context.getUser().getUserPreferences().getProperties(
                context);
        // Snippets are checked before the inline image preference, so snippets on disables both
        // images and avatars.
        if (SimpleProperties.loadBoolean(userPrefs, USER_PROP_NAME_SNIPPETS))
            return;

        // only if we do attachments
        if (!SimpleProperties.loadBoolean(userPrefs, USER_PROP_NAME_ATTACH_INLINE_IMAGES))
            return;
        
        // need to have entries to look at
        Object getSet = scope.getGlobalVariable(VAR_DISPLAYED_ENTRIES);
        // The template records the shown entries in this global; it may hold an EntryIterator or a
        // Collection, and anything else is ignored.
        if (getSet == null)
            return;
        
        EntryIterator entriesDisplayed;
        if (getSet instanceof EntryIterator)
            entriesDisplayed = (EntryIterator) getSet;
        else if (getSet instanceof Collection)
            entriesDisplayed = new CollectionEntryIterator((Collection) getSet, 0);
        else 
            return;
        
        // Reset because the template may already have iterated it during evaluation.
        entriesDisplayed.reset();
        while (entriesDisplayed.hasNext()) {
            Entry e = entriesDisplayed.next();
            AttachmentIterator iter = e.getInlineImages();
            while (iter.hasNext()) {
                Attachment cur = iter.nextAttachment();
                // Every inline image of every shown entry is attached, with the second argument
                // set to true.
                message.addAttachment(cur, true);
            }
        }        
        
        // Avatars also need the show-avatars preference; the set exists only if it was true when
        // setupMessage ran.
        if (!SimpleProperties.loadBoolean(userPrefs, USER_PROP_NAME_SHOW_AVATARS)) {
            return;
        }
        
        // The set's elements are expected to be user id strings added by the template.
        @SuppressWarnings("unchecked")
        Set<Object> userIdSet = (Set<Object>) scope.getGlobalVariable(VAR_DISPLAYED_AVATARS);
        if (userIdSet == null || userIdSet.isEmpty()) {
            return;
        }
        // The size name is resolved once and used for every avatar.
        final String avatarSize = SimpleProperties.loadString(userPrefs, USER_PROP_NAME_AVATAR_SIZE, "tiny");
        ProfilePicture.DisplayType avatarType = null;
        avatarType = ProfilePicture.DisplayType.getDisplayTypeFromName(avatarSize);
        
        for (Object uid : userIdSet) {
            final int userId = NativeTypeConversion.stringToInt((String)uid, -1);
            // Ids that do not parse give -1 and are skipped.
            if (userId == -1) {
                continue;
            }
            // A failure for one user is logged and the loop continues with the other avatars.
            try {
                User u = context.getSdkFactory().createUser(userId);
                message.addAttachment(
                        u.getUserPreferences().getProfilePicture(avatarType).getFileInfo(context),
                        true);
            } catch (Exception e) {
                Debug.logWarning(Debug.event, e, "Failed to retrieve the profile picture of user " + userId);
            }
        }
    }
}
