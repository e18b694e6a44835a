/*
 * Holds the ordered Section_ entries of one index page property, along with the project, user and
 * property type that every loaded section is bound to. In a store, the list is kept as one
 * serialized map under "data", next to an "upgraded" flag. loadInstance parses that map through
 * ComplexPropertyList, and saveInstance writes it back the same way. The factory methods load and
 * then call init, so sections is set before any getSections call. Callers pick a view: the raw
 * array, a skin-dependent list for a Context, or a list in which runs of repeating sections are
 * expanded once per project of a journal request.
 */
package tsi.sdk.props;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents and automates the sectionlist properties supported by many Traction index pages.
 *
 */
public final class SectionListProperty
{
	public static final SectionListProperty createInitializedInstance(Section.PropertyType pt, String data, Project project, User user)
	{
		// Wraps the raw string as a one-entry map under PROP_DATA, so it goes through the same
		// store-based loading as stored data.
		return createInitializedInstance(pt, MapPropertyStore.fromUnknownMap("SectionListProperty data", Collections.singletonMap(PROP_DATA,data)),
				project, user);
	}
	public static final SectionListProperty createInitializedInstance(Section.PropertyType pt, GetProperty store, Project project, User user)
	{
		return createInitializedInstance(pt,SimpleProperties.getPropertyAsReadOnlyPropStore(store),project,user);
	}
	/**
	 * The success result of loadInstance is ignored here, so data that fails to parse still yields
	 * an instance.
	 */
	public static final SectionListProperty createInitializedInstance(Section.PropertyType pt, ReadOnlyPropStore store, Project project, User user)
	{
		SectionListProperty ret = new SectionListProperty(project,user,pt);
		ret.loadInstance(store);
		ret.init();
		return ret;
	}

	public static final String PROP_DATA = "data";
	public static final String PROP_UPGRADED = "upgraded";
	private final User user;
	private final Project project;
	private final Section.PropertyType propType;
	private boolean offerUpgrade = false; // Whether the UI for the tool should ever offer to upgrade the old settings to the new version
	private boolean upgraded = false; // Whether upgrade has actually happened

	public SectionListProperty(Project project, User user, Section.PropertyType pt)
	{
		this.project = project;
		this.user = user;
		this.propType = pt;
	}

	public final User getProfileUser()
	{
		return this.user;
	}

	public Project getProject()
	{
		return this.project;
	}

	public final Section.PropertyType getType()
	{
		return this.propType;
	}

	public final boolean getOfferUpgrade()
	{
		// Once the upgrade has been saved, no offer is made, whatever offerUpgrade holds.
		return this.offerUpgrade && !this.upgraded;
	}

	public final Section_[] getSections()
	{
		int len = this.sections.length;
		Section_[] ret = new Section_[len];
		System.arraycopy(this.sections, 0,ret, 0, len);
		return this.sections;
	}

	public final Section[] getSections(Context context)
	{
		// With no context, or when the skin uses sections, the stored list is returned; otherwise
		// the skin's two fixed blog sections take its place.
		if(context!=null)
		{
			Skin skin = context.getViewAssembly().getSkin();
			if(skin.getUseSections())
			{
				return getSections();
			}
			else
			{
				return getBlogSections(context);
			}

		}
		return getSections();
	}

	/**
	 * Runs of consecutive repeating sections are expanded per project. For example, sections [A,
	 * R1, R2, B] with R1 and R2 repeating, and projects P1 and P2, give [A, R1@P1, R2@P1, R1@P2,
	 * R2@P2, B].
	 */
	public Section[] getSections(CJournalRequest jreq)
	{
		if (this.sections == null) return null;

		ArrayList<Section_> ret = new ArrayList<Section_>();
		for (int i=0; i<this.sections.length; i++)
		{
			Section_ cur = this.sections[i];

			if (cur.repeat)
			{
				ArrayList<Section_> repeat = new ArrayList<Section_>();
				repeat.add(cur);
				// The run ends at the first non-repeating section, and i moves to the run's last
				// index so the outer loop resumes after it.
				for (int j=i+1; j<this.sections.length; j++)
				if (this.sections[j].repeat)
				{
					repeat.add(this.sections[j]);
					i=j;
				}
				else break;

				Project[] projs = jreq.getProjects();
				// Projects form the outer loop, so the whole run appears once per project, in the
				// request's project order.
				for (int j=0; j<projs.length; j++)
				{
					Iterator<Section_> iter = repeat.iterator();
					while (iter.hasNext())
					{
						cur = iter.next();
						Section_ curp = cur.forProject(projs[j]);
						ret.add(curp);
					}
				}
			}
			else
			{
				ret.add(cur);
			}
		}

		return ret.toArray(new Section[ret.size()]);
	}

