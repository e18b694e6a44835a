/*
 * Collects per-operation performance statistics. Each Meter counts completed and in-flight
 * operations and keeps the peak number in flight. It also records the last, minimum, maximum and
 * cumulative-average durations and the wall-clock time of the last completion, all guarded by the
 * meter's own monitor. Callers bracket work with start() and end(startNanos), wrap it with one of
 * the time methods, or take a Timer from getTimer(), whose MeterTimer forwards to that same pair.
 * One static, volatile TimingProvider shared by every meter supplies the clock and decides which
 * Timer getTimer hands out. The static initializer builds a fixed list of named meters, which
 * MBeans.registerJmxBeans walks to register each one with a JmxRegistry under GROUP.NAME.
 */
package com.bralatix.sdk.util.meter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Timer;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * <p>A meter can be started and stopped to collect performance data over the
 * course of the running time of the server.</p>
 *
 * <p><strong>Note:</strong> If a meter is not being reported, you need to
 * <a href="#add">add</a> it.</p>
 */
public class Meter implements MeterMBean {
    public final static String OTEL_INSTRUMENTATION_SCOPE_BASE_SDK = "com.bralatix.sdk";

    /**
     * Connects the static meter list to JMX. It is a JmxBeanProvider whose registration hook
     * registers every meter the static initializer created, so no caller has to call add on each
     * meter by hand.
     */
    public final static class MBeans extends JmxBeanProvider {
        /**
         * @param config the application <code>Configuration</code> information.
         */
        public MBeans(Configuration config) {
            // The configuration only goes to the JmxBeanProvider constructor; nothing in this
            // nested class reads it afterwards.
            super(config);
        }

        /**
         * Reading the static meters field requires Meter to be initialized, and Java finishes
         * Meter's static block before that read completes, so the loop always sees the full list.
         * Calling this method a second time asks the registry to add every meter again under the
         * same names.
         */
        public final void registerJmxBeans(final JmxRegistry registry) {
            // Registers every meter built in the static block, in the order the builder received
            // them.
            for (final Meter meter : meters) {
                // If addMBean throws for one meter, the exception leaves the loop, and the meters
                // after it in the list are not registered by this call.
                meter.add(registry);
            }
        }
    }

    /**
     * <code>TimingProvider</code> is an interface used to get
     * high-resolution timer information.
     */
    public interface TimingProvider {
        /**
         * Gets the current time in nanoseconds.
         *
         * @return the time in nanoseconds.
         */
        long nanoTime();

        /**
         * Creates a <code>Timer</code> instance.
         *
         * @param parent the parent <code>Meter</code>.
         *
         * @return the created <code>Timer</code>.
         */
        default Timer createTimer(Meter parent) {
            // This default is the only route to a meter-backed timer, because createRealTimer is
            // private. Providers that override it, as NO_TIME_PROVIDER does, opt out of recording.
            return parent.createRealTimer();
        }
    }

    /**
     * The system time provider.
     */
    public static final TimingProvider SYSTEM_TIME_PROVIDER = new TimingProvider() {
        // Only a label for logs and debugging; nothing in the provider's behavior depends on it.
        public final String toString() {
            // A fixed string, so two printed references to this provider always read the same.
            return "System TimingProvider";
        }

        public final long nanoTime() {
            // System.nanoTime is monotonic within one JVM but has no fixed origin. Its readings
            // therefore mean something only as differences, such as the one end() computes, and
            // never as a time of day.
            return System.nanoTime();
        }
    };

    /**
     * <code>NO_TIME_PROVIDER</code> is a no-op time provider, indicating that
     * timers are not to be used.
     */
    public static final TimingProvider NO_TIME_PROVIDER = new TimingProvider() {
        // Label that lets diagnostic output tell the no-op provider apart from the system one.
        public final String toString() {
            return "No-Op TimingProvider";
        }

        public final long nanoTime() {
            // A constant zero makes start() return 0 and end() compute 0, so durations, min, max
            // and average stay at their "no data" values, while counts still advance.
            return 0L;
        }

        // Overriding the default keeps this provider from ever building a MeterTimer. getTimer
        // therefore hands out the same shared Timer.NO_OP for every meter while this provider is
        // installed, and that instance is never given the meter it was asked for.
        public final Timer createTimer(final Meter parent) {
            // The parent argument is ignored, so the result is identical whichever meter calls
            // getTimer.
            return Timer.NO_OP;
        }
    };

    /**
     * <code>timing</code> should only be manipulated using
     * <a href="#setTimeProvider">setTimeProvider</a>.
     */
    private static volatile TimingProvider timing = SYSTEM_TIME_PROVIDER;

    /**
     * Sets the <code>TimingProvider</code>.
     *
     * @param useTimingProvider the time provider to use or <code>null</code> for
     *                          <code>SYSTEM_TIME_PROVIDER</code>.
     */
    public static final void setTimeProvider(final TimingProvider useTimingProvider) {
        // Null falls back to the system clock, so the timing provider is never null.
        if (useTimingProvider == null) {
            // The field is volatile, so once this write happens, every thread's next start(),
            // end() or getTimer() reads the system provider.
            timing = SYSTEM_TIME_PROVIDER;
        } else {
            // A provider swapped while an operation is in flight splits that operation across two
            // clocks. For example, a start() read from System.nanoTime followed by an end() under
            // NO_TIME_PROVIDER gives 0 minus a large start value, which is a large negative
            // duration. Timers handed out earlier are not replaced: a MeterTimer obtained under
            // the old provider keeps calling start() and end(), and those then read the new
            // provider.
            timing = useTimingProvider;
        }
    }

    /**
     * Used to get the <em>average</em> at any point in time, not the
     * <em>rolling average</em>.
     *
     * @param value   the time to include.
     * @param average the computed average.
     * @param count   the number of values already included in the average.
     *
     * @return the average, including the new value.
     */
    protected final static long includeInAverage(long value, long average, int count) {
        // Cumulative mean. The new value gets weight 1/(n+1) and the old average n/(n+1); with an
        // average of 100, a new value of 400 and a count of 2, the result is 400/3 + 200/3 = 200.
        final double newFraction = 1. / (count + 1.);
        // With count 0 the old fraction is 0 and the new one is 1, so the first call returns the
        // value itself whatever the prior average was; for example, a value of 250 gives 250. The
        // 1. literal makes the division double, so for count 3 the old fraction is 0.75 rather
        // than the 0 that integer division would give.
        final double oldFraction = count / (count + 1.);

        // The cast truncates toward zero rather than rounding, so each update can lose up to one
        // nanosecond. Doubles keep the weighted sum from overflowing long arithmetic for large
        // durations.
        return (long) (newFraction * value + oldFraction * average);
    }

    /**
     * @param m           the <code>Meter</code> object.
     *
     * @return the bean name of the meter.
     */
    private final static String beanName(Meter m) {
        // The same GROUP.NAME form as getQualifiedName. Two meters sharing a group and name would
        // produce the same bean name on registration.
        return m.group + "." + m.name;
    }

    /**
     * Built once in the static initializer and immutable afterwards. Only meters created through
     * createAndAdd appear here, so ones constructed directly are never registered by MBeans.
     */
    private static final ImmutableList<Meter> meters;

