/*
 * Edits a section-list property through an admin form: parseFormComponent turns posted form
 * parameters into the property's namespace, and modifyScope fills an SDL template scope with the
 * section rows and field names the form shows. Sections move between flat string maps and Section_
 * lists through map2sections and sections2map, both built on ComplexPropertyList. The badsection
 * field carries the index of the first invalid section from a parse call to a later modifyScope
 * call on the same instance. The "applytemplate" action merges a project template's sections into
 * the posted ones instead of doing a normal save.
 */
package tsi.sdk.props;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.AbstractPropEditingInterface;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

public final class SectionListPropertyInterface extends AbstractPropEditingInterface
{
	/**
	 * Column names handed to the template as "keys"; the 34 entries line up one to one with the
	 * values modifyScope appends to each section row, so adding or moving a key without the
	 * matching row value shifts every later column.
	 */
	private static final String[] KEYS = new String[] {"id","active","titleres","title","showtitle","type",
					"proj","fqids",
					"labels","collection","search","min","max","alltime","duplicates","size",
					"width","show","include","repeat","sort","sub","showadd","includedoc","extsearch_sort","extsearch_querytype",
					"extsearch_filter","sourceurl","status","template","entryclass",
					"user","user_assigned","completion_status_any"};

	private static final String USE_DEFAULT = "usedefault";
	private static final String KEY_ACTION = "action";
	private static final String KEY_TEMPLATE = "template";
	private static final String KEY_LOCALE = "locale";
	private static final String ACTION_APPLYTEMPLATE = "applytemplate";

	private final SectionListProperty property;
	/**
	 * Index of the first section that failed validation, or -1 for none; only the normal save path
	 * resets it, so the applytemplate and use-default paths leave the previous value in place.
	 */
	private int badsection = -1;

	public SectionListPropertyInterface(SectionListProperty property)
	{
		this.property = property;
	}

	@Override
	public void parseFormComponent(ReadOnlyPropStore formParameters, ReadWritePropStore namespace, PropEditingErrors errors)
	{
		// Defaults to null, so a form without an action takes the normal save branch.
		String action = SimpleProperties.loadString(formParameters,KEY_ACTION,null);
		if (ACTION_APPLYTEMPLATE.equals(action))
		{
			String template = SimpleProperties.loadString(formParameters,KEY_TEMPLATE);

			String language = SimpleProperties.loadString(formParameters,KEY_LOCALE);
			TractionLocale oldlocale = null;
			// The requested locale is switched in before the template is fetched, so the
			// template's sections and the messages below are produced in that language; an unknown
			// locale name leaves the current one in force.
			if (language!=null)
			{
				TractionLocale lang = ConfigurationManager.getI18nFactory().getLocale(language);
				if (lang != null)
				{
					oldlocale = ThreadLocalData.getLocale();
					ThreadLocalData.setLocale(lang);
				}
			}
			ProjectTemplate pt = ConfigurationManager.getProjectTemplates().getTemplate(template);
			if(pt!=null)
			{
				HashMap<String,String> map = new HashMap<String,String>();
				SimpleProperties.loadMap(formParameters,SectionListProperty.PROP_DATA,map);
				ArrayList<Section_> sections = map2sections(map);
				ArrayList<Section_> templateSections = map2sections(pt.getNewspageSectionProperties());
				// Template sections are appended only when the posted list does not already
				// contain them by Section_ equality; for posted [A, B] and template [B, C] the
				// result is [A, B, C].
				int sz = templateSections!=null ? templateSections.size() : 0;
				for(int i=0; i<sz; i++)
				{
					Section_ cur = templateSections.get(i);
					if(!sections.contains(cur))
					{
						sections.add(cur);
					}
				}
				SimpleProperties.saveMap(namespace,SectionListProperty.PROP_DATA,sections2map(sections),false);
				// Success is reported through errors.addErrorMessage, the same channel as the
				// not-found case.
				errors.addErrorMessage(i18n.core("sectionlist_template_applied_message",new String[]{pt.getDisplayName()}),
									   i18n.core("sectionlist_template_applied_additional_message"));
			}
			else
			{
				errors.addErrorMessage(i18n.core("sectionlist_template_not_found_message", new Object[]{template}),
									   i18n.core("sectionlist_template_not_found_additional_message"));
			}
			// The previous locale is restored only when one was actually swapped in above.
			if(oldlocale!=null)
			{
				ThreadLocalData.setLocale(oldlocale);
			}
		}
		else
		{
			if (SimpleProperties.loadBoolean(formParameters, SectionListPropertyInterface.USE_DEFAULT, false))
			{
				// Saving null removes the stored data, which modifyScope later reads as "use
				// default" because its local string is null.
				SimpleProperties.saveString(namespace, SectionListProperty.PROP_DATA, null);
			}
			else
			{
				HashMap<String,String> map = new HashMap<String,String>();
				// When the form carries no data map, nothing is saved and the namespace keeps its
				// earlier sections.
				if (SimpleProperties.loadMap(formParameters, SectionListProperty.PROP_DATA, map))
				{
					ArrayList<Section_> sections = map2sections(map);
					int sz = sections.size();
					this.badsection = -1;
					for (int i = 0; i < sz; i++)
					{
						Section_ cur = sections.get(i);
						// Validation stops at the first invalid section, so later ones are not
						// checked; all sections, invalid ones included, are still saved below.
						if (!cur.isValid(errors))
						{
							this.badsection = i;
							break;
						}
					}
					SimpleProperties.saveMap(namespace, SectionListProperty.PROP_DATA, sections2map(sections), true);
				}
			}
			// The upgraded flag is copied in both the use-default and save cases, but not after
			// applying a template.
			SimpleProperties.saveBoolean(namespace, SectionListProperty.PROP_UPGRADED,
										 SimpleProperties.loadBoolean(formParameters,SectionListProperty.PROP_UPGRADED,false), false);
		}
	}

