package tsi.admin;

import com.bralatix.sdk.LabelName;

import java.util.List;

import tsi.rs.RsProjectTypeValue;

/** Information about how a newspage is configured.
 */
@SuppressWarnings("deprecation")
@Deprecated
public interface CNewspageInfo {
	/** whether or not this project has any custom newspage info, as opposed to just defaut settings */
	public boolean isCustomized();

	/** the list of categories set up for this project (headline, etc. by default)
	 * This identifies which groups of entries get lumped together for the various newspage areas.
	 */
	public List<RsProjectTypeValue> getCategories();

	/** a list of the EXTERNAL names for the styles corresponding to the categories
	 */
	public List<String> getStyles();

	/** the configured volume (DAY, WEEK or MONTH) */
	public int getVolume();

	/** this is one of <b>BRIEF</b>, <b>SPECIFIC</b>, or <b>FULL</b>. */
	public int getSlice();

	/** get the label names for the current categories.
	 * If there is no project prefix, it's assumed to be the current project.
	 */
	public List<LabelName> getNewspageLabels();
}
