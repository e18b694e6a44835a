/*
 * Abstract configured element whose subclasses write decoration for an entry to a PrintWriter,
 * with decorate able to throw IOException from that writing.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class EntryDecorator extends ConfiguredElement
{
	public abstract void decorate(final Entry entry, final PrintWriter out)
		throws IOException;
	
	public EntryDecorator(final Configuration config)
	{
		super(config);
	}
}