    /**
     * Each public meter field is static and final, so Java requires exactly one assignment to each
     * in the static block below. That block assigns them in a different order from this list, and
     * registration follows the block's order, not the declaration order.
     */
    public static final Meter ldapFindAttributes;
    public static final Meter ldapFindAttributesSingle;
    public static final Meter ldapGetAttributesOf;
    public static final Meter ldapGetDynamicGroupMembers;
    public static final Meter ldapGetAttributeByRange;
    public static final Meter ldapCompleteEmailAddress;
    public static final Meter ldapLookupUser;
    public static final Meter ldapLookupGroup;
    public static final Meter ldapLookupUserOrEmail;
    public static final Meter ldapLookupExactEmail;
    public static final Meter ldapCheckPassword;
    /**
     * The digest meters register under group digest, giving bean names digest.process,
     * digest.render and digest.send.
     */
    public static final Meter digestProcess;
    public static final Meter digestRender;
    public static final Meter digestSend;
    public static final Meter cacheAsyncFill;
    public static final Meter cacheAsyncRefresh;
    public static final Meter mcacheFreeObjects;
    public static final Meter mcacheGetOrLoad;
    public static final Meter mcachePutAndSave;
    /**
     * Declared here among the cache meters but created after the atomData meters in the static
     * block, so it comes later in the registration list than its position here suggests.
     */
    public static final Meter journalQueryIncludeEntryTest;
    /**
     * The jdbc meters become jdbc.query, jdbc.update, jdbc.batchUpdate, jdbc.connection and
     * jdbc.entries; each keeps its own counters, so a call timed on one is not seen by the others.
     */
    public static final Meter jdbcQuery;
    public static final Meter jdbcUpdate;
    public static final Meter jdbcBatchUpdate;
    public static final Meter jdbcConnection;
    public static final Meter jdbcEntries;
    /**
     * The sdkRecord fields all register under group storeRecord, not sdkRecord, so the bean names
     * read storeRecord.create, storeRecord.edit and so on.
     */
    public static final Meter sdkRecordCreate;
    public static final Meter sdkRecordEdit;
    public static final Meter sdkRecordSingleReclassify;
    public static final Meter sdkRecordMultiReclassify;
    public static final Meter sdkRecordErase;
    public static final Meter sdkRecordMove;
    public static final Meter sdkRecordPublish;
    public static final Meter sdkRecordUnpublish;
    public static final Meter sdkRecordShow;
    public static final Meter sdkRecordHide;
    public static final Meter sdkRecordLock;
    public static final Meter sdkRecordUnlock;
    public static final Meter sdkAttachmentSave;
    public static final Meter sdkAdminRecordLabelNames;
    public static final Meter sdkAdminRecordCreateProject;
    public static final Meter sdkAdminRecordCreateUser;
    public static final Meter sdkAdminRecordDeleteProject;
    public static final Meter sdkEventListenerTasksRunOrSchedule;
    public static final Meter sdkEventListenerTaskRun;
    public static final Meter utilFilePropertiesXmlLoad;
    public static final Meter utilFilePropertiesXmlStore;
    public static final Meter utilFilePropertiesJsonLoad;
    public static final Meter utilFilePropertiesJsonStore;
    public static final Meter utilFilePropertiesDefaultLoad;
    public static final Meter utilFilePropertiesDefaultStore;
    public static final Meter atomDataUserPropsRead;
    public static final Meter atomDataUserPropsWrite;
    public static final Meter atomDataProjectPropsRead;
    public static final Meter atomDataProjectPropsWrite;
    public static final Meter atomDataJournalPropsRead;
    public static final Meter atomDataJournalPropsWrite;
    public static final Meter atomDataServerPropsRead;
    public static final Meter atomDataServerPropsWrite;
    /**
     * The search meters are created in two batches: the findUser and filter meters right after the
     * mcache meters, and these four after the utilFileProperties meters. All of them use group
     * search.
     */
    public static final Meter searchEmailAddresses;
    public static final Meter searchWhoami;
    public static final Meter searchSettings;
    public static final Meter searchExtQuery;
    public static final Meter searchFindUserByEmail;
    public static final Meter searchFindUserByPrincipal;
    public static final Meter searchEntryFilterByEntryField;
    public static final Meter unifiedSearchFind;
    public static final Meter unifiedSearchSourceUsers;
    public static final Meter unifiedSearchSourceProjects;
    public static final Meter unifiedSearchSourceEntries;
    public static final Meter unifiedSearchSourceNamedEntries;
    public static final Meter unifiedSearchSourceGoals;
    public static final Meter unifiedSearchSourceMilestones;
    public static final Meter unifiedSearchSourceEvents;
    public static final Meter unifiedSearchSourceSettingsUser;
    public static final Meter unifiedSearchSourceSettingsProject;
    public static final Meter unifiedSearchSourceSettingsJournal;
    public static final Meter unifiedSearchSourceSettingsServer;
    public static final Meter unifiedSearchSourceSettingsDefaultsUser;
    public static final Meter unifiedSearchSourceSettingsDefaultsProject;
    public static final Meter unifiedSearchSourceSettingsUserDirectory;
    public static final Meter unifiedSearchSourceSetupUsers;
    public static final Meter unifiedSearchSourceSetupProjects;
    public static final Meter unifiedSearchSourceContentSuggestions;
    public static final Meter unifiedSearchSourceOther;
    /**
     * Declared with an extSearch prefix, but like the feed meters these three are created in group
     * extSearchFeed, for example extSearchFeed.createCollection.
     */
    public static final Meter extSearchCreateCollection;
    public static final Meter extSearchDeleteCollection;
    public static final Meter extSearchOptimize;
    public static final Meter extSearchFeedReset;
    public static final Meter extSearchFeedVerify;
    public static final Meter extSearchFeedAdd;
    public static final Meter extSearchFeedUpdate;
    public static final Meter extSearchFeedRemove;
    public static final Meter extSearchFeedRemoveAll;
    public static final Meter extSearchFeedStatusIndexLoad;
    public static final Meter extSearchFeedStatusIndexStore;
    public static final Meter userPropsReadExternalEmails;
    public static final Meter contentParse;
    public static final Meter contentRenderItemGeneral;
    public static final Meter contentRenderFeedSummary;
    public static final Meter contentRenderPseudoToken;
    public static final Meter contentRenderEntryBlock;
    public static final Meter contentRenderConfiguredTokenSdlHtml;
    public static final Meter contentRenderConfiguredTokenSdlText;
    public static final Meter contentRenderConfiguredTokenSdlFulltext;
    public static final Meter contentRenderConfiguredTokenSdlExtFulltext;
    public static final Meter rsParseLabelNames;
    public static final Meter rsParseTractionIds;
    public static final Meter rsProcessNavigation;
    public static final Meter extLibFopPdf;
    public static final Meter extLibHtmlcleanerFragment;
    public static final Meter extLibHtmlcleanerDocument;
    public static final Meter passwordHashV1;
    public static final Meter passwordHashV2;
    public static final Meter passwordTestV1;
    public static final Meter passwordTestV2;
    public static final Meter passwordGetAuthenticationToken;
    public static final Meter emailReadGetMail;
    public static final Meter emailReadProcessMessage;
    public static final Meter emailTransportConnectSmtp;
    public static final Meter emailTransportConnectSmtps;
    public static final Meter emailTransportConnectSmtpStartTls;
    public static final Meter emailSendMessageSmtp;
    public static final Meter emailSendMessageSmtps;
    public static final Meter emailSendMessageSmtpStartTls;
    public static final Meter websocketSendMessage;
    public static final Meter websocketReceiveMessage;
    public static final Meter websocketLifecycle;
    public static final Meter listRegistration;
    public static final Meter listMoveReceived;
    public static final Meter listEventSent;
    public static final Meter xfPlainText;
    public static final Meter xfMail;
    public static final Meter xfTextExtractorPageNames;
    public static final Meter xfTextExtractorSnippets;
    public static final Meter privateDraftLoad;
    public static final Meter privateDraftSave;
    public static final Meter privateDraftDelete;
    public static final Meter privateDraftMultiLoad;
    public static final Meter privateDraftMultiSave;
    public static final Meter privateDraftMultiDelete;
    /**
     * Shares group resource with bufferedRandomAccessFile, declared much further down, so the bean
     * names resource.input, resource.output and resource.bufferedRandomAccessFile sit together
     * under one group.
     */
    public static final Meter resourceInput;
    public static final Meter resourceOutput;
    public static final Meter sdkObjectFileRef;
    public static final Meter sdkObjectContext;
    public static final Meter sdkObjectHttpClient;
    public static final Meter sdkObjectWebdavResource;
    public static final Meter snippetEntryHighlight;
    public static final Meter snippetEntryNoHighlight;
    public static final Meter snippetItemHighlight;
    public static final Meter snippetItemNoHighlight;
    public static final Meter snippetGenericHighlight;
    public static final Meter snippetGenericNoHighlight;
    public static final Meter webdavRequestOptions;
    public static final Meter webdavRequestGet;
    public static final Meter webdavRequestPost;
    public static final Meter webdavRequestPut;
    public static final Meter webdavRequestCopy;
    public static final Meter webdavRequestMove;
    public static final Meter webdavRequestDelete;
    public static final Meter webdavRequestMkcol;
    public static final Meter webdavRequestPropfind;
    public static final Meter webdavRequestProppatch;
    public static final Meter webdavRequestLock;
    public static final Meter webdavRequestUnlock;
    public static final Meter webdavRequestCheckout;
    public static final Meter webdavRequestCheckin;
    public static final Meter webdavRequestUncheckout;
    public static final Meter webdavRequestOther;
    public static final Meter webdavRequestListResourcesPaged;
    public static final Meter webdavRequestListResourcesAll;
    /**
     * Declared apart from the other resource meters but registered as
     * resource.bufferedRandomAccessFile.
     */
    public static final Meter bufferedRandomAccessFile;
    public static final Meter transientCacheGet;
    public static final Meter transientCachePut;
    public static final Meter transientCacheGetOrCreateAndPut;
    public static final Meter transientCacheRemove;
    public static final Meter transientCacheGetSoft;
    public static final Meter transientCachePutSoft;
    public static final Meter transientCacheGetOrCreateAndPutSoft;
    public static final Meter transientCacheRemoveSoft;
    public static final Meter documentsFileMetadataGather;
    public static final Meter documentsFileMetadataJsonGenerate;
    public static final Meter documentsFileListMetadataJsonGenerate;
    public static final Meter profilePictureGetVersion;
    public static final Meter profilePictureCreateVersion;
    public static final Meter profilePictureServeVersion;
    public static final Meter profilePictureAdd;
    public static final Meter profilePictureRemove;
    public static final Meter profilePictureCopy;
    public static final Meter profilePictureListAll;
    public static final Meter extIdentityLookup;
    public static final Meter extIdentityCompleteEmailAddresses;
    public static final Meter extIdentityFindByExactEmailAddress;
    public static final Meter extIdentityRetrieveMembers;
    public static final Meter extIdentityGetOrRetrieveMembers;
    public static final Meter extIdentityRetrieveMemberOf;
    public static final Meter extIdentityGetOrRetrieveMemberOf;
    public static final Meter extIdentityGetDetails;
    public static final Meter extIdentityRetrieveDetails;
    public static final Meter extIdentityGetOrRetrieveDetails;
    public static final Meter extIdentityRetrievePictureMetadata;
    public static final Meter extIdentityGetPicture;
    public static final Meter extIdentityRetrievePicture;
    public static final Meter extIdentityGetOrRetrievePicture;
    public static final Meter identityMetadataRecordLoad;
    public static final Meter identityMetadataRecordSave;
    public static final Meter identityMetadataRecordUpdate;
    public static final Meter identityMetadataRecordRemove;
    public static final Meter identityMetadataRecordsRemoveById;
    public static final Meter identityMetadataRecordsRemoveByType;
    public static final Meter httpClientSend;
    public static final Meter httpClientSendAsync;
    public static final Meter httpClientResponse;
    public static final Meter userAuthenticateExtNtlm1;
    public static final Meter userAuthenticateExtNtlm2;
    public static final Meter userAuthenticateExtKerberos;
    public static final Meter userAuthenticateWebdavSecureBypass;
    public static final Meter notificationTransportEmail;
    public static final Meter notificationTransportJabber;
    public static final Meter notificationTransportSms;
    public static final Meter notificationTransportOther;
    public static final Meter sdlFindSourceFiles;
    public static final Meter sdlCompileTemplate;
    public static final Meter sdlCheckTemplateFileDate;
    public static final Meter sdlCreateInclude;
    public static final Meter sdlIncludeResolveStatic;
    /**
     * Last in the declarations and also the last meter created, so it is the final entry of the
     * list that registerJmxBeans walks.
     */
    public static final Meter sdlIncludeResolveDynamic;

