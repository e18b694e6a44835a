package tsi.sdk;

import com.bralatix.sdk.ConfiguredElement;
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

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.ReferenceTypeInfo;

public abstract class ReferenceType_ implements ReferenceType {
	

	// Maps an SDK reference type mask to the database reference type bits.
	public static final int convertTypeMask(int sdkTypeMask) {
		// -1 means all types and maps to all 19 database bits, 0x07ffff.
		if (sdkTypeMask == -1) { // (1 << 19) - 1
			return 0x07ffff;
		} else {
			int ret = 0;
			// Each call copies one SDK bit to its database bit. Example: SDK mask 5 (bits 1 and 4)
			// maps to 32 | 2 | 16 = 50.
			ret = includeBit(
					sdkTypeMask,
					1,
					ret,
					32);

			ret = includeBit(
					sdkTypeMask,
					2,
					ret,
					8);

			ret = includeBit(
					sdkTypeMask,
					4,
					ret,
					2);

			// SDK bit 4 sets two database bits, 2 and 16, so the mapping is not one-to-one.
			ret = includeBit(
					sdkTypeMask,
					4,
					ret,
					16);

			ret = includeBit(
					sdkTypeMask,
					8,
					ret,
					128);

			ret = includeBit(
					sdkTypeMask,
					16,
					ret,
					64);

			ret = includeBit(
					sdkTypeMask,
					32,
					ret,
					4);

			ret = includeBit(
					sdkTypeMask,
					64,
					ret,
					256);

			ret = includeBit(
					sdkTypeMask,
					128,
					ret,
					2048);

			ret = includeBit(
					sdkTypeMask,
					256,
					ret,
					4096);

			ret = includeBit(
					sdkTypeMask,
					512, 
					ret,
					8192);
			
			ret = includeBit(
					sdkTypeMask,
					1024,
					ret,
					131072);
			
			ret = includeBit(
					sdkTypeMask,
					2048, 
					ret,
					65536);

			ret = includeBit(
					sdkTypeMask,
					4096,
					ret,
					262144);

			ret = includeBit(
					sdkTypeMask,
					8192,
					ret,
					32768);
			return ret;
		}
	}

	/**
	 * ORs destBit into dest when src has any bit of sdkBit; otherwise dest is returned unchanged.
	 */
	public static final int includeBit(int src, int sdkBit, int dest, int destBit) {
		return ((src & sdkBit) != 0) ? dest | destBit : dest;
	}

    /**
     * Gets the interface for reference type objects to display properties.  <p>
     *
     */
    public interface DisplayProperties {
        /**
         * Gets the active voice verb of the reference.  <p>
         *
         */
        public String getActiveVoiceVerb();

        /**
         * Gets the passive voice verb of the reference.  <p>
         *
         */
        public String getPassiveVoiceVerb();

        /**
         * Gets the description of the reference.  <p>
         *
         */
        public String getDescription();
    }

    /**
     * Gets a read-only set of non-configured display properties <p>
     *
     */
    protected static final class StaticDisplayProperties implements DisplayProperties {
        public StaticDisplayProperties(String active, String passive, String description) {
            this.active = active;
            this.passive = passive;
            this.description = description;
        }

        @Override
        public final String getActiveVoiceVerb() {
            return active;
        }

        private final String active;

        @Override
        public final String getPassiveVoiceVerb() {
            return passive;
        }

        private final String passive;

        @Override
        public final String getDescription() {
            return description;
        }

        private final String description;
    }

    /**
     * Gets a read-only set of configured display properties, based on reference type info lookup. <p>
     *
     */
    protected static final class ConfigurableDisplayProperties implements DisplayProperties {
        private ConfigurableDisplayProperties(final String verbName) {
            this.verbName = verbName;
            this.verbConfigName = getVerbConfigName(verbName);
        }

        @Override
        public final String getActiveVoiceVerb() {
            return getFromReferenceTypeInfo(ReferenceTypeInfo::getActiveName, verbName);
        }

        @Override
        public final String getPassiveVoiceVerb() {
            return getFromReferenceTypeInfo(ReferenceTypeInfo::getPassiveName, verbName);
        }

