/*
 * Base type for reference kinds, holding a verb, a flag that marks new types, and display
 * properties that supply active and passive names and a description. Subclasses provide the type
 * code, the owning project id and the unique id used by equals and hashCode, while ordering goes
 * by verb. Display names come either from fixed strings or from a configuration lookup repeated on
 * every access, keyed by the verb with spaces turned into underscores. Names shown in a project
 * view carry the owning project only when it is valid and differs from the viewing context.
 */
package tsi.sdk;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;
import tsi.config.ReferenceTypeInfo;

public abstract class ReferenceType_ implements ReferenceType {

    /**
     * Nulls sort last at two levels: a null type after all types, and a null verb after all verbs.
     * Verbs compare ignoring case, so "Cites" and "cites" tie.
     */
    public static final Comparator<ReferenceType> VERB_ORDER = Comparator.nullsLast(Comparator.comparing(ReferenceType::getVerb, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

    /**
     * Null types sort last; other types compare by active name, ignoring case.
     */
    public static final Comparator<ReferenceType> ACTIVE_VOICE_ORDER = Comparator.nullsLast(Comparator.comparing(ReferenceType::getActiveName, String.CASE_INSENSITIVE_ORDER));

    /**
     * Maps a standard type mask onto the internal reference type bits; -1 selects all types.
     */
    public static final int convertTypeMask(int mask) {
        // -1 has every bit set, so it short-circuits to 524287, which has the low 19 bits all set.
        if (mask == -1) {
            return 524287;
        }
        int ret = 0;
        // Each standard bit is tested on its own and ORed into the result. Standard bit 4 maps to
        // two internal bits, so mask 5 (1|4) yields 32|2|16 = 50. Bits not listed here are
        // dropped.
        ret = includeBit(mask, 1, ret, 32);
        ret = includeBit(mask, 2, ret, 8);
        ret = includeBit(mask, 4, ret, 2);
        ret = includeBit(mask, 4, ret, 16);
        ret = includeBit(mask, 8, ret, 128);
        ret = includeBit(mask, 16, ret, 64);
        ret = includeBit(mask, 32, ret, 4);
        ret = includeBit(mask, 64, ret, 256);
        ret = includeBit(mask, 128, ret, 2048);
        ret = includeBit(mask, 256, ret, 4096);
        ret = includeBit(mask, 512, ret, 8192);
        ret = includeBit(mask, 1024, ret, 131072);
        ret = includeBit(mask, 2048, ret, 65536);
        ret = includeBit(mask, 4096, ret, 262144);
        ret = includeBit(mask, 8192, ret, 32768);

        return ret;
    }

    public static final int includeBit(int src, int srcbit, int dest, int destbit) {
        // Example: includeBit(6, 4, 0, 16) finds bit 4 set in 6 and returns 16; with src 2 it
        // returns dest unchanged.
        return ((src & srcbit) != 0) ? (dest | destbit) : dest;
    }

    /**
     * Accessors for the display properties of a reference type.
     *
     */
    public interface DisplayProperties {

        String getActiveVoiceVerb();

        String getPassiveVoiceVerb();

        String getDescription();
    }

    /**
     * Display properties with constant values provided upon construction.
     *
     */
    protected static final class StaticDisplayProperties implements DisplayProperties {

        private final String active;
        private final String passive;
        private final String description;

        public StaticDisplayProperties(String active, String passive, String description) {
            this.active = active;
            this.passive = passive;
            this.description = description;
        }

        @Override
        public final String getActiveVoiceVerb() {
            return active;
        }

        @Override
        public final String getPassiveVoiceVerb() {
            return passive;
        }

        @Override
        public final String getDescription() {
            return description;
        }
    }

    /**
     * Display properties looked up from the reference type configuration on each access.
     *
     */
    protected static final class ConfigurableDisplayProperties implements DisplayProperties {

        private final String verbName;
        private final String verbConfigName;

        private ConfigurableDisplayProperties(String verbName) {
            this.verbName = verbName;
            // The configuration key is computed once, but the lookup runs on each getter call, so
            // configuration edits show without rebuilding the type.
            this.verbConfigName = getVerbConfigName(verbName);
        }

        @Override
        public final String getActiveVoiceVerb() {
            // With no configuration entry, the active and passive verbs fall back to the raw verb.
            return getFromReferenceTypeInfo((ref) -> ref.getActiveName(verbName), verbName);
        }

        @Override
        public final String getPassiveVoiceVerb() {
            return getFromReferenceTypeInfo((ref) -> ref.getPassiveName(verbName), verbName);
        }

        @Override
        public final String getDescription() {
            // No default value as only available in configuration
            return getFromReferenceTypeInfo((ref) -> ref.getDescription(), null);
        }

        private final String getFromReferenceTypeInfo(Function<? super ReferenceTypeInfo, String> get, String defaultValue) {
            ReferenceTypeInfo typeInfo = ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(verbConfigName);
            if (typeInfo == null) {
                return defaultValue;
            }
            return get.apply(typeInfo);
        }
    }

    private static final String getVerbConfigName(String verbName) {
        if (verbName == null) {
            return null;
        }
        // Spaces become underscores, so "replies to" becomes "replies_to"; a null verb gives a
        // null key.
        return verbName.replaceAll(" ", "_");
    }

    /**
     * Shared by every invalid type; all three properties are null.
     */
    private static final DisplayProperties INVALID_DISPLAY_PROPERTIES = new StaticDisplayProperties(null, null, null);

    protected final String verb;
    protected final DisplayProperties display;
    protected final boolean isNew;

    /**
     * Creates an invalid reference type without a verb.
     *
     */
    protected ReferenceType_() {
        this(null, false, INVALID_DISPLAY_PROPERTIES);
    }

    //display properties are looked up from configuration by verb
    protected ReferenceType_(String verb, boolean isNew) {
        this(verb, isNew, new ConfigurableDisplayProperties(verb));
    }

    protected ReferenceType_(String verb, boolean isNew, DisplayProperties display) {
        // Strings.CS.startsWith is null-safe, so a null verb passes. A verb with the response
        // prefix is only logged, and the object is still built.
        if (Strings.CS.startsWith(verb, LabelType.RESPONSE.getName() + ":")) {
            Debug.logError(new IllegalArgumentException(verb), LabelType.RESPONSE.getName() + ": prefix on verb " + verb);
        }
        this.verb = verb;
        this.isNew = isNew;
        this.display = display;
    }

    @Override
    public final String toString() {
        return getRapidSelectorFormat();
    }

    @Override
    public final int hashCode() {
        // Hashes only the unique id, which keeps it consistent with equals.
        return Objects.hash(getUniqueId());
    }

    @Override
    public final boolean equals(Object other) {
        // Any ReferenceType implementation with the same unique id counts as equal, not only
        // subclasses of this class.
        if (other instanceof ReferenceType && hasSameUniqueId((ReferenceType) other)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int compareTo(ReferenceType other) {
        // Order is by verb alone, so two types with the same verb compare as 0 even when their
        // unique ids differ.
        return VERB_ORDER.compare(this, other);
    }

    //flag to determine if this is a new name type.
    @Override
    public final boolean isNew() {
        return isNew;
    }

    @Override
    public final String getActiveName() {
        return getRenderedFormForName(display.getActiveVoiceVerb());
    }

    @Override
    public final String getPassiveName() {
        return getRenderedFormForName(display.getPassiveVoiceVerb());
    }

    @Override
    public final String getActiveName(Project context) {
        // Unlike getActiveName(), no "+:" prefix is added here; the isNew flag is passed to
        // getViewFormattedNameWithoutType instead.
        return ReferenceType.getViewFormattedNameWithoutType(getQualifyingProject(context), display.getActiveVoiceVerb(), isNew());
    }

    @Override
    public final String getPassiveName(Project context) {
        return ReferenceType.getViewFormattedNameWithoutType(getQualifyingProject(context), display.getPassiveVoiceVerb(), isNew());
    }

    /**
     * Returns the name without project qualification.
     */
    @Override
    public final String getLocalName() {
        return ReferenceType.getViewFormattedName(null, verb, isNew());
    }

    /**
     * Returns the rapid selector form, qualified by the containing project when it is valid.
     */
    @Override
    public final String getRapidSelectorFormat() {
        // With a null context, the containing project qualifies the result whenever it is valid.
        return ReferenceType.getRelationshipRapidSelectorFormat(getQualifyingProject(null), verb, isNew());
    }

    public abstract ReferenceTypeCode getCode();

    /**
     * The name is the base used to create the external forms
     */
    @Override
    public final String getVerb() {
        return (verb);
    }

    @Override
    public final String getDescription() {
        return display.getDescription();
    }

    @Override
    public final boolean isValid() {
        if (getVerb() == null) {
            return false;
        }
        return true;
    }

    /**
     * Equality is by unique id.
     */
    public final boolean hasSameUniqueId(ReferenceType other) {
        // A null argument is never equal; the two ids are compared with !=.
        if ((other == null) || (getUniqueId() != other.getUniqueId())) {
            return false;
        }
        return true;
    }

    public final boolean isEditable() {
        // New types are always editable. Otherwise the code must allow manual editing, and the
        // verb must not be "replies", "replies to" or "names". The match is case-sensitive, so the
        // verb "Names" passes the check.
        if (isNew()) {
            return true;
        }
        if (getCode().isManuallyEditableInPrinciple()) {
            return !Strings.CS.equalsAny(getVerb(), "replies", "replies to", "names");
        } else {
            return false;
        }
    }

    /**
     * Returns the project containing this type.
     */
    protected final Project_ getContainingProject() {
        return Engine.atoms.getProject(pid());
    }

    protected abstract int pid();

    /**
     * Get the project containing the type as long as the container is not the current
     * context.
     */
    protected final Project getQualifyingProject(Project context) {
        Project_ containingProject = getContainingProject();
        // The project is dropped when it is invalid or equals the context; viewing a type from
        // inside its own project yields null, so the name stays unqualified.
        if (containingProject.isValid() && !containingProject.equals(context)) {
            return containingProject;
        }
        return null;
    }

    /**
     * Built from characters, this is the string "+:".
     */
    public static final String RENDERED_FORM_FOR_NAME_NEW_PREFIX = new String(new char[] { '+', ':' });

    //prefixes the verb form of new types.
    private final String getRenderedFormForName(String verbForm) {
        if (isNew) {
            // A new type whose verb form is "cites" renders as "+:cites"; a null verb form renders
            // as "+:null" through string concatenation.
            return RENDERED_FORM_FOR_NAME_NEW_PREFIX + verbForm;
        }
        return verbForm;
    }

    public final ReferenceTypeInfo getReferenceTypeInfo() {
        // Uses the same underscore key as the display lookup, so both read the same configuration
        // entry.
        return ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(getVerbConfigName(verb));
    }

}
