/*
 * Prints the supplied path of the current TSI database journal, taken from TsiDbAdminFactory, in
 * place of the inherited journal-path output.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.JournalPath;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.TsiDbAdminFactory;

public final class JournalPath_ extends JournalPath
{

	public JournalPath_(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		out.print(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getSuppliedPath());
	}
}