    static {
        // Each assignment below must both assign its final field and add to this builder, because
        // the meter list for JMX registration is taken from the builder at the end. A meter
        // assigned without createAndAdd would never be registered.
        final ImmutableList.Builder<Meter> metersListBuilder = ImmutableList.builder();

        // The first meter created, so it is the first one registerJmxBeans registers. Its
        // qualified name and bean name are both ldap.findAttributes, formed by joining group and
        // name with a dot.
        ldapFindAttributes = createAndAdd("ldap", "findAttributes",
                "Searches for attributes that match a search expression. Used in many places",
                metersListBuilder);

        // Each ldap meter shares group ldap and differs by name, for example
        // ldap.findAttributesSingle here, which keeps all eleven bean names distinct.
        ldapFindAttributesSingle = createAndAdd("ldap", "findAttributesSingle",
                "Gets the attributes of a unique object",
                metersListBuilder);

        ldapGetAttributesOf = createAndAdd("ldap", "getAttributesOf",
                "Gets the attributes of a known distinguished name",
                metersListBuilder);

        ldapGetDynamicGroupMembers = createAndAdd("ldap", "getDynamicGroupMembers",
                "Used by LdapPrincipals with a memberURL attribute",
                metersListBuilder);

        ldapGetAttributeByRange = createAndAdd("ldap", "getAttributeByRange",
                "Gets the values of the member and memberOf attributes",
                metersListBuilder);

        ldapCompleteEmailAddress = createAndAdd("ldap", "completeEmailAddress",
                "Completes emails addresses for the email pillbox",
                metersListBuilder);

        ldapLookupUser = createAndAdd("ldap", "lookupUser",
                "Finds matching users for ACLs, Groups, Effective Permissions",
                metersListBuilder);

        ldapLookupGroup = createAndAdd("ldap", "lookupGroup",
                "Finds matching groups for ACLs, Groups, Effective Permissions",
                metersListBuilder);

        ldapLookupUserOrEmail = createAndAdd("ldap", "lookupUserOrEmail",
                "Finds matches by user or email address for Invite",
                metersListBuilder);

        ldapLookupExactEmail = createAndAdd("ldap", "lookupExactEmail",
                "Finds a user using their email address",
                metersListBuilder);

        ldapCheckPassword = createAndAdd("ldap", "checkPassword",
                "Verifies a password against LDAP",
                metersListBuilder);

        // Three meters with their own counters; a digest run timed on digestProcess does not add
        // to digestRender or digestSend unless callers also time those.
        digestProcess = createAndAdd("digest", "process",
                "Digest processing for all users",
                metersListBuilder);

        digestRender = createAndAdd("digest", "render",
                "Digest rendering for a single user",
                metersListBuilder);

        digestSend = createAndAdd("digest", "send",
                "Digest sending for a single user",
                metersListBuilder);

        // Registered as cache.asyncFill; its neighbour becomes cache.asyncRefresh, under the same
        // group.
        cacheAsyncFill = createAndAdd("cache", "asyncFill",
                "Done once at startup, then refresh is used",
                metersListBuilder);

        cacheAsyncRefresh = createAndAdd("cache", "asyncRefresh",
                "Cache refreshes at regular intervals",
                metersListBuilder);

        // Group mcache is separate from group cache above, so mcache.freeObjects and
        // cache.asyncFill appear as different bean groups.
        mcacheFreeObjects = createAndAdd("mcache", "freeObjects",
                "Removes expired objects from the cache",
                metersListBuilder);

        mcacheGetOrLoad = createAndAdd("mcache", "getOrLoad",
                "Retreives objects from the cache, creating them when necessary",
                metersListBuilder);

        mcachePutAndSave = createAndAdd("mcache", "putAndSave",
                "Saves objects to the cache and their backing store",
                metersListBuilder);

        // The field name and the registered name differ. This meter reports as
        // search.findUsersByEmail, and JMX tooling and getQualifiedName use that string, not the
        // field's spelling.
        searchFindUserByEmail = createAndAdd("search", "findUsersByEmail",
                "Finds a user (or users?) by email address",
                metersListBuilder);
        searchFindUserByPrincipal = createAndAdd("search", "findUserByPrincipal",
                "Find a user (or users?) by principal encoding",
                metersListBuilder);
        // Registered as search.filterEntryByEntryField, with the words in a different order from
        // the field name.
        searchEntryFilterByEntryField = createAndAdd("search", "filterEntryByEntryField",
                "",
                metersListBuilder);

        // Every unified-search meter uses group searchUnified, so this one is searchUnified.find,
        // not unifiedSearch.find as the field prefix might suggest.
        unifiedSearchFind = createAndAdd("searchUnified", "find",
                "Invoking the UnifiedSearchIndex's find method (once per unified search request)",
                metersListBuilder);
        unifiedSearchSourceUsers = createAndAdd("searchUnified", "sourceUsers",
                "Users",
                metersListBuilder);
        unifiedSearchSourceProjects = createAndAdd("searchUnified", "sourceProjects",
                "Projects (spaces) source",
                metersListBuilder);
        unifiedSearchSourceEntries = createAndAdd("searchUnified", "sourceEntries",
                "Entries",
                metersListBuilder);
        unifiedSearchSourceNamedEntries = createAndAdd("searchUnified", "sourceNamedEntries",
                "Named entries (entries with wiki page names)",
                metersListBuilder);
        unifiedSearchSourceGoals = createAndAdd("searchUnified", "sourceGoals",
                "Goals (projects) source",
                metersListBuilder);
        unifiedSearchSourceMilestones = createAndAdd("searchUnified", "sourceMilestones",
                "Milestones source",
                metersListBuilder);
        unifiedSearchSourceEvents = createAndAdd("searchUnified", "sourceEvents",
                "Events source",
                metersListBuilder);
        unifiedSearchSourceSettingsUser = createAndAdd("searchUnified", "sourceSettingsUser",
                "User settings",
                metersListBuilder);
        unifiedSearchSourceSettingsProject = createAndAdd("searchUnified", "sourceSettingsProject",
                "Project (space) settings",
                metersListBuilder);
        unifiedSearchSourceSettingsJournal = createAndAdd("searchUnified", "sourceSettingsJournal",
                "Journal settings",
                metersListBuilder);
        unifiedSearchSourceSettingsServer = createAndAdd("searchUnified", "sourceSettingsServer",
                "User settings",
                metersListBuilder);
        unifiedSearchSourceSettingsDefaultsUser = createAndAdd("searchUnified", "sourceSettingsDefaultsUser",
                "Default user settings",
                metersListBuilder);
        unifiedSearchSourceSettingsDefaultsProject = createAndAdd("searchUnified", "sourceSettingsDefaultsProject",
                "Default project (space) settings",
                metersListBuilder);
        unifiedSearchSourceSettingsUserDirectory = createAndAdd("searchUnified", "sourceSettingsUserDirectory",
                "User directory settings",
                metersListBuilder);
        unifiedSearchSourceSetupUsers = createAndAdd("searchUnified", "sourceSetupUsers",
                "Users setup source",
                metersListBuilder);
        unifiedSearchSourceSetupProjects = createAndAdd("searchUnified", "sourceSetupProjects",
                "Project (spaces) setup source",
                metersListBuilder);
        unifiedSearchSourceContentSuggestions = createAndAdd("searchUnified", "sourceContentSuggestions",
                "Content suggestions (optionally from an external search engine)",
                metersListBuilder);
        // Registered as searchUnified.sourceOther. Which source gets timed here is left to the
        // callers; this class only creates the meter.
        unifiedSearchSourceOther = createAndAdd("searchUnified", "sourceOther",
                "Any source not covered by other specific timers",
                metersListBuilder);

        // The atomData meters come in read and write pairs for each scope, for example
        // atomData.userPropsRead and atomData.userPropsWrite, each with its own counters.
        atomDataUserPropsRead = createAndAdd("atomData", "userPropsRead",
                "Loading and caching of user properties (from backing store)",
                metersListBuilder);
        atomDataUserPropsWrite = createAndAdd("atomData", "userPropsWrite",
                "Saving user properties (to a backing store)",
                metersListBuilder);

        atomDataProjectPropsRead = createAndAdd("atomData", "projectPropsRead",
                "Loading and caching of project properties (from backing store)",
                metersListBuilder);
        atomDataProjectPropsWrite = createAndAdd("atomData", "projectPropsWrite",
                "Saving project properties (to a backing store)",
                metersListBuilder);

        atomDataJournalPropsRead = createAndAdd("atomData", "journalPropsRead",
                "Loading and caching of journal properties (from backing store)",
                metersListBuilder);
        atomDataJournalPropsWrite = createAndAdd("atomData", "journalPropsWrite",
                "Saving journal properties (to a backing store)",
                metersListBuilder);

        atomDataServerPropsRead = createAndAdd("atomData", "serverPropsRead",
                "Loading and caching of server properties (from backing store)",
                metersListBuilder);
        atomDataServerPropsWrite = createAndAdd("atomData", "serverPropsWrite",
                "Saving server properties (to a backing store)",
                metersListBuilder);

        // Created at this point, after all atomData meters, which places
        // journalQuery.includeEntryTest after them in the registration list.
        journalQueryIncludeEntryTest = createAndAdd("journalQuery", "includeEntryTest",
                "Testing whether a journal query includes an entry",
                metersListBuilder);

        jdbcQuery = createAndAdd("jdbc", "query",
                "Any SQL queries via JDBC",
                metersListBuilder);
        jdbcUpdate = createAndAdd("jdbc", "update",
                "Any SQL updates via JDBC",
                metersListBuilder);
        jdbcBatchUpdate = createAndAdd("jdbc", "batchUpdate",
                "Any SQL batch updates via JDBC",
                metersListBuilder);
        // When a meter is started when a resource is taken and ended when it is released,
        // getCurrentCount reports the start() calls not yet ended and getMaxCount the highest such
        // count since construction. reset() never clears either of them.
        jdbcConnection = createAndAdd("jdbc", "connection",
                "Count of current used Connections, including how long they're in use before being closed",
                metersListBuilder);
        jdbcEntries = createAndAdd("jdbc", "entries",
                "Any SQL queries performed to retrieve entries (db.entries tag or similar)",
                metersListBuilder);

        // Registered as storeRecord.create. The names lock and move recur in group webdavRequest,
        // and because beanName includes the group, the bean names stay distinct.
        sdkRecordCreate = createAndAdd("storeRecord", "create",
                "Creating a new entry",
                metersListBuilder);
        sdkRecordEdit = createAndAdd("storeRecord", "edit",
                "Editing an existing entry",
                metersListBuilder);
        sdkRecordSingleReclassify = createAndAdd("storeRecord", "singleReclassify",
                "Changing tags on a single entry",
                metersListBuilder);
        sdkRecordMultiReclassify = createAndAdd("storeRecord", "multiReclassify",
                "Changing tags on multiple entries",
                metersListBuilder);
        sdkRecordErase = createAndAdd("storeRecord", "erase",
                "Erasing one or more existing entries",
                metersListBuilder);
        sdkRecordMove = createAndAdd("storeRecord", "move",
                "Moving one or more existing entries into another space",
                metersListBuilder);

        sdkRecordPublish = createAndAdd("storeRecord", "publish",
                "Publishing one or more existing entries",
                metersListBuilder);
        sdkRecordUnpublish = createAndAdd("storeRecord", "unpublish",
                "Unpublishing one or more existing entries",
                metersListBuilder);

        sdkRecordShow = createAndAdd("storeRecord", "show",
                "Showing one or more existing entries",
                metersListBuilder);
        sdkRecordHide = createAndAdd("storeRecord", "hide",
                "Hiding one or more existing entries",
                metersListBuilder);

        sdkRecordLock = createAndAdd("storeRecord", "lock",
                "Locking one or more existing entries",
                metersListBuilder);
        sdkRecordUnlock = createAndAdd("storeRecord", "unlock",
                "Unlocking one or more existing entries",
                metersListBuilder);

        // The only meter in group attachment, registered as attachment.save.
        sdkAttachmentSave = createAndAdd("attachment", "save",
                "Saving an attachment.",
                metersListBuilder);
        // Registered as adminRecord.labelNameManagement; the field name shortens this to
        // LabelNames.
        sdkAdminRecordLabelNames = createAndAdd("adminRecord", "labelNameManagement",
                "Creating new label names or modifying the status or properties of one or more existing label names",
                metersListBuilder);
        sdkAdminRecordCreateProject = createAndAdd("adminRecord", "createProject",
                "Creating a new space",
                metersListBuilder);
        sdkAdminRecordCreateUser = createAndAdd("adminRecord", "createUser",
                "Creating a new user account",
                metersListBuilder);
        sdkAdminRecordDeleteProject = createAndAdd("adminRecord", "deleteProject",
                "Deleting an existing space (RDB version only)",
                metersListBuilder);
        // Group eventListener holds two meters, eventListener.tasksRunOrSchedule and
        // eventListener.taskRun, which count separately even when one operation contains the
        // other.
        sdkEventListenerTasksRunOrSchedule = createAndAdd("eventListener", "tasksRunOrSchedule",
                "Run immediate event listener tasks and schedule other listener tasks",
                metersListBuilder);
        sdkEventListenerTaskRun = createAndAdd("eventListener", "taskRun",
                "Run event listener tasks",
                metersListBuilder);

        // The utilFileProperties meters pair a load and a store per format, for example
        // utilFileProperties.xmlLoad and utilFileProperties.xmlStore.
        utilFilePropertiesXmlLoad = createAndAdd("utilFileProperties", "xmlLoad",
                "Loading an XML properties file",
                metersListBuilder);
        utilFilePropertiesXmlStore = createAndAdd("utilFileProperties", "xmlStore",
                "Storing an XML properties file",
                metersListBuilder);

        utilFilePropertiesJsonLoad = createAndAdd("utilFileProperties", "jsonLoad",
                "Loading a JSON properties file",
                metersListBuilder);
        utilFilePropertiesJsonStore = createAndAdd("utilFileProperties", "jsonStore",
                "Storing a JSON properties file",
                metersListBuilder);

        utilFilePropertiesDefaultLoad = createAndAdd("utilFileProperties", "defaultLoad",
                "Loading a Java properties format file",
                metersListBuilder);
        utilFilePropertiesDefaultStore = createAndAdd("utilFileProperties", "defaultStore",
                "Storing a Java properties format file",
                metersListBuilder);

        // Back in group search, giving search.emailAddresses, while searchWhoami and
        // searchSettings follow as search.whoami and search.settings.
        searchEmailAddresses = createAndAdd("search", "emailAddresses",
                "Searching for email addresses",
                metersListBuilder);

        searchWhoami = createAndAdd("search", "whoami",
                "Looking up a user by their email address",
                metersListBuilder);

        searchSettings = createAndAdd("search", "settings",
                "Searching for settings",
                metersListBuilder);

        searchExtQuery = createAndAdd("search", "extQuery",
                "Querying an external search engine",
                metersListBuilder);

        // The description is built with + from string literals, which Java joins into a single
        // constant at compile time, so splitting it over lines costs nothing at runtime.
        extSearchFeedReset = createAndAdd("extSearchFeed", "reset",
                "Clear the document tracker and crawl the server to enqueue all eligible documents to be dispatched by " +
                        "the indexer daemon for a particular external search engine.",
                metersListBuilder);
        extSearchFeedVerify = createAndAdd("extSearchFeed", "verify",
                "Compare the documents in the current journal with the index for a particular external search engine " +
                        "to identify documents that need to be added to the index, updated in the index or removed from " +
                        "the index.",
                metersListBuilder);
        extSearchFeedAdd = createAndAdd("extSearchFeed", "add",
                "Adding new content to an external search engine index",
                metersListBuilder);
        extSearchFeedUpdate = createAndAdd("extSearchFeed", "update",
                "Updating content in an external search engine index",
                metersListBuilder);
        // Created among the feed meters and under group extSearchFeed, so its bean name is
        // extSearchFeed.createCollection, although the field is named extSearchCreateCollection.
        extSearchCreateCollection = createAndAdd("extSearchFeed", "createCollection",
                "Creating a collection from an external search engine index",
                metersListBuilder);
        extSearchFeedRemove = createAndAdd("extSearchFeed", "remove",
                "Removing content from an external search engine index",
                metersListBuilder);
        extSearchFeedRemoveAll = createAndAdd("extSearchFeed", "removeAll",
                "Removing all content from an external search engine index",
                metersListBuilder);
        extSearchDeleteCollection = createAndAdd("extSearchFeed", "deleteCollection",
                "Deleting a collection from an external search engine index",
                metersListBuilder);
        extSearchOptimize = createAndAdd("extSearchFeed", "optimize",
                "Optimizing a collection in an external search engine index",
                metersListBuilder);

        // Both status-index meters stay in group extSearchFeed, as extSearchFeed.statusIndexLoad
        // and extSearchFeed.statusIndexStore.
        extSearchFeedStatusIndexLoad = createAndAdd("extSearchFeed", "statusIndexLoad",
                "Loading the document status tracker index",
                metersListBuilder);

        extSearchFeedStatusIndexStore = createAndAdd("extSearchFeed", "statusIndexStore",
                "Storing the document status tracker index",
                metersListBuilder);

        // Registered as userPropsRead.externalEmails, under a group of its own that is separate
        // from atomData.userPropsRead.
        userPropsReadExternalEmails = createAndAdd("userPropsRead", "externalEmails",
                "Retrieving the email addresses associated with the user from external directory data",
                metersListBuilder);

        // The only meter in group content, registered as content.parse; the rendering meters below
        // use group contentRender instead.
        contentParse = createAndAdd("content", "parse",
                "Parsing content",
                metersListBuilder);

        contentRenderItemGeneral = createAndAdd("contentRender", "itemGeneral",
                "Rendering all the tokens to construct the full text for an item",
                metersListBuilder);
        contentRenderFeedSummary = createAndAdd("contentRender", "feedSummary",
                "Rendering the feed summary item, which is a composite of other content items.",
                metersListBuilder);
        contentRenderPseudoToken = createAndAdd("contentRender", "pseudoToken",
                "Rendering a psuedo-token item, a synthetic item that is inserted as necessary to display metadata within entry content renderings.",
                metersListBuilder);
        contentRenderEntryBlock = createAndAdd("contentRender", "entryBlock",
                "Rendering an entry block, which is an application-specific block of metadata within entry content renderings.",
                metersListBuilder);

        // The four configured-token meters use group configuredTokenRenderSdl, giving names such
        // as configuredTokenRenderSdl.html. The contentRender prefix appears only in the field
        // names.
        contentRenderConfiguredTokenSdlHtml = createAndAdd("configuredTokenRenderSdl", "html",
                "Rendering a configured token via SDL for HTML",
                metersListBuilder);
        contentRenderConfiguredTokenSdlText = createAndAdd("configuredTokenRenderSdl", "text",
                "Rendering a configured token via SDL for HTML",
                metersListBuilder);
        contentRenderConfiguredTokenSdlFulltext = createAndAdd("configuredTokenRenderSdl", "fulltext",
                "Rendering a configured token via SDL for native fulltext",
                metersListBuilder);
        contentRenderConfiguredTokenSdlExtFulltext = createAndAdd("configuredTokenRenderSdl", "extFulltext",
                "Rendering a configured token via SDL to generate the HTML used for external search engine fulltext indexing",
                metersListBuilder);

        // Group rs holds three meters; the description text is joined at compile time like the
        // other multi-line descriptions.
        rsParseLabelNames = createAndAdd("rs", "parseLabelNames",
                "Parsing label names using the rapid " +
                        "selector",
                metersListBuilder);
        rsParseTractionIds = createAndAdd("rs", "parseTractionIds",
                "Parsing Traction IDs using the " +
                        "rapid selector",
                metersListBuilder);
        rsProcessNavigation = createAndAdd("rs", "processNavigation",
                "Parsing rapid selector expressions for" +
                        " navigation (mostly for search form input)",
                metersListBuilder);

        extLibFopPdf = createAndAdd("extLib", "fopPdf",
                "Apache FOP: PDF generation.",
                metersListBuilder);
        extLibHtmlcleanerFragment = createAndAdd("extLib", "htmlcleanerFragment",
                "htmlcleaner: clean and serialize a document fragment.",
                metersListBuilder);
        extLibHtmlcleanerDocument = createAndAdd("extLib", "htmlcleanerDocument",
                "htmlcleaner: clean and serialize a document.",
                metersListBuilder);

        // The password meters separate hashing from testing and v1 from v2, for example
        // password.hashV1 and password.testV2, so each variant has its own counters.
        passwordHashV1 = createAndAdd("password", "hashV1",
                "v1 password hash",
                metersListBuilder);
        passwordHashV2 = createAndAdd("password", "hashV2",
                "v2 password hash",
                metersListBuilder);
        passwordTestV1 = createAndAdd("password", "testV1",
                "v1 password test",
                metersListBuilder);
        passwordTestV2 = createAndAdd("password", "testV2",
                "v2 password test",
                metersListBuilder);
        passwordGetAuthenticationToken = createAndAdd("password", "getAuthenticationToken",
                "retrieving an authentication token",
                metersListBuilder);

        // Registered as emailRead.getMail. Because the counters of this meter and
        // emailRead.processMessage are independent, time spent in processMessage inside getMail is
        // counted by both if callers time both.
        emailReadGetMail = createAndAdd("emailRead", "getMail",
                "Connecting to a remote mailbox, and then " +
                        "retrieving and processing the messages",
                metersListBuilder);
        emailReadProcessMessage = createAndAdd("emailRead", "processMessage",
                "Processing and ingesting a message retrieved from a remote mailbox to create a new entry",
                metersListBuilder);

        // This meter and emailSendMessageSmtp both use the name smtp. Their groups,
        // emailTransportConnect and emailSendMessage, keep the bean names apart, since beanName
        // joins group and name.
        emailTransportConnectSmtp = createAndAdd("emailTransportConnect", "smtp",
                "Opening an ordinary SMTP connection",
                metersListBuilder);
        emailTransportConnectSmtps = createAndAdd("emailTransportConnect", "smtps",
                "Opening an SMTPS connection",
                metersListBuilder);
        emailTransportConnectSmtpStartTls = createAndAdd("emailTransportConnect", "smtpStartTls",
                "Opening an SMTP connection secured via STARTTLS",
                metersListBuilder);

        // Registered as emailSendMessage.smtp, separate from emailTransportConnect.smtp above.
        emailSendMessageSmtp = createAndAdd("emailSendMessage", "smtp",
                "Sending a message on an already opened " +
                        "SMTP transport",
                metersListBuilder);
        emailSendMessageSmtps = createAndAdd("emailSendMessage", "smtps",
                "Sending a message on an already opened " +
                        "SMTPS transport",
                metersListBuilder);
        emailSendMessageSmtpStartTls = createAndAdd("emailSendMessage", "smtpStartTls",
                "Sending a message on an already opened " +
                        "SMTPS transport secured via STARTTLS",
                metersListBuilder);

        // Group websocket holds send, receive and lifecycle meters, each with independent
        // counters.
        websocketSendMessage = createAndAdd("websocket", "sendMessage",
                "Sending a message from server to client",
                metersListBuilder);
        websocketReceiveMessage = createAndAdd("websocket", "receiveMessage",
                "Receiving a message from client to server",
                metersListBuilder);
        // If start() is called on open and end() on close, getCurrentCount shows the sockets open
        // right now and the durations cover each socket's lifetime.
        websocketLifecycle = createAndAdd("websocket", "lifecycle",
                "Called on open and close measuring the duration websockets are open",
                metersListBuilder);

        // Registered as list.register, list.move and list.event; the field names use other words
        // for the same meters.
        listRegistration = createAndAdd("list", "register",
                "Receiving a list registration message from client to server.",
                metersListBuilder);
        listMoveReceived = createAndAdd("list", "move",
                "Receiving a list move message from client to server.",
                metersListBuilder);
        listEventSent = createAndAdd("list", "event",
                "Sending a list event message from server to client.",
                metersListBuilder);

        // The xf meters register as xf.plainText, xf.mail, xf.textExtractorPageNames and
        // xf.textExtractorSnippets.
        xfPlainText = createAndAdd("xf", "plainText",
                "Transforming input text from any HTML to plain text.",
                metersListBuilder);
        xfMail = createAndAdd("xf", "mail",
                "Classic cleanup of incoming HTML.",
                metersListBuilder);
        xfTextExtractorPageNames = createAndAdd("xf", "textExtractorPageNames",
                "Extract text from input HTML using " +
                        "the content tokenizer in preparation for creating clean text for a page name.",
                metersListBuilder);
        xfTextExtractorSnippets = createAndAdd("xf", "textExtractorSnippets",
                "Extract text from input HTML using the" +
                        " content tokenizer in preparation for creating clean text for snippetizing.",
                metersListBuilder);

        // The single-draft meters register as privateDraft.load, privateDraft.save and
        // privateDraft.delete.
        privateDraftLoad = createAndAdd("privateDraft", "load",
                "Loading an individual private draft.",
                metersListBuilder);
        privateDraftSave = createAndAdd("privateDraft", "save",
                "Saving an individual private draft.",
                metersListBuilder);
        privateDraftDelete = createAndAdd("privateDraft", "delete",
                "Deleting an individual private draft.",
                metersListBuilder);
        // The multi-draft fields register as privateDraft.listLoad, privateDraft.listSave and
        // privateDraft.listDelete, so the bean names say list where the fields say Multi.
        privateDraftMultiLoad = createAndAdd("privateDraft", "listLoad",
                "Loading a list of private drafts (may involve loading multiple full private draft records).",
                metersListBuilder);
        privateDraftMultiSave = createAndAdd("privateDraft", "listSave",
                "Saving a list of private drafts.",
                metersListBuilder);
        privateDraftMultiDelete = createAndAdd("privateDraft", "listDelete",
                "Deleting multiple private draft.",
                metersListBuilder);

        // Registered as resource.input. A duration from creation to close needs start() at
        // creation and end() at close, with the start value kept until then.
        resourceInput = createAndAdd("resource", "input",
                "Currently open InputStreams used to read files and other data. Durations cover the interval from " +
                        "creation to close.",
                metersListBuilder);
        resourceOutput = createAndAdd("resource", "output",
                "Currently open OutputStreams used to write files and other data. Durations cover the interval from " +
                        "creation to close.",
                metersListBuilder);

        // Group sdkObject; the class names inside the description are only text, and this class
        // neither loads nor refers to them.
        sdkObjectFileRef = createAndAdd("sdkObject", "fileRef",
                "Extant com.bralatix.sdk.file.FileRef objects. Durations cover the interval from creation to " +
                        "disposal (either on orderly close or during garbage collection).",
                metersListBuilder);
        sdkObjectContext = createAndAdd("sdkObject", "context",
                "Extant com.bralatix.sdk.Context objects. Durations cover the interval from creation to disposal " +
                        "(either on orderly close or during garbage collection)..",
                metersListBuilder);
        sdkObjectHttpClient = createAndAdd("sdkObject", "httpClient",
                "Extant com.bralatix.sdk.util.httpclient.TractionHttpClient objects. Durations cover the interval " +
                        "from creation to disposal (either on orderly close or during garbage collection).",
                metersListBuilder);
        sdkObjectWebdavResource = createAndAdd("sdkObject", "webdavResource",
                "Extant tsi.file.webdav.slide.WebdavResourceWrapper objects. Durations cover the interval from " +
                        "creation to disposal (usually during garbage collection).",
                metersListBuilder);

        // The snippet meters split highlighted and unhighlighted work for entries, items and other
        // text, giving six bean names such as snippet.entryHighlight.
        snippetEntryHighlight = createAndAdd("snippet", "entryHighlight",
                "Computing entry snippets with fulltext search term highlighting.",
                metersListBuilder);
        snippetEntryNoHighlight = createAndAdd("snippet", "entryNoHighlight",
                "Computing entry snippets without fulltext search term hit highlighting.",
                metersListBuilder);
        snippetItemHighlight = createAndAdd("snippet", "itemHighlight",
                "Computing item snippets with fulltext search term highlighting.",
                metersListBuilder);
        snippetItemNoHighlight = createAndAdd("snippet", "itemNoHighlight",
                "Computing item snippets without fulltext search term hit highlighting.",
                metersListBuilder);
        snippetGenericHighlight = createAndAdd("snippet", "genericHighlight",
                "Computing snippets for other text with fulltext search term hit highlighting.",
                metersListBuilder);
        snippetGenericNoHighlight = createAndAdd("snippet", "genericNoHighlight",
                "Computing snippet for other text without fulltext search term hit highlighting (truncation, etc.)",
                metersListBuilder);

        // The webdavRequest meters use each method name in lower case, for example
        // webdavRequest.options and webdavRequest.propfind, plus webdavRequest.other for anything
        // else.
        webdavRequestOptions = createAndAdd("webdavRequest", "options",
                "OPTIONS method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestGet = createAndAdd("webdavRequest", "get",
                "GET method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestPost = createAndAdd("webdavRequest", "post",
                "POST method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestPut = createAndAdd("webdavRequest", "put",
                "PUT method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestCopy = createAndAdd("webdavRequest", "copy",
                "COPY method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestMove = createAndAdd("webdavRequest", "move",
                "MOVE method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestDelete = createAndAdd("webdavRequest", "delete",
                "DELETE method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestMkcol = createAndAdd("webdavRequest", "mkcol",
                "MKCOL method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestPropfind = createAndAdd("webdavRequest", "propfind",
                "PROPFIND method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestProppatch = createAndAdd("webdavRequest", "proppatch",
                "PROPPATCH method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestLock = createAndAdd("webdavRequest", "lock",
                "LOCK method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestUnlock = createAndAdd("webdavRequest", "unlock",
                "UNLOCK method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestCheckout = createAndAdd("webdavRequest", "checkout",
                "CHECKOUT method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestCheckin = createAndAdd("webdavRequest", "checkin",
                "CHECKIN method requests handled by the WebDAV service.",
                metersListBuilder);
        webdavRequestUncheckout = createAndAdd("webdavRequest", "uncheckout",
                "UNCHECKOUT (cancel checkout) method requests handled by the WebDAV service.",
                metersListBuilder);
        // Registered as webdavRequest.other. Deciding which requests fall here belongs to the
        // callers.
        webdavRequestOther = createAndAdd("webdavRequest", "other",
                "Otherwise uncategorized methods handled by the WebDAV service.",
                metersListBuilder);
        // The two listing meters count in their own right, separate from webdavRequest.propfind.
        webdavRequestListResourcesPaged = createAndAdd("webdavRequest", "listResourcesPaged",
                "A PROPFIND request to retrieve a list of a page of child resources for a directory, including " +
                        "various metadata properties.",
                metersListBuilder);
        webdavRequestListResourcesAll = createAndAdd("webdavRequest", "listResourcesAll",
                "A PROPFIND request to retrieve a list of ALL child resources for a directory, including " +
                        "various metadata properties.",
                metersListBuilder);

        // Placed in the resource group beside resource.input and resource.output, though it is
        // created long after them in the block.
        bufferedRandomAccessFile = createAndAdd("resource", "bufferedRandomAccessFile",
                "Open com.bralatix.sdk.util.BufferedRandomAccessFile instances, used for many purposes.",
                metersListBuilder);

        // The transientCache meters come in plain and Soft variants for get, put,
        // getOrCreateAndPut and remove, giving eight bean names such as transientCache.getSoft.
        transientCacheGet = createAndAdd("transientCache", "get",
                "TransientThreadLocalCache::get",
                metersListBuilder);
        transientCachePut = createAndAdd("transientCache", "put",
                "TransientThreadLocalCache::put",
                metersListBuilder);
        transientCacheGetOrCreateAndPut = createAndAdd("transientCache", "getOrCreateAndPut",
                "TransientThreadLocalCache::getOrCreateAndPut",
                metersListBuilder);
        transientCacheRemove = createAndAdd("transientCache", "remove",
                "remove",
                metersListBuilder);
        transientCacheGetSoft = createAndAdd("transientCache", "getSoft",
                "TransientThreadLocalCache::getSoft",
                metersListBuilder);
        transientCachePutSoft = createAndAdd("transientCache", "putSoft",
                "TransientThreadLocalCache::putSoft",
                metersListBuilder);
        transientCacheGetOrCreateAndPutSoft = createAndAdd("transientCache", "getOrCreateAndPutSoft",
                "TransientThreadLocalCache::getOrCreateAndPutSoft",
                metersListBuilder);
        transientCacheRemoveSoft = createAndAdd("transientCache", "removeSoft",
                "TransientThreadLocalCache::removeSoft",
                metersListBuilder);

        // Group documents holds three meters, for per-file gathering, per-file JSON and whole-list
        // JSON.
        documentsFileMetadataGather = createAndAdd("documents", "fileMetadataGather",
                "Gathering the shared metadata for each file that's required for a file in a file list " +
                        "(e.g., documents view).",
                metersListBuilder);
        documentsFileMetadataJsonGenerate = createAndAdd("documents", "fileMetadataJsonGenerate",
                "Generating the JSON containing the metadata required for a file in a file list " +
                        "(e.g., documents view).",
                metersListBuilder);
        documentsFileListMetadataJsonGenerate = createAndAdd("documents", "fileListMetadataJsonGenerate",
                "Generating the JSON containing the metadata required for a whole file list.",
                metersListBuilder);

        // Group profilePicture holds seven meters, from profilePicture.getVersion through
        // profilePicture.listAll.
        profilePictureGetVersion = createAndAdd("profilePicture", "getVersion",
                "Get a particular version of a stored profile picture.",
                metersListBuilder);
        profilePictureCreateVersion = createAndAdd("profilePicture", "createVersion",
                "Create a particular version of a stored profile picture from an original.",
                metersListBuilder);
        profilePictureServeVersion = createAndAdd("profilePicture", "serveVersion",
                "Serve a particular version of a stored profile picture in response to an incoming request, " +
                        "including finding the right resource and dispatching it to the client.",
                metersListBuilder);
        profilePictureAdd = createAndAdd("profilePicture", "add",
                "Add a new profile picture, generally uploaded by a user, including converting to a PNG.",
                metersListBuilder);
        profilePictureRemove = createAndAdd("profilePicture", "remove",
                "Remove a profile picture, including all generated versions.",
                metersListBuilder);
        profilePictureCopy = createAndAdd("profilePicture", "copy",
                "Copy a profile picture from one profile to another.",
                metersListBuilder);

        profilePictureListAll = createAndAdd("profilePicture", "listAll",
                "List all profile pictures available for a profile.",
                metersListBuilder);

        // The extIdentity meters separate get, retrieve and get-or-retrieve steps, so one
        // get-or-retrieve call can also add to the matching get or retrieve meter if callers time
        // both.
        extIdentityLookup = createAndAdd("extIdentity", "lookup",
                "Look up users and groups in an external identity system and translate them to principals.",
                metersListBuilder);
        extIdentityCompleteEmailAddresses = createAndAdd("extIdentity", "completeEmailAddresses",
                "Complete user email addresses against an external identity system.",
                metersListBuilder);
        extIdentityFindByExactEmailAddress = createAndAdd("extIdentity", "findByExactEmailAddress",
                "Find a single exact email address match (including the owning identity, generally a user).",
                metersListBuilder);
        extIdentityRetrieveMembers = createAndAdd("extIdentity", "retrieveMembers",
                "Retrieve the members of a group from an external identity system.",
                metersListBuilder);
        extIdentityGetOrRetrieveMembers = createAndAdd("extIdentity", "getOrRetrieveMembers",
                "Get-or-retrieve-and-persist members of a group from an external identity system.",
                metersListBuilder);
        extIdentityRetrieveMemberOf = createAndAdd("extIdentity", "retrieveMemberOf",
                "Retrieve the groups a principal is a member of from an external identity system.",
                metersListBuilder);
        extIdentityGetOrRetrieveMemberOf = createAndAdd("extIdentity", "getOrRetrieveMemberOf",
                "Get-or-retrieve-and-persist the groups a principal is member of from an external identity system.",
                metersListBuilder);
        extIdentityGetDetails = createAndAdd("extIdentity", "getDetails",
                "Get locally persisted profile details originally retrieved from an external identity system.",
                metersListBuilder);
        extIdentityRetrieveDetails = createAndAdd("extIdentity", "retrieveDetails",
                "Retrieve and persist profile details from an external identity system.",
                metersListBuilder);
        extIdentityGetOrRetrieveDetails = createAndAdd("extIdentity", "getOrRetrieveDetails",
                "Get-or-retrieve-and-persist profile details from an external identity system.",
                metersListBuilder);
        extIdentityRetrievePictureMetadata = createAndAdd("extIdentity", "retrievePictureMetadata",
                "Retrieve-and-persist a profile picture's metadata from an external identity system.",
                metersListBuilder);
        extIdentityGetPicture = createAndAdd("extIdentity", "getPicture",
                "Get a locally persisted profile picture originally retrieved from an external identity system.",
                metersListBuilder);
        extIdentityRetrievePicture = createAndAdd("extIdentity", "retrievePicture",
                "Retrieve-and-persist a profile picture from an external identity system.",
                metersListBuilder);
        extIdentityGetOrRetrievePicture = createAndAdd("extIdentity", "getOrRetrievePicture",
                "Get-or-retrieve-and-persist a profile picture from an external identity system.",
                metersListBuilder);

        // The identityMetadataRecord meters register as identityMetadataRecord.load, .save,
        // .update and .remove, plus the two removeBy meters below.
        identityMetadataRecordLoad = createAndAdd("identityMetadataRecord", "load",
                "",
                metersListBuilder);
        identityMetadataRecordSave = createAndAdd("identityMetadataRecord", "save",
                "",
                metersListBuilder);
        identityMetadataRecordUpdate = createAndAdd("identityMetadataRecord", "update",
                "",
                metersListBuilder);
        identityMetadataRecordRemove = createAndAdd("identityMetadataRecord", "remove",
                "",
                metersListBuilder);
        // Despite the Records plural in the field names, both removeBy meters share group
        // identityMetadataRecord with the other four, as removeById and removeByType.
        identityMetadataRecordsRemoveById = createAndAdd("identityMetadataRecord", "removeById",
                "",
                metersListBuilder);
        identityMetadataRecordsRemoveByType = createAndAdd("identityMetadataRecord", "removeByType",
                "",
                metersListBuilder);

        // Group httpClient holds send, sendAsync and response meters.
        httpClientSend = createAndAdd("httpClient", "send",
                "TractionHttpClient.send",
                metersListBuilder);
        httpClientSendAsync = createAndAdd("httpClient", "sendAsync",
                "TractionHttpClient.sendAsync",
                metersListBuilder);
        // The response meter covers an interval that ends when its end() is called, so its
        // in-flight count shows responses started but not yet ended.
        httpClientResponse = createAndAdd("httpClient", "response",
                "Life of a response TractionHttpClient.send/asyhc until a caller actually makes an attempt to " +
                        "retrieve its body.",
                metersListBuilder);

        // Group userAuthenticate holds one meter per authentication mechanism, each counted on its
        // own.
        userAuthenticateExtNtlm1 = createAndAdd("userAuthenticate", "extNtlm1",
                "NTLMv1 authentication",
                metersListBuilder);
        userAuthenticateExtNtlm2 = createAndAdd("userAuthenticate", "extNtlm2",
                "NTLMv2 authentication",
                metersListBuilder);
        userAuthenticateExtKerberos = createAndAdd("userAuthenticate", "extKerberos",
                "Kerberos authentication",
                metersListBuilder);
        userAuthenticateWebdavSecureBypass = createAndAdd("userAuthenticate", "webdavSecureBypass",
                "Secure authentication bypass for internal WebDAV requests",
                metersListBuilder);

        // Group notificationTransport holds one meter per transport plus
        // notificationTransport.other.
        notificationTransportEmail = createAndAdd("notificationTransport", "email",
                "Instant notifications sent via email",
                metersListBuilder);
        notificationTransportJabber = createAndAdd("notificationTransport", "jabber",
                "Instant notifications sent via Jabber",
                metersListBuilder);
        notificationTransportSms = createAndAdd("notificationTransport", "sms",
                "Instant notifications sent via SMS",
                metersListBuilder);
        notificationTransportOther = createAndAdd("notificationTransport", "other",
                "Instant notifications sent via other means",
                metersListBuilder);

        // Group sdl holds six meters for finding, compiling, date-checking and include handling.
        sdlFindSourceFiles = createAndAdd("sdl", "findSourceFiles",
                "Find SDL source files for a particular template",
                metersListBuilder);
        sdlCompileTemplate = createAndAdd("sdl", "compileTemplate",
                "Compile an SDL template",
                metersListBuilder);
        sdlCheckTemplateFileDate = createAndAdd("sdl", "checkTemplateFileDate",
                "Check an SDL template file's modification date (in live SDL edit mode, this will happen more often " +
                        "to determine whether recompilation is required)",
                metersListBuilder);
        sdlCreateInclude = createAndAdd("sdl", "createInclude",
                "SdlFactory::createInclude",
                metersListBuilder);
        sdlIncludeResolveStatic = createAndAdd("sdl", "includeResolveStatic",
                "Resolve a statically specified SDL include",
                metersListBuilder);
        sdlIncludeResolveDynamic = createAndAdd("sdl", "includeResolveDynamic",
                "Resolve a dynamically specified SDL include",
                metersListBuilder);

        // It must run after every createAndAdd call; any meter added to the builder afterwards
        // would be left out of the list.
        meters = metersListBuilder.build();
    }

