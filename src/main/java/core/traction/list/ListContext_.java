/*
 * Holds a list type and an untyped id string, and converts between that pair and the "type:id"
 * encoded form. The factory methods replace a null type with UNSPECIFIED and a null id with an
 * empty string. An unknown type prefix becomes INVALID. The owning project, user or entry is found
 * by converting the id's part before the first underscore to a number, with a fixed fallback value
 * per kind. Accessors that take a Context build their result through that context's SDK factory,
 * and the no-argument ones look it up in Engine.atoms.
 */
package core.traction.list;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A ListContext implementation which contains an untyped ID string.
 * The ID string represents an instance of the given ListType, which
 * could be the ID of a Project, a User or an Entry, depending upon
 * the ListType.
 */
public final class ListContext_ implements ListContext {
	public static final char LIST_ENCODING_DELIMITER = ':';

	/**
	 * For example, a type whose getName() is "project" and the id "12_3" give "project:12_3".
	 */
	public static String getName(ListType type, String id) {
		return type.getName() + LIST_ENCODING_DELIMITER + id;
	}

	public static final ListContext_ createInstanceFromTypeAndId(ListType type, String id) {
		if (type == null){
			return createInstanceFromTypeAndId(ListType.UNSPECIFIED, id);
		}
		return new ListContext_(type, StringUtils.defaultString(id));
	}

	/**
	 * Splits at the first colon only, so "t:a:b" has type prefix "t" and id "a:b". A string with
	 * no colon becomes an UNSPECIFIED context whose id is the whole string.
	 */
	public static final ListContext_ createInstanceFromEncoding(String encoding) {
		if (StringUtils.isBlank(encoding)) {
			return createInstanceFromTypeAndId(ListType.UNSPECIFIED, "");
		}

		ListType type;
		String id = encoding;

		int colon = encoding.indexOf(LIST_ENCODING_DELIMITER);
		if (colon >= 0) {
			// The prefix is resolved by the server's list type factory; an unrecognised prefix
			// becomes INVALID, while the id is still kept.
			type = ServerConfiguration.getInstance().getListTypeFactory().getType(encoding.substring(0, colon));
			if (type == null) {
				type = ListType.INVALID;
			}
			id = encoding.substring(colon + 1);
		} else {
			type = ListType.UNSPECIFIED;
		}
		return createInstanceFromTypeAndId(type, id);
	}

	private final ListType type;
	private final String id;

	public ListContext_(ListType type, String id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(this.type, this.id);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof ListContext_) {
			ListContext_ other = (ListContext_)obj;
			return Objects.equals(this.type, other.getType()) && Objects.equals(this.id, other.getId());
		}
		return false;
	}

	@Override
	public final String toString() {
		// The scope part is empty when the owner is not valid, so the result then ends with "/".
		return getName() +  "/" + toScopeString();
	}

	@Override
	public final ListType getType() { return this.type; }

	@Override
	public final String getId() { return this.id; }

	@Override
	public final String getName() { return getName(type, id); }

	@Override
	public final boolean isOrdered(Context context) {
		// A context counts as ordered only if its type returns a non-null, non-empty order.
		List<Long> order = getType().getOrder(context, this);
		return order != null && !order.isEmpty();
	}

	@Override
	public final TractionId getTractionId(Context context) {
		return context.getSdkFactory().createTractionId(
			getIdAsLong(Long.MIN_VALUE)
		);
	}

	@Override
	public final boolean isAllProjects() {
		if (type.getOwningEntityType() != ListType.OwningEntityType.PROJECT) {
			return false;
		}
		// True when the id's first component, converted to an int with -1 as the fallback value,
		// is below zero.
		return getIdAsInt(-1) < 0;
	}

	@Override
	public final Project getProject(Context context) {
		return context.getSdkFactory().createProject(getIdAsInt(-1));
	}

	@Override
	public final boolean isAllUsers() {
		if (type.getOwningEntityType() != ListType.OwningEntityType.USER) {
			return false;
		}
		return getIdAsInt(-1) < 0;
	}

	@Override
	public final User getUser(Context context) {
		// Users use -101 as the fallback value, whereas projects use -1.
		return context.getSdkFactory().createUser(getIdAsInt(-101));
	}

	public final Project getProject() { return Engine.atoms.getProject(getIdAsInt(-1)); }

	public final User getUser() { return Engine.atoms.getUser(getIdAsInt(-101)); }

	public final TractionId getEntryId() { return Engine.atoms.getEntryId(getIdAsLong(Long.MIN_VALUE)); }

	/**
	 * Returns the name of the owning project, user or entry, or an empty
	 * string if it is not valid.
	 */
	public final String toScopeString() {
		// Looks up the owner by the id's first component; types owned by anything else give an
		// empty string.
		switch (type.getOwningEntityType()) {
			case PROJECT: {
				Project project = getProject();
				if (project.isValid()) return project.getName();
				break;
			}
			case USER: {
				User user = getUser();
				if (user.isValid()) return user.getName();
				break;
			}
			case ENTRY: {
				TractionId entryId = getEntryId();
				if (entryId.isValid()) return entryId.getName();
				break;
			}
			default: {
			}
		}
		return "";
	}

	private final int getIdAsInt(int defaultValue) {
		return NativeTypeConversion.stringToInt(getFirstIdComponent(), defaultValue);
	}

	private final long getIdAsLong(long defaultValue) {
		return NativeTypeConversion.stringToLong(getFirstIdComponent(), defaultValue);
	}

	/**
	 * Returns the part of the id before the first underscore, or the whole
	 * id if it has none.
	 */
	private final String getFirstIdComponent() {
		// For example, the id "12_3" yields "12", and "45" yields "45".
		int underscore = id.indexOf('_');
		if (underscore < 0) {
			return id;
		}
		return id.substring(0, underscore);
	}
}
