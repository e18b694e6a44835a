/*
 * Collects a message's address lists, subject, date and extra headers and renders them as an HTML
 * table of label/value rows, or as plain "Name: value<br>" lines when foremail is set. The
 * header-driven constructor fills the fields from an EmailHeaders walk, parsing address headers
 * through the add methods, which append to any addresses gathered earlier. Callers may instead use
 * the no-argument constructor with the set and add methods and the public fields. createItem then
 * reads all this state in a fixed row order, escaping text and turning internet addresses into
 * mailto links, and the getters expose the address arrays through
 * HeaderLabelRule.MessageAddressData.
 */
package tsi.util;

import com.bralatix.sdk.EmailHeader;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EmailHeaderIterator;
import com.bralatix.sdk.mail.input.HeaderLabelRule;

import java.util.ArrayList;
import java.util.Date;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import tsi.ui.HtmlOutputStream;

/**
 * Used to Display Header Information from a message
 * IN a Formatted Manner
 */
public class MsgData implements HeaderLabelRule.MessageAddressData {

    /**
     * Address lists stay null until a header or setter supplies them; createItem writes no row for
     * a null list but does write a row with an empty value for a zero-length one.
     */
    public Address[] from = null;
    public Address[] to = null;
    public Address[] cc = null;
    public Address[] bcc = null;
    public Address[] replyto = null;
    /**
     * Set only through setSubject; while null, the Subject row is left out.
     */
    private String subject_ = null;
    public Date sentDate = null;
    /**
     * Date header text kept as received and shown escaped; sentDate is a separate value shown only
     * while showdate_ is true.
     */
    public String strDate = null;
    public boolean isHTML = false;
    public String mimeType = "text/plain";
    /**
     * The header constructor clears this, so its output takes the date from strDate alone;
     * otherwise a second Date row reading <unknown> would appear, because that constructor never
     * sets sentDate.
     */
    public boolean showdate_ = true;
    /**
     * When true, createItem emits no table markup and writes only the extra headers, each as
     * "Name: value<br>"; the address, subject and date fields are ignored.
     */
    public boolean foremail = false;

    /**
     * Parallel lists: the name at index i belongs to the value at index i, and both are created
     * together on first use so they always have the same length.
     */
    private ArrayList<String> extraNames = null;
    private ArrayList<String> extraValues = null;

    public MsgData() {}

    public MsgData(
        final EmailHeaders headers,
        final boolean includeSubject,
        final boolean includeAllHeaders,
        final boolean textOnly
    )
    {
        // In text-only mode every header, address ones included, goes to the extra lists, so the
        // address fields stay null and the text output still shows those headers.
        foremail = textOnly;
        final EmailHeaderIterator iter = headers.iterator();
        while (iter.hasNext())
        {
            final EmailHeader header = iter.nextEmailHeader();
            final String name = header.getName();
            final String value = header.getValue();
            // Here each header is kept verbatim in arrival order, repeats included, and nothing is
            // parsed.
            if (includeAllHeaders || textOnly)
            {
                addExtraHeader(name, value);
                continue;
            }

            // Names match case-insensitively. A value that fails to parse drops that header only,
            // and addresses from earlier headers of the same name survive, because the add method
            // assigns only after a successful parse.
            if ("To".equalsIgnoreCase(name))
            {
                try
                {
                    addTo(value);
                } catch (final AddressException e)
                {
                    continue;
                }
            }
            else if ("Cc".equalsIgnoreCase(name))
            {
                try
                {
                    addCC(value);
                } catch (final AddressException e)
                {
                    continue;
                }
            }
            else if ("Bcc".equalsIgnoreCase(name))
            {
                try
                {
                    addBCC(value);
                } catch (final AddressException e)
                {
                    continue;
                }
            }
            else if ("From".equalsIgnoreCase(name))
            {
                try
                {
                    addFrom(value);
                } catch (final AddressException e)
                {
                    continue;
                }
            }
            else if ("Reply-To".equalsIgnoreCase(name))
            {
                try
                {
                    addReplyTo(value);
                } catch (final AddressException e)
                {
                    continue;
                }
            }
            else if ("Date".equalsIgnoreCase(name))
            {
                // A later Date header replaces an earlier one, so only the last is shown.
                strDate = value;
            }
            else if ("Subject".equalsIgnoreCase(name))
            {
                // Without includeSubject the Subject header is discarded rather than moved to the
                // extras.
                if (includeSubject)
                    setSubject(value);
            }
            else
            {
                if (includeInBriefHeaders(name))
                    addExtraHeader(name, value);
            }
        }
        showdate_ = false;
    }// end of constructor

    private final void addExtraHeader(final String name, final String value)
    {
        if (extraNames == null)
        {
            extraNames = new ArrayList<String>();
            extraValues = new ArrayList<String>();
        }
        extraNames.add(name);
        extraValues.add(value);
    }

