/*
 * Sorts the headers of an EmailHeaders into address lists (From, To, Cc, Bcc, Reply-To), a
 * subject, a date string and a list of every other header, then renders them on demand.
 * asPseudoToken returns an inner token that reads those outer fields when render is called and
 * writes either an HTML table or text lines, chosen by TextFormat. Rows come out in a fixed order:
 * Reply-To, From, To, Cc, Bcc, optional Subject, Date, then optional other headers. Only the
 * constructor fills the fields, so any number of tokens from one instance render the same parsed
 * headers.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Provides an ability to extract common headers from {@link EmailHeaders}, and if appropriate, render other headers in a standard form.
 */
public final class RenderableEmailHeaders {
	/**
	 * Filled only by the constructor, in header order; addAll appends, so two To headers both add
	 * their addresses to one list and repeated addresses are kept.
	 */
	private final List<Address> from = new ArrayList<>();
	private final List<Address> to = new ArrayList<>();
	private final List<Address> cc = new ArrayList<>();
	private final List<Address> bcc = new ArrayList<>();
	private final List<Address> replyto = new ArrayList<>();
	private final List<Header> extras = new ArrayList<>();
	/**
	 * Each matching header overwrites these, so the last Subject or Date header wins; null when
	 * the message has none.
	 */
	private String subject = null;
	private String sentDate = null;
	
	/**
	 * Rejects a null Entry, then parses the headers that the entry returns.
	 */
	public static final RenderableEmailHeaders createInstance(Entry mail) {
		Objects.requireNonNull(mail, "Entry");
		return createInstance(mail.getEmailHeaders());
	}
	
	public static final RenderableEmailHeaders createInstance(EmailHeaders emailHeaders) {
		Objects.requireNonNull(emailHeaders, "EmailHeaders");
		return new RenderableEmailHeaders(emailHeaders);
	}
	
	private RenderableEmailHeaders(EmailHeaders headers) {
		for (Header header : headers) {
			// A null name becomes empty and one trailing colon is dropped before the lowercase
			// match, so "CC:" matches "cc".
			String name = Strings.CS.removeEnd(StringUtils.defaultString(header.getName()), ":");
			String value = header.getValue();
			
			switch (name.toLowerCase()) {
			case "to":
				try {
					// Non-strict parsing of a comma-separated address list; on AddressException
					// only a warning is logged and this header is dropped entirely, not kept among
					// the other headers, while the loop goes on.
					List<InternetAddress> parsed = Arrays.asList(InternetAddress.parseHeader(value, false));
					if (parsed != null) {
						to.addAll(parsed);
					}
				} catch (AddressException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to parse and add To address " + value);
				}
				break;
				
			case "cc":
				try {
					List<InternetAddress> parsed = Arrays.asList(InternetAddress.parseHeader(value, false));
					if (parsed != null) {
						cc.addAll(parsed);
					}
				} catch (AddressException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to parse and add Cc address " + value);
				}
				break;
				
			case "bcc":
				try {
					List<InternetAddress> parsed = Arrays.asList(InternetAddress.parseHeader(value, false));
					if (parsed != null) {
						bcc.addAll(parsed);
					}
				} catch (AddressException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to parse and add Bcc address " + value);
				}
				break;
				
			case "from":
				try {
					List<InternetAddress> parsed = Arrays.asList(InternetAddress.parseHeader(value, false));
					if (parsed != null) {
						from.addAll(parsed);
					}
				} catch (AddressException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to parse and add From address " + value);
				}
				break;
				
			case "reply-to":
				try {
					List<InternetAddress> parsed = Arrays.asList(InternetAddress.parseHeader(value, false));
					if (parsed != null) {
						replyto.addAll(parsed);
					}
				} catch (AddressException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to parse and add Reply-To address " + value);
				}
				break;
				
			// Kept as the raw header text; no date parsing happens here.
			case "date":
				sentDate = value;
				break;
				
			case "subject":
				subject = value;
				break;
				
			// Any unmatched name, including an empty one, keeps the original Header object, so its
			// name is later shown as written.
			default:
				extras.add(header);
				break;
			}
		}
	}
	
	/**
	 * Each call builds a new token bound to this instance; a null format becomes HTML.
	 */
	public final PseudoToken asPseudoToken(TextFormat format, boolean includeSubject, boolean includeOtherHeaders) {
		return new EmailHeadersPseudoToken(format, includeSubject, includeOtherHeaders);
	}
	
	private final class EmailHeadersPseudoToken extends PseudoToken {
		private final TextFormat format;
		private final boolean includeSubject;
		private final boolean includeOtherHeaders;
		