	public final void init() { getSections((Context)null); }

	/**
	 * Builds new articles and comments sections owned by this property, with their counts taken
	 * from the skin's recent-article and recent-comment settings.
	 */
	public final Section[] getBlogSections(Context context)
	{
		Skin skin = context.getViewAssembly().getSkin();
		Section_ articles = new Section_(this);
		articles.id = "articles";
		articles.type = "recent";
		articles.min = skin.getRecentArticlesMin();
		articles.max = skin.getRecentArticlesMax();
		articles.size = skin.getRecentArticlesSize();
		articles.include = "1000";

		Section_ comments = new Section_(this);
		comments.id = "comments";
		comments.type = "recent";
		comments.min = skin.getRecentCommentsMin();
		comments.max = skin.getRecentCommentsMax();
		comments.size = skin.getRecentCommentsSize();
		comments.include = "0100";

		return new Section_[] { articles, comments };
	}


	/**
	 * Read the section list data and the upgrade flag from the store.
	 *
	 * @return a boolean indicating whether all data was loaded safely
	 */
	public boolean loadInstance(ReadOnlyPropStore store)
	{
		// A missing data entry loads as null.
		String data = SimpleProperties.loadString(store, PROP_DATA, null);
		boolean success = loadInstance(data);
		this.upgraded = SimpleProperties.loadBoolean(store, PROP_UPGRADED, false);
		// The result reflects only the parsing of the data string, not the upgrade flag.
		return success;
	}

	public boolean loadInstance(String data)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		boolean success = NativeTypeConversion.string2map(data, map);
		ReadOnlyPropStore tempstore = new ReadOnlyPropStore(new MapPropertyStore("sections",map));
		ArrayList<Section_> loaded = new ArrayList<Section_>();
		ComplexPropertyList<Section_> propList = new ComplexPropertyList<Section_>(null,loaded,Section_.class);
		// ComplexPropertyList fills the loaded list from the parsed map.
		propList.loadInstance(tempstore);
		this.sections = loaded.toArray(new Section_[loaded.size()]);
		int sz = this.sections.length;
		// Every loaded section receives this property's project, user and type, so later
		// per-section calls see the same context.
		for (int i = 0; i < sz; i++)
		{
			Section_ s = this.sections[i];
			s.setProject(this.project);
			s.setProfileUser(this.user);
			s.setPropertyType(this.propType);
		}
		return success;
	}

	public void saveInstance(ReadWritePropStore store)
	{
		saveInstance(store,false);
	}
	public void saveUpgrade(ReadWritePropStore store)
	{
		saveInstance(store,true);
	}
	/**
	 * The upgrade flag is ORed with the current one, so once a save has marked the data upgraded,
	 * later plain saves keep it set.
	 */
	private void saveInstance(ReadWritePropStore store, boolean upgraded)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		ReadWritePropStore tempstore = new ReadWritePropStore(new MapPropertyStore("sections",map));
		ArrayList<Section_> toSave = new ArrayList<Section_>();
		// A null section array saves as an empty list.
		int sz = this.sections != null? this.sections.length : 0;
		for (int i = 0; i < sz; i++)
		{
			toSave.add(this.sections[i]);
		}
		ComplexPropertyList<Section_> list = new ComplexPropertyList<>(null, toSave, Section_.class);
		list.saveInstance(tempstore);
		SimpleProperties.saveBoolean(store, PROP_UPGRADED, upgraded || this.upgraded, false);
		SimpleProperties.saveMap(store, PROP_DATA, map, false);
	}

	/**
	 * Null until loadInstance runs; every loadInstance call replaces it with a new array.
	 */
	protected Section_[] sections;
	/**
	 * Each call returns a new editing interface bound to this property.
	 */
	public SectionListPropertyInterface getSectionEditingInterface()
	{
		return new SectionListPropertyInterface(this);
	}
}
