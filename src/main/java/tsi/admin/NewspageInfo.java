package tsi.admin;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import tsi.rs.RsProjectTypeValue;

/** @see CNewspageInfo
 */
@SuppressWarnings("deprecation")
@Deprecated
public final class NewspageInfo implements CNewspageInfo, ComplexProperty {

	/** Get either the project's configuration or the default configuration. Never null.
	 */
	public static final CNewspageInfo getInstance(Project proj) {
		return getInstance(((Project_)proj).getProjectDataInterpreter());
	}
	public static final CNewspageInfo getInstance(ProjectDataInterpreter projData) {
		NewspageInfo ret = new NewspageInfo(projData);
		// Properties are read without defaults, so only settings stored on the project count as
		// customized.
		ret.loadInstance(projData.getPropertiesNoDefaults());
		return ret;
	}

	/** Use getInstance to create.
	 */
	private NewspageInfo(ProjectDataInterpreter projData) {
		this.projData = projData;
	}
	
	/** default categories and their styles
	 */
	public static final String[] DEFAULT_CATEGORIES = {"headline","news",};
	/**
	 * Each entry here styles the category at the same position in DEFAULT_CATEGORIES; the two
	 * arrays must stay the same length.
	 */
	public static final String[] DEFAULT_STYLES     = {".headline",".news",};
	
	/** volume values
	 */
	public static final int DAY   = 0;
	public static final int WEEK  = 1;
	public static final int MONTH = 2;

	/** slice values
	 */
	public static final int BRIEF    = 0;
	public static final int SPECIFIC = 1;
	public static final int FULL     = 2;
	
	private final ProjectDataInterpreter projData;
	
	private boolean isCustomized_ = false;

	/** whether or not this project has any custom newspage info, as opposed to just defaut settings */
	@Override
	public boolean isCustomized() { return isCustomized_; }

	private ArrayList<RsProjectTypeValue> categories = null;

	/** the list of categories set up for this project (headline, etc. by default)
	 * This identifies which groups of entries get lumped together for the various newspage areas.
	 */
	@Override
	public List<RsProjectTypeValue> getCategories() {
		return categories;
	}
	
	private List<String> styles = null;
	
	/** a list of the EXTERNAL names for the styles corresponding to the categories
	 */
	@Override
	public List<String> getStyles() {
		return styles;
	}

	/** the configured volume (DAY, WEEK or MONTH), stored as an int.
	 */
	private int volume = DAY;
	
	@Override
	public int getVolume() { return volume; }
	
	private int slice = SPECIFIC;
	
	@Override
	public int getSlice() { return slice;}

	public void saveInstance(GetPutProperty projectStore) {
		// Settings are read only; saving always throws.
		throw new UnsupportedOperationException();
	}

	public boolean loadInstance(GetProperty projectStore) {
		XMLTagPropertyList<XMLTagProperty> categoriesProp;
		{
			ArrayList<XMLTagProperty> categoriesPropList = new ArrayList<XMLTagProperty>();
			   categoriesProp = new XMLTagPropertyList<XMLTagProperty>(categoriesPropList,
					XMLTagProperty.class);
		}
		// Stored categories switch the whole setup to customized, and styles are then read from
		// npstyle instead of the defaults.
		if(categoriesProp.loadInstance(projectStore.getNamespace("npcats"))) {
			categories = new ArrayList<RsProjectTypeValue>(categoriesProp.toComplexPropertyList(RsProjectTypeValue.class).getCollection());
			
			styles = SimpleProperties.loadList(projectStore,"npstyle");
			
			isCustomized_ = true;
		}
		else {
			categories = new ArrayList<RsProjectTypeValue>();
			for(String defCat : DEFAULT_CATEGORIES) {
				// Default categories are topic labels with no project, so they resolve against the
				// current project later.
				categories.add(RsProjectTypeValue.createInstance(null,
						LabelType.TOPIC,	//newspage labels are topics
						defCat,false));
			}
			styles = new ArrayList<String>();
			Collections.addAll(styles,DEFAULT_STYLES);

			isCustomized_ = false;
		}	
		
		// Volume and slice are read whether or not categories were stored, falling back to DAY and
		// SPECIFIC.
		volume = SimpleProperties.loadInt(projectStore,"npvol",DAY);

		slice = SimpleProperties.loadInt(projectStore,"npslice",SPECIFIC);
		
		return  true;
	}

	/** get the label names for the current categories, resolved against the current project.
	 * Invalid label names are left out.
	 */
	@Override
	public List<LabelName> getNewspageLabels() {
		// Each category becomes a label name in the current project; invalid ones are dropped, so
		// the list can be shorter than the categories.
		return getCategories().stream().map(projData.getProject()::getLabelName).filter(LabelName::isValid).collect(Collectors.toList());
	}
}
