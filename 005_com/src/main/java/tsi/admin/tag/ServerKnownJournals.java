package tsi.admin.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import tsi.admin.ServerAdmin;

/**
 * Loop iterator over {@link JournalInfo} entries.
 * <p>
 * A loop will be performed for each {@link JournalInfo} object, <var>current.JournalInfo</var>,
 * in {@link ServerAdmin#getDbList()}. (If the optional <var>types</var> attribute is not
 * provided, either because it was not provided or could not be parsed, then
 * {@link ServerAdmin#getDbList()}.{@link JournalList#getKnownDbs() getKnownDbs()} is used.)
 *
 */
public final class ServerKnownJournals extends SimpleIteratorLoopTag<JournalInfo<?>> 
{
	public static final String VAR_NAME_JOURNAL_INFO = "current.JournalInfo";
	public static final String ATTR_TYPES = "types";
	
	/** Create a new {@code ServerKnownJournals}. */
	public ServerKnownJournals() 
	{
		// intentionally empty
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This class defines this method to return all of the {@code JournalInfo} objects of
	 * interest. The value of the <var>types</var> attribute is first parsed into journal
	 * configuration types (<strong> Note:</strong> the type of configurations, not journals) of
	 * interest.
	 * If the {@code <var>types</var>} attribute is not defined of if its value cannot be parsed
	 * then all journal configuration types are of interest.
	 */
	@Override
	protected final Iterable<? extends JournalInfo<?>> getValues(Scope scope, Scope localScope) 
	{
		// A null attribute means the tag was written without types, so every known journal is
		// listed.
		String typesStr = getAttributeValue(ATTR_TYPES, scope);
		if (typesStr != null) {
			// LinkedHashSet keeps the order the types were written in and drops repeated names, so
			// a type given twice is looked up once.
			Set<String> types = new LinkedHashSet<String>();
			// The filter is used only when the whole string parses; a partial parse never narrows
			// the list.
			if (NativeTypeConversion.stringToList(typesStr, types)) {
				return ServerAdmin.getDbList().getKnownDbs(types);
			}
			
			// A value that cannot be parsed is logged and falls through to the unfiltered list, so
			// a typo widens the loop instead of emptying it.
			Debug.sdltag.println("Unable to turn '",typesStr, "' into JournalConfig Types. Defaulting to all types.");
		}
		
		return ServerAdmin.getDbList().getKnownDbs();
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * This method is overridden to set the variable named by
	 * {@value #VAR_NAME_JOURNAL_INFO} to the current {@code JournalInfo}, which can be accessed
	 * from other, child, tags.
	 */
	@Override
	protected final void modifyScope(Scope scope, Iterable<? extends JournalInfo<?>> values, JournalInfo<?> value, int counter) 
	{
		// The variable is overwritten on each pass, so child tags only ever see the entry of the
		// current iteration.
		scope.setVariable(VAR_NAME_JOURNAL_INFO, value);
	}
}
