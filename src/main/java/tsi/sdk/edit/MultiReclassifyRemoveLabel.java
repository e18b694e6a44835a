package tsi.sdk.edit;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

/**
 * A class that specifies the need to remove the specified label from a range of
 * entries in a Journal.
 */
@XmlType
@XmlAccessorType (XmlAccessType.FIELD)
public class MultiReclassifyRemoveLabel extends MultiReclassifyOperation
{
  /**
   * Create an instance.
   *
   * @param labelName The label to remove from all targets in the request; must not be null
   *
   * @return New instance
   */
  public static MultiReclassifyRemoveLabel createInstance (LabelName labelName)
  {
    // Fails fast with a clear message instead of a NullPointerException inside
    // getRapidSelectorFormat.
    Objects.requireNonNull (labelName, "label name");
    return new MultiReclassifyRemoveLabel (labelName.getRapidSelectorFormat());
  }

  /*======================================================
    Fields
   ======================================================*/

  /** As String in a possibly multi-label RapidSelector string. */
  private String label_;

  /*======================================================
    Constructors/Initializers
   ======================================================*/
  public MultiReclassifyRemoveLabel ()
  {
    super();
  }

  /**
   * Remove a label from a range of entries in a Journal.
   *
   * @param label An encoded LabelName or a pure tag::value by itself
   */
  public MultiReclassifyRemoveLabel (String label)
  {
    super();
    label_ = label;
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

  // Yields " rem <label>", with a leading space so it can be appended right after the target
  // string.
  protected String getLabelOperationRSPart()
  {
    return " rem " + label_;
  }
}