		private EmailHeadersPseudoToken(TextFormat format, boolean includeSubject, boolean includeOtherHeaders) {
			this.format = ObjectUtils.getIfNull(format, TextFormat.HTML);
			this.includeSubject = includeSubject;
			this.includeOtherHeaders = includeOtherHeaders;
		}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.token.PseudoToken#render(java.io.PrintWriter)
		 */
		@Override
		public final void render(PrintWriter out) {
			// Text formats print nothing here because each row begins with its own line break;
			// HTML opens the table that the closing switch ends.
			switch (format) {
			case TEXT_ONLY:
				break;
			case TEXT_ONLY_FOR_HTML:
				break;
				
			default:
				out.print("<table cellspacing=\"0\" cellpadding=\"0\" class=\"emailheaders\"><tbody>");
				break;
			}
			
			renderRow(out, "Reply-To", replyto);
			renderRow(out, "From", from);
			renderRow(out, "To", to);
			renderRow(out, "Cc", cc);
			renderRow(out, "Bcc", bcc);

			// Subject appears only when asked for and present, while the Date row is always
			// written, showing "<unknown>" when the date is blank.
			if (includeSubject && subject != null) {
				renderRow(out, "Subject", this::renderSubject);
			}
			renderRow(out, "Date", this::renderDate);

			if (includeOtherHeaders) {
				// Headers whose value is null are skipped.
				for (Header header : extras) {
					String headerValue = header.getValue();
					if (headerValue != null) {
						renderRow(out, header.getName(), (pw) -> printHeaderValue(pw, headerValue));
					}
				}
			}

			// Closes the block: a final line break for text formats, the table end for HTML.
			switch (format) {
			case TEXT_ONLY:
				out.print("\r\n");
				break;
				
			case TEXT_ONLY_FOR_HTML:
				out.print("<br>\r\n");
				break;
				
			default:
				out.print("</tbody></table>");
				break;
			}
		}
		
		private final void renderSubject(PrintWriter out) {
			// Escaped for the two HTML-bound formats and left raw for TEXT_ONLY by
			// getTextForRendering.
			out.print(getTextForRendering(subject));
		}
		
		private final void renderDate(PrintWriter out) {
			renderText(out, getDateValue());
		}
		
		private final String getDateValue() {
			if (StringUtils.isBlank(sentDate)) {
				return "<unknown>";
			} else {
				return sentDate;
			}
		}

		private final void printHeaderValue(PrintWriter out, String headerValue) {
			out.print(getTextForRendering(headerValue));
		}
		
		private final void renderRow(PrintWriter out, String name, List<Address> addresses) {
			// An empty list writes no row at all, so a missing header leaves no empty label.
			if (!CollectionsUtil.isNullOrEmpty(addresses)) {
				renderRow(out, name, out2 -> renderAddresses(out2, addresses));
			}
		}
		
		/**
		 * Every row starts with a line break (text) or a new table row and label cell (HTML), so
		 * rows never run together.
		 */
		private final void renderRow(PrintWriter out, String name, Consumer<PrintWriter> valueRenderer) {
			switch (format) {
			case TEXT_ONLY:
				out.print("\r\n");
				break;
				
			case TEXT_ONLY_FOR_HTML:
				out.print("<br>\r\n");
				break;
				
			default:
				out.print("<tr><td nowrap align=\"right\" valign=\"baseline\" class=\"emailheader\"> ");
				break;
			}
			
			name = Strings.CS.removeEnd(StringUtils.defaultString(name), ":");
			// The label is looked up by key "mailheader_" plus the lowercase name, with the
			// escaped name as fallback; "Reply-To" looks up "mailheader_reply-to".
			out.print(i18n.core("mailheader_" + name.toLowerCase(), getTextForRendering(name)));
			out.print(":");
			// Only HTML gets a separate value cell; every other format keeps the value on the
			// label line after a space.
			if (format == TextFormat.HTML) {
				out.print(" </td><td valign = \"baseline\" class=\"emaildetail\"> ");
			} else {
				out.print(" ");
			}
			
			valueRenderer.accept(out);
			switch (format) {
			case TEXT_ONLY:
				break;
			case TEXT_ONLY_FOR_HTML:
				break;
				
			default:
				out.append("</td></tr>");
				break;
			}
		}
		
		/**
		 * Addresses are joined with ", " and no separator follows the last one.
		 */
		private final void renderAddresses(PrintWriter out, List<Address> addresses) {
			if (CollectionsUtil.isNullOrEmpty(addresses)) {
				return;
			} else {
				Iterator<Address> iter = addresses.iterator();
				if (iter.hasNext()) {
					renderAddress(out, iter.next());
					while (iter.hasNext()) {
						out.append(", ");
						renderAddress(out, iter.next());
					}
				}
			}			
		}
		
		private final void renderAddress(PrintWriter out, Address address) {
			// An InternetAddress with a non-blank personal name is shown with that name; otherwise
			// just the bare address, and other Address types fall back to toString.
			if (address instanceof InternetAddress) {
				InternetAddress internetAddr = (InternetAddress)address;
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
		 * TEXT_ONLY writes the address and its mailto URL in parentheses unescaped,
		 * TEXT_ONLY_FOR_HTML writes the same text escaped, HTML writes a link; other formats write
		 * nothing.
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
			default:
				break;
			}
		}
		
		private final void renderMailTo(PrintWriter out, String address, String friendlyName) {
			String mailToUrl = UrlUtil.getMailToUrl(address);
			// For a personal name N and address A the shown text is "N <A>", used in place of the
			// bare address in each branch below.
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
			default:
				break;
			}
		}
		
		/**
		 * TEXT_ONLY returns the text unchanged; both HTML-bound formats return it escaped as
		 * literal HTML text.
		 */
		private final String getTextForRendering(String text) {
			switch (format) {
			case TEXT_ONLY:
				return text;
				
			case TEXT_ONLY_FOR_HTML:
				return HtmlUtil.getLiteralText(text);
				
			case HTML:
				return HtmlUtil.getLiteralText(text);
			}
			
			throw new RuntimeException();
		}
		
		private final void renderText(PrintWriter out, String text) {
			// TEXT_ONLY prints the given text raw; the other formats print getDateValue through
			// HtmlUtil's literal-text escaping.
			switch (format) {
			case TEXT_ONLY:
				out.print(text);
				break;
				
			default:
				HtmlUtil.printLiteralText(out, getDateValue());
				break;
			}
		}
	}
}
