/*
 * Static helpers for the io, ip and ci_innovation entry classes and the entries linked to them.
 * They classify entries by entry class name, and they follow "implements" references and
 * owning-goal chains to connect an entry with its IP and IO. They also parse savings and cost
 * properties into currency amounts and format the difference, and load entries named by form
 * bootstrap properties after a read check. Template lookup runs from journal and project settings
 * to template projects, then label names, then a goal search. Project lists are filtered by
 * journal settings, and Approve signature requirements are read or created. No mutable state is
 * kept, so the static methods can be called in any order.
 */
package com.bralatix.cisystem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringProjectIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SearchApplyResult;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sigreq.SignatureRequirementUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.edit.EditEntryLoader;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 * All members are static; the private constructor below keeps the class from being instantiated.
 */
public final class IOIPUtil {

    /**
     * Entry class names compared against EntryClass.getName(); isIPEntryClass accepts both the ip
     * and ci_innovation names, so isIP answers true for either class.
     */
    public static final String ENTRY_CLASS_NAME_IO = "io";
    public static final String ENTRY_CLASS_NAME_IM = "im";
    public static final String ENTRY_CLASS_NAME_IP = "ip";
    public static final String ENTRY_CLASS_NAME_IP_ISSUE = "ip_issue";
    public static final String ENTRY_CLASS_NAME_IP_COMMITMENT = "ip_commitment";
    public static final String ENTRY_CLASS_NAME_IP_SESSION = "ip_session";
    public static final String ENTRY_CLASS_NAME_INNOVATION = "ci_innovation";

    /**
     * Index entry type names reuse the entry class names, so getImplementorWithStatus can compare
     * an entry class name directly with the io value.
     */
    public static final String INDEX_ENTRY_TYPE_NAME_IO = ENTRY_CLASS_NAME_IO;
    public static final String INDEX_ENTRY_TYPE_NAME_IM = ENTRY_CLASS_NAME_IM;
    public static final String INDEX_ENTRY_TYPE_NAME_IP = ENTRY_CLASS_NAME_IP;
    public static final String INDEX_ENTRY_TYPE_NAME_IP_SESSION = ENTRY_CLASS_NAME_IP_SESSION;
    public static final String INDEX_ENTRY_TYPE_NAME_INNOVATION = ENTRY_CLASS_NAME_INNOVATION;

    public static final String FORM_FACTORY_NAME_IP_SETUP = "ip_setup";
    public static final String FORM_FACTORY_NAME_INNOVATION_SETUP = "ci_innovation_setup";

    public static final String FORM_FACTORY_NAME_IP = "ip";
    public static final String FORM_FACTORY_NAME_INNOVATION = ENTRY_CLASS_NAME_INNOVATION;

    public static final String FORM_FACTORY_NAME_IP_COMMITMENT = "ip_commitment";
    public static final String FORM_FACTORY_NAME_IP_COMMITMENT_INLINE = "ip_commitment_inline";

    public static final String FORM_FACTORY_NAME_CUMULATIVE_IP_SESSION_DURATION_REPORT = "ci_ip_sessions_cumulative_duration_report";

    /**
     * Entry properties read as strings by getIPNetAnnualSavingsFormatted; each value is trimmed
     * and parsed by stringToCurrencyInt into a symbol and an integer amount.
     */
    private static final String IP_ENTRY_PROP_NAME_TOTAL_SAVINGS = "total_savings";
    private static final String IP_ENTRY_PROP_NAME_COST_TO_IMPLEMENT = "cost_to_implement";

    public static final String IP_ENTRY_PROP_NAME_LEADER = "leader";
    /**
     * Property read by IPTerminologyType.getType; getIPTerminologyType reads an entry field of the
     * same name instead of this property.
     */
    public static final String IP_ENTRY_PROP_NAME_TERMINOLOGY = "ci_ip_terminology";
    public static final String IP_ENTRY_PROP_NAME_REQUIRE_SIGNATURES = "ci_ip_require_signatures";

    /**
     * The two template properties hold comma-separated project ids read by loadIPTemplateProjects;
     * the three project-id names are journal property namespaces turned into project predicates by
     * getSettingProjectIncludedTest.
     */
    private static final String JOURNAL_PROP_NAME_IP_TEMPLATE_PROJECT_IDS = "ci_ip_template_projects";
    private static final String JOURNAL_PROP_NAME_INNOVATION_TEMPLATE_PROJECT_IDS = "ci_innovation_template_projects";
    private static final String JOURNAL_PROP_NAME_IP_PROJECT_IDS_SERVER_LEVEL = "ci_ip_projects_server_level";
    private static final String JOURNAL_PROP_NAME_IP_PROJECT_IDS_DEPARTMENTS = "ci_ip_projects_departments";
    private static final String JOURNAL_PROP_NAME_INNOVATION_PROJECT_IDS_SERVER_LEVEL = "ci_innovation_projects_server_level";

    public static final String FORM_FIELD_NAME_IO_IMPLEMENT_TARGET = "ci_ip_implement_io";
    public static final String FORM_FIELD_NAME_IP_TARGET = "ip_target";

    /**
     * Form bootstrap keys holding an entry fqid as a long; the loaders read a missing value as
     * Long.MIN_VALUE and then return null instead of loading anything.
     */
    public static final String IP_FORM_PROPERTY_NAME_TARGET_IO = "io";
    public static final String INNOVATION_FORM_PROPERTY_NAME_INNOVATION_TRIGGER = "ci_innovation_trigger";
    public static final String IP_FORM_PROPERTY_NAME_IP_TARGET = "ci_ip_target";
    public static final String IP_FORM_FIELD_NAME_IP_TARGET = "ci_ip_target";

    public static final String LABEL_NAME_BUCKET_NAME_IP_TYPE = "ci_ip_type";
    public static final String LABEL_NAME_BUCKET_NAME_INNOVATION_TYPE = "ci_innovation_type";

    public static final String ENTRY_FIELD_NAME_INNOVATION_TRIGGER = "ci_innovation_trigger";
    public static final String ENTRY_FIELD_NAME_IP_TERMINOLOGY_TYPE = "ci_ip_terminology";

    public static final String LABEL_NAME_INNOVATION = "innovation";

