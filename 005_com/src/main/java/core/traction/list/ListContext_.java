/*
 * Identifies an ordered list by a list type and a string id. It encodes the pair as the type name,
 * a colon, then the id. The factory methods build instances from either form: a blank encoding or
 * a null type becomes UNSPECIFIED, and an unknown type name becomes INVALID. The part of the id
 * before the first underscore is read as a number naming the owning project, user or entry. The
 * scope methods resolve that entity to label the list.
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

public final class ListContext_ implements ListContext
{
	public static final char LIST_ENCODING_DELIMITER = ':';

	private final ListType type;
	private final String id;

	public static String getName(ListType type, String id)
	{
		// For example, a type named X with id "12_3" gives "X:12_3". The id is appended as is, so
		// decoding splits only at the first colon.
		return type.getName() + LIST_ENCODING_DELIMITER + id;
	}

	public final static ListContext_ createInstanceFromTypeAndId(ListType type, String id)
	{
		// A null type is replaced by UNSPECIFIED and a null id by the empty string, so instances
		// built here hold no null fields.
		if (type == null)
			return (ListContext_)createInstanceFromTypeAndId(ListType.UNSPECIFIED, id);
		else
			return new ListContext_(type, StringUtils.defaultString(id));
	}

	public final static ListContext_ createInstanceFromEncoding(String encoding)
	{
		if (StringUtils.isBlank(encoding))
			return (ListContext_)createInstanceFromTypeAndId(ListType.UNSPECIFIED, "");
		ListType type;
		String id = encoding;
		// Only the first colon splits: "a:b:c" yields type name "a" and id "b:c". Without a colon,
		// the whole string becomes the id under UNSPECIFIED, e.g. "42".
		int colon = encoding.indexOf(LIST_ENCODING_DELIMITER);
		if (colon >= 0)
		{
			type = ServerConfiguration.getInstance().getListTypeFactory().getType(encoding.substring(0, colon));
			// An unrecognised type name still produces a context, typed INVALID, rather than
			// failing.
			if (type == null)
				type = ListType.INVALID;
			id = encoding.substring(colon + 1);
		}
		else
			type = ListType.UNSPECIFIED;
		return (ListContext_)createInstanceFromTypeAndId(type, id);
	}

	public ListContext_(ListType type, String id)
	{
		this.type = type;
		this.id = id;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(type, id);
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Only this class can compare equal, although the fields are compared through the
		// interface getters.
		if (!(obj instanceof ListContext_))
			return false;
		ListContext other = (ListContext)obj;
		if (!Objects.equals(this.type, other.getType()))
			return false;
		if (!Objects.equals(this.id, other.getId()))
			return false;

		return true;
	}

	@Override
	public final String toString()
	{
		// Gives e.g. "X:12/Project name". The part after the slash is empty when the owning entity
		// does not resolve to a valid one.
		return getName() + "/" + toScopeString();
	}

	@Override
	public final ListType getType()
	{
		return type;
	}

	@Override
	public final String getId()
	{
		return id;
	}

	@Override
	public final String getName()
	{
		return getName(type, id);
	}

	@Override
	public final boolean isOrdered(Context context)
	{
		List<Long> order = getType().getOrder(context, this);
		// A list counts as ordered only when its type returns a non-empty stored order; null and
		// empty both mean unordered.
		return (order != null) && !order.isEmpty();
	}

	@Override
	public final TractionId getTractionId(Context context)
	{
		return context.getSdkFactory().createTractionId(context, getIdAsLong(Long.MIN_VALUE));
	}

	@Override
	public final boolean isAllProjects()
	{
		// True for a project-owned list whose first id component yields a negative int, as with
		// the -1 fallback passed here.
		if ((type.getOwningEntityType() == ListType.OwningEntityType.PROJECT) && (getIdAsInt(-1) < 0))
			return true;
		else
			return false;
	}

	@Override
	public final Project getProject(Context context)
	{
		return context.getSdkFactory().createProject(context, getIdAsInt(-1));
	}

	@Override
	public final boolean isAllUsers()
	{
		if ((type.getOwningEntityType() == ListType.OwningEntityType.USER) && (getIdAsInt(-1) < 0))
			return true;
		else
			return false;
	}

	@Override
	public final User getUser(Context context)
	{
		return context.getSdkFactory().createUser(getIdAsInt(-101));
	}

	public final Project getProject()
	{
		return Engine.atoms.getProject(getIdAsInt(-1));
	}

	public final User getUser()
	{
		return Engine.atoms.getUser(getIdAsInt(-101));
	}

	public final TractionId getEntryId()
	{
		return Engine.atoms.getEntryId(getIdAsLong(Long.MIN_VALUE));
	}

	public final String toScopeString()
	{
		// Owning entity types other than the three handled here go straight to the empty result.
		switch (type.getOwningEntityType())
		{
			case PROJECT:
				Project project = getProject();
				if (project.isValid())
					return project.getName();
				break;
			case USER:
				User user = getUser();
				if (user.isValid())
					return user.getName();
				break;
			case ENTRY:
				TractionId entryId = getEntryId();
				if (entryId.isValid())
					return entryId.getName();
				break;
		}
		return "";
	}

	private final int getIdAsInt(int defaultValue)
	{
		return NativeTypeConversion.stringToInt(getFirstIdComponent(), defaultValue);
	}

	private final long getIdAsLong(long defaultValue)
	{
		return NativeTypeConversion.stringToLong(getFirstIdComponent(), defaultValue);
	}

	private final String getFirstIdComponent()
	{
		// Only the part before the first underscore is used: "12_3" gives "12", "_3" gives "", and
		// an id without an underscore is returned whole.
		int underscore = id.indexOf('_');
		if (underscore < 0)
			return id;
		else
			return id.substring(0, underscore);
	}
}