    /**
     * Creates the meter and appends it to the registration list in one step, so no meter can be
     * declared and then forgotten for JMX.
     */
    private static final Meter createAndAdd(final String group,
                                            final String name,
                                            final String description,
                                            final ImmutableList.Builder<Meter> metersListBuilder) {
        // Each call constructs a fresh meter, whose counters start from the sentinels that the
        // constructor's reset() sets.
        final Meter meter = new Meter(group, name, description);
        // Meters are added in call order. The builder keeps duplicates, so two calls with the same
        // group and name would list two meters with the same bean name.
        metersListBuilder.add(meter);
        // Returning the meter lets each static field be assigned in the same expression that lists
        // it.
        return meter;
    }

    /**
     * Group and name are fixed at construction; getQualifiedName, beanName and toString all build
     * their strings from them on each call.
     */
    private final String group;
    private final String name;
    /**
     * Stored only to be returned by getDescription; no counter or format depends on it.
     */
    private final String description;

    /**
     * Counts completions of any kind. Both count() and end() raise it, so it can exceed
     * countOperationsTimed. As a Java int it wraps to a negative value after Integer.MAX_VALUE
     * increments.
     */
    private int countOperationsComplete;
    /**
     * Counts only completions that came with a duration, raised by end(). It is the n passed to
     * includeInAverage, so it holds the number of durations already folded into
     * durationNanosAverage.
     */
    private int countOperationsTimed;
    /**
     * In-flight operations, raised by start() and lowered by end(); reset() leaves it alone.
     */
    private int countOperationsCurrent = 0;
    /**
     * The peak number of operations in flight at the same time. It only ever rises and is not
     * cleared by reset().
     */
    private int countOperationsCurrentMax = 0;
    /**
     * All duration fields are in nanoseconds and are read and written only while holding this
     * meter's monitor, either in a synchronized method or in the block inside end().
     */
    private long durationNanosLast;
    private long durationNanosMin;
    /**
     * Max starts at 0 and only grows through Math.max, so a negative duration never replaces it,
     * whereas min takes any negative value.
     */
    private long durationNanosMax;
    /**
     * The cumulative mean of every timed completion since the last reset, truncated to whole
     * nanoseconds at each update.
     */
    private long durationNanosAverage;
    /**
     * Wall-clock milliseconds of the latest completion from count() or end(), or -1 after reset.
     */
    private long lastCompletedTime;