    public static final String VERB_NAME_IP_TEMPLATE_IM = "ci_ip_template_im";
    public static final String VERB_NAME_IP_TEMPLATE_ISSUE = "ci_ip_template_issue";
    public static final String VERB_NAME_IP_TEMPLATE_COMMITMENT = "ci_ip_template_commitment";
    public static final String VERB_NAME_IP_TEMPLATE_IP_SESSION = "ci_ip_template_ip_session";

    public static final String VERB_NAME_IO_IMPLEMENTS = "implements";

    public static final String VERB_NAME_INNOVATION_TRIGGERS = "ci_innovation_triggers";

    public static final String REFERENCE_BUCKET_NAME_IP_IMPLEMENTATION_TARGET_IO = FORM_FIELD_NAME_IO_IMPLEMENT_TARGET;

    /**
     * Reference buckets looked up on an IP entry class; canBeIPTarget and canBeIPTrigger return
     * false when the class lacks the bucket.
     */
    public static final String REFERENCE_BUCKET_NAME_IP_TARGET = "ci_ip_target";
    public static final String REFERENCE_BUCKET_NAME_INNOVATION_TRIGGER = "ci_innovation_trigger";

    private static final String ENTRY_PROP_NAME_IP_SPONSORS = "ci_ip_sponsor";
    private static final String ENTRY_PROP_NAME_IP_LEADERS = "ci_ip_leader";

    /**
     * Both roles pass "ip_sponsors" as the first argument and differ only in the entry property
     * they read; createSignatureRequirementForIM copies the first role's users as signers and the
     * second's as supervisors.
     */
    public static final Entry.UserRole USER_ROLE_IP_SPONSORS = Entry.getEntryPropertyUserRole("ip_sponsors",
            ENTRY_PROP_NAME_IP_SPONSORS);
    public static final Entry.UserRole USER_ROLE_IP_LEADERS = Entry.getEntryPropertyUserRole("ip_sponsors",
            ENTRY_PROP_NAME_IP_LEADERS);

    /**
     * Short name of a normal title label; an IO without an implementing reference that carries it
     * reports SKIPPED instead of WAITING.
     */
    public static final String LABEL_NAME_SKIPPED = "skipped";

    /**
     * Fallback terminology string returned by getIPTerminologyType when an IP has no value, or
     * when the entry has no IP but is a goal or milestone.
     */
    public static final String IP_TERMINOLOGY_TYPE_CLASSIC = "classic";

    public enum IPCreationTriggerType {
        NONE, IO_IMPLEMENT, OTHER_TRIGGER
    }

    /**
     * States reported by getImplementorWithStatus, which returns NO_ENTRY, NOT_IO, WAITING,
     * SKIPPED or HAS_IP; that method never produces HAS_TASK.
     */
    public enum EntryIOImplementedStatus {
        NO_ENTRY,
        NOT_IO,
        WAITING,
        SKIPPED,
        HAS_IP,
        HAS_TASK
    }

    public enum IPTerminologyType {
        CLASSIC, COACHING_KATA, MENTORING;

        /**
         * Converts the terminology entry property to a constant, passing CLASSIC as the fallback.
         * The lower-cased constant name, such as coaching_kata, becomes a part of the project
         * setting namespace in getIpAssociatedTemplateId.
         */
        public static final IPTerminologyType getType(Entry entry) {
            return ObjectsUtil.enumFromString(IPTerminologyType.class,
                    entry.getProperties().getProperty(IP_ENTRY_PROP_NAME_TERMINOLOGY), CLASSIC);
        }
    }

    /**
     * Converter passed to NativeTypeConversion.stringToList by loadIPTemplateProjects. It turns
     * one id string into a project, or into null when the text is not an int or the project is not
     * both valid and active.
     */
    private static final class IntToIPTemplateEligibleProject implements Function<String, Project> {
        private final Context context;

        private IntToIPTemplateEligibleProject(Context context) {
            this.context = context;
        }

        @Override
        public final Project apply(String value) {
            // Integer.MIN_VALUE is the parse-failure marker, so text such as "abc" returns null
            // before any project is created.
            int id = NativeTypeConversion.stringToInt(value, Integer.MIN_VALUE);
            if (id == Integer.MIN_VALUE) {
                return null;
            }

            Project project = context.getSdkFactory().createProject(id);
            // Inactive or invalid projects are rejected, so deactivating a template project drops
            // it from template lookups without editing the setting.
            if (project.isValid() && project.isActive()) {
                return project;
            }

            return null;
        }
    }

    private IOIPUtil() {
    }

    /**
     * Pairs a status with the implementing entry id; getImplementorWithStatus fills the id only
     * for HAS_IP and leaves it null in every other case.
     */
    public static final class IOImplementorWithStatus {
        public final TractionId implementingId;
        public final EntryIOImplementedStatus status;

        private IOImplementorWithStatus(TractionId implementingId, EntryIOImplementedStatus status) {
            this.implementingId = implementingId;
            this.status = status;
        }
    }

    /**
     * Returns the id of the first "implements" reference in the given direction, or null when
     * there is none. getImplementingEntryId passes 1 and getImplementedEntryId passes 2, and any
     * further references in that direction are ignored.
     */
    private static final TractionId getFirstImplementsReferenceId(Entry entry, int direction) {
        ReferenceIterator refs = entry.getReferences().getReferences(VERB_NAME_IO_IMPLEMENTS, direction);
        if (refs.hasNext()) {
            return refs.next().getTractionId();
        }

        return null;
    }

    public static final TractionId getImplementingEntryId(Entry entry) {
        return getFirstImplementsReferenceId(entry, 1);
    }

    public static final TractionId getImplementedEntryId(Entry entry) {
        return getFirstImplementsReferenceId(entry, 2);
    }

