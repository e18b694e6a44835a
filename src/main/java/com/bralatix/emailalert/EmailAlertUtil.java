package com.bralatix.emailalert;

import com.google.common.collect.ImmutableSet;
import com.bralatix.emailalert.schedule.Schedule;
import com.bralatix.emailalert.schedule.ScheduleUtil;
import com.bralatix.emailalert.schedule.SimpleSchedule;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleStaticSectionList;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.JournalChangeListener;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserChangeListener;
import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserPasswordChangeEvent;
import core.traction.journal.admin.event.UserPrincipalChangeEvent;
import core.traction.journal.admin.event.UserRenameEvent;
import core.traction.journal.atom.User_;
import core.traction.util.task.RequestTaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;
import tsi.sdk.settings.GroupSelect;

/**
 * Utilities and default implementations for working with EmailAlerts.
 *
 * @see EmailAlert
 *
 */
public final class EmailAlertUtil
{
    private static final String JOURNAL_PROP_NAME_EMAIL_ALERT_EXCLUDED_LABELNAMES = "labelnames_excluded";
    private static final String JOURNAL_PROP_NAMESPACE_EMAIL_ALERT_SCHEDULE_DEFAULT = "schedule_default";
    private static final String JOURNAL_PROP_NAME_EMAIL_ALERT_VOLUME = "volume";

    private static final String PROP_NAME_ACTIVE = "active";
    private static final String USER_PROP_NAME_EMAIL_ALERT_LABELNAMES = "labelnames";
    private static final String JOURNAL_PROP_NAME_SHOW_TASK_SUMMARY_GROUP = "emailalert_task_summary_group";

    /**
     * A wrapper for a predefined email alert type, i.e. not a configured email alert.  Its sections are
     * the label names the current user has subscribed to.
     */
    public static final EmailAlert DEFAULT = new EmailAlert() {
        @Override
        @SuppressWarnings("StringBufferReplaceableByString")
        public final String toString() {
            return new StringBuilder("Default alert [").append(getName()).append("]").toString();
        }

        @Override
        public final boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public final int hashCode() {
            return getName().hashCode();
        }
        
        @Override
        public final String getName() {
            return "emailalert";
        }

        @Override
        public final SectionList getSections(Context c) {
            return EmailAlertUtil.getSubscribedLabelSections(c, this);
        }
    };

//
// utilities for defaults
//

    /**
     * Returns the set of label names that are excluded for the given alert, as configured in the journal properties.
     */
    public static final Set<Long> getExcludedLabelNameIds(Context c, EmailAlert alert)
    {
        return getLabelNameIds(c.getJournal().getJournalProperties().getNamespace(alert.getName()),
            JOURNAL_PROP_NAME_EMAIL_ALERT_EXCLUDED_LABELNAMES);
    }

    /**
     * Returns the list of labels subscribed to by the current user for the given alert.  Returns an empty set
     * if the user has no subscribed label names.  The {@link #getExcludedLabelNameIds(Context, EmailAlert) excluded
     * label names} are automatically filtered out of this list.
     */
    public static final Set<Long> getSubscribedLabelNameIds(Context c, EmailAlert alert)
    {
        Set<Long> labelnames = getLabelNameIds(c.getUser().getUserPreferences(c).getProperties().getNamespace(alert.getName()),
            USER_PROP_NAME_EMAIL_ALERT_LABELNAMES);
        labelnames.removeAll(getExcludedLabelNameIds(c, alert));
        return labelnames;
    }

    /**
     * Returns the list of label-names for the string-list property stored in the given PropertyStore under the
     * given property name.  Returns an empty set if the property value is null or blank string.
     */
    public static final Set<Long> getLabelNameIds(GetProperty p, String name)
    {
        Set<Long> labelNameIds = new LinkedHashSet< >();

        // get the string equivalent of the property value
        String spec = SimpleProperties.loadString(p, name, null);
        
        // convert to number values using native list conversion
        NativeTypeConversion.string2list(spec, labelNameIds, false, NativeTypeConversion.STRING2LONG, ",");
        
        return labelNameIds;
    }