    /**
     * @param group the name of the group (e.g., 'entry', 'database', etc.)
     * @param name  a unique name for this particular type of meter (e.g., 'save',
     *              'update', etc.)
     * @param desc  a description of meter.
     */
    public Meter(String group, String name, String desc) {
        // The arguments are stored as given, with no check for null. A null group or name would
        // appear as the text null in the qualified and bean names, as Java string concatenation
        // writes it.
        this.group = group;
        this.name = name;
        // The parameter is named desc but is stored in the description field that getDescription
        // returns.
        this.description = desc;

        // Sets the sentinels used by the getters (min = Long.MAX_VALUE, last completion = -1);
        // without this call the "-" and null displays would not appear.
        reset();
    }

    /**
     * Built from the qualified name, for example Meter: jdbc.query for the jdbc query meter.
     */
    public String toString() {
        return "Meter: " + getQualifiedName();
    }

    /**
     * @return a string containing the group name and specific name for the meter
     * in the pattern &quot;GROUP.NAME&quot;.
     */
    public final String getQualifiedName() {
        // The same concatenation as beanName, so this returns the JMX bean name the meter is
        // registered under, for example ldap.findAttributes.
        return group + "." + name;
    }

    /**
     * Only the name part, without the group. Names such as smtp or remove repeat across groups, so
     * this alone does not identify one meter.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description exactly as passed to the constructor.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Counts completions from both count() and end(). It is synchronized so the read sees the
     * latest value written under the monitor.
     */
    public synchronized int getTotalCount() {
        return countOperationsComplete;
    }

