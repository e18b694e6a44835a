package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * ArchiveYears loops over the year list set by the enclosing ArchiveCalendar
 * tag.
 *
 * @sdltag !docgroup FormatTags
 * @sdltag.description
 * This tag collect (re-pack) the info required to create a
 * entries archive menu.
 *
 * Each year of the list is set into archiveyear.current by default. A
 * warning is logged if no ArchiveCalendar year list is available.
 *
 * @sdltag.example
 * <pre class="code">
 * {@code
 * <table>
 *	<sdl:archiveyears>
 *		<TR>
 *			<sdl:archivemonths>
 *				<TD>
 *					~$ archiveyear.current $~ ~$ calendar.month.name $~ (~$ calendar.month.number $~)<BR>
 *					~$ archivemonth.current $~ is
 *					<sdl:ifnot exp=&quot;~$ calendar.month.selected $~&quot;> not
 *					</sdl:ifnot>selected<BR>
 *				</TD>
 *			</sdl:archivemonths>
 *		</TR>
 *	</sdl:archiveyears>
 * </table>
 * }
 * </pre>
 *
 * @ns archiveyears
 *
 **/
public class ArchiveYears extends SimpleAbstractForeach<String>
{
	public static final String VAR_CURRENT_YEAR = "archiveyear.current";

	@Override
	protected final List<String> getSource(Scope scope)
	{
		ArrayList arcYears = (ArrayList)scope.getVariable(
				ArchiveCalendar.VAR_CURRENT_ARCHIVE_YEAR_LIST,
				ArrayList.class);
		if (arcYears == null)
		{
			logMissingObjectWarning(scope, new MissingObjectException("ArchiveCalendar year list"));
			return null;
		}

		return (List<String>)arcYears;
	}

	/**
	 * Returns "archiveyear.current"
	 */
	@Override
	protected String getDefaultSetAttribute(Scope scope) 
	{
		return VAR_CURRENT_YEAR;
	}
}