    /**
     * Checks run in a fixed order: a null entry gives NO_ENTRY, a class other than io gives
     * NOT_IO, an implementing reference gives HAS_IP, then the skipped label is checked. Because
     * the reference is checked first, an IO that has an implementing entry reports HAS_IP even
     * when it also carries the skipped label.
     */
    public static final IOImplementorWithStatus getImplementorWithStatus(Entry entry) {
        if (entry == null) {
            return new IOImplementorWithStatus(null, EntryIOImplementedStatus.NO_ENTRY);
        }

        if (!INDEX_ENTRY_TYPE_NAME_IO.equals(entry.getEntryClass().getName())) {
            return new IOImplementorWithStatus(null, EntryIOImplementedStatus.NOT_IO);
        }

        TractionId ipId = IOIPUtil.getImplementingEntryId(entry);
        if (ipId == null) {
            // Only normal labels on the title item are scanned, and the first label whose short
            // name equals "skipped" ends the loop.
            LabelIterator labels = entry.getTitleItem().getLabels().getNormal();
            while (labels.hasNext()) {
                if (labels.next().getLabelName().getShortName().equals(LABEL_NAME_SKIPPED)) {
                    return new IOImplementorWithStatus(null, EntryIOImplementedStatus.SKIPPED);
                }
            }

            return new IOImplementorWithStatus(null, EntryIOImplementedStatus.WAITING);
        }

        return new IOImplementorWithStatus(ipId, EntryIOImplementedStatus.HAS_IP);
    }

    /**
     * An entry that itself implements something answers directly when it is a "task" custom type
     * or an IP. Any other entry, including one with an implemented reference of another type,
     * falls through to its owning IP. The result is then whatever that IP implements, or null if
     * no IP is found.
     */
    public static final TractionId getIOId(Entry entry, CJournalRequest jrequest) {
        if (entry == null) {
            return null;
        }

        final TractionId implementedId = getImplementedEntryId(entry);
        if (implementedId != null) {
            if ("task".equals(entry.getCustomEntryType())) {
                return implementedId;
            }

            if (isIP(entry)) {
                return implementedId;
            }
        }

        Entry ipEntry = getIP(entry, jrequest);
        if (ipEntry != null) {
            return getImplementedEntryId(ipEntry);
        }

        return null;
    }

    /**
     * Walks up owning goals recursively and stops at the first goal: that goal is returned if it
     * is an IP, otherwise the walk ends with null, so an IP above a non-IP goal is never reached.
     * A null owning goal ends the walk with null through the first check.
     */
    public static final Entry getIP(Entry entry, CJournalRequest jrequest) {
        if (entry == null) {
            return null;
        }

        if (entry.isGoal()) {
            if (isIP(entry)) {
                return entry;
            } else {
                return null;
            }
        }

        return getIP(entry.getOwningGoal(jrequest), jrequest);
    }

    /**
     * Example: a total_savings of "$12,000" parses to "$" and 12000, and a cost_to_implement of
     * "$2,500" parses to "$" and 2500. The net is 9500, and because the symbols match it is
     * formatted with getFormattedCurrency. With differing symbols the bare number "9500" is
     * returned without grouping, and a missing or unparsable value on either side gives null.
     */
    public static final String getIPNetAnnualSavingsFormatted(Entry entry) {
        if (entry == null) {
            return null;
        }

        if (!isIP(entry)) {
            return null;
        }

        // An empty string is the default for an absent property, and stringToCurrencyInt returns
        // null for it, so a missing value stops the calculation.
        final GetProperty entryProps = entry.getProperties();
        CurrencyAmount totalSavings = stringToCurrencyInt(
                SimpleProperties.loadString(entryProps, IP_ENTRY_PROP_NAME_TOTAL_SAVINGS, "").trim());
        if (totalSavings == null) {
            return null;
        }

        CurrencyAmount costToImplement = stringToCurrencyInt(
                SimpleProperties.loadString(entryProps, IP_ENTRY_PROP_NAME_COST_TO_IMPLEMENT, "").trim());
        if (costToImplement == null) {
            return null;
        }

        // The net can be negative when the cost exceeds the savings; it is computed before the
        // currency comparison because both return paths use it.
        int net = totalSavings.amount - costToImplement.amount;
        if (totalSavings.isSameCurrency(costToImplement)) {
            return getFormattedCurrency(totalSavings.currencySymbol, net);
        }

        return String.valueOf(net);
    }

    /**
     * Parsed form of a savings or cost value: the characters before the first digit, kept verbatim
     * as the symbol, and the integer made from the digits.
     */
    private static final class CurrencyAmount {
        private final String currencySymbol;
        private final int amount;

        private CurrencyAmount(String currencySymbol, int amount) {
            this.currencySymbol = currencySymbol;
            this.amount = amount;
        }

        /**
         * Symbols are compared as plain text, so "$" and "US$" count as different currencies here
         * even if both resolve to the same Currency.
         */
        public final boolean isSameCurrency(CurrencyAmount other) {
            return Objects.equals(currencySymbol, other.currencySymbol);
        }

        @Override
        public final String toString() {
            return getFormattedCurrency(currencySymbol, amount);
        }
    }

    /**
     * Expects a non-null string. The first loop collects everything before the first digit as the
     * symbol, and the second loop keeps only the digits that follow. For "$12,000" this gives
     * symbol "$" and digits "12000"; for "500" it gives an empty symbol and 500. The method
     * returns null when the string is empty or the collected digits do not convert.
     */
    private static final CurrencyAmount stringToCurrencyInt(String val) {
        final int len = val.length();
        if (len == 0) {
            return null;
        }

        final char[] asChars = val.toCharArray();
        final StringBuilder symbolBuff = new StringBuilder();
        int i = 0;

        for (; i < len; i++) {
            if (Character.isDigit(asChars[i])) {
                break;
            }

            symbolBuff.append(asChars[i]);
        }

        // Now see if the rest of the string is a number
        // (must follow symbol)
        String symbol = symbolBuff.toString();
        StringBuilder digitsStr = new StringBuilder();
        for (; i < len; i++) {
            if (Character.isDigit(asChars[i])) {
                digitsStr.append(asChars[i]);
            }
        }

        int amount = NativeTypeConversion.stringToInt(digitsStr.toString(), Integer.MIN_VALUE);
        if (amount == Integer.MIN_VALUE) {
            return null;
        }

        return new CurrencyAmount(symbol, amount);
    }

    /**
     * Scans every available currency and compares its symbol for the current i18n locale; the
     * first match wins and a blank symbol returns null without scanning. Because symbols depend on
     * the locale, the same text may resolve under one locale and not under another.
     */
    private static final Currency getCurrencyFromSymbol(String currencySymbol) {
        if (StringUtils.isBlank(currencySymbol)) {
            return null;
        }

        for (Currency currency : Currency.getAvailableCurrencies()) {
            String sym = currency.getSymbol(i18n.getLocale().getLocale());

            if (sym.equals(currencySymbol)) {
                return currency;
            }
        }

        return null;
    }

