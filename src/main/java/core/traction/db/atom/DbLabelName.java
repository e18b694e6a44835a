/*
 * Represents a label name loaded from the database, holding the JPA label's id, name, uuid, active
 * flag, type, description and icon-file pointer. The id is stored in the inherited catid_, and its
 * upper 32 bits give the owning project id. A label is valid only when its id is not -1 and its
 * project resolves and is valid. Static factories produce either an invalid placeholder or, for a
 * label not yet stored, a DbNewLabelName.
 */
package core.traction.db.atom;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;

import core.traction.db.jpa.JpaLabel;
import core.traction.db.sdk.DbReferenceType;
import core.traction.journal.atom.LabelName_;

import java.util.UUID;
import java.util.function.Function;

import tsi.rs.RsProjectTypeValue;

public class DbLabelName extends LabelName_
{
  /**
   * Each call builds a fresh DbLabelName from the JPA label; nothing is cached or shared.
   */
  public static final Function<JpaLabel, DbLabelName> JPALABEL2DBLABELNAME =
    new Function<JpaLabel, DbLabelName>() {
      @Override
      public final DbLabelName apply(JpaLabel jpaLabelName) {
        return new DbLabelName(jpaLabelName);
      }
    };

  protected UUID uuid;
  protected boolean active = true;
  protected String name = null;
  protected LabelType type = null;
  protected boolean valid = false;
  protected Icon icon = null; // db does not create a binary Icon, so this is null
  protected String iconfile = null; // but there may be a file pointer
  protected String description = null;

  // Private constructor for invalid DbLabelNames:
  private DbLabelName() {}

  /**
   * Static method for creating new (i.e., not yet in the db) Label Names.
   */
  public static final DbLabelName createNewLabel(Project scopeProj, RsProjectTypeValue ptv)
  {
    // A null value gives the invalid placeholder and action 101 gives a new-label instance. Any
    // other action returns null, so callers must handle a null result.
    if (ptv == null)
      return newInvalid();
    if (ptv.action == 101)
      return new DbNewLabelName(scopeProj, ptv);
    return null;
  }

  protected DbLabelName(long labelNameId, String name, boolean active, LabelType type) {
    init(labelNameId, name, null, active, type);
  }

  public DbLabelName(JpaLabel labelName) {
    // A null JpaLabel gives an invalid TOPIC label with id -1 instead of failing.
    if (labelName != null) {
        init(labelName.getLabelId(), labelName.getName(), labelName.getObjectId(), labelName.getActive(), labelName.getLabelType());
        // Description and icon file come from the label's named properties, not from fields passed
        // to init.
        this.description = labelName.getProperty("description");
        this.iconfile = labelName.getProperty("icon_file");
    }
    else
      init(-1L, "[JpaLabel null]", null, false, LabelType.TOPIC);
  }

  private void init(long labelNameId, String name, String uuidSpec, boolean active, LabelType type) {
    catid_ = labelNameId; // catid is taken to be the label name id
      // An id of -1 skips the project lookup entirely. Otherwise getProject runs here, before
      // name, uuid, active and type are assigned.
      valid = (labelNameId != -1);
      if (valid) {
        Project p = getProject();
        valid = ((p != null) && p.isValid());
      }
      this.name = name;
      // A null spec leaves uuid null. A malformed string makes UUID.fromString throw
      // IllegalArgumentException.
      if (uuidSpec != null)
        this.uuid = UUID.fromString(uuidSpec);
      this.active = active;
      this.type = type;
  }

  public static final DbLabelName newInvalid() {
    // Bypasses init, so no project lookup happens for the placeholder.
    DbLabelName invalid = new DbLabelName();
    invalid.name = "[invalid label name]";
    invalid.valid = false;
    invalid.catid_ = -1L;
    invalid.active = false;
    return invalid;
  }

  @Override
  public boolean isValid()
  {
    return valid;
  }

  public int pid() {
    // The project id sits in the upper 32 bits. For catid_ = (5L << 32) | 7, pid returns 5. For
    // the invalid id -1, the arithmetic shift gives -1.
    return (int) (catid_>> 32 );
  }

  public boolean isActive() { return active; }

  public String getName()
  {
    return ":" + getProject().getName() + ":" + name;
  }

  public java.util.UUID getUuid() { return uuid; }

  public String getLocalName()
  {
    return name;
  }

  public String getName(Project context)
	{
	  if (context == null)
	    return getName();

	  // Inside its own project a label shows its bare local name; from any other project it shows
	  // the qualified form.
	  if (context.getId() == pid())
	    return getLocalName();

		return getName();
	}


  public String getShortName()
  {
    return getLocalName();
  }

  public String getShortName(Project context)
	{
	  // The short name depends on context in the same way as getName(context): local within the
	  // label's project, qualified elsewhere.
	  return getName(context);
	}

  public LabelType getType()
  {
    return type;
  }

  public final DbReferenceType getReferenceType() {
    // The reference type is not stored. Each call asks the current journal's atom factory.
    return DbAtomUtil.atoms().getReferenceType(this);
  }

  public RsProjectTypeValue getRsProjectTypeValueForNewLabelName() {
    // Stored labels carry no pending project-type value. DbNewLabelName overrides this to return
    // its own.
    return null;
  }
}
