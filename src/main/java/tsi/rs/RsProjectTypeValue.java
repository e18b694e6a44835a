/*
 * Holds a label as project, type and value, plus a pending action and an active flag. Factories
 * build it from label names, change records or SDK objects. toString renders the
 * "::project:type:value" notation with an optional +/- prefix. equals and hashCode ignore action
 * and active and compare project and value case-insensitively. saveInstance and loadInstance store
 * only the three label fields.
 */
package tsi.rs;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.ui.HtmlSerializable;

/*
 * The fundamental parts of a fully qualified label: project, type and value.
 */

public final class RsProjectTypeValue extends HtmlSerializable 
		implements ComplexProperty {

	private final static String PROJECT = "project";
	private final static String TYPE = "type";
	private final static String VALUE = "value";

	/**
	 * Pending actions: ADD and REMOVE decide the toString prefix, while ACTIVATE and DEACTIVATE
	 * override the active flag in willBeActive.
	 */
	final public static int NONE = 99;
	final public static int ADD     = 101;
	final public static int REMOVE  = 102;
	final public static int ACTIVATE  = 201;
	final public static int DEACTIVATE  = 202;

	public static RsProjectTypeValue fromLabelNameSettingsChangeRecord(final LabelNameSettingsChangeRecord lnChange) {

		return fromLabelName(lnChange.getLabelName());

	}

	public static RsProjectTypeValue fromNewLabelNameRecord(final NewLabelNameRecord newLn) {

		return fromLabelName(newLn.getLabelName());

	}

	public static RsProjectTypeValue fromLabelName(final LabelName ln) {

		RsProjectTypeValue ret = 
				new RsProjectTypeValue(
						ln.getProject().getName(),
						ln.getType().getName(),
						ln.getLocalNameWithoutType());
		
		if (ln.isNew()) {
			ret.action = ADD;
		}
		
		return ret;
		
	}

	/**
	 * Factory for a project/type/value.
	 *
	 * @param project The source project
	 * @param type The type
	 * @param name The value
	 * @param isNew Marks the instance as an addition
	 */
	public final static RsProjectTypeValue createInstance(
			final Project project, 
			final LabelType type, 
			final String name,
			boolean isNew) {

		final String projName;
		// An invalid project is treated the same as a missing one, leaving the name null.
		if (project == null || !project.isValid()) {
			projName = null;
		} else {
			projName = project.getName();
		}
		
		final String typeName = (type == null) ? null : type.name;
		
		RsProjectTypeValue ret = new RsProjectTypeValue(projName, typeName, name);
		
		if (isNew) {
			ret.action = ADD;
		}
		
		return ret;
		
	}

	/**
	 * Each part gets a ':' prefix; null parts are skipped entirely. With quoteSpaced, "a b" is
	 * written as :"a b".
	 */
	private final static void append(StringBuilder buff, String param, boolean quoteSpaced) {

		if (param == null) {
			return;
		}

		buff.append(':');
		if (quoteSpaced && param.indexOf(' ') != -1) {
			// quote the space-filled tokens.
			buff.append('"');
			buff.append(param);
			buff.append('"');
		} else {
			buff.append(param);
		}

		return;

	}

	/**
	 * Set only by the package-private constructor; no other code here reads or writes it.
	 */
	String typeAxis = null;

	public String projectName = null;
	public String type = null;
	public String value = null;

	public int action = NONE;
	public boolean active = true;

	/** Parsing interface, creates a potentially incomplete thing */
	public RsProjectTypeValue() {
	}

	/** Parsing interface, creates a valid thing */
	public RsProjectTypeValue(String project, String type, String value) {

		this.projectName = project;
		this.type = type;
		this.value = value;

	}
	
	RsProjectTypeValue(String project, String type, String typeAxis, String value) {

		this.projectName = project;
		this.type = type;
		this.typeAxis = typeAxis;
		this.value = value;

	}

	/**
	 * RsLabelName pattern (RS compatible, Debug, etc., not for display or edit).
	 */
	@Override
	public final String toString() {

		StringBuilder buff = new StringBuilder();

		switch (action) {

		case ADD:
			buff.append('+');
			break;

		case REMOVE:
			buff.append('-');
			break;
			
		case NONE:
		default:
			break;

		}

		if (projectName != null) {
			buff.append("::");
			buff.append(projectName);
		}

		// Topic labels omit the type part, and a type is written only when a value follows. For
		// example, ADD with project "p", a non-topic type named "t" and value "a b" gives
		// +::p:t:"a b".
		LabelType effType = getEffectiveType();
		if (effType != LabelType.TOPIC) {
			if (value != null) {
				append(buff, effType.getName(), false);
			}
		}

		append(buff, value, true);

		return buff.toString();

	}

	/**
	 * Compares project and value case-insensitively and the effective type name;
	 * action/state values are not used in comparison.
	 */
	@Override
	public final boolean equals(Object other) {

		if (!(other instanceof RsProjectTypeValue otherPtv)) {

			return false;

		}

		// Compares project and value case-insensitively and the effective type names exactly, so a
		// null type equals an explicit topic type.
		if (!Strings.CI.equals(projectName, otherPtv.projectName) ||
				!Objects.equals(getEffectiveTypeName(), otherPtv.getEffectiveTypeName()) ||
				!Strings.CI.equals(value, otherPtv.value)) {

			return false;

		}

		return true;

	}

	@Override
	public final int hashCode() {

		// Lower-cases project and value before hashing so that case-insensitively equal instances
		// hash alike.
		return Objects.hash(

				StringUtils.lowerCase(projectName), 
				getEffectiveTypeName(),
				StringUtils.lowerCase(value));

	}

	public final String getRequiredProjectQualifier(final String contextProj) {

		// Compares case-sensitively, unlike equals, so a project differing only in case from
		// contextProj is still returned.
		if (projectName == null || projectName.equals(contextProj)) {
			return null;
		}

		return projectName;

	}

	public final boolean willBeActive() {

		boolean ret;

		// Only ACTIVATE and DEACTIVATE override the flag; ADD, REMOVE and NONE leave the current
		// active value.
		switch (action) {

		case ACTIVATE:
			ret = true;
			break;
		case DEACTIVATE:
			ret = false;
			break;
		default:
			ret = active;
			break;
		}

		return ret;

	}

	/**
	 * The topic type name when no type is set, the known type's name, or else
	 * the type lower-cased.
	 */
	public final String getEffectiveTypeName() {

		if (type == null) {
			return LabelType.TOPIC.getName();
		}

		// With a null default, an unknown type string yields null here, and the raw type is
		// lower-cased instead.
		LabelType fromString = LabelType.fromString(type, null);
		if (fromString == null) {
			return type.toLowerCase();
		}

		return fromString.getName();

	}

	public final LabelType getEffectiveType() {

		return LabelType.fromString(type);

	}

	final public void saveInstance(GetPutProperty store) {

		SimpleProperties.saveString(store, PROJECT, projectName, null);
		SimpleProperties.saveString(store, TYPE, type, null);
		SimpleProperties.saveString(store, VALUE, value);

	}

	final public boolean loadInstance(GetProperty store) {

		projectName = SimpleProperties.loadString(store, PROJECT);
		type = SimpleProperties.loadString(store, TYPE);
		value = SimpleProperties.loadString(store, VALUE);

		// A stored record with only a type counts as empty, so it returns false.
		if (projectName == null && value == null) {
			return false;
		}

		return true;

	}

	final public Project_ getProject() {
		return Engine.atoms.getProject(projectName);
	}
	

}