    /**
     * Uses the i18n locale for layout and the given currency for its symbol, and drops fraction
     * digits so the integer amounts print without decimals.
     */
    private static final NumberFormat getCurrencyFormat(Currency currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(i18n.getLocale().getLocale());
        // TODO: Make prefs for this
        format.setCurrency(currency);
        format.setMaximumFractionDigits(0);
        return format;
    }

    /**
     * Plain integer format using the JVM default format locale rather than the i18n locale used
     * for currency formatting.
     */
    private static final NumberFormat getNumberFormat() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        // TODO: Make prefs for this
        format.setMaximumFractionDigits(0);
        return format;
    }

    /**
     * When the symbol resolves to a Currency, the locale's currency format is used. Otherwise the
     * symbol text is prefixed to a grouped integer, so "pts" and 9500 give "pts9,500" under a
     * comma-grouping default locale. A null symbol yields the bare number, and an empty symbol
     * yields the number prefixed with nothing.
     */
    private static final String getFormattedCurrency(String symbol, int amount) {
        Currency currency = getCurrencyFromSymbol(symbol);
        if (currency == null) {
            final String ret = getNumberFormat().format(amount);
            if (symbol == null)
                return ret;
            else
                return symbol + ret;
        }

        return getCurrencyFormat(currency).format(amount);
    }

    /**
     * The fqid is resolved to an entry id, the current user's read access is checked through the
     * Context_ implementation, and the entry is loaded with an edit journal request that matches
     * its text-only flag. A missing property returns null. Failed access and journal errors are
     * both reported as ConfigurationException, and the context must be a Context_ or the cast
     * fails.
     */
    public static final Entry getTargetIOEntryFromIPFormProperties(Context context, GetProperty formProps)
            throws ConfigurationException {
        long fqid = SimpleProperties.loadLong(formProps, IOIPUtil.IP_FORM_PROPERTY_NAME_TARGET_IO, Long.MIN_VALUE);
        if (fqid == Long.MIN_VALUE) {
            return null;
        }

        try {
            final TractionId entryId = Engine.atoms.getEntryId(fqid);
            // Is this IO entry displayed to the user?
            ((Context_) context).security().checkReadInModeX(entryId);

            // Entry metadata is read first only to learn whether the entry is text-only, which
            // selects the kind of edit request used for the load.
            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(entryId.getFqid(), true);
            return context.getJournal()
                    .getEntry(entryId, EditEntryLoader.getJournalRequestForEdit(context, null, entryInfo.isTextOnly()));
        } catch (AuthenticationException e) {
            throw new ConfigurationException("The IO entry from the IP form bootstrap properties (" + fqid
                    + ") was either invalid or is not visible.");
        } catch (JournalException e) {
            throw new ConfigurationException(
                    "The IO entry from the IP form bootstrap properties (" + fqid + ") seems to be invalid.");
        }
    }

    /**
     * Same load sequence for the innovation trigger property, but the entry id is resolved outside
     * the try. Access or draft-visibility failures become ConfigurationException, while journal
     * errors become TractionRuntimeException.
     */
    public static final Entry getTriggerEntryFromInnovationFormProperties(Context context, GetProperty formProps) {
        long fqid = SimpleProperties.loadLong(formProps, IOIPUtil.INNOVATION_FORM_PROPERTY_NAME_INNOVATION_TRIGGER,
                Long.MIN_VALUE);
        if (fqid == Long.MIN_VALUE) {
            return null;
        }

        final TractionId entryId = Engine.atoms.getEntryId(fqid);
        // The read check runs before any load, so an entry the user cannot read fails here rather
        // than being loaded.
        try {
            // Is this trigger entry displayed to the user?
            ((Context_) context).security().checkReadInModeX(entryId);

            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(entryId.getFqid(), true);
            return context.getJournal()
                    .getEntry(entryId, EditEntryLoader.getJournalRequestForEdit(context, null, entryInfo.isTextOnly()));
        } catch (AuthenticationException | DraftNotVisibleException e) {
            throw new ConfigurationException("The trigger entry " + entryId
                    + " was either invalid or you are not allowed to read it.");
        } catch (JournalException e) {
            throw new TractionRuntimeException(
                    "There was an error loading the trigger entry " + entryId + ".");
        }
    }

    /**
     * Same sequence as the trigger loader, applied to the ci_ip_target form property; it returns
     * null when that property is absent.
     */
    public static final Entry getTargetEntryFromIPFormProperties(Context context, GetProperty formProps) {
        long fqid = SimpleProperties.loadLong(formProps, IOIPUtil.IP_FORM_PROPERTY_NAME_IP_TARGET,
                Long.MIN_VALUE);
        if (fqid == Long.MIN_VALUE) {
            return null;
        }

        final TractionId entryId = Engine.atoms.getEntryId(fqid);
        try {
            // Is this target entry displayed to the user?
            ((Context_) context).security().checkReadInModeX(entryId);

            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(entryId.getFqid(), true);
            return context.getJournal()
                    .getEntry(entryId, EditEntryLoader.getJournalRequestForEdit(context, null, entryInfo.isTextOnly()));
        } catch (AuthenticationException | DraftNotVisibleException e) {
            throw new ConfigurationException("The target entry " + entryId
                    + " was either invalid or you are not allowed to read it.");
        } catch (JournalException e) {
            throw new TractionRuntimeException(
                    "There was an error loading the target entry " + entryId + ".");
        }
    }

    /**
     * Performs no missing-value test and no read check: whatever loadLong returns for the io key
     * is handed straight to createTractionId.
     */
    public static final TractionId getTargetIOEntryIdFromIPFormProperties(Context context, GetProperty formProps) {
        return context.getSdkFactory()
                .createTractionId(
                        SimpleProperties.loadLong(formProps, IOIPUtil.IP_FORM_PROPERTY_NAME_TARGET_IO));
    }

    /**
     * Chain used by forms: the template projects for the class, then the label named by
     * labelNameSpec in each project, then a goal search over entries carrying any of those labels.
     */
    public static final EntryIterator getIPTemplates(Context context, EntryClass entryClass, String labelNameSpec) {
        return getIPTemplates(context, entryClass, loadIPTemplateProjects(context, entryClass), labelNameSpec);
    }

    /**
     * Maps ip to the ci_ip_type bucket and ci_innovation to the ci_innovation_type bucket; any
     * other class, or a null class, returns null.
     */
    public static final LabelNameBucket getIPTypeLabelNameBucket(Context context, EntryClass entryClass) {
        if (entryClass == null) {
            return null;
        }

        final String bucketName = switch (entryClass.getName()) {
        case ENTRY_CLASS_NAME_IP -> LABEL_NAME_BUCKET_NAME_IP_TYPE;
        case ENTRY_CLASS_NAME_INNOVATION -> LABEL_NAME_BUCKET_NAME_INNOVATION_TYPE;
        default -> null;
        };

        if (bucketName == null) {
            return null;
        }

        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }

    /**
     * For each template project, in setting order, this collects every label name of the type
     * bucket in that project and searches for template goals carrying any of them. It returns true
     * at the first project with a hit. A class without a type bucket returns false before any
     * project is loaded.
     */
    public static final boolean hasIPTemplates(Context context, EntryClass entryClass) {
        final LabelNameBucket typeBucket = getIPTypeLabelNameBucket(context, entryClass);
        if (typeBucket == null) {
            return false;
        }

        for (Project project : loadIPTemplateProjects(context, entryClass)) {
            Collection<LabelName> labelNames = new LinkedHashSet<>();
            CollectionsUtil.addFromIterator(typeBucket.getLabelNames(context, project), labelNames);

            if (getIPTemplates(context, entryClass, labelNames).hasNext()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the class's template-project property from the journal and converts each
     * comma-separated id with IntToIPTemplateEligibleProject. The LinkedHashSet keeps setting
     * order and collapses repeated ids, so "12,40,12" yields projects 12 and 40 if both are valid
     * and active. Classes other than ip and ci_innovation get an empty immutable set.
     */
    private static final Set<Project> loadIPTemplateProjects(Context context, EntryClass entryClass) {
        if (entryClass == null) {
            return ImmutableSet.of();
        }

        final String propName = switch (entryClass.getName()) {
        case ENTRY_CLASS_NAME_IP -> JOURNAL_PROP_NAME_IP_TEMPLATE_PROJECT_IDS;
        case ENTRY_CLASS_NAME_INNOVATION -> JOURNAL_PROP_NAME_INNOVATION_TEMPLATE_PROJECT_IDS;
        default -> null;
        };

        if (propName == null) {
            return ImmutableSet.of();
        }

        final Set<Project> projects = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(
                SimpleProperties.loadString(context.getJournal().getJournalProperties(), propName), projects, false,
                new IntToIPTemplateEligibleProject(context), ",");

        return projects;
    }

    /**
     * Each of the three predicates below is built from its own journal property namespace; the
     * predicate decides which active projects the matching public getter returns.
     */
    private static final Predicate<Project> getServerLevelIPProjectTest(Context context) {
        return getSettingProjectIncludedTest(context,
                context.getJournal().getJournalProperties().getNamespace(JOURNAL_PROP_NAME_IP_PROJECT_IDS_SERVER_LEVEL));
    }

    private static final Predicate<Project> getServerLevelInnovationProjectTest(Context context) {
        return getSettingProjectIncludedTest(context,
                context.getJournal().getJournalProperties().getNamespace(JOURNAL_PROP_NAME_INNOVATION_PROJECT_IDS_SERVER_LEVEL));
    }

    private static final Predicate<Project> getIPDepartmentProjectTest(Context context) {
        return getSettingProjectIncludedTest(context,
                context.getJournal().getJournalProperties().getNamespace(JOURNAL_PROP_NAME_IP_PROJECT_IDS_DEPARTMENTS));
    }

    /**
     * The project set is loaded once, when the predicate is created, so later setting changes
     * affect only predicates built afterwards. Example: a setting listing 5 and 9 passes only
     * those projects, while with store_unused set every project except 5 and 9 passes.
     */
    private static final Predicate<Project> getSettingProjectIncludedTest(Context context, GetProperty props) {
        final Set<Project> fromSetting = getSettingProjects(context, props);

        final Predicate<Project> ret = fromSetting::contains;
        // the setting may list the excluded projects instead of the included ones
        if (props.getBooleanProperty("store_unused")) {
            return ret.negate();
        } else {
            return ret;
        }
    }

    /**
     * Values that do not parse become id -1 before the isValid filter; the LinkedHashSet keeps the
     * listed order and drops repeated projects.
     */
    private static final Set<Project> getSettingProjects(Context context, GetProperty props) {
        return SimpleProperties.loadList(props, null)
                .stream().map(value -> NativeTypeConversion.stringToInt(value, -1))
                .map(i -> context.getSdkFactory().createProject(i)).filter(Project::isValid)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static final EntryIterator getIPTemplates(Context context, EntryClass entryClass, Collection<Project> templateProjects,
            String labelNameSpec) {
        return getIPTemplates(context, entryClass, getLabelNames(context, templateProjects, labelNameSpec));
    }

    /**
     * A null or empty label collection returns the shared empty iterator without querying the
     * journal; otherwise goals carrying any of the labels are fetched using the template request.
     */
    public static final EntryIterator getIPTemplates(Context context, EntryClass entryClass,
            Collection<LabelName> labelNames) {
        if (CollectionsUtil.isNullOrEmpty(labelNames)) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        return context.getJournal()
                .getLabeledEntries(labelNames, getIPTemplatesJournalRequest(context, entryClass));
    }

    /**
     * For each template project, this looks up the label the spec names in that project and keeps
     * it only when it exists, is valid and is active. With spec "kaizen" and two projects where
     * only one has an active "kaizen" label, the result holds one label name. A blank spec yields
     * an empty set, which makes getIPTemplates return no entries.
     */
    private static final SequencedSet<LabelName> getLabelNames(Context context, Collection<Project> templateProjects,
            String labelNameSpec) {
        if (StringUtils.isBlank(labelNameSpec)) {
            return SequencedSetUtil.emptySequencedSet();
        }

        return templateProjects.stream().map(project -> project.getLabelNames(context).getLabelName(labelNameSpec))
                .filter(Objects::nonNull)
                .filter(LabelName::isValid).filter(LabelName::isActive)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The request is first restricted to the goal index type, and the innovation project-label
     * filter is added only when that restriction applied and a class is given. The ip and
     * ci_innovation classes pass opposite boolean flags for the same label. Volume and sort order
     * are set after the filters on every path.
     */
    private static final CJournalRequest getIPTemplatesJournalRequest(Context context, EntryClass entryClass) {
        final JournalRequest jrequest = context.createCleanJournalRequest();

        SearchApplyResult result = SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(jrequest,
                ImmutableSet.of("goal"), false);
        if (result.didApplySearch() && entryClass != null) {
            result = switch (entryClass.getName()) {
            case ENTRY_CLASS_NAME_IP ->
                SdkServiceUtil.addConjunctionOrSetSearchForAnyProjectLabel(jrequest, LABEL_NAME_INNOVATION, true);
            case ENTRY_CLASS_NAME_INNOVATION ->
                SdkServiceUtil.addConjunctionOrSetSearchForAnyProjectLabel(jrequest, LABEL_NAME_INNOVATION, false);
            default -> null;
            };

            // A filter error only logs a warning and the request is still returned, so templates
            // may then be listed without the label restriction.
            if (result != null) {
                if (result.hadError()) {
                    Debug.logWarning(Debug.forms,
                            "Failed to apply filter to retrieve only " + entryClass + " compatible templates");
                } else if (!result.didApplySearch()) {
                    Debug.logInfo(Debug.forms, "No innovation tags yet?");
                }
            }
        }

        jrequest.setVolume('t');
        jrequest.setSortOrder(3);
        return jrequest;
    }

    /**
     * The property key embeds the field id, so field 4 reads "ci_io_priority_field_max_4"; 3 is
     * returned when that property is absent.
     */
    public static final int getIOPriorityFieldMaxValue(Context context, int priorityFieldId) {
        return SimpleProperties.loadInt(context.getJournal().getJournalProperties(),
                "ci_io_priority_field_max_" + priorityFieldId,
                3);
    }

    /**
     * Reads the quick-template id from the class's journal namespace, and returns it only when the
     * id is valid and the current user passes the mode Q read check; other classes return null.
     */
    public static final TractionId getQuickIpTemplateId(Context context, EntryClass entryClass) {
        if (entryClass == null) {
            return null;
        }

        final String namespace = switch (entryClass.getName()) {
            case ENTRY_CLASS_NAME_IP -> "ci_ip_quick_template";
            case ENTRY_CLASS_NAME_INNOVATION -> "ci_innovation_quick_template";
            default -> null;
        };

        if (namespace == null) {
            return null;
        }

        final TractionId id = Engine.atoms
                .loadId(context.getJournal().getJournalProperties().getNamespace(namespace));
        return id.isValid() && context.getSecurityManager().checkReadInModeQ(id) ? id : null;
    }

    /**
     * Lookup order: the IP's template reference, then the project setting when useDefault is set,
     * then the journal-wide ci_ip_issue_template namespace. The journal step is tried only when
     * useDefault is set and the entry is an IP. The other template getters stop after the project
     * setting.
     */
    public static final TractionId getIpIssueTemplateId(Entry ipEntry, boolean useDefault) {
        TractionId templateId = getIpAssociatedTemplateId(ipEntry, useDefault, VERB_NAME_IP_TEMPLATE_ISSUE, "issue");
        if (templateId != null) {
            return templateId;
        }

        if (useDefault && isIP(ipEntry)) {
            Context context = ipEntry.getContext();

            templateId = Engine.atoms.loadId(
                    context.getJournal().getJournalProperties().getNamespace("ci_ip_issue_template"));

            if (templateId.isValid() && context.getSecurityManager().checkReadInModeQ(templateId)) {
                return templateId;
            }
        }

        return null;
    }

    public static final TractionId getIpCommitmentTemplateId(Entry ipEntry, boolean useDefault) {
        return getIpAssociatedTemplateId(ipEntry, useDefault, VERB_NAME_IP_TEMPLATE_COMMITMENT, "commitment");
    }

    public static final TractionId getIpSessionTemplateId(Entry ipEntry, boolean useDefault) {
        return getIpAssociatedTemplateId(ipEntry, useDefault, VERB_NAME_IP_TEMPLATE_IP_SESSION, "session");
    }

    public static final TractionId getImTemplateId(Entry ipEntry, boolean useDefault) {
        return getIpAssociatedTemplateId(ipEntry, useDefault, VERB_NAME_IP_TEMPLATE_IM, "im");
    }

    /**
     * Returns null for non-IP entries. Otherwise the first non-erased entry on the outgoing
     * association reference is the template. With useDefault, the fallback namespace joins ci_ip,
     * the lower-cased terminology name, the subspace and "template", for example ci_ip,
     * coaching_kata, issue, template. That namespace is read from the IP's containing project
     * settings, and the id is returned only when isEligibleForTemplate accepts it.
     */
    private static final TractionId getIpAssociatedTemplateId(Entry ipEntry, boolean useDefault, String associationName,
            String projectPropertySubspaceName) {
        if (!isIP(ipEntry)) {
            return null;
        }

        Context context = ipEntry.getContext();
        JournalRequest jrequest = context.createCleanJournalRequest();
        // Erased entries are filtered out so that a deleted template still referenced by the IP
        // falls through to the project setting.
        jrequest.addConjunctionOrSetCustomFilter(entry -> !entry.wasErased());
        final EntryIterator ipIssueTemplates = ipEntry.getReferences()
                .getReferences(associationName, Reference.DIRECTION_OUTGOING).toEntryIterator(jrequest);
        if (ipIssueTemplates.hasNext()) {
            return ipIssueTemplates.next().getTractionId();
        }

        if (!useDefault) {
            return null;
        }

        String projectPropertyTemplateNamespace = SimplePropertyNameMapper.ns(
                ImmutableList.of("ci_ip", IPTerminologyType.getType(ipEntry).name().toLowerCase(),
                        projectPropertySubspaceName, "template"));

        TractionId id = Engine.atoms.loadId(ipEntry.getContainingProject().getSettings()
                .getNamespace(projectPropertyTemplateNamespace));
        return isEligibleForTemplate(context, id) ? id : null;
    }

    /**
     * Eligibility is tested by loading the entry. A null or invalid id is rejected first, an
     * erased entry is rejected, and any exception during the load, such as a missing entry, logs a
     * warning and rejects the id.
     */
    private static final boolean isEligibleForTemplate(Context context, TractionId id) {
        if (id == null || !id.isValid()) {
            return false;
        }

        final JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setVolume('d');
        try {
            Entry entry = context.getJournal().getEntry(id, jrequest);

            if (entry.wasErased()) {
                Debug.forms.println("Template candidate " + entry + " was erased.");
                return false;
            }

            Debug.forms.println("Valid template candidate " + entry);
            return true;
        } catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, id + " is not suitable for use as a template");
            return false;
        }
    }

    /**
     * The overloads without a permission pass null, which getProjects replaces with
     * Permission.ACCESS.
     */
    public static final ProjectIterator getServerLevelIPProjects(Context context) {
        return getServerLevelIPProjects(context, null);
    }

    public static final ProjectIterator getServerLevelIPProjects(Context context, Permission perm) {
        return getProjects(context, perm, getServerLevelIPProjectTest(context));
    }

    public static final ProjectIterator getServerLevelInnovationProjects(Context context) {
        return getServerLevelInnovationProjects(context, null);
    }

    public static final ProjectIterator getServerLevelInnovationProjects(Context context, Permission perm) {
        return getProjects(context, perm, getServerLevelInnovationProjectTest(context));
    }

    public static final ProjectIterator getIPDepartmentProjects(Context context, Permission perm) {
        return getProjects(context, perm, getIPDepartmentProjectTest(context));
    }

    /**
     * Starts from the active projects the user holds the given permission on (ACCESS when null)
     * and wraps them in a filtering iterator, so the setting predicate is applied lazily as the
     * caller iterates.
     */
    private static final ProjectIterator getProjects(Context context, Permission perm, Predicate<? super Project> filter) {
        final ProjectIterator base = context.getProjects().getActiveIterator(ObjectUtils.getIfNull(perm, Permission.ACCESS));
        if (filter != null) {
            return new FilteringProjectIterator(base, filter);
        }
        return base;
    }

    /**
     * Exposes the same ordered, active-only project set that template lookups use, wrapped as an
     * iterator.
     */
    public static final ProjectIterator getIPTemplateProjects(Context context, EntryClass entryClass) {
        return new CollectionProjectIterator(loadIPTemplateProjects(context, entryClass));
    }

    public static final boolean isIP(Entry entry) {
        if (entry == null) {
            return false;
        }

        return isIPEntryClass(entry.getEntryClass());
    }

    /**
     * True only for the ip and ci_innovation class names; a null class or null entry gives false.
     */
    public static final boolean isIPEntryClass(EntryClass entryClass) {
        if (entryClass == null) {
            return false;
        }

        final String entryClassName = entryClass.getName();
        return ENTRY_CLASS_NAME_IP.equals(entryClassName) || ENTRY_CLASS_NAME_INNOVATION.equals(entryClassName);
    }

    /**
     * Builds a relationship that is never saved, with a response label for the
     * ci_innovation_triggers verb pointing at the candidate. It then asks the class's trigger
     * bucket whether that relationship matches in the candidate's project. A missing bucket or
     * null argument gives false.
     */
    public static final boolean canBeIPTrigger(EntryClass ipEntryClass, Entry triggerCandidate) {
        if (ipEntryClass == null || triggerCandidate == null) {
            return false;
        }

        final ReferenceBucket triggerBucket = ipEntryClass.getReferenceBucket(REFERENCE_BUCKET_NAME_INNOVATION_TRIGGER);
        if (triggerBucket == null) {
            return false;
        }

        final Context context = triggerCandidate.getContext();
        final NewRelationship candidateRelationship = context.getSdkFactory().createNewRelationship(
                LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, VERB_NAME_INNOVATION_TRIGGERS, true),
                triggerCandidate.getTractionId().getName());
        if (triggerBucket.matches(context, candidateRelationship, triggerCandidate.getContainingProject())) {
            return true;
        }

        return false;
    }

    /**
     * Same test as canBeIPTrigger, using the ci_ip_target bucket and a "targets" response label.
     */
    public static final boolean canBeIPTarget(EntryClass ipEntryClass, Entry targetCandidate) {
        if (ipEntryClass == null || targetCandidate == null) {
            return false;
        }

        final ReferenceBucket targetBucket = ipEntryClass.getReferenceBucket(REFERENCE_BUCKET_NAME_IP_TARGET);
        if (targetBucket == null) {
            return false;
        }

        final Context context = targetCandidate.getContext();
        final NewRelationship candidateRelationship = context.getSdkFactory().createNewRelationship(
                LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, "targets", true),
                targetCandidate.getTractionId().getName());
        if (targetBucket.matches(context, candidateRelationship, targetCandidate.getContainingProject())) {
            return true;
        }

        return false;
    }

    /**
     * Both getters look the class up by name in the server configuration's entry class factory on
     * every call.
     */
    public static final EntryClass getIPEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(IOIPUtil.ENTRY_CLASS_NAME_IP);
    }

    public static final EntryClass getInnovationEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory()
                .getEntryClass(IOIPUtil.ENTRY_CLASS_NAME_INNOVATION);
    }

    /**
     * Expects a non-null entry, since its context is read before getIP runs. Without an owning IP,
     * a goal or milestone gets "classic" and other entries get null. With an IP, the first raw
     * value of the ci_ip_terminology entry field is returned, or "classic" when there is none.
     */
    public static final String getIPTerminologyType(Entry entry) {
        Entry ipEntry = IOIPUtil.getIP(entry, entry.getContext().createCleanJournalRequest());
        if (ipEntry == null) {
            if (("goal".equals(entry.getCustomEntryType())
                    || "milestone".equals(entry.getCustomEntryType()))) {
                return IP_TERMINOLOGY_TYPE_CLASSIC;
            }

            return null;
        }

        EntryField field = ServerConfiguration.getInstance().getEntryFieldFactory()
                .getEntryField(ENTRY_FIELD_NAME_IP_TERMINOLOGY_TYPE);
        final Iterator<? extends EntryField.Value<?>> values = ipEntry.getValues(field).get().iterator();

        final String value;
        if (values.hasNext()) {
            value = values.next().getRawValue();
        } else {
            value = null;
        }

        // fall back to classic when no value is set
        return Objects.toString(value, IP_TERMINOLOGY_TYPE_CLASSIC);
    }

    /**
     * @param ipEntry the entry to check to emulate a value for the entry field
     *                "finance_signoff"
     * @return a custom entry field "finance_signoff" value emulated from the given
     *         entry date completed for the first signature requirement of the given
     *         entry that has a status of Complete
     */
    public static final UTCDisplayDate getFinanceSignOffDateFromSignatureRequirement(Entry ipEntry) {
        // Non-IP entries return null before any query; only Approve requirements in Complete
        // status are searched, and the sort order combined with one maximum result means only the
        // first match in that order is used.
        if (!SdkServiceUtil.checkRequiredEntryClass(ipEntry, ImmutableSet.of(ENTRY_CLASS_NAME_IP, ENTRY_CLASS_NAME_INNOVATION))) {
            return null;
        }

        JournalRequest jrequest = ipEntry.getContext().createCleanJournalRequest();
        SdkServiceUtil.addConjunctionOrSetSearch(jrequest,
                SearchExpressionBuilder.getCompleteStatusFilterSearchExpression());

        jrequest.setSortOrder(1);
        jrequest.setMaxResults(1);

        EntryIterator entries = SignatureRequirementUtil.getRequirements(ipEntry,
                ImmutableSet.of("approve"), jrequest);
        if (entries.hasNext()) {
            return getFinanceSignOffDateFromRequirementDateCompleted(ipEntry, entries.next());
        }

        return null;
    }

    /**
     * The completion date is moved to midnight of its day, so 15:42 on a day becomes 00:00 that
     * day, and then wrapped in the IP class's finance_signoff custom date type. A requirement
     * without a completion date gives null.
     */
    private static final UTCDisplayDate getFinanceSignOffDateFromRequirementDateCompleted(Entry ipEntry,
            Entry completedSigReq) {
        Date completed = completedSigReq.getDateCompleted();
        if (completed == null) {
            return null;
        }

        Calendar cal = DateFormats.getGregorianCalendar(completed);
        DateFormats.setToMidnight(cal);
        completed = cal.getTime();

        return SimplestUTCDisplayDate
                .createInstance(ipEntry.getEntryClass().getCustomDateType("finance_signoff"),
                        completed, true);
    }

    /**
     * Creates an Approve signature requirement for the given IM.
     *
     * @param ipEntry
     *            the IP
     * @param imEntry
     *            the IM
     * @param onlyIfNotExists
     *            if {@code true} signature requirement will only be created if there
     *            are no Approve signature requirements for the given
     *            {@code imEntry}
     */
    public static final void createSignatureRequirementForIM(Entry ipEntry, Entry imEntry, boolean onlyIfNotExists) {
        // With onlyIfNotExists, any existing Approve requirement on the IM, whatever its status,
        // stops creation.
        if (onlyIfNotExists && SignatureRequirementUtil
                .getRequirements(imEntry, ImmutableSet.of("approve")).hasNext()) {
            return;
        }

        Context context = imEntry.getContext();
        NewEntry newSignatureRequirement;
        // All setup happens in one try so that any failure while building the requirement logs an
        // error and returns before anything is submitted.
        try {
            // The requirement is posted in the project chosen for the IM's id, not necessarily the
            // IP's project.
            Project postProject = SignatureRequirementUtil.getSignatureRequirementPostProject(context,
                    imEntry.getTractionId());
            newSignatureRequirement = context.getSdkFactory().createNewEntry(postProject);

            GetPutProperty entryProps = newSignatureRequirement.getProperties();
            newSignatureRequirement.setEntryClass(SignatureRequirementUtil.getRequirementEntryClass());
            entryProps.putProperty("sigreq_type",
                    "Approve");
            entryProps.putIntProperty("sigreq_remind", 7);

            // ip sponsors and leaders copied
            // to signature requirement
            SignatureRequirementUtil.setPrincipalsEncodingSignByEntryProperty(newSignatureRequirement,
                    USER_ROLE_IP_SPONSORS.getUsersForEntry(ipEntry));
            SignatureRequirementUtil.setPrincipalsEncodingSupervisorsEntryProperty(newSignatureRequirement,
                    USER_ROLE_IP_LEADERS.getUsersForEntry(ipEntry));

            // The IM's due date becomes the requirement's standard date only when the IM has one;
            // otherwise none is set.
            UTCDisplayDate due = imEntry.getDueDate();
            if (due != null) {
                newSignatureRequirement.getEntryClass().setCustomStandardDate(newSignatureRequirement, due);
            }

            // The title reuses the IM's HTML title text after "Approve ", and the "to do" topic
            // label is added to every requirement created here.
            newSignatureRequirement.setTitle("Approve " + imEntry.getTitleHtmlText());
            newSignatureRequirement
                    .addLabel(LabelNameUtil.getViewFormattedLabelName(null, LabelType.TOPIC, "to do", true));
            // The single relationship ties the new requirement to the IM, which lets a later
            // onlyIfNotExists call on the same IM find it.
            newSignatureRequirement.setRelationships(
                    ImmutableList.of(SignatureRequirementUtil.getRelationshipForRequirement(imEntry)));
        } catch (Exception e) {
            Debug.logError(e, "Failed to create new Approve signature requirement for IM " + imEntry);
            return;
        }

        // Submission is separate from setup so that an exception raised after the entry was stored
        // is logged as a warning, and only a real failure is logged as an error.
        try {
            newSignatureRequirement.submit();
        } catch (Exception e) {
            if (newSignatureRequirement.wasSuccessful()) {
                Debug.logWarning(Debug.forms, e,
                        "A non-fatal error occurred while creating a new Approve signature requirement for IM " + imEntry);
            } else {
                Debug.logError(e, "Failed to create new Approve signature requirement for IM " + imEntry);
            }
        } finally {
            // The finally block runs after either catch branch, so a submit that stored the entry
            // but then threw logs both the warning and this success line.
            if (newSignatureRequirement.wasSuccessful()) {
                Debug.logInfo("Successfully automatically created signature requirement " + newSignatureRequirement
                        + " for IP " + ipEntry + " > " + imEntry);
            }
        }
    }
}
