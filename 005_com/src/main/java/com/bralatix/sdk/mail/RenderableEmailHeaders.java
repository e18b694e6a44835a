/*
 * Splits a message's header list into address lists, subject, date and leftover headers once, at
 * construction, then renders them as a header block on demand. The factory methods reject null and
 * pass the EmailHeaders to the private constructor, which sorts each header by its lowercased,
 * colon-stripped name. asPseudoToken returns an inner, non-static token that reads those fields
 * when render is called. Depending on the chosen TextFormat, the token writes an HTML table or
 * plain-text lines. Row order is fixed: Reply-To, From, To, Cc, Bcc, then the optional Subject,
 * Date, and the optional extra headers in their original order.
 */
package com.bralatix.sdk.mail;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class RenderableEmailHeaders {
    /**
     * A null entry fails with a NullPointerException naming Entry before any header is read.
     */
    public static final RenderableEmailHeaders createInstance(Entry entry) {
        return createInstance(Objects.requireNonNull(entry, "Entry").getEmailHeaders());
    }

    public static final RenderableEmailHeaders createInstance(EmailHeaders headers) {
        return new RenderableEmailHeaders(Objects.requireNonNull(headers, "EmailHeaders"));
    }

    // not static: renders the headers held by the enclosing instance
    private final class EmailHeadersPseudoToken extends PseudoToken {
        /**
         * A null format passed to the constructor becomes HTML, so every switch below sees a
         * non-null value.
         */
        private final TextFormat format;
        private final boolean includeSubject;
        private final boolean includeOtherHeaders;

        private EmailHeadersPseudoToken(TextFormat format,
                                        boolean includeSubject,
                                        boolean includeOtherHeaders) {
            this.format = (TextFormat) ObjectUtils.defaultIfNull(format, TextFormat.HTML);
            this.includeSubject = includeSubject;
            this.includeOtherHeaders = includeOtherHeaders;
        }

        /**
         * Only HTML writes opening markup here; text modes write nothing because each row starts
         * with its own line break. Address rows with no addresses are left out. Subject appears
         * only when it is requested and present. Date always appears. Extra headers whose value is
         * null are skipped. The closing step writes a final line break in text modes or closes the
         * table in HTML.
         */
        @Override
        public final void render(PrintWriter out) {
            switch (format) {
                case TEXT_ONLY:
                case TEXT_ONLY_FOR_HTML:
                    break;
                case HTML:
                default:
                    out.print("<table cellspacing=\"0\" cellpadding=\"0\" class=\"emailheaders\"><tbody>");
                    break;
            }

            renderRow(out, "Reply-To", replyto);
            renderRow(out, "From", from);
            renderRow(out, "To", to);
            renderRow(out, "Cc", cc);
            renderRow(out, "Bcc", bcc);
            if (includeSubject && subject != null) {
                renderRow(out, "Subject", this::renderSubject);
            }
            renderRow(out, "Date", this::renderDate);
            if (includeOtherHeaders) {
                for (Header header : extras) {
                    String headerValue = header.getValue();
                    if (headerValue != null) {
                        // headerValue is a fresh local on each pass, so every lambda captures its
                        // own header's value.
                        renderRow(out, header.getName(), (pw) -> printHeaderValue(pw, headerValue));
                    }
                }
            }

            switch (format) {
                case TEXT_ONLY:
                    out.print("\r\n");
                    break;
                case TEXT_ONLY_FOR_HTML:
                    out.print("<br>\r\n");
                    break;
                case HTML:
                default:
                    out.print("</tbody></table>");
                    break;
            }
        }

        private final void renderSubject(PrintWriter out) {
            out.print(getTextForRendering(subject));
        }

        private final void renderDate(PrintWriter out) {
            renderText(out, getDateValue());
        }

        /**
         * A blank or missing Date header is shown as the literal <unknown>, which goes through
         * HtmlUtil like any other text in the HTML modes.
         */
        private final String getDateValue() {
            if (StringUtils.isBlank(sentDate)) {
                return "<unknown>";
            }
            return sentDate;
        }

        private final void printHeaderValue(PrintWriter out, String headerValue) {
            out.print(getTextForRendering(headerValue));
        }

        /**
         * Adds no row at all when the list is null or empty, so absent recipients leave no empty
         * label behind.
         */
        private final void renderRow(PrintWriter out, String name, List<Address> list) {
            if (!CollectionsUtil.isNullOrEmpty(list)) {
                renderRow(out, name, app -> renderAddresses(app, list));
            }
        }

        /**
         * Each row opens with a line break in text modes, or with a table row and a right-aligned
         * label cell in HTML. The label key is mailheader_ plus the lowercased name without its
         * trailing colon; for example, Reply-To: gives mailheader_reply-to. The name converted by
         * getTextForRendering is passed along with the key. The colon is then written once,
         * followed by a detail cell or a single space, and the value renderer writes the value.
         */
        private final void renderRow(PrintWriter out, String name, Consumer<PrintWriter> valueRenderer) {
            switch (format) {
                case TEXT_ONLY:
                    out.print("\r\n");
                    break;
                case TEXT_ONLY_FOR_HTML:
                    out.print("<br>\r\n");
                    break;
                case HTML:
                default:
                    out.print(
                            "<tr>"
                                    + "<td nowrap align=\"right\" valign=\"baseline\" class=\"emailheader\"> ");
                    break;
            }

            name = StringUtils.removeEnd(StringUtils.defaultString(name), ":");
            out.print(i18n.core("mailheader_" + name.toLowerCase(), getTextForRendering(name)));
            out.print(":");

            if (format == TextFormat.HTML) {
                out.print(" </td><td valign = \"baseline\" class=\"emaildetail\"> ");
            } else {
                out.print(" ");
            }

            valueRenderer.accept(out);

            switch (format) {
                case TEXT_ONLY:
                case TEXT_ONLY_FOR_HTML:
                    break;
                case HTML:
                default:
                    out.append("</td></tr>");
                    break;
            }
        }

        /**
         * Separates addresses with a comma and a space, with nothing before the first or after the
         * last; for example, two addresses give a, b.
         */
        private final void renderAddresses(PrintWriter out, List<Address> list) {
            if (CollectionsUtil.isNullOrEmpty(list)) {
                return;
            }

            Iterator<Address> iter = list.iterator();
            if (iter.hasNext()) {
                renderAddress(out, iter.next());
                while (iter.hasNext()) {
                    out.append(", ");
                    renderAddress(out, iter.next());
                }
            }
        }

        /**
         * An InternetAddress with a non-blank personal name shows the name plus the address. Any
         * other InternetAddress shows the bare address. A non-Internet address shows its toString
         * form.
         */
        private final void renderAddress(PrintWriter out, Address address) {
            if (address instanceof InternetAddress internetAddr) {
                String personal = internetAddr.getPersonal();
                String addressStr = internetAddr.getAddress();
                if (StringUtils.isBlank(personal)) {
                    renderMailTo(out, addressStr);
                } else {
                    renderMailTo(out, addressStr, personal);
                }
            } else {
                renderMailTo(out, address.toString());
            }
        }

        /**
         * TEXT_ONLY writes the address and its mailto URL raw. TEXT_ONLY_FOR_HTML passes the same
         * text through HtmlUtil.printLiteralText. HTML prints a link whose target is the mailto
         * URL and whose text is the address.
         */
        private final void renderMailTo(PrintWriter out, String address) {
            String mailToUrl = UrlUtil.getMailToUrl(address);
            switch (format) {
                case TEXT_ONLY:
                    out.write(address);
                    out.write(" (");
                    out.write(mailToUrl);
                    out.write(")");
                    break;
                case TEXT_ONLY_FOR_HTML:
                    HtmlUtil.printLiteralText(out, address + " (" + mailToUrl + ")");
                    break;
                case HTML:
                    HtmlUtil.printLink(out, mailToUrl, address, ImmutableMap.of());
                    break;
            }
        }

        /**
         * Produces the same three forms as the one-address overload, but the display text is built
         * as the name followed by the address in angle brackets.
         */
        private final void renderMailTo(PrintWriter out, String address, String friendlyName) {
            String mailToUrl = UrlUtil.getMailToUrl(address);
            String text = friendlyName + " <" + address + ">";
            switch (format) {
                case TEXT_ONLY:
                    out.write(text);
                    out.write(" (");
                    out.write(mailToUrl);
                    out.write(")");
                    break;
                case TEXT_ONLY_FOR_HTML:
                    HtmlUtil.printLiteralText(out, text + " (" + mailToUrl + ")");
                    break;
                case HTML:
                    HtmlUtil.printLink(out, mailToUrl, text, ImmutableMap.of());
                    break;
            }
        }

        /**
         * Only TEXT_ONLY leaves text unchanged. Both other formats pass it through
         * HtmlUtil.getLiteralText because their output contains HTML markup.
         */
        private final String getTextForRendering(String text) {
            return switch (format) {
                case TEXT_ONLY -> text;
                case TEXT_ONLY_FOR_HTML, HTML -> HtmlUtil.getLiteralText(text);
            };
        }

        private final void renderText(PrintWriter out, String text) {
            switch (format) {
                case TEXT_ONLY -> out.print(text);
                case TEXT_ONLY_FOR_HTML, HTML -> HtmlUtil.printLiteralText(out, getDateValue());
            }
        }
    }

    /**
     * Only the constructor fills these lists, from the To, Cc, Bcc, From and Reply-To headers. A
     * header that fails to parse adds nothing. Repeated headers of one kind add to the same list.
     */
    private final List<Address> from = new ArrayList<>();
    private final List<Address> to = new ArrayList<>();
    private final List<Address> cc = new ArrayList<>();
    private final List<Address> bcc = new ArrayList<>();
    private final List<Address> replyto = new ArrayList<>();
    /**
     * Holds every header not matched by name, in arrival order; they are rendered only when
     * includeOtherHeaders is set.
     */
    private final List<Header> extras = new ArrayList<>();
    /**
     * When several Subject or Date headers occur, the last one wins; null means none was seen.
     */
    private String subject = null;
    private String sentDate = null;

    /**
     * Matching ignores case and a trailing colon, so To: and TO are routed alike. A null name
     * becomes empty and falls into extras. A parse failure is logged as a warning and skipped, and
     * the remaining headers are still processed.
     */
    private RenderableEmailHeaders(EmailHeaders headers) {
        for (Header header : headers) {
            String name = StringUtils.removeEnd(StringUtils.defaultString(header.getName()), ":");
            String value = header.getValue();
            switch (name.toLowerCase()) {
                case "to" -> {
                    try {
                        List<InternetAddress> parsed = MailUtil.parseAddresses(value);
                        if (parsed != null) {
                            this.to.addAll(parsed);
                        }
                    } catch (javax.mail.internet.AddressException e) {
                        Debug.logWarning(Debug.sdk, e, "Failed to parse and add To address " + value);
                    }
                }
                case "cc" -> {
                    try {
                        List<InternetAddress> parsed = MailUtil.parseAddresses(value);
                        if (parsed != null) {
                            this.cc.addAll(parsed);
                        }
                    } catch (javax.mail.internet.AddressException e) {
                        Debug.logWarning(Debug.sdk, e, "Failed to parse and add Cc address " + value);
                    }
                }
                case "bcc" -> {
                    try {
                        List<InternetAddress> parsed = MailUtil.parseAddresses(value);
                        if (parsed != null) {
                            this.bcc.addAll(parsed);
                        }
                    } catch (javax.mail.internet.AddressException e) {
                        Debug.logWarning(Debug.sdk, e, "Failed to parse and add Bcc address " + value);
                    }
                }
                case "from" -> {
                    try {
                        List<InternetAddress> parsed = MailUtil.parseAddresses(value);
                        if (parsed != null) {
                            this.from.addAll(parsed);
                        }
                    } catch (javax.mail.internet.AddressException e) {
                        Debug.logWarning(Debug.sdk, e, "Failed to parse and add From address " + value);
                    }
                }
                case "reply-to" -> {
                    try {
                        List<InternetAddress> parsed = MailUtil.parseAddresses(value);
                        if (parsed != null) {
                            this.replyto.addAll(parsed);
                        }
                    } catch (javax.mail.internet.AddressException e) {
                        Debug.logWarning(Debug.sdk, e, "Failed to parse and add Reply-To address " + value);
                    }
                }
                case "date" -> this.sentDate = value;
                case "subject" -> this.subject = value;
                default -> this.extras.add(header);
            }
        }
    }

    /**
     * Each call returns a new token bound to this instance; nothing is rendered until that token's
     * render method runs.
     */
    public final PseudoToken asPseudoToken(TextFormat format,
                                           boolean includeSubject,
                                           boolean includeOtherHeaders) {
        return new EmailHeadersPseudoToken(format, includeSubject, includeOtherHeaders);
    }
}
