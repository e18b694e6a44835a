package tsi.sdk.edit;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A class that specifies the need to remove the specified label and/or add
 * another in a range of entries in a Journal.  There can be more than one label
 * to add.
 */
@XmlType
@XmlAccessorType (XmlAccessType.FIELD)
public class MultiReclassifyChangeLabel extends MultiReclassifyOperation
{
  /**
   * Create an instance.
   *
   * @param from The label to remove from all targets in the request
   * @param to The label or labels to assign instead of {@code from}
   *
   * @return New instance
   */
  public static MultiReclassifyChangeLabel createInstance (LabelName from, Collection<? extends LabelName> to)
  {
    // No null checks here: a null from or to throws when it is dereferenced, and an empty to
    // produces a remove-only operation.
    return new MultiReclassifyChangeLabel (from.getRapidSelectorFormat(),
      to.stream().map (LabelName::getRapidSelectorFormat).collect (Collectors.toList()));
  }

  /*======================================================
    Fields
   ======================================================*/

  /** Label to remove from each target */
  public String from_label_;

  /** Label or labels to add to each target */
  public List<String> to_labels_;

  /*======================================================
    Constructors/Initializers
   ======================================================*/
  public MultiReclassifyChangeLabel ()
  {
    super();
  }

  /**
   * Change a tag in a range of entries in a Journal.
   *
   * @param fromLabel The tag to remove
   * @param toLabels The tag(s) to add, if any
   */
  public MultiReclassifyChangeLabel (String fromLabel, List<String> toLabels)
  {
    super();
    from_label_ = fromLabel;
    to_labels_ = toLabels;
  }

  /*======================================================
    Methods required by MultiReclassifyOperation
   ======================================================*/

  protected String getTargetString (TractionId target)
  {
    // Targets of type 0 get a wildcard suffix
    if (target.getType() == 0)
    {
      return target + ".*";
    }
    return target.toString();
  }

  // The remove comes first, then one add per target label, e.g. from A, to [B, C] gives " rem A
  // add B add C". A null to_labels_ throws here.
  protected String getLabelOperationRSPart()
  {
    StringBuilder ret = new StringBuilder (" ");
    ret.append ("rem");
    ret.append (' ');
    ret.append (from_label_);
    for (String lnStr : to_labels_)
    {
      ret.append (' ');
      ret.append ("add");
      ret.append (' ');
      ret.append (lnStr);
    }
    return ret.toString();
  }
}
