package com.bralatix.sdk.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pretty-prints SQL for logs and debug output: each main clause starts a new line, the text inside parentheses is
 * indented one level deeper, and lines longer than the maximum width are wrapped with a continuation indent. String
 * literals, quoted identifiers and comments are copied unchanged.
 */
public final class SqlFormatter {

	/** Keywords that start a new line at the current depth. */
	private static final Set<String> CLAUSES = Set.of(
		"SELECT", "FROM", "WHERE", "GROUP BY", "ORDER BY", "HAVING", "UNION", "UNION ALL", "INTERSECT", "EXCEPT",
		"INSERT INTO", "VALUES", "UPDATE", "SET", "DELETE FROM", "LIMIT", "OFFSET",
		"JOIN", "INNER JOIN", "LEFT JOIN", "RIGHT JOIN", "FULL JOIN", "CROSS JOIN",
		"LEFT OUTER JOIN", "RIGHT OUTER JOIN", "FULL OUTER JOIN");

	/** Keywords that start a new line one level deeper than the clause they belong to. */
	private static final Set<String> CONDITIONS = Set.of("AND", "OR", "ON");

	/** Words that may join the following word to form one of the keywords above. */
	private static final Set<String> PREFIXES = Set.of(
		"GROUP", "ORDER", "UNION", "INSERT", "DELETE", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER");

	private final boolean breakClauses;
	private final boolean upperCaseKeywords;
	private final String lineSeparator;
	private final int maxLineWidth;
	private final String continuationIndent;
	private final String indent;

	/**
	 * @param breakClauses whether each main clause (SELECT, FROM, WHERE, ...) and condition starts a new line
	 * @param upperCaseKeywords whether the clause and condition keywords are written in upper case
	 * @param lineSeparator the text written between lines
	 * @param maxLineWidth the width beyond which a line is wrapped; 0 or less for no wrapping
	 * @param continuationIndent the extra indent of a wrapped line
	 * @param indent the indent of one nesting level
	 */
	public SqlFormatter(boolean breakClauses, boolean upperCaseKeywords, String lineSeparator, int maxLineWidth,
			String continuationIndent, String indent) {
		this.breakClauses = breakClauses;
		this.upperCaseKeywords = upperCaseKeywords;
		this.lineSeparator = lineSeparator;
		this.maxLineWidth = maxLineWidth;
		this.continuationIndent = continuationIndent;
		this.indent = indent;
	}

	/**
	 * @return The given SQL in pretty printed form.
	 */
	public String getPrettyPrinted(String sql) {
		StringWriter buf = new StringWriter();
		PrintWriter out = new PrintWriter(buf);
		prettyPrint(out, sql);
		out.flush();
		return buf.toString();
	}

	/**
	 * Writes the given SQL in pretty printed form.
	 */
	public void prettyPrint(PrintWriter out, String sql) {
		List<String> tokens = tokenize(sql);
		StringBuilder line = new StringBuilder();
		String lineIndent = "";
		boolean first = true;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			String upper = token.toUpperCase(Locale.ROOT);
			// Two-word keywords such as GROUP BY or LEFT OUTER JOIN are taken together.
			while (PREFIXES.contains(upper.substring(upper.lastIndexOf(' ') + 1)) && i + 1 < tokens.size()
					&& isKeywordStart(upper + " " + tokens.get(i + 1).toUpperCase(Locale.ROOT))) {
				i++;
				token = token + " " + tokens.get(i);
				upper = token.toUpperCase(Locale.ROOT);
			}
			boolean clause = CLAUSES.contains(upper);
			boolean condition = CONDITIONS.contains(upper);
			if ((clause || condition) && upperCaseKeywords) {
				token = upper;
			}
			if (token.equals(")")) {
				depth = Math.max(0, depth - 1);
			}
			if (breakClauses && (clause || condition) && !first) {
				flushLine(out, line);
				lineIndent = indent.repeat(condition ? depth + 1 : depth);
				line.append(lineIndent);
			} else if (maxLineWidth > 0 && line.length() + token.length() + 1 > maxLineWidth
					&& line.length() > lineIndent.length()) {
				flushLine(out, line);
				line.append(lineIndent).append(continuationIndent);
			} else if (!first && needsSpace(line, token)) {
				line.append(' ');
			}
			line.append(token);
			first = false;
			if (token.startsWith("--")) {
				// A line comment runs to the end of its line.
				flushLine(out, line);
				line.append(lineIndent);
			}
			if (token.equals("(")) {
				depth++;
			}
		}
		if (line.length() > 0) {
			out.print(line);
		}
	}

	private void flushLine(PrintWriter out, StringBuilder line) {
		out.print(line);
		out.print(lineSeparator);
		line.setLength(0);
	}

	private static boolean isKeywordStart(String words) {
		if (CLAUSES.contains(words)) {
			return true;
		}
		for (String clause : CLAUSES) {
			if (clause.startsWith(words + " ")) {
				return true;
			}
		}
		return false;
	}

	private static boolean needsSpace(StringBuilder line, String token) {
		char last = line.charAt(line.length() - 1);
		if (last == '(' || last == ' ' || last == '.') {
			return false;
		}
		return !(token.equals(")") || token.equals(",") || token.equals(".") || token.equals(";"));
	}

	/**
	 * Splits the SQL into words, quoted parts, comments and single punctuation characters; white space only
	 * separates tokens.
	 */
	private static List<String> tokenize(String sql) {
		List<String> tokens = new ArrayList<>();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (c == '\'' || c == '"' || c == '`') {
				i++;
				while (i < n) {
					if (sql.charAt(i) == c) {
						// A doubled quote stands for the quote character itself.
						if (i + 1 < n && sql.charAt(i + 1) == c) {
							i += 2;
							continue;
						}
						i++;
						break;
					}
					i++;
				}
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '@' || c == '#' || c == ':' || c == '?') {
				while (i < n) {
					char d = sql.charAt(i);
					if (!(Character.isLetterOrDigit(d) || d == '_' || d == '$' || d == '@' || d == '#' || d == ':' || d == '?')) {
						break;
					}
					i++;
				}
			} else if ((c == '<' || c == '>' || c == '!' || c == '|') && i + 1 < n
					&& (sql.charAt(i + 1) == '=' || sql.charAt(i + 1) == '>' || sql.charAt(i + 1) == '|')) {
				i += 2;
			} else {
				i++;
			}
			tokens.add(sql.substring(start, i));
		}
		return tokens;
	}
}