        @Override
        public final String getDescription() {
            return getFromReferenceTypeInfo(ConfiguredElement::getDescription, null);
        }

        private final String getFromReferenceTypeInfo(final Function<? super ReferenceTypeInfo, String> get, final String defaultValue) {
            final ReferenceTypeInfo typeInfo = ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(verbConfigName);
            if (typeInfo == null) {
                return defaultValue;
            }
            return get.apply(typeInfo);
        }

        private final String verbName;
        private final String verbConfigName;
    }

    private static final String getVerbConfigName(String verbName) {
        if (verbName == null) {
            return null;
        }
        // The config name is the verb with spaces replaced by underscores, e.g. "replies to"
        // becomes "replies_to".
        return verbName.replaceAll(" ", "_");
    }

    /**
     * All-null display properties, used only by the invalid (null verb) type.
     */
    private static final DisplayProperties INVALID_DISPLAY_PROPERTIES = new StaticDisplayProperties(null, null, null);

	/**
	 * Construct an invalid ReferenceType_ object.
	 *
	 */
	protected ReferenceType_() {
		this(null, false, INVALID_DISPLAY_PROPERTIES);
	}

	/**
	 * Construct an ReferenceType_ object.
	 *
	 * @param	verb     the unique identifier for this reference type
	 * @param	isNew    indicates a new verb that has been added for this project but not yet saved on the server
	 */
	protected ReferenceType_(String verb, boolean isNew) {
		this(verb, isNew, new ConfigurableDisplayProperties(verb));
	}

	/**
	 * Construct an ReferenceType_ object.
	 *
	 * @param	verb     the unique identifier for this reference type
	 * @param	isNew    indicates a new verb that has been added for this project but not yet saved on the server
	 * @param   display  the non-dynamic display properties of the reference type
	 */
	protected ReferenceType_(String verb, boolean isNew, DisplayProperties display) {
	    // A response-label prefix is only logged as an error; the object is still built with that
	    // verb.
	    if (StringUtils.startsWith(verb, LabelType.RESPONSE.getName() + ":")) {
	        Debug.logError(new IllegalArgumentException(verb), LabelType.RESPONSE.getName() + ": prefix on verb " + verb);
	    }
		this.verb = verb;
		this.isNew = isNew;
		this.display = display;
	}

	/**
	 * Returns a string representation of this ReferenceType.
	 *
	 */
    public final String toString() {
        return getRapidSelectorFormat();
    }

	/**
	 * Generate a hash code for the ReferenceType.
	 *
	 */
	public final int hashCode() {
		// Hash and equality both use the unique id only, keeping them consistent.
		return Objects.hash(getUniqueId());
	}

	/**
	 * Test if this ReferenceType is equal to an input object.
	 *
	 * @param   other the object to compare
	 */
	public final boolean equals(Object other) {
		if (other instanceof ReferenceType &&  hasSameUniqueId((ReferenceType) other)) return true;
		return false;
	}

	/**
	 * Compares this ReferenceType with the specified ReferenceType for order. Returns a negative integer, zero, or a positive integer
	 * as this ReferenceType is less than, equal to, or greater than the specified ReferenceType.
	 *
	 * @param that the ReferenceType to be compared.
	 */
    @Override
    public final int compareTo(ReferenceType that) {
    	return VERB_ORDER.compare(this, that);
    }
    
