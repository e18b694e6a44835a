/*
 * Represents one category or type label of a project: its name, creation data, flag bits (1
 * active, 2 type), attributes, and a lazily loaded list of ref_items held in meta_ri under the id
 * mmapid. A negative mmapid marks the list as changed; write flips it back and stores the list,
 * and getNodes uses the absolute value either way. read builds a node from the stream, after which
 * add ties it to a projinfo and files it into that project's category views.
 */
package tsi;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.BufferedRandomAccessFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.journal.servio;

class ref_node {

  String ref_name;
  Date creationDate;
  int userCreatedBy;
  int flags;
  int name_offset;
  public static final String SHORT_DESC = "sdesc";
  public static final String LONG_DESC = "ldesc";
  public static final String CAT_ICON = "icon";
  public static final String RELATEDCAT = "relcat";
  Hashtable<String, String> attributes;
  private int mmapid;
  private java.util.List<ref_item> nodes;

  ref_node(String aname, Date aCreateDate, int auser, int aflags, int anmmapid) {
    ref_name = aname;
    creationDate = aCreateDate;
    userCreatedBy = auser;
    flags = aflags;
    attributes = null;
    mmapid = anmmapid;
    name_offset = 0;
    nodes = null;

    // If server has labelpartitions turned OFF, and the type flag is set,
    // but the label name itself maps to a known TOPIC type, then remove the type flag.
    if ((flags & 2) != 0) {
      boolean labelPartitions = SimpleProperties.loadBoolean(
          ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "labelpartitions", false);
      if (!labelPartitions) {
        LabelType asKnown = LabelType.fromString(aname, LabelType.TOPIC);
        if (asKnown == LabelType.TOPIC) {
          flags = flags & ~2;
        }
      }
    }
  }

  static ref_node read(BufferedRandomAccessFile ra) throws IOException {
    String name = ra.readLineUTF8();
    Date create = new Date(ra.readLong());
    int user = ra.readInt();
    int flags = ra.readInt();
    int mmapid = ra.readInt();
    ref_node rn = new ref_node(name, create, user, flags, mmapid);
    rn.attributes = servio.readAttributes(new Hashtable<String, String>(), ra);

    return rn;
  }

  /**
   * The record layout matches read: name line, creation time, user, flags, mmapid, attributes. A
   * dirty item list is saved even when save is false, and because nodes.size() is called whenever
   * mmapid is negative, the list must have been loaded by getNodes by then.
   */
  synchronized void write(meta m, BufferedRandomAccessFile ra, boolean save) throws IOException {
    if (save) {
      ra.write(ref_name.getBytes(StandardCharsets.UTF_8));
      ra.writeByte('\n');
      ra.writeLong(creationDate.getTime());
      ra.writeInt(userCreatedBy);
      ra.writeInt(flags);
    }

    if (mmapid < 0) {
      mmapid = -mmapid;

      m.meta_ri.write(mmapid, nodes.size(),
          m.meta_ri.computeBlockSize(), nodes, false);
    }

    if (save) {
      ra.writeInt(mmapid);

      servio sb = new servio();
      servio.writeAttributes(sb, attributes);
      ra.write(sb.getData());
    }
  }

  /**
   * Loads the list once and returns the same cached list afterwards, so edits to it change what
   * write stores; with no meta_ri the cached list stays empty.
   */
  synchronized List<ref_item> getNodes(meta m) throws IOException {
    if (nodes != null) {
      return nodes;
    }

    int id = mmapid < 0 ? -mmapid : mmapid;

    nodes = new ArrayList<>();
    if (m.meta_ri != null) {
      m.meta_ri.read(id, nodes);
    }

    return nodes;
  }

  /**
   * Marks the item list for saving; a zero or already negative id is left as it is.
   */
  void makeItemsDirty() {
    if (mmapid > 0) {
      mmapid = -mmapid;
    }
  }

  /**
   * Replaces the id read from disk with the project id in the upper bits and the node's position
   * plus one below; for example, project 3 at position 0 gives 3 * 65536 + 1 = 196609. The +1
   * keeps the id nonzero, so negating it can mark the list dirty.
   */
  void add(meta m, projinfo pi, int projid) {
    int seq = pi.addCat(this);
    mmapid = projid << 16 | seq + 1;

    // Add the category or type to the category hierarchy.
    // Category is [type:]name
    if ((flags & 2) != 0) {
      // It's an official type within this project
      pi.addType(this);
    } else {
      boolean addedType = pi.addCatOrType(this);
      if (addedType) {
        // Don't mark dirty.
        return;
      }
    }

    // Changes to the category structure must be saved.
    m.dbDirty = true;
  }

  final boolean isActive() {
    if ((flags & 1) != 0) {
      return true;
    }

    return false;
  }

  /**
   * Returns true only when the active bit actually changed.
   */
  final boolean setActiveStatus(boolean newActiveStatus) {
    boolean currentActiveStatus = isActive();
    if (newActiveStatus == currentActiveStatus) {
      return false;
    }

    if (newActiveStatus) {
      flags |= 1;
    } else {
      flags &= ~1;
    }

    return true;
  }
}
