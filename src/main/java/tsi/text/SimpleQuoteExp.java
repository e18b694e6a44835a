/*
 * Treats a line as quoted when its first non-space character is the given marker; clean drops
 * everything up to and including that marker, and fake prefixes the marker.
 */
package tsi.text;

public class SimpleQuoteExp implements QuoteExp {
	char c;

	public SimpleQuoteExp(char c) {
		this.c = c;
	}

	public boolean existsIn(String line) {
		return expIndex(line) != -1;
	}

	public String fake(String line) {
		return c + line;
	}

	public String clean(String line) {
		String ret = line;
		int i = expIndex(line);
		if (i != -1) {
			int sz = line.length();
			if (i == sz - 1) {
				ret = "";
			} else {
				ret = line.substring(i + 1);
			}
		}
		return ret;
	}

	/**
	 * Returns the marker's index, or -1 when any other non-space character comes first; e.g. '>'
	 * in "  >hi" gives 2.
	 */
	private int expIndex(String line) {
		int sz = line.length();
		for (int i = 0; i < sz; i++) {
			char x = line.charAt(i);
			if (x == this.c) {
				return i;
			}
			if (x != ' ') {
				return -1;
			}
		}
		return -1;
	}
}