	private ArrayList<Section_> map2sections(Map<String,String> map)
	{
		ArrayList<Section_> sections = new ArrayList<Section_>();
		// The list wraps the sections array, so loading into it fills the list that is returned.
		ComplexPropertyList<Section_> list = new ComplexPropertyList<Section_>(null,sections,Section_.class);
		list.loadInstance(new ReadOnlyPropStore(new MapPropertyStore("Sections",map)));
		return sections;
	}

	private HashMap<String,String> sections2map(ArrayList<Section_> sections)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		ComplexPropertyList<Section_> list = new ComplexPropertyList<Section_>(null,sections,Section_.class);
		list.saveInstance(new ReadWritePropStore(new MapPropertyStore("Sections",map)));
		// A list with no sections still produces one placeholder entry, so the returned map is
		// never empty.
		if (map.isEmpty())
		{
			map.put("empty", "");
		}
		return map;
	}

	@Override
	protected final String getFormComponentSdlTemplateSpec()
	{
		return "com.bralatix.sdl.admin.sectionlist";
	}

	@Override
	public final void modifyScope(Scope scope, ReadOnlyPropStore namespace)
	{
		// A fresh property is loaded from the namespace so the form shows unsaved or just-parsed
		// values; when it holds no sections, the configured property's sections are shown instead.
		SectionListProperty p = new SectionListProperty(this.property.getProject(),this.property.getProfileUser(),this.property.getType());
		p.loadInstance(namespace);
		Section_[] sections = p.getSections();
		if(sections==null || sections.length==0)
		{
			sections = this.property.getSections();
		}

		Section.PropertyType type = this.property.getType();
		// Project name when the property has a project; otherwise "" for Digest, the journal
		// request's single project for Entry, and "*" for every other type.
		scope.setVariable("project", this.property.getProject()!=null ?
								this.property.getProject().getName() : type == Section.PropertyType.Digest? "" : type == Section.PropertyType.Entry? this.getEntryJournalRequestProject(scope) : "*");
		scope.setVariable("sections",sections);
		scope.setVariable("keys",KEYS);
		scope.setVariable("type", type.mnemonic.toLowerCase());
		// "true" when the local store has no data string, meaning the default sections are in use.
		scope.setVariable(USE_DEFAULT,
						  String.valueOf(SimpleProperties.loadString(namespace.getLocalStore(), SectionListProperty.PROP_DATA, null)==null));
		scope.setVariable("usedefaultchk", namespace.fullyQualify(USE_DEFAULT));
		scope.setVariable("datahidden", namespace.fullyQualify(SectionListProperty.PROP_DATA));
		scope.setVariable("actionhidden", namespace.fullyQualify(KEY_ACTION));
		scope.setVariable("badsection", String.valueOf(this.badsection));
		scope.setVariable("upgraded_name", namespace.fullyQualify(SectionListProperty.PROP_UPGRADED));
		scope.setVariable("upgraded", String.valueOf(SimpleProperties.loadBoolean(namespace, SectionListProperty.PROP_UPGRADED, false)));
		// Template and locale selectors are offered only for Newspage lists, matching the
		// applytemplate action in parseFormComponent.
		if (type == Section.PropertyType.Newspage)
		{
			ProjectTemplate[] templates = ConfigurationManager.getProjectTemplates().getSelectableTemplates();
			if (templates.length > 0)
			{
				scope.setVariable("templates", templates);
				scope.setVariable("default_template", ServerAdmin.getJournalInfo().getJournalDataInterpreter().getDefaultProjectTemplate());
			}
			scope.setVariable("hastemplates", String.valueOf(templates.length>0));
			scope.setVariable("templateselect", namespace.fullyQualify(KEY_TEMPLATE));
			scope.setVariable("localeselect", namespace.fullyQualify(KEY_LOCALE));
		}
		ArrayList<ArrayList<String>> sectionlist = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < sections.length; i++)
		{
			Section_ s = sections[i];
			ArrayList<String> cur = new ArrayList<String>();
			cur.add(StringUtils.defaultString(s.id));
			cur.add(s.active?"t":"f");
			// "t" when no explicit title is set, in which case getTitle below supplies the
			// displayed text.
			cur.add(s.title==null?"t":"f");
			cur.add(s.getTitle());
			cur.add(String.valueOf(s.getShowTitle()));

			cur.add(StringUtils.defaultString(s.type));
			// The raw proj string wins; otherwise the project's numeric id, or empty when neither
			// is set.
			cur.add(s.proj!=null? s.proj : s.project!=null? String.valueOf(s.project.getId()) : "");
			cur.add(s.getTractionIdsForEdit(scope.getContext()));

			cur.add(StringUtils.defaultString(s.labels));
			cur.add(StringUtils.defaultString(s.collection));
			cur.add(StringUtils.defaultString(s.search));
			// A value of -1 means no limit and is shown as an empty field rather than "-1".
			cur.add(s.min==-1 ? "" : String.valueOf(s.min));
			cur.add(s.max==-1 ? "" : String.valueOf(s.max));
			cur.add(s.alltime?"t":"f");
			cur.add(s.duplicates?"t":"f");

			cur.add(String.valueOf(s.size));
			cur.add(String.valueOf(s.width));
			cur.add(StringUtils.defaultString(s.show));
			cur.add(StringUtils.defaultString(s.include));
			cur.add(s.repeat?"t":"f");
			cur.add(String.valueOf(s.sort));
			cur.add(StringUtils.defaultString(s.subsections));
			cur.add(s.showadd?"t":"f");
			cur.add(StringUtils.defaultString(s.includedoc));

			// Field search source elements
			cur.add(StringUtils.defaultString(s.extSearchSort));
			cur.add(StringUtils.defaultString(s.extSearchQueryType));
			cur.add(StringUtils.defaultString(s.extSearchFilter));
			cur.add(StringUtils.defaultString(s.sourceURL));

			cur.add(StringUtils.defaultString(s.status));
			cur.add(StringUtils.defaultString(s.getTemplateIdForEdit(scope.getContext())));
			cur.add(StringUtils.defaultString(s.entryClassName));
			cur.add(String.valueOf(s.searchAuthorUser));
			cur.add(String.valueOf(s.assignedUser));
			cur.add(s.completionStatusAny?"t":"f");

			sectionlist.add(cur);
		}
		scope.setVariable("sectionlist",sectionlist);
	}

	private String getEntryJournalRequestProject(Scope scope)
	{
		CJournalRequest jreq = scope.getCurrentJournalRequest();
		Project[] jreqProjs = jreq.getProjects();
		// Only a request naming exactly one project, and not covering all projects, yields a name;
		// two projects, or an all-projects request, give "*".
		if (jreqProjs.length == 1 && !jreq.includesAllProjects())
		{
			return jreqProjs[0].getName();
		}
		return "*";
	}
}
