package tsi.sdk.edit;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Objects;

/**
 * A class that specifies the need to add the specified label to a range of
 * entries in a Journal.
 */
@XmlType
@XmlAccessorType (XmlAccessType.FIELD)
public class MultiReclassifyAddLabel extends MultiReclassifyOperation
{
  /**
   * Create an instance.
   *
   * @param labelName The label to add to all targets in the request; must not be null
   *
   * @return New instance
   */
  public static MultiReclassifyAddLabel createInstance (LabelName labelName)
  {
    // Fails fast with a clear message instead of a NullPointerException inside
    // getRapidSelectorFormat.
    Objects.requireNonNull (labelName, "label name");
    // Stored in RapidSelector text form, so the operation can be serialised by JAXB as a plain
    // string.
    return new MultiReclassifyAddLabel (labelName.getRapidSelectorFormat());
  }

  /*======================================================
    Fields
   ======================================================*/
  /** As String in a possibly multi-label RapidSelector string. */
  public String label_;

  /*======================================================
    Constructors/Initializers
   ======================================================*/
  public MultiReclassifyAddLabel ()
  {
    super();
  }

  /**
   * Add a label to a range of entries in a Journal.
   *
   * @param label An encoded LabelName or a pure tag::value by itself
   */
  public MultiReclassifyAddLabel (String label)
  {
    super();
    label_ = label;
  }

  /*======================================================
    Methods required by MultiReclassifyOperation
   ======================================================*/

  protected String getTargetString (TractionId target)
  {
    return target.toString();
  }

  // Yields " add <label>", with a leading space so it can be appended right after the target
  // string.
  protected String getLabelOperationRSPart()
  {
    return " add " + label_;
  }
}