    /**
     * Returns the given label name's textual representation, i.e. its description
     * if it has one, otherwise the project containing it followed by its localName, i.e. "Project > LabelLocalName".
     */
    public static final String getLabelNameDisplay(CJournalRequest jrequest, LabelName ln)
    {
        String desc = ln.getDescription(jrequest);
        if (StringUtils.isNotBlank(desc)) return desc;
        else return ln.getProject().getDisplayName() + " > " + ln.getLocalName();
    }

    /**
     * Returns the Section object, or null if there is no corresponding LabelName object for the given LabelName ID.
     */
    private static final Section createLabelSection(Context c, long lnId, int instanceIndex,
        ClassicSectionListProperty sectionListProperty)
    {
        LabelName ln = c.getSdkFactory().createLabelName(lnId);
        if (!ln.isValid()) return null;
      
        // create property wrapper for the section and load it with the properties describing it from the
        // mapped properties store created for the label name
        ClassicSectionProperty section = new ClassicSectionProperty(instanceIndex, sectionListProperty);
        section.loadInstance(getLabelSectionPropStore(c, ln));
        return section.createSection(c);
    }

    /**
     * Returns the read-only set of properties describing a section for the given label name.
     */
    private static final GetProperty getLabelSectionPropStore(Context c, LabelName ln)
    {
        GetPutProperty props = new MapPropertyStore("EmailAlert-Section [" + ln.getRapidSelectorFormat() + "]", new HashMap<>());
        props.putProperty("id", ln.getName());
        props.putProperty("title", getLabelNameDisplay(c.getDefaultJournalRequest(), ln));
        props.putBooleanProperty("titleres", false); // the title is already display text, not a resource key
        props.putProperty("type", "cat");
        props.putProperty("labels", ln.getRapidSelectorFormat());
        props.putProperty("include", "111");    // included entry types
        props.putProperty("show", "11000");     // display state bitfield
        props.putIntProperty("size", getSectionVolumeSize(c, DEFAULT));

        return props.toReadOnly();  // freeze it; we're done
    }
    
    /**
     * Returns a section list with one section for each label name the current user has subscribed to
     * under the given alert's "labelnames" user preference property.
     */
    public static final SectionList getSubscribedLabelSections(Context c, EmailAlert alert)
    {
        List<Section> sections = new ArrayList< >();

        // create and populate the list
        int instanceIndex = 0;
        ClassicSectionListProperty sectionListProperty = new ClassicSectionListProperty(SectionList.Type.OTHER, null, null, null);
        for (Long lnId : getSubscribedLabelNameIds(c, alert)) {
            CollectionsUtil.addIfNotNull(createLabelSection(c, lnId, instanceIndex++, sectionListProperty), sections);
        }
        
        return SimpleStaticSectionList.createInstance(c, SectionList.Type.OTHER, sections);
    }
    
    /**
     * Returns the string representation of the list of project IDs representing the scope of
     * spaces targeted by the given journal-level alert property as defined in the given journal context. Returns {@code
     * null} if it's not defined.
     */
    public static final String getTargetProjectIdsSpec(Context c, String journalPropertyName)
    {
        return SimpleProperties.loadString(c.getJournal().getJournalProperties(), journalPropertyName);
    }
    
    /**
     * Returns the set of project IDs representing the scope of spaces targeted by the given
     * journal-level alert property as defined in the given journal context. Returns an empty set if it's not defined. 
     */
    public static final Set<Integer> getTargetProjectIds(Context c, String journalPropertyName)
    {
        Set<Integer> projIds = new HashSet< >();
        NativeTypeConversion.stringToList(getTargetProjectIdsSpec(c, journalPropertyName),
            projIds, false, NativeTypeConversion.STRING2INTEGER, ",");
        return projIds;
    }
    
