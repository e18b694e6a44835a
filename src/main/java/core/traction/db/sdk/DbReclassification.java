/*
 * Presents a stored reference as a reclassification that lists labels added and removed. Label ids
 * are read from the reference base's labels_added and labels_removed properties, parsed to longs
 * and resolved through Engine.atoms; only names reporting isValid are kept. getDescription joins
 * them as a comma-separated list, added labels first as +name and then removed ones as -name,
 * named for the request's project. The static helpers accept any Reclassification, not just this
 * class.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.Engine;
import core.traction.db.jpa.JpaBaseProperty;
import core.traction.db.jpa.JpaReference;
import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.List;

public final class DbReclassification extends DbReference implements Reclassification
{
  public DbReclassification(JpaReference ref, int direction,
                            CJournalRequest jrequest)
  {
    super(ref, direction, jrequest, false);
  }

  private List<? extends LabelName> getLabelsFromProperty(String name)
  {
    ArrayList<LabelName> ret = new ArrayList<LabelName>();
    loadLabelsFromProperty(ref, name, ret);
    return ret;
  }

  public static final void loadLabelsFromProperty(
                                                  JpaReference ref, String name, ArrayList<LabelName> ret)
  {
    JpaBaseProperty prop = ref.getBase().getBaseProperty(name);
    // A missing property yields an empty list rather than an error.
    if (prop != null) {
      // catIds
      List<String> labels = prop.getStringValues();
      for (String label : labels) {
        // A string that does not parse becomes -1 before the lookup, so only the isValid check
        // decides whether it is kept.
        long catid = NativeTypeConversion.string2long(label, -1l);
        LabelName_ labelName = Engine.atoms.getLabelName(catid);
        if (labelName.isValid()) {
          ret.add(labelName);
        }
      }
    }
  }

  @Override
  public final List<? extends LabelName> getAdded()
  {
    return getLabelsFromProperty("labels_added");

  }

  @Override
  public final List<? extends LabelName> getRemoved()
  {
    return getLabelsFromProperty("labels_removed");
  }

  @Override
  public final String getDescription()
  {
    StringBuilder ret = new StringBuilder();
    appendLabelChangeDescriptions(this, jrequest.getProject(), ret);
    return ret.toString();
  }

  public static final void appendLabelChangeDescriptions(
                                                         Reclassification recat, Project curProj, StringBuilder sb)
  {
    appendLabelChangeDescriptions(recat.getAdded(), curProj, sb, true);
    appendLabelChangeDescriptions(recat.getRemoved(), curProj, sb, false);
  }

  public static final void appendLabelChangeDescriptions(
                                                         List<? extends LabelName> labelNames, Project curProj,
                                                         StringBuilder sb, boolean add)
  {
    for (LabelName ln : labelNames) {
      // The separator is added whenever the builder is non-empty, including text already in it
      // before the call. Example: added [a] and removed [b] gives "+a, -b".
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(add ? '+' : '-');
      sb.append(ln.getName(curProj));
    }
  }

}
