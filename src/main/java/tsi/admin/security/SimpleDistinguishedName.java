package tsi.admin.security;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.DistinguishedName;
import com.bralatix.sdk.util.StringEscapeUtil;

import java.util.List;

import org.apache.commons.lang3.Strings;

/**
 * A simple implementation of the DistinguishedName class that
 * parses the common parts of a distinguished name and provides
 * access to them if they are present.
 */
public final class SimpleDistinguishedName implements DistinguishedName {
    /**
     * Shared result for a null name: every field is null and both lists are empty, so callers
     * never see a null list.
     */
    public static final SimpleDistinguishedName EMPTY_INSTANCE = new SimpleDistinguishedName(
            (String) null, (String) null, (String) null, ImmutableList.of(), (String) null, (String) null, (String) null,
            (String) null, (String) null, ImmutableList.of(), (String) null);

    /**
     * for indexing, there are up to 10 possible parts we know about
     */
    private static final int CN = 0;
    private static final int E = 1;
    private static final int OU = 2;
    private static final int O = 3;
    private static final int L = 4;
    private static final int ST = 5;
    private static final int C = 6;
    private static final int STREET = 7;
    private static final int DC = 8;
    private static final int UID = 9;

    /**
     * Size of the slot array; any new index constant must stay below this.
     */
    private static final int MAX_PARTS = UID + 1;

    /**
     * find the numeric value of the string key we've
     * detected, -1 if unknown.
     * 
     * @param key the key of a key/value pair
     * @return the part index, or -1 if unknown
     */
    private static final int getIndex(String key) {
        // a smattering of common fields to index
        if ("CN".equals(key)) {
            // Keys are matched case-sensitively, so "cn" or "emailAddress" count as unknown, and
            // the text before them stays inside the previous value.
            return CN;
        }
        else if ("OU".equals(key)) {
            return OU;
        }
        else if ("O".equals(key)) {
            return O;
        }
        else if ("L".equals(key)) {
            return L;
        }
        else if ("ST".equals(key)) {
            return ST;
        }
        else if ("C".equals(key)) {
            return C;
        }
        else if ("EmailAddress".equals(key)) {
            return E;
        }
        else if ("STREET".equals(key)) {
            return STREET;
        }
        else if ("DC".equals(key)) {
            return DC;
        }
        else if ("UID".equals(key)) {
            return UID;
        } // typically in LDAP distinguished names
        return -1;
    }

    /**
     * parse into common components (beyond the dn), ignoring components that are not
     * in this set. We're not doing a full parse.
     * 
     * Known problems:
     *   - multiple C and multiple values support - this was designed for certificates and
     *     not for more complex use cases
     *   - the ASN.1 mixes a few things together like PrintableString and IA5String that
     *     JDK treats differently. We won't try to worry about that for now.
     *   - only the fields listed above are extracted, not, for example, an emailAddress
     *     field on ou
     * 
     * @param dn the distinguished name to process, likely not null
     * @return the parsed out set of common fields as well
     */
    public static final SimpleDistinguishedName getInstance(String dn) {
        // Null input returns the shared empty instance, whose toString and encodings are null.
        if (null == dn) {
            return EMPTY_INSTANCE;
        }

        // track them in the order we're going to index for recombining later
        String[] s = new String[MAX_PARTS];

        // multiple OU is common when sub organizations are included
        // or for test certs. (OU in the microsoft odd-contrived sense
        // of really being like a short-name identifier)
        ImmutableList.Builder<String> ous = ImmutableList.builder();

        // multiple dc's are sometimes present for email based names
        ImmutableList.Builder<String> dcs = ImmutableList.builder();

        // b is the scan position and e the length of the name.
        int b, e; // current position and length of the dn

        // Each marker starts at -1, so a substring at +1 begins at 0 before any match.
        int eq = -1;
        int sp = -1;
        int comma = -1;
        int c;

        // we're parsing tokens from front to back, and keeping track
        // as we see each one to extract them in that order.
        int lastpart = -1;

        // Single pass: a value is cut only when the next known key's '=' is seen, so it runs from
        // that key's '=' up to the last separator before it.
        for (b = 0, e = dn.length(); b < e; b++) {
            c = dn.charAt(b);
            switch (c) {
                case ' ':
                    sp = b;
                    break;

                // support both , and / as separators
                case '/':
                case ',':
                    // A separator preceded by a backslash is escaped and does not end the value.
                    if (b != 0 && dn.charAt(b-1) == '\\') {
                        break;
                    }

                    comma = b;
                    break;

                case '=':

                    // if there's no space, reset it to the
                    // comma location
                    if (sp < comma) {
                        // Without a space after the last separator, the key starts just after the
                        // separator; with "O=x, OU=y" it starts after the space.
                        sp = comma;
                    }

                    // find the numeric index of the key we just discovered
                    int nextpart = getIndex(dn.substring(sp+1,b));

                    // if it's part we know about, then we know where
                    // the previous part ended.
                    if (nextpart != -1) {

                        if (lastpart != -1) {
                            String partStr = StringEscapeUtil.unescapeChars(dn
                                    .substring(eq + 1, comma),
                                    ',');

                            // certain parts are collected in a list since their ordering
                            // is significant (and they may repeat)
                            if (lastpart == OU) {
                                ous.add(partStr);
                            } else if (lastpart == DC) {
                                dcs.add(partStr);
                            } else {
                                s[lastpart] = partStr;
                            }
                        }

                        // Only known keys move eq, so the next value starts after this '='.
                        lastpart = nextpart;
                        eq = b;
                    }

                    break;
                }
            }

        // validate that we had at least one part and capture that remainder now
        if (lastpart == -1) lastpart = CN;
        // The tail after the last known '=' is the final value; with no known key at all, the
        // whole string becomes the CN.
        String partStr = StringEscapeUtil.unescapeChars(dn.substring(eq + 1), ',');
        if (lastpart == OU) {
            ous.add(partStr);
        } else if (lastpart == DC) {
            dcs.add(partStr);
        } else {
            // Single-valued parts keep only the last occurrence, so a second C overwrites the
            // first.
            s[lastpart] = partStr;
        }

        // small special case where we've seen it come like
        // CN=fname.lname/email=name@mail.example and want
        // to split these fields up accordingly
        String cn = s[CN];
        if (cn != null) {
            // Case-insensitive, so "/EMAIL=" is split as well, for example "CN=a.b/email=a@x"
            // gives CN "a.b" and email "a@x".
            int emailIndex = Strings.CI.indexOf(cn, "/email=");
            if (emailIndex != -1) {
                s[CN] = cn.substring(0, emailIndex);
                s[E] = cn.substring(emailIndex + 7); // 7 == "/email=".length()
            }
        }

        // The raw input is kept unchanged as the encoding; only the parsed fields are split out.
        return new SimpleDistinguishedName(dn, s[CN], s[E], ous.build(), s[O], s[L], s[ST], s[C], s[STREET], dcs.build(), s[UID]);
    }

