/*
 * Runs a console demonstration of TsiSortedStringVector: it inserts and removes words, including a
 * duplicate and a removed word, prints the vector, and prints search results next to labels giving
 * the expected answer.
 */
package tsi.util;

import java.util.Vector;

public class Main {
	public Main() {
	}

	public static void main(String[] args) {
		System.out.println("main()");
		Vector<String> names = new Vector<>();
		names.addElement("ace");
		names.addElement("club");
		names.addElement("spade");
		names.addElement("jack");
		names.addElement("heart");
		
		// The names vector is filled but never used below.
		TsiSortedStringVector sorted = null;

		sorted = new TsiSortedStringVector(false, 10);
		System.out.println(sorted);

		sorted.insert("fish");
		sorted.insert("apple");
		sorted.insert("zebra");
		sorted.insert("alligator");
		sorted.insert("pelican");
		sorted.insert("zork");
		sorted.remove("zork");
		sorted.remove("apple");
		sorted.remove("alligator");
		sorted.insert("food");
		sorted.insert("phish");
		sorted.insert("phish");
		sorted.insert("jerry");
		sorted.insert("ben");
		sorted.insert("benfolds");
		System.out.println(sorted);

		TsiSortedVector<TsiStringComparable>.TsiIterator iter = sorted.search("food");
		System.out.println("food  ==  " + iter);

		// This search is passed the iterator from the previous search; the label gives null as the
		// expected result.
		iter = sorted.search("ben", iter);
		System.out.println("null  ==  " + iter);

		iter = sorted.search("ben");
		// Steps twice past the "ben" match; the label gives "fish" as the expected position.
		iter.next();
		iter.next();
		System.out.println("fish  ==  " + iter);

		iter = sorted.search("carp");
		System.out.println("null  ==  " + iter);
	}
}