    /**
     * Sorts by verb ignoring case, with null types last; note that compareTo may return 0 for
     * types that equals() treats as different.
     */
    public static final Comparator<ReferenceType> VERB_ORDER = Comparator.nullsLast(Comparator.<ReferenceType, String>comparing(ReferenceType::getVerb, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

    /**
     * Orders by active voice name.  <p>
     *
     */
    public static final Comparator<ReferenceType> ACTIVE_VOICE_ORDER = Comparator.nullsLast(Comparator.<ReferenceType, String>comparing(ReferenceType::getActiveName, String.CASE_INSENSITIVE_ORDER));

	/**
	 * Determine if two ReferenceType's have the same unique ID.
	 *
	 * @param   that the reference type to compare with this
	 * @return  True if the reference types have the same unique id
	 */
	public final boolean hasSameUniqueId(ReferenceType that) {
		if (that != null && getUniqueId() == that.getUniqueId()) return true;
		return false;
	}

	/**
	 * Gets if this is a new relationship verb.
	 *
	 */
	public final boolean isNew() {
		return isNew;
	}

	/**
	 * Gets the active voice name of the reference type.
	 *
	 */
	public final String getActiveName() {
		return getRenderedFormForName(display.getActiveVoiceVerb());
	}

	/**
	 * Gets the passive voice name of the reference type.
	 *
	 */
	public final String getPassiveName() {
		return getRenderedFormForName(display.getPassiveVoiceVerb());
	}

	@Override
	public final String getActiveName(Project context) {
		return ReferenceType.getViewFormattedNameWithoutType(getQualifyingProject(context), display.getActiveVoiceVerb(), isNew());
	}

	@Override
	public final String getPassiveName(Project context) {
		return ReferenceType.getViewFormattedNameWithoutType(getQualifyingProject(context), display.getPassiveVoiceVerb(), isNew());
	}

	@Override
	public final String getLocalName() {
		return ReferenceType.getViewFormattedName(null, verb, isNew());
	}

	@Override
	public final String getRapidSelectorFormat() {
		return ReferenceType.getRelationshipRapidSelectorFormat(getQualifyingProject(null), verb, isNew());
	}

	/**
	 * Returns the string that identifies this relationship to the client (e.g. "supports")
	 *
	 */
	public final String getVerb() {
		return verb;
	}

	/**
	 * Returns the relationship description.
	 *
	 */
	public final String getDescription() {
	    return display.getDescription();
	}

	/**
	 * Returns whether or not this is a valid reference type.
	 *
	 */
    @Override
    public final boolean isValid() {
    	// Only the no-argument constructor leaves the verb null, so this marks that invalid form.
    	if (verb == null) return false;
		return true;
    }

    /**
     * Gets whether this reference type is user-editable.
     *
     */
    public final boolean isEditable() {
    	if (isNew()) return true;	// If it's a new Relationship then we can definitely edit it!
    	if (!getCode().isManuallyEditableInPrinciple()) return false;
		// These verbs are never editable unless new, even when the code allows manual editing.
		if (StringUtils.equalsAny(getVerb(), "replies", "replies to", "names")) {
			return false;
		}	    	
    	return true;
    }
    
    public abstract ReferenceTypeCode getCode();


    /**
     * Gets the id of the project on which this object is defined.
     *
     */
     protected abstract int pid();


    /**
     * Gets the project container of this verb.
     *
     */
     protected final Project_ getContainingProject() {
         return Engine.atoms.getProject(pid());
     }


	/**
	 * Gets the project to which this object belongs if it is different from the passed in
	 * project, otherwise returns null.
	 *
	 * @param context The project in which this object is being viewed.
	 */
     protected final Project getQualifyingProject(Project context) {
         Project_ containingProject = getContainingProject();
         // Returns the containing project only when it is valid and differs from the context; a
         // null context gives any valid project.
         if (containingProject.isValid() && !containingProject.equals(context)) return containingProject;
	    return null;
    }
     
     public static final String RENDERED_FORM_FOR_NAME_NEW_PREFIX = "+:";
     
     private final String getRenderedFormForName(String verbForm) {
    	 // New verbs are shown with the "+:" prefix, e.g. "+:supports".
    	 if (isNew) return RENDERED_FORM_FOR_NAME_NEW_PREFIX + verbForm;
    	 else return verbForm;
     }
     
     public final ReferenceTypeInfo getReferenceTypeInfo() {
    	 return ConfigurationManager.getReferenceTypeFactory().getReferenceTypeInfo(getVerbConfigName(verb));
     }

    /**
	 * The unique relationship identifier (e.g. "supports").
	 */
	protected final String verb;

	/**
	 * The display properties of the reference type.
	 */
	protected final DisplayProperties display;

	/**
	 * Indicates whether this is a new relationship verb.
	 */
	protected final boolean isNew;
}