    public final String distinguishedName;
    public final String commonName;
    public final String email;
    public final ImmutableList<String> orgUnits;
    public final String orgName;
    public final String locality;
    public final String state;
    public final String country;
    public final String street;
    public final ImmutableList<String> dcs;
    public final String uid;

    private SimpleDistinguishedName(String distinguishedName, String commonName, String email,
            final ImmutableList<String> orgUnits, String orgName, String locality, String state, String country,
            String street, final ImmutableList<String> dcs, String uid) {
        this.distinguishedName = distinguishedName;
        this.commonName = commonName;
        this.email = email;

        this.orgUnits = orgUnits;

        this.orgName = orgName;
        this.locality = locality;
        this.state = state;
        this.country = country;

        this.street = street;

        this.dcs = dcs;

        this.uid = uid;
    }

    @Override
    public final String getCommonName() {
        return commonName;
    }

    /**
     * @return the email address
     */
    @Override
    public final String getEmailAddress() {
        return email;
    }

    /**
     * @return the OU organizational units
     */
    @Override
    public final List<String> getOrganizationalUnits() {
        return orgUnits;
    }

    /**
     * @return the O organization name
     */
    @Override
    public final String getOrganization() {
        return orgName;
    }

    /**
     * @return the locality code such as city
     */
    @Override
    public final String getLocality() {
        return locality;
    }

    /**
     * @return The state code such as CA
     */
    @Override
    public final String getState() {
        return state;
    }

    /**
     * @return The country code such as US
     */
    @Override
    public final String getCountry() {
        return country;
    }

    /**
     * @return The street address
     */
    @Override
    public final String getStreet() {
        return street;
    }

    /**
     * @return the domain components (dc)
     */
    @Override
    public final List<String> getDomainComponents() {
        return dcs;
    }

    /**
     * @return the userid (typically used in LDAP records)
     */
    @Override
    public final String getUserId() {
        return uid;
    }

    /**
     * @return the distinguished name
     */
    @Override
    public final String toString() {
        return distinguishedName;
    }

    @Override
    public final String getEncoding() {
        return distinguishedName;
    }

    /**
     * @return the encoding in the format it was originally given
     */
    @Override
    public final String getOriginalEncoding() {
        return distinguishedName;
    }

    /**
     * Unlike equals, this method returns true if the common name is equal,
     * and null != common name. This allows for a little leniency since
     * the common name is the most likely to be correct, while the case
     * of the distinguished name encoding may have changed (if you went
     * from mycompany to MyCompany in the OU, for example).
     * 
     * @param other the distinguished name version we're looking for
     * @return true if our common name matches their common name
     */
    public final boolean likelyEquals(SimpleDistinguishedName other) {
        // Two instances with null common names are never likely equal; a null other throws when
        // this common name is set.
        return commonName != null && commonName.equals(other.commonName);
    }
}
