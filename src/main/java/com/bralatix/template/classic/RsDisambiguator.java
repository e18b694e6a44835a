/*
 * Writes an HTML disambiguation page for a Rapid Selector expression. A page template supplies the
 * fixed markup, and this class fills in the stylesheets, the incoming URL, the expression as typed
 * and one form cell per token. Clear tokens become hidden inputs that show their expansion, and
 * ambiguous ones become select lists of their alternatives. Each form field is named by a running
 * counter, so field order follows token order. The template's write calls are made in a fixed
 * sequence, with this class's own output placed between them.
 */
package com.bralatix.template.classic;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import tsi.view.html.disambig;

/**
 * A no-frills disambiguator for Rapid Selector syntax. You should probably write a prettier one...
 * 
 * @deprecated No longer supported
 */
@Deprecated
public class RsDisambiguator {
	final private Context context;
	final private AmbiguousExpression exp;
	final private PrintWriter out;
	
	public RsDisambiguator(Context context, AmbiguousExpression exp, PrintWriter out) {
		this.context = context;
		this.exp = exp;
		this.out = out;
	}
	
	public void printDisambiguator()
		throws IOException
	{
		disambig page = new disambig();
		
		page.writeOpen(out);
		
		ViewGenUtil util = context.getViewGenUtil();
		util.writeStylesheets(out);
		
		
		page.writeAfterStylesheets(out);
		page.writeIncomingURL(out, context.getUrl().toForm());
		page.writeAfterIncomingURL(out);
		
		// The tokens are used twice: first echoed as the user's original text, space-separated,
		// for the request line, then again below to build the form cells.
		RapidSelectorToken<?>[] tokens = exp.getTokens();
		for (RapidSelectorToken<?> token : tokens) {
			 // leave some space between
			out.print(escapeHtml(token.getOriginal()) + " ");
		}
		
		page.writeAfterRequest(out);
		
		int num = 0;
		Enumeration<?> ambiguities = null;
		
		// If the expression was escaped, a leading slash is restored once, on the first token
		// only, and the flag is then cleared.
		boolean escapeRsExpr = exp.wasEscaped();
		
		for (RapidSelectorToken<?> token : tokens) {
			if (token.isAmbiguous()) {
				// An ambiguous first token cannot carry the slash inside its select, so the slash
				// gets its own hidden field and takes an extra number: for tokens x? and y, the
				// fields are 0 = "/", 1 = select for x?, 2 = y.
				if (escapeRsExpr) {
					print_hidden_token(num++, "/", "/");
					escapeRsExpr = false;
				}
				
				ambiguities = token.getAmbiguities();
				print_ambiguity(num, ambiguities);
			}
			else {
				if (escapeRsExpr) {
					// A clear first token takes the slash inside its own value and display
					// instead, so no extra field number is used.
					print_hidden_token(num, "/" + token.getOriginal(), "/" + token.getExpanded());
					escapeRsExpr = false;
				}
				else {
					print_hidden_token(num, token.getOriginal(), token.getExpanded());
				}
			}
			
			num++;
		}
		
		// The closing section receives whatever the URL generator returns for the current user's
		// preferences.
		page.writeAfterSelects(out, context.getUrl().getUrlGenerator().userPreferences(context.getUser()));
	}
	
	private void print_hidden_token(int num, String orig, String expanded)
		throws IOException
	{
		// The hidden input carries the original text, which is what gets submitted, while the
		// visible box shows the expanded form; both are escaped because the text lands in an
		// attribute and in body content.
		out.println(
			"<td><input type=hidden name=" + num + " value=\"" + escapeHtml(orig) + "\">" +
			"<table bgcolor=\"#000000\" border=0 cellpadding=0 cellspacing=1>" + 
			"<tr><td><table border=0 cellpadding=3 cellspacing=1 bgcolor=\"#ffffff\"><tr><td>" +
			"<font size=-1 face=\"Arial, Helvetica, sans-serif\">" + escapeHtml(expanded) + "</font></td>" +
			"</tr></table></td></tr></table></td>");
	}
	
	private void print_ambiguity(int num, Enumeration<?> ambiguities)
		throws IOException
	{
		// The select is named by the token's number, like a hidden token would be; options have no
		// value attribute, so the chosen option's text is what gets submitted.
		out.println("<td><select name=" + num + ">");
		while(ambiguities.hasMoreElements()) {
			String text = ambiguities.nextElement().toString();
			out.println("<option>" + escapeHtml(text) + "</option>");
		}
		out.println("</select></td>");
	}
	
	/**
	 * Null input becomes the text "null" through String.valueOf rather than throwing. Escaping
	 * quotes keeps values safe inside quoted attributes, e.g. a"b becomes a&quot;b.
	 */
	private static String escapeHtml(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
