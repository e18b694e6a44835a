/*
 * Stores HTTP headers in an insertion-ordered multimap, lowercasing each name with the root locale
 * on every write and lookup so names match case-insensitively. Several values per name are kept,
 * and toString and printHttp walk all entries in the order they were added.
 */
package tsi.http;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.bralatix.sdk.util.FormUtil;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpHeaders
{
	/**
	 * The case-insensitive match masks Authorization values so credentials stay out of toString
	 * output.
	 */
	private static String headerString(Map.Entry<String, String> e)
	{
		String name = e.getKey();
		String value;
		if("Authorization".equalsIgnoreCase(name))
		{
			value = "[-hidden-]";
		}
		else
		{
			value = e.getValue();
		}
		return name + "=" + value;
	}

	private final ListMultimap<String, String> headers;

	public HttpHeaders()
	{
		this.headers = LinkedListMultimap.create();
	}

	public HttpHeaders(final String useragent)
	{
		this();
		add("User-Agent", useragent);
	}

	public Multimap<String, String> getAll()
	{
		return Multimaps.unmodifiableMultimap(headers);
	}

	/**
	 * Yields null when no value exists or the name is null, since getHeaders returns an empty list
	 * then.
	 */
	public String getHeader(final String name)
	{
		final List<String> forName = getHeaders(name);
		if(forName == null)
		{
			return null;
		}
		return Iterables.getFirst(forName, null);
	}

	public List<String> getHeaders(final String name)
	{
		if(name == null)
		{
			return ImmutableList.of();
		}
		return Collections.unmodifiableList(headers.get(name.toLowerCase(Locale.ROOT)));
	}

	/**
	 * A null value removes every value for the name; a non-null value is appended alongside
	 * existing ones.
	 */
	public void setHeader(final String name, final String value)
	{
		if(value == null)
		{
			headers.removeAll(name.toLowerCase(Locale.ROOT));
		}
		else
		{
			headers.put(name.toLowerCase(Locale.ROOT), value);
		}
	}

	public void add(final String name, final String value)
	{
		headers.put(name.toLowerCase(Locale.ROOT), value);
	}

	@Override
	public String toString()
	{
		if(this.headers == null)
		{
			return "null";
		}
		return FormUtil.join(headerStrings(), ", ");
	}

	/**
	 * Each iteration builds a fresh stream, so the Iterable can be walked repeatedly.
	 */
	private final Iterable<String> headerStrings()
	{
		return () -> headers
				.entries()
				.stream()
				.map(HttpHeaders::headerString)
				.iterator();
	}

	/**
	 * Writes one "name: value" line per value, with lowercase names and LF endings.
	 */
	public void printHttp(final PrintWriter out)
	{
		for(final Map.Entry<String, String> entry : headers.entries())
		{
			out.print(entry.getKey());
			out.print(": ");
			out.print(entry.getValue());
			out.print('\n');
		}
	}
}