    /**
     * Returns true if we think that the given EmailAlert applies to the current requested Project/JournalRequest.
     * <p>
     * Checks the target projects property, with the following logic:
     * <ul>
     * <li>If exactly one project is being viewed, return true if the targeted project list includes it.
     * <li>Otherwise, return true if the viewed projects and the targeted projects have at least one project in common.
     * </ul>
     */
    public static final boolean appliesToCurrentRequestSpaces(Context c, EmailAlert alert)
    {
        CJournalRequest jrequest = c.getDefaultJournalRequest();
        String projectIdsJournalPropertyName = SimplePropertyNameMapper.ns(alert.getName(), "projects");

        Project singleProject = jrequest.getOnlyProject();
        if (singleProject != null)
        {
            if (getTargetProjectIds(c, projectIdsJournalPropertyName).contains(singleProject.getId())) {
                return true;
            } else {
                return false;
            }
        }

        Set<Integer> projIds = getTargetProjectIds(c, projectIdsJournalPropertyName);
        if (projIds.isEmpty()) {
            return false;
        } else {
            return jrequest.getProjects().stream().mapToInt(Project::getId).boxed().anyMatch(projIds::contains);
        }
    }

    /**
     * Returns the iterable of projects that are targeted by the given alert for the given context.
     * Returns the active projects to which the current user has read access if the alert doesn't specify otherwise.
     */
    public static final Iterable<? extends Project> getTargetProjects(Context c, EmailAlert alert)
    {
        String projIdsSpec = getTargetProjectIdsSpec(c, SimplePropertyNameMapper.ns(alert.getName(), "projects"));
        if (StringUtils.isBlank(projIdsSpec)) {
            return c.getProjects().getActive(Permission.READ_OWN);
        } else {
            return c.getSdkFactory().createProjectsFromIds(projIdsSpec);
        }
    }

//
// schedule utilities
//

    /**
     * Returns the section volume size, or 0 if it's not configured.  Implementations can use whatever size they
     * want, but this is a good guide, i.e. it is used for the default getSubscribedLabelSections.
     */
    public static final int getSectionVolumeSize(Context c, EmailAlert alert)
    {
        return SimpleProperties.loadInt(c.getJournal().getJournalProperties().getNamespace(alert.getName()),
            JOURNAL_PROP_NAME_EMAIL_ALERT_VOLUME, 0);
    }

    /**
     * Returns the Default Schedule as specified by the journal properties, or null if not configured/enabled.
     */
    public static final Schedule getDefaultSchedule(EmailAlert alert, Context c)
    {
        return getDefaultSchedule(alert, c.getJournal().getJournalProperties());
    }

    /**
     * Returns the Default Schedule as specified by the given properties, or null if not configured/enabled.
     */
    public static final Schedule getDefaultSchedule(EmailAlert alert, GetProperty props)
    {
        props = props.getNamespace(alert.getName()).getNamespace(JOURNAL_PROP_NAMESPACE_EMAIL_ALERT_SCHEDULE_DEFAULT);
        if (!SimpleProperties.loadBoolean(props, PROP_NAME_ACTIVE, true)) return null;
        Schedule s = new SimpleSchedule();
        return (s.loadInstance(props) && s.hasAtLeastOneDay()) ? s : null;
    }

    /**
     * Returns the Schedule defined by the given user's properties, or null if not configured or not active.
     */
    public static final Schedule getUserSchedule(EmailAlert alert, Context c, User user)
    {
        return getUserSchedule(alert, user.getUserPreferences(c).getProperties());
    }

    /**
     * Returns the custom Schedule defined by the given user properties, or null if not configured or not active.
     */
    public static final Schedule getUserSchedule(EmailAlert alert, GetProperty props)
    {
        props = props.getNamespace(alert.getName()).getNamespace("schedule");
        
        // bail if we're not subscribed to the custom schedule
        if (!"Custom".equals(SimpleProperties.loadString(props, "subscription", "Default"))) return null;

        Schedule s = new SimpleSchedule();
        return (s.loadInstance(props) && s.hasAtLeastOneDay()) ? s : null;
    }

//
// User Schedule addition/removal methods
//

    /**
     * Adds/updates the user schedule of each active user for the given alert.
     */
    public static final void scheduleUsers(Context c, EmailAlert alert)
    {
        UserIterator users = c.getJournal().getUsers().getActive(UserSet.SortOrder.NONE);
        while (users.hasNext()) {
            User_ user = (User_) users.next();
            try { scheduleForUser(c, alert, user); }
            catch (Exception ex) {
                Debug.logError(ex, "There was an unexpected error attempting to schedule the email alert [" 
                    + alert.getName() + "] for the user " + user.getName());
            }
        }
    }