    private static final boolean includeInBriefHeaders(final String header)
    {
        if (header != null)
        {
            final String lh = header.toLowerCase();
            return (isHeader(lh, "To") || isHeader(lh, "Cc") || isHeader(lh, "Bcc")
                    || isHeader(lh, "From") || isHeader(lh, "Date") || isHeader(lh, "Subject") || isHeader(lh, "Reply-To"));
        }
        return false;
    }

    /**
     * True only when header begins with check_header immediately followed by a colon, compared
     * case-sensitively; for example "Date: x" matches "Date" but "Date" alone does not.
     */
    private static final boolean isHeader(final String header, final String check_header)
    {
        return header.startsWith(check_header + ":");
    }

    /**
     * Writes rows in a fixed order: Reply-To, From, To, Cc, Bcc, Subject, the raw Date, the
     * sentDate Date, then the extra headers in insertion order.
     */
    public final String createItem() {

        final StringBuilder sb = new StringBuilder();

        if (!foremail)
        {
            sb.append(
            	"<table cellspacing=\"0\" cellpadding=\"0\" class=\"emailheaders\"><tbody>");
        }// end f foremail

        if (!foremail)
        {
            appendRow(sb, "Reply-To", createAddrList(replyto));
            appendRow(sb, "From", createAddrList(from));
            appendRow(sb, "To", createAddrList(to));
            appendRow(sb, "Cc", createAddrList(cc));
            appendRow(sb, "Bcc", createAddrList(bcc));
            appendRow(sb, "Subject", escapeHtml(subject_));
            if (strDate != null)
                appendRow(sb, "Date", escapeHtml(strDate));

            if (showdate_)
                appendRow(sb, "Date", createDate(sentDate));
        }// end f foremail

        // Extras are written in both modes, and unlike the rows above they are never skipped: a
        // null value becomes the text "null" through String.valueOf before escaping.
        final int sz = (extraNames != null) ? extraNames.size() : 0;
        for (int i = 0; i < sz; i++)
            appendRow(sb, extraNames.get(i).toString(), HtmlOutputStream.cvtForEditForm(String.valueOf(extraValues.get(i))));

        if (!foremail)
            sb.append("</tbody></table>");
        return sb.toString();
    }// end of createItem method

    /**
     * Null passes through unchanged so appendRow can drop the row; other text is converted by
     * cvtForEditForm.
     */
    private static String escapeHtml(final String s)
    {
        return (s == null) ? null : HtmlOutputStream.cvtForEditForm(s);
    }

    /**
     * A missing date renders as the escaped text <unknown>; otherwise Date.toString gives its
     * fixed format in the JVM's default time zone.
     */
    private String createDate(final Date dt)
    {
        if (dt == null)
            return "&lt;unknown&gt;";
        return dt.toString();
    }// end of createDate method

    /**
     * The label comes from i18n.core with a key built from the lowercased name, e.g. "Reply-To"
     * gives "mailheader_reply-to", plus the escaped name as the second argument. val is appended
     * as given, so callers must escape it first.
     */
    private void appendRow(final StringBuilder sb, final String key, final String val)
    {
        if (val == null)
            return;
        if (!foremail)
            sb.append("<tr><td nowrap align=\"right\" valign=\"baseline\" class=\"emailheader\"> ");
        sb.append(i18n.core("mailheader_" + key.toLowerCase(), escapeHtml(key)));
        sb.append(":");
        if (!foremail)
            sb.append(" </td><td valign = \"baseline\" class=\"emaildetail\"> ");
        else
            sb.append(" ");
        sb.append(val);
        if (!foremail)
            sb.append(" </td></tr>");
        else
            sb.append("<br>");
    }// end of appendRow method

    /**
     * Joins the addresses with ", " and no trailing separator, e.g. two addresses give "a, b";
     * null input returns null so no row is written, while an empty array returns an empty string.
     */
    private String createAddrList(final Address[] a)
    {
        if (a == null)
            return null;
        final StringBuffer sb = new StringBuffer();
        if (a.length > 0)
            appendAddress(sb, a[0]);
        for (int i = 1; i < a.length; i++)
        {
            sb.append(", ");
            appendAddress(sb, a[i]);
        }
        return (sb.toString());
    }

    /**
     * An address with a personal name renders as "Name <link>" with escaped angle brackets, one
     * without renders as the bare link, and non-internet addresses fall back to their escaped
     * toString.
     */
    private static final void appendAddress(final StringBuffer sb, final Address a)
    {
        if (a instanceof InternetAddress)
        {
            final InternetAddress ia = (InternetAddress) a;
            final String personal = ia.getPersonal();
            final String addr = ia.getAddress();
            if (personal != null)
            {
                sb.append(escapeHtml(personal));
                sb.append(" ");
                sb.append("&lt;");
                appendMailTo(sb, addr, addr);
                sb.append("&gt;");
            }
            else
            {
                appendMailTo(sb, addr, addr);
            }
        }
        else
        {
            sb.append(escapeHtml(a.toString()));
        }
    }

