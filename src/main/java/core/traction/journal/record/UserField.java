package core.traction.journal.record;

import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * A reference to a User in a JournalRecord.
 * 
 * The reference exists so that the user field does not rely on the existence
 * of the Data object, and can respond appropriately if the user has been
 * deleted since the record was written.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class UserField {
	/**
	 * A missing UUID is stored as null rather than as the text "null".
	 */
	public static final UserField fromUser(User user) {
		Objects.requireNonNull(user, "User");
		return new UserField(user.getId(), user.getName(), Objects.toString(user.getUuid(), null));
	}
	
	public static final UserField fromUserData(UserData data) {
		Objects.requireNonNull(data, "UserData");
		return new UserField(data.getId(), data.getName(), Objects.toString(data.getUuid(), null));
	}
	
	public static final UserField visitor(String uuid) {
		return new UserField(-1, "Visitor", uuid);
	}
	
	public static final UserField owner(String uuid) {
		// The fixed negative IDs for the visitor, owner and superuser keep these pseudo-users
		// apart from real users and from the -101 missing marker.
		return new UserField(-69, "Owner", uuid);
	}
	
	public static final UserField superuser(String uuid) {
		return new UserField(-126, "(super)", uuid);
	}
	
	public String name;
    public String uuid;
    // -101 marks a missing ID
    public int id = -101;
    
    public UserField() {

    }

	public UserField(int id, String name, String uuid) {
		this.name = name;
		this.id = id;
		this.uuid = uuid;
	}
	
	/**
	 * Prints the UUID, ID and name separated by slashes.
	 */
	@Override
	public final String toString() {
		var ret = new StringBuilder();
		
		ret.append(ObjectUtils.getIfNull(uuid, "[no UUID]"));
		ret.append(" / ");
		if (id == -101) ret.append("[no ID]");
		else ret.append(id);
		ret.append(" / ");
		ret.append(ObjectUtils.getIfNull(name, "[no name]"));
		
		return ret.toString();
	}
	
	@Override
	public final boolean equals(Object other) {
		// UUID and name compare without regard to case, and hashCode lowercases both so that equal
		// fields also hash alike.
		if (other instanceof UserField otherField) return (Strings.CI.equals(uuid, otherField.uuid) && id == otherField.id && Strings.CI.equals(name, otherField.name)) ? true : false;
		else return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(StringUtils.lowerCase(uuid), id, StringUtils.lowerCase(name));
	}
	
	/**
	 * Returns true if this UserField could end up referencing the same user,
	 * either because they represent the same existing user or because they
	 * represent the same user we *will* create.
	 */
	public final boolean representsSameExistingOrToBeCreatedUser(UserField otherField) {
		if (otherField == null) return false;
		
		var user = getUser();
		var otherUser = otherField.getUser();
		
		// A valid user matches only another valid user; if this user cannot be resolved, a match
		// on name alone is enough, because a user of that name may still be created.
		if (user.isValid()) {
			if (otherUser.isValid()) {
				return user.equals(otherUser)? true : false;
			} else {
				return false;
			}
		} else {
			return Strings.CI.equals(name, otherField.name);
		}
	}
	
	public final User_ getUser() {
		return getUser(Engine.atoms);
	}
	
	/**
	 * Lookup order is UUID, then ID, then name; the first valid hit wins, and the name lookup is
	 * returned even when it is not valid.
	 */
	public final <U extends User_> U getUser(AtomFactory<?, U, ?, ?, ?, ?> atoms) {		
		var fromUuid = atoms.getUser(JdbcUtil.uuidFromString(uuid));
		if (fromUuid != null && fromUuid.isValid()) return fromUuid;
		
		var fromId = atoms.getUser(id);
		if (fromId.isValid()) return fromId;
		
		return atoms.getUser(name);
		
	}

	public final UserField copy() {
		return new UserField(id, name, uuid);
	}
}
