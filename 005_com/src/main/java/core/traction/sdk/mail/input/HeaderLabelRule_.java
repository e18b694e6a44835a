/*
 * Defines a rule that tests one mail header for a substring and names a project label to apply
 * when it matches. Rules are loaded from and saved to property namespaces under the keys header,
 * match and a "label." sub-namespace. match first checks the header name, with extra names allowed
 * for Bcc and for the Recipient alias. It then searches the raw value case-insensitively. If that
 * fails it falls back to RFC 2047 decoding, using the parsed address lists for From, To, Cc and
 * Bcc, and the raw value for other headers only when that value is wholly wrapped in '='.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

import javax.mail.Address;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProjectTypeValue;

public final class HeaderLabelRule_ extends HeaderLabelRule {
  /** This is an aliased pseudo-header which looks in To, Cc, Delivered-To, X-Original-To...for the string */
  public static final String HEADER_ALIAS_RECIPIENT = "Recipient";
  
  /**
   * RFC 2047 encoded words have the form "=?charset?enc?text?=", so a fully encoded value both
   * starts and ends with '='.
   */
  private static final StringUtil.TextEnclosureScheme HEADER_ENCODING_MARKER_ENCLOSURE_SCHEME = new StringUtil.TextEnclosureScheme() {
    @Override
    public final char start() {
      return '=';
    }

    @Override
    public final char end() {
      return '=';
    }
  };

  /**
   * Volatile so that values written by loadInstance on one thread are seen by threads calling
   * match.
   */
  private volatile String header;
  private volatile String match;
  private volatile RsProjectTypeValue label;

  public HeaderLabelRule_() {}

  public HeaderLabelRule_(String header, String match, RsProjectTypeValue label) {
    // Trimmed, and blank input becomes null.
    this.header = StringUtils.trimToNull(header);
    this.match = StringUtils.trimToNull(match);
    this.label = label;
  }

  @Override
  public final boolean loadInstance(GetProperty namespace) {
    // For example, "  X-List  " is stored as "X-List" and an all-space value as null.
    this.header = StringUtils.trimToNull(SimpleProperties.loadString(namespace, "header"));
    this.match = StringUtils.trimToNull(SimpleProperties.loadString(namespace, "match"));
    // On a false return, header or match has already been overwritten and label keeps its previous
    // value.
    if (this.header == null || this.match == null) {
      // both header and match are required
      return false;
    }
    // The label is read from keys prefixed "label." and only after both required fields are
    // present.
    GetProperty labelNs = namespace.getNamespace("label", '.');
    label = new RsProjectTypeValue();
    label.loadInstance(labelNs);
    return true;
  }

  @Override
  public final void saveInstance(GetPutProperty namespace) {
    SimpleProperties.saveString(namespace, "header", this.header);
    SimpleProperties.saveString(namespace, "match", this.match);
    GetPutProperty labelNs = namespace.getNamespace("label", '.');
    // label must be non-null here, as it is after a successful load or construction with a label.
    this.label.saveInstance(labelNs);
  }

  @Override
  public final String getProperty(String propName) {
    if (propName == null) {
      return null;
    }
    // Unknown names return null, and the label_* keys return null while no label is set.
    switch (propName) {
      case "header":
        return header;
      case "match":
        return match;
      case "label_project":
        return label == null ? null : label.projectName;
      case "label_type":
        return label == null ? null : label.getEffectiveTypeName();
      case "label_name":
        return label == null ? null : label.value;
    }
    return null;
  }

  @Override
  public final String getHeader() {
    return header;
  }

  @Override
  public final String getMatch() {
    return match;
  }

  @Override
  public final String getLabelString() {
    // Unlike getProperty, this needs a non-null label.
    return label.toString();
  }

  public final RsProjectTypeValue getLabel() {
    return label;
  }

  @Override
  public final String toString() {
    return this.getClass().getSimpleName() + ":{" + header + ": matching '" + match + "' => " + label + "}";
  }
  
  private final boolean headerNameMatches(String headerName) {
    // The exact name is checked first, so a rule for "Bcc" or "Recipient" also matches a literal
    // header with that name.
    if (this.header.equalsIgnoreCase(headerName)) {
      return true;
    }

    // A Bcc rule also accepts X-Original-To and Delivered-To, but not To or Cc.
    if ("Bcc".equalsIgnoreCase(this.header)) {
      // Bcc recipients may show up in X-Original-To / Delivered-To
      return ("X-Original-To".equalsIgnoreCase(headerName) || "Delivered-To".equalsIgnoreCase(headerName));
    }
    
    if (HEADER_ALIAS_RECIPIENT.equalsIgnoreCase(this.header)) {
      return ("To".equalsIgnoreCase(headerName) || "Cc".equalsIgnoreCase(headerName) || "X-Original-To".equalsIgnoreCase(headerName) || "Delivered-To".equalsIgnoreCase(headerName));
    }
    
    return false;
  }

  @Override
  public final boolean match(String headerName, String headerValue, MessageAddressData mad) {
    // Trimmed so that " To " compares equal to "To".
    headerName = StringUtils.trimToEmpty(headerName);
    Debug.mailheader.println("Comparing myself, \"", this.header, "\", to incoming \"", headerName, "\"");
    
    if (!headerNameMatches(headerName)) {
      return false;
    }
    
    try {
      Debug.mailheader.println("Header name matched.  Now looking for \"", this.match, "\" in \"", headerValue, "\"");
      // Case-insensitive and null-tolerant: match "news" finds "Weekly NEWS Digest", and a null
      // value never matches.
      if (StringUtils.containsIgnoreCase(headerValue, this.match)) {
        Debug.mailheader.println("Found match.");
        return true;
      } else if ("From".equalsIgnoreCase(this.header)) {
        if (matchAgainstDecodedAddressList(mad.getFrom())) {
          Debug.mailheader.println("Found decoded match (friendly from name).");
          return true;
        }
        return false;
      } else if ("To".equalsIgnoreCase(this.header)) {
        if (matchAgainstDecodedAddressList(mad.getTo())) {
          Debug.mailheader.println("Found decoded match (friendly to name).");
          return true;
        }
        return false;
      } else if ("Cc".equalsIgnoreCase(this.header)) {
        if (matchAgainstDecodedAddressList(mad.getCc())) {
          Debug.mailheader.println("Found decoded match (friendly cc name).");
          return true;
        }
        return false;
      } else if ("Bcc".equalsIgnoreCase(this.header)) {
        if (matchAgainstDecodedAddressList(mad.getBcc())) {
          Debug.mailheader.println("Found decoded match (friendly bcc name).");
          return true;
        }
        return false;
      } else {
        // values enclosed in '=' markers are treated as RFC 2047 encoded and decoded before matching
        if (StringUtil.isEnclosed(headerValue, HEADER_ENCODING_MARKER_ENCLOSURE_SCHEME)) {
          if (StringUtils.containsIgnoreCase(MailUtil.getRfc2047DecodedText(headerValue), this.match)) {
            Debug.mailheader.println("Found decoded match.");
            return true;
          }
          return false;
        }
        
        Debug.mailheader.println("Did NOT find match.");
        return false;
      }
    } catch (RuntimeException e) {
      Debug.logError(e, "Unexpected error attempting to match header label rule " + this);
      return false;
    }
  }

  /**
   * Returns false for a null or empty list. Otherwise each address's text form is decoded and
   * searched, so both the display name and the address can match, and the first hit ends the loop.
   */
  private final boolean matchAgainstDecodedAddressList(Collection<? extends Address> addresses) {
    if (CollectionsUtil.isNullOrEmpty(addresses)) {
      return false;
    }

    for (Address address : addresses) {
      if (StringUtils.containsIgnoreCase(MailUtil.getRfc2047DecodedText(address.toString()), this.match)) {
        Debug.mailheader.println(address, " matched ", this.match);
        return true;
      } else {
        Debug.mailheader.println(address, " did not match ", this.match);
      }
    }
    return false;
  }
}
