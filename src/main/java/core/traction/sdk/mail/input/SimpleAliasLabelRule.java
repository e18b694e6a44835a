package core.traction.sdk.mail.input;

import com.bralatix.sdk.mail.input.AliasLabelRule;

import tsi.rs.RsProjectTypeValue;

/**
 * A simple implementation of AliasLabelRule that maps a recipient to the label
 * of a project type value.
 */
public class SimpleAliasLabelRule implements AliasLabelRule {

  private final String recipient;
  private final RsProjectTypeValue rsPtv;

  public SimpleAliasLabelRule(String recipient, RsProjectTypeValue rsPtv) {
    this.rsPtv = rsPtv;
    this.recipient = recipient;
  }

  /**
   * Delegates to the project type value's toString(), so the label is whatever that returns.
   */
  public String getLabel() {
    return rsPtv.toString();
  }

  public String getRecipient() {
    return recipient;
  }

  @Override
  public String toString() {
    // For example "support -> Bug" for the recipient "support" and a value whose toString() is
    // "Bug".
    return getRecipient() + " -> " + getLabel();
  }
}
// end class SimpleAliasLabelRule