    /**
     * Calls {@link ScheduleUtil#updateUserSchedule(EmailAlert, User_, Schedule)} with the user's schedule obtained
     * from {@link #getUserSchedule(EmailAlert, Context, User) getUserSchedule(user)}, or null if the user is inactive.
     */
    public static final void scheduleForUser(Context c, EmailAlert alert, User_ user)
    {
        Schedule s = user.isActive() ? getUserSchedule(alert, c, user) : null;
        ScheduleUtil.updateUserSchedule(alert, user, s);
    }

    /**
     * Updates the default schedule of the given alert from the journal properties.
     */
    public static final void scheduleDefault(Context c, EmailAlert alert)
    {
        try { ScheduleUtil.updateDefaultSchedule(alert, getDefaultSchedule(alert, c)); }
        catch (Exception ex) {
            Debug.logError(ex, "There was an unexpected error attempting to schedule the default email alert [" +
                alert.getName() + "]");
        }
    }

//
// QueuedChanges -- queuing and triggering of schedule updates in a separate thread
//

    private static final class QueuedChanges
    {
        private final Map<EmailAlert, Set<Integer>> alert2users = new HashMap< >();
        private final Set<EmailAlert> updateDefault = new HashSet< >();
        
        /**
         * Enqueues in a separate thread the execution of the {@link EmailAlertUtil#getUserScheduleUpdater(EmailAlert, int)
         * user schedule updater} and {@link EmailAlertUtil#getDefaultScheduleUpdater(EmailAlert) default schedule
         * updater} for the queued changes, and clears them.  Does nothing if nothing is queued.
         */
        public final synchronized void execute()
        {
            if (!alert2users.isEmpty()) {
                for (Map.Entry<EmailAlert, Set<Integer>> e : alert2users.entrySet()) {
                    EmailAlert alert = e.getKey();
                    for (Integer userId : e.getValue()) {
                        RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(),
                            getUserScheduleUpdater(alert, userId));
                    }
                }
                alert2users.clear();
            }
            if (!updateDefault.isEmpty()) {
                for (EmailAlert alert : updateDefault) {
                    RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(),
                        getDefaultScheduleUpdater(alert));
                }
                updateDefault.clear();
            }
        }

        /**
         * Adds the given user schedule update to the map, if it isn't in there already.
         */
        public final synchronized void enqueueUserScheduleUpdate(EmailAlert alert, int userId)
        {
            Set<Integer> forUser = alert2users.computeIfAbsent(alert, k -> new HashSet<>());
            forUser.add(userId);
        }

        public final synchronized void enqueueDefaultScheduleUpdate(EmailAlert alert) {
            updateDefault.add(alert);
        }
    }
    
    /**
     * Instance for storing queued schedule updates and triggering them.
     */
    private static final QueuedChanges queuedChanges = new QueuedChanges();