    /**
     * The number of start() calls minus the number of end() calls. count() does not change it, and
     * neither does reset().
     */
    public synchronized int getCurrentCount() {
        return countOperationsCurrent;
    }

    /**
     * The peak in-flight count since the meter was constructed.
     */
    public synchronized int getMaxCount() {
        return countOperationsCurrentMax;
    }

    public synchronized String getLastTime() {
        // Zero doubles as "never measured". A genuine zero-length duration, which NO_TIME_PROVIDER
        // always yields, also shows as "-".
        return durationNanosLast == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosLast);
    }

    public synchronized double getLastTimeMs() {
        // Converts nanoseconds to milliseconds, for example 2,500,000 ns gives 2.5. Unlike
        // getLastTime, this returns 0.0 rather than a placeholder before the first completion.
        return durationNanosLast / 1e6;
    }

    /**
     * Long.MAX_VALUE is the reset sentinel, so "-" shows until the first end(). After one end()
     * with a 300 ns duration, this shows 300 ns as formatted by DurationFormats.
     */
    public synchronized String getMinTime() {
        return durationNanosMin == Long.MAX_VALUE ? "-" : DurationFormats.getFormattedNanos(durationNanosMin);
    }

    public synchronized String getMaxTime() {
        // Max starts at 0, so "-" appears until a positive duration is recorded.
        return durationNanosMax == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosMax);
    }

    public synchronized String getAverageTime() {
        // Zero means no timed completion has been averaged yet, or every averaged duration
        // truncated to zero.
        return durationNanosAverage == 0 ? "-" : DurationFormats.getFormattedNanos(durationNanosAverage);
    }

    public synchronized String getAverageThroughput() {
        // Shares the zero guard with getAverageTime, which also keeps the throughput formatter
        // from receiving a zero average.
        return durationNanosAverage == 0 ? "-" : DurationFormats.getFormattedThroughput(durationNanosAverage);
    }

    /**
     * Returns the last completed time as a java.util.Date.
     *
     * @return a <code>Date</code> or null if it hasn't seen a completion yet.
     */
    public synchronized Date getLastCompletedAt() {
        // The stored value is wall-clock milliseconds from System.currentTimeMillis, not the
        // nanoTime used for durations, so it can be turned into a Date.
        return lastCompletedTime < 0 ? null : new Date(lastCompletedTime);
    }

    /**
     * Starts the meter.
     *
     * @return the start time in nanoseconds.
     */
    public synchronized long start() {
        // Raising the in-flight count first lets the next line's peak check compare against it.
        // With two calls running and a third starting, the current count becomes 3 and the peak
        // rises from 2 to 3.
        ++countOperationsCurrent;
        // The peak only moves upward here; end() lowers the current count but never the peak.
        if (countOperationsCurrentMax < countOperationsCurrent) countOperationsCurrentMax = countOperationsCurrent;
        // The counters are raised before the clock is read, so the time a caller spends waiting on
        // the monitor is not included in the measured duration. With NO_TIME_PROVIDER this returns
        // 0.
        return timing.nanoTime();
    }

    /**
     * Count completed methods without tracking any time information.
     */
    public synchronized void count() {
        // Counts a completion without touching the in-flight counter or any duration, so it must
        // not be paired with start(); the average is not updated either.
        ++countOperationsComplete;
        // Uses the wall clock rather than the timing provider, so getLastCompletedAt keeps
        // reporting completions under NO_TIME_PROVIDER.
        lastCompletedTime = System.currentTimeMillis();
    }

    /**
     * Ends the meter.
     *
     * @param startNanos result of a previous call to <a href="#start">start</a>.
     *
     * @return the duration in nanoseconds.
     */
    public long end(long startNanos) {
        // The clock is read outside the lock so time spent waiting for the monitor is not counted
        // in the duration. Only the bookkeeping is serialized.
        final long durationNanos = timing.nanoTime() - startNanos;
        // Holding the lock makes the updates to last, min, max, average and the counters a single
        // step, so concurrent end() calls on one meter never interleave their updates.
        synchronized (this) {
            // Last is whichever end() took the lock most recently, which is not necessarily the
            // operation that finished last.
            durationNanosLast = durationNanos;
            // For example, after durations of 500 and then 200, min is 200 and max is 500. The
            // first end() after a reset sets both, because min starts at Long.MAX_VALUE and max at
            // 0.
            durationNanosMin = Math.min(durationNanosLast, durationNanosMin);
            durationNanosMax = Math.max(durationNanosLast, durationNanosMax);
            // The average is folded in before countOperationsTimed is incremented, so count is
            // the number of durations already averaged. The first end() passes 0 and the average
            // becomes that duration exactly; count() does not touch this counter.
            durationNanosAverage = includeInAverage(durationNanosLast, durationNanosAverage, countOperationsTimed);
            ++countOperationsTimed;
            // Both counters rise together here, while count() raises only countOperationsComplete.
            ++countOperationsComplete;
            // This only balances a matching start(). Calling end() without start(), or twice for
            // one start(), drives the in-flight count below its true value, and it can go
            // negative.
            --countOperationsCurrent;

            // Taken inside the lock, so the completion time and the counters stay consistent for a
            // reader that holds the monitor.
            lastCompletedTime = System.currentTimeMillis();
        }
        // Returned outside the lock and equal to the value stored as last, so a caller gets its
        // own duration even if another end() has since overwritten durationNanosLast.
        return durationNanos;
    }

    /**
     * Records the time it takes to execute a provided block of code.
     *
     * @param block the code block to execute.
     * @param       <T> the result type.
     *
     * @return the result of block's execution (thanks to generics).
     *
     * @throws Exception if block throws an Exception.
     */
    public <T> T time(Callable<T> block) throws Exception {
        // start() runs before the try, so if it throws, end() is not called and the in-flight
        // count stays balanced.
        final long start = start();
        // The try starts only after start() has returned, so end() runs exactly once for each
        // successful start().
        try {
            // The block's result is returned after the finally block has run end(). An exception
            // from the block propagates unchanged once end() has recorded the operation.
            return block.call();
        } finally {
            // Runs in finally so a block that throws is still recorded as a completed operation
            // with its elapsed time.
            end(start);
        }
    }

    /**
     * Records the time it takes to execute a provided block of code.
     *
     * @param block the code block to execute.
     */
    public void time(Runnable block) {
        // Same pairing as the Callable form: start() outside the try, end() in finally.
        final long start = start();
        try {
            // Unlike the Callable form, this method declares no checked exception. An unchecked
            // exception or error from run still propagates after end() has run.
            block.run();
        } finally {
            // The same as the Callable form: a failing block is still ended and timed.
            end(start);
        }
    }

    /**
     * countOperationsCurrent and countOperationsCurrentMax are left untouched, so operations still
     * running when reset is called can end normally without the in-flight count going negative.
     */
    public synchronized void reset() {
        // Returns the completion statistics to their starting state. Operations already in flight
        // still land their durations after the reset, so the first values afterwards may come from
        // work begun before it.
        countOperationsComplete = 0;
        countOperationsTimed = 0;
        // Last returns to 0, which getLastTime shows as "-".
        durationNanosLast = 0;
        // Min starts at Long.MAX_VALUE so the first Math.min in end() always takes the real
        // duration; getMinTime shows "-" while this sentinel remains.
        durationNanosMin = Long.MAX_VALUE;
        // Max returns to 0, which getMaxTime shows as "-".
        durationNanosMax = 0;
        // Resetting the average to 0 together with countOperationsTimed also resets the weighting:
        // the next end() sets the average to that duration alone.
        durationNanosAverage = 0;

        // A value of -1 marks "no completion yet"; getLastCompletedAt returns null while it is
        // negative.
        lastCompletedTime = -1;
    }

    /**
     * An inner class, so each instance holds its enclosing meter and reaches start() and end()
     * through Meter.this. Only createRealTimer builds it, so one exists only when a provider uses
     * the default createTimer.
     */
    private final class MeterTimer extends Timer {
        /**
         * -1 marks a timer that is not running. A real start value from System.nanoTime could in
         * principle equal -1, and that run would then read as stopped.
         */
        private volatile long meterStartNanos = -1;

        @Override
        protected final void startImpl() {
            // A second start before a stop overwrites this saved value. The earlier start() then
            // keeps its in-flight count with no end() left to lower it.
            meterStartNanos = Meter.this.start();
        }

        @Override
        protected final void stopImpl() {
            // Records the duration in the meter and drops it, for callers that only need the
            // statistics.
            stopAndGetDurationNanos();
        }

        @Override
        protected final Duration stopAndGetDurationImpl() {
            // Goes through the same helper as stopImpl, so both stop paths update the meter
            // identically.
            final long durationNs = stopAndGetDurationNanos();
            // Wraps the nanosecond count in a java.time.Duration; a negative count gives a
            // negative Duration rather than an error.
            return Duration.ofNanos(durationNs);
        }

        @Override
        protected final boolean isRunning() {
            // The field is volatile, so a stop on one thread is visible to isRunning on another.
            // The check and any later stop are still separate steps, though.
            if (meterStartNanos == -1) {
                return false;
            }
            return true;
        }

        /**
         * Both stop paths share this helper, so the end() call and the reset to -1 always happen
         * in the same order.
         */
        private final long stopAndGetDurationNanos() {
            // Stopping passes the saved start value to end(), even when it is still -1, so callers
            // are expected to check isRunning first if that matters.
            final long durationNs = Meter.this.end(meterStartNanos);
            // Cleared after end() so isRunning reports false once the duration has been recorded.
            meterStartNanos = -1;
            // The same duration that end() stored as the meter's last time.
            return durationNs;
        }
    }

    public final Timer getTimer() {
        // The provider decides the timer kind. The system provider builds a MeterTimer bound to
        // this meter, and the no-op provider returns Timer.NO_OP, which records nothing.
        return timing.createTimer(this);
    }

    /**
     * Registers a meter with the JMX registry.
     *
     * @param registry the <code>JmxRegistry</code> used for registration.
     */
    public void add(final JmxRegistry registry) {
        // The bean is registered under GROUP.NAME; how a duplicate name is handled is left to the
        // registry.
        registry.addMBean(this, beanName(this));
    }

    /**
     * A factory method used if and only if timing is turned on.
     */
    private final Timer createRealTimer() {
        // Private, so only the default TimingProvider.createTimer in this class reaches it; a
        // provider implemented elsewhere cannot call it directly and must either use the default
        // or return some other Timer.
        return new MeterTimer();
    }
}