    /**
     * Both the href address and the visible label are escaped; every caller here passes the
     * address as both.
     */
    private static final void appendMailTo(
        final StringBuffer sb,
        final String addr,
        final String label
    )
    {
        sb.append("<a href=\"mailto:");
        sb.append(escapeHtml(addr));
        sb.append("\">");
        sb.append(escapeHtml(label));
        sb.append("</a>");
    }

    public void setSubject(final String subject)
    {
        subject_ = subject;
    }

    /**
     * The set methods replace a list and turn a null or empty string into null; the add methods
     * append, and an empty string leaves the list unchanged. A parse failure throws before
     * assignment, so the field keeps its old value.
     */
    public void setFrom(final String fromString) throws AddressException
    {
        from = parseAddresses(fromString);
    }

    public void addFrom(final String fromString) throws AddressException
    {
        from = concatAddrArray(from, parseAddresses(fromString));
    }

    public void setTo(final String toString) throws AddressException
    {
        to = parseAddresses(toString);
    }

    public void addTo(final String toString) throws AddressException
    {
        to = concatAddrArray(to, parseAddresses(toString));
    }

    public void setCC(final String ccString) throws AddressException
    {
        cc = parseAddresses(ccString);
    }

    public void addCC(final String ccString) throws AddressException
    {
        cc = concatAddrArray(cc, parseAddresses(ccString));
    }

    public void setBCC(final String bccString) throws AddressException
    {
        bcc = parseAddresses(bccString);
    }

    public void addBCC(final String bccString) throws AddressException
    {
        bcc = concatAddrArray(bcc, parseAddresses(bccString));
    }

    public void setReplyTo(final String replyToString) throws AddressException
    {
        replyto = parseAddresses(replyToString);
    }

    public void addReplyTo(final String replyToString) throws AddressException
    {
        replyto = concatAddrArray(replyto, parseAddresses(replyToString));
    }

    /**
     * Null or empty input yields null rather than an empty array; otherwise InternetAddress.parse
     * splits the comma-separated list and throws AddressException on bad syntax.
     */
    public static final InternetAddress[] parseAddresses(
        final String addrlist
    ) throws AddressException
    {
        return ((addrlist != null) && (addrlist.length() > 0)) ? InternetAddress
                .parse(addrlist) : null;
    }

    /**
     * Returns one input unchanged when the other is null or empty, so the result may be the
     * caller's own array; only when both have entries is a new array built, e.g. lengths 1 and 2
     * give a length-3 array with a1's entries first.
     */
    private final Address[] concatAddrArray(final Address[] a1, final Address[] a2)
    {
        if ((a1 == null) || (a1.length == 0))
        {
            return a2;
        }
        if ((a2 == null) || (a2.length <= 0))
        {
            return a1;
        }
        final Address[] ret = new Address[a1.length + a2.length];
        System.arraycopy(a1, 0, ret, 0, a1.length);
        System.arraycopy(a2, 0, ret, a1.length, a2.length);
        return ret;
    }

    public void showDate(final boolean showdate)
    {
        showdate_ = showdate;
    }

    /**
     * The getters return the stored arrays themselves, not copies.
     */
    @Override
    public Address[] getFrom()
    {
        return from;
    }

    @Override
    public Address[] getTo()
    {
        return to;
    }

    @Override
    public Address[] getCc()
    {
        return cc;
    }

    @Override
    public Address[] getBcc()
    {
        return bcc;
    }

    /**
     * Command-line check of address rendering: parses the first argument non-strictly and prints
     * each address in the markup appendAddress produces for internet addresses; a parse error is
     * printed instead.
     */
    public static final void main(final String[] args)
    {
        try
        {
            final InternetAddress[] ia = InternetAddress.parse(args[0], false);
            for (int i = 0; i < ia.length; i++)
            {
                final StringBuffer sb = new StringBuffer();
                final String personal = ia[i].getPersonal();
                final String addr = ia[i].getAddress();
                if (personal != null)
                {
                    sb.append(escapeHtml(personal));
                    sb.append(" ");
                    sb.append("&lt;");
                    appendMailTo(sb, addr, addr);
                    sb.append("&gt;");
                }
                else
                {
                    appendMailTo(sb, addr, addr);
                }
                System.out.println(sb.toString());
            }
        } catch (final AddressException e)
        {
            System.out.println(e);
        }

    }

}// end of MsgData class