//
// AdminEventListeners
//

    /**
     * Journal properties we listen to for updates of the default schedule.
     */
    private static final Set<String> journalChangeListenerPropertyNames(EmailAlert alert)
    {   
        String schedulePropsNs = SimplePropertyNameMapper.ns(alert.getName(), JOURNAL_PROP_NAMESPACE_EMAIL_ALERT_SCHEDULE_DEFAULT);
        return ImmutableSet.of(
            SimplePropertyNameMapper.defaultNs("timezone"),
            SimplePropertyNameMapper.ns(schedulePropsNs, PROP_NAME_ACTIVE),
            SimplePropertyNameMapper.ns(schedulePropsNs, "subscription"),
            SimplePropertyNameMapper.ns(schedulePropsNs, "ms"),
            SimplePropertyNameMapper.ns(schedulePropsNs, "days")
        );
    }

    /**
     * User properties we listen to for updates of the user schedule.
     */
    private static final Set<String> userScheduleChangeListenerPropertyNames(EmailAlert alert)
    {
        String schedulePropsNs = SimplePropertyNameMapper.ns(alert.getName(), "schedule");
        return ImmutableSet.of(
            "timezone",
            SimplePropertyNameMapper.ns(schedulePropsNs, PROP_NAME_ACTIVE),
            SimplePropertyNameMapper.ns(schedulePropsNs, "subscription"),
            SimplePropertyNameMapper.ns(schedulePropsNs, "ms"),
            SimplePropertyNameMapper.ns(schedulePropsNs, "days")
        );
    }

    public static final <D, J extends JournalInfo<J>, U extends User_> void setUpAdminEventListeners(EmailAlert alert)
    {
        @SuppressWarnings("unchecked")
        AdminFactory<D, U, ?, ?, J> admin = (AdminFactory<D, U, ?, ?, J>) ServerAdmin.getJournalInfo().admin();
        admin.getJournalManager().events().addJournalChangeListener(
            journalChangeListenerPropertyNames(alert), getDefaultScheduleChangeListener(alert));
        admin.getUserManager().events().addUserChangeListener(
            userScheduleChangeListenerPropertyNames(alert), getUserScheduleChangeListener(alert));
    }
    
    private static final <D, J extends JournalInfo<J>> JournalChangeListener<D, J> getDefaultScheduleChangeListener(EmailAlert alert)
    {
        return new JournalChangeListener<D, J>()
        {
            @Override
            public final void propertyChanged(J source, PropertyChangeEvent<D> e)
            {
                // an event without a property name triggers the queued updates
                if (e.getName() == null) queuedChanges.execute();
                else queuedChanges.enqueueDefaultScheduleUpdate(alert);
            }
        };
    }

    private static final <D, U extends User_> UserChangeListener<D, U> getUserScheduleChangeListener(EmailAlert alert)
    {
        return new UserChangeListener<D, U>()
        {
            @SuppressWarnings("EmptyMethod")
            public final void created(U user, UserCreateEvent<D> e) { }

            @Override
            public final void propertyChanged(U user, PropertyChangeEvent<D> e)
            {
                // an event without a property name triggers the queued updates
                if (e.getName() == null) queuedChanges.execute();
                else queuedChanges.enqueueUserScheduleUpdate(alert, user.getId());
            }

            public final void activeChanged(U user, UserActiveChangeEvent<D> e) {
                queuedChanges.enqueueUserScheduleUpdate(alert, user.getId());
            }

            @SuppressWarnings("EmptyMethod")
            public final void nameChanged(U user, UserRenameEvent<D> e) { }

            @SuppressWarnings("EmptyMethod")
            public final void passwordChanged(U user, UserPasswordChangeEvent<D> e) { }

            @SuppressWarnings("EmptyMethod")
            public final void principalChanged(U user, UserPrincipalChangeEvent<D> e) { }
        };
    }

    /**
     * Returns a {@link Consumer} that simply calls {@link #scheduleForUser(Context, EmailAlert, User_) scheduleForUser}
     * with the given {@code userId}.  Allows us to wrap the schedule update with a proper user context and run it in a
     * separate thread.
     */
    private static final Consumer<Context> getUserScheduleUpdater(EmailAlert alert, int userId)
    {
        return new Consumer<Context>() {
            @Override
            public final void accept(Context c) {
                scheduleForUser(c, alert, Engine.atoms.getUser(userId));
            }
        };
    }

    /**
     * Returns a {@link Consumer} that simply calls {@link #scheduleDefault(Context, EmailAlert) scheduleDefault} with
     * the given alert.  Allows us to wrap the schedule update with a proper user context and run it in a
     * separate thread.
     */
    private static final Consumer<Context> getDefaultScheduleUpdater(EmailAlert alert)
    {
        return new Consumer<Context>() {
            @Override
            public final void accept(Context c) {
                scheduleDefault(c, alert);
            }
        };
    }

//
// Task Summary Properties
//

    /** Returns true if the current user is a member of the group set in the task summary journal setting. */
    public static final boolean showTaskSummary(Context c)
    {
        return GroupSelect.userIsMemberOfJournalSettingValueGroup(c, JOURNAL_PROP_NAME_SHOW_TASK_SUMMARY_GROUP);
    }
}
