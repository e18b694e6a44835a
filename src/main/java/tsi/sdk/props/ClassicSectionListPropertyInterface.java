/*
 * Admin form editor for a ClassicSectionListProperty. parseFormComponent reads submitted form
 * parameters and writes into a namespace store in one of three ways: it merges a project
 * template's newspage sections into the submitted ones, clears the data so defaults apply, or
 * validates the submitted sections and saves them. modifyScope fills template variables for the
 * form, including one row of string values per section, with columns in the order of KEYS.
 * Sections move between lists and flat maps through ComplexPropertyList in map2sections and
 * sections2map. badsection is set during parsing and read by modifyScope, so the parse must run
 * first on the same instance for the index to reach the form.
 */
package tsi.sdk.props;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.AbstractPropEditingInterface;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleStaticSectionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

public final class ClassicSectionListPropertyInterface extends AbstractPropEditingInterface {

    /**
     * Column names for the rows built in modifyScope. Position i names the i-th value added per
     * section, so adding, removing or reordering a key needs the same change there.
     */
    private static final String[] KEYS={
        "id","active",
        "titleres","title",
        "showtitle","type",
        "proj","fqids",
        "labels","collection",
        "search","min",
        "max","focus",
        "duplicates","size",
        "width","show",
        "include","repeat",
        "sort","showadd",
        "includedoc",
        "extsearch_sort","extsearch_querytype",
        "extsearch_filter",
        "sourceurl","status",
        "template","entryclass",
        "user","user_assigned",
        "completion_status_any",
    };
    private static final String USE_DEFAULT="usedefault";
    private static final String KEY_ACTION = "action";
    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_LOCALE = "locale";
    private static final String ACTION_APPLYTEMPLATE = "applytemplate";
    
    private final ClassicSectionListProperty property;
    /**
     * Index of the first section that failed validation in the last parse, or -1 when none failed
     * or no validation ran.
     */
    private int badsection=-1;

    public ClassicSectionListPropertyInterface(ClassicSectionListProperty property) {
        this.property=property;
    }

    /** Applies a project template to the sections, or validates and stores the submitted sections. */
    public void parseFormComponent(GetProperty formParameters, GetPutProperty namespace, 
                                   PropEditingErrors errors) {
        // "action" is passed in when the user requests us to modify the form
        String action=SimpleProperties.loadString(formParameters,KEY_ACTION,null);

        // some action like "apply the template" was invoked
        if (ACTION_APPLYTEMPLATE.equals(action)) {           
            // The locale, when it resolves, is set on the thread only while the template is
            // applied and the messages are built; it is restored after both template branches.
            String template=SimpleProperties.loadString(formParameters,KEY_TEMPLATE);
            String language=SimpleProperties.loadString(formParameters,KEY_LOCALE);
            TractionLocale oldlocale=null;
            if (language!=null) {
                TractionLocale lang=ConfigurationManager.getI18nFactory().getLocale(language);
                if (lang!=null) {
                    oldlocale=ThreadLocalData.getLocale();
                    ThreadLocalData.setLocale(lang);
                }
            }
            ProjectTemplate pt=ConfigurationManager.getProjectTemplates().getTemplate(template);
            if (pt!=null) {
                HashMap<String,String> map=new HashMap<String,String>();
                // Template sections are appended only when the submitted list does not already
                // contain an equal one. Example: submitted [A, B] plus template [B, C] gives [A,
                // B, C].
                SimpleProperties.loadMap(formParameters, ClassicSectionListProperty.PROP_DATA, map);
                ArrayList<ClassicSectionProperty> sections=map2sections(map);
                // get all of the sections from the PT
                ArrayList<ClassicSectionProperty> templateSections=map2sections(pt.getNewspageSectionProperties());
                for (ClassicSectionProperty cur:templateSections) {
                    if (!sections.contains(cur)) {
                        sections.add(cur);
                    }
                }
                SimpleProperties.saveMap(namespace, ClassicSectionListProperty.PROP_DATA,
                                         sections2map(sections), false);
                // The success notice is also delivered through errors, like the not-found case
                // below.
                errors.addErrorMessage(i18n.core("sectionlist_template_applied_message",
                                                 new String[] { pt.getDisplayName() }),
                                       i18n.core("sectionlist_template_applied_additional_message")
                                       );
            }
            else {
                errors.addErrorMessage(i18n.core("sectionlist_template_not_found_message",
                                                 new Object[] { template }),
                                       i18n.core("sectionlist_template_not_found_additional_message")
                                       );
            }
            // oldlocale is non-null only when the locale was switched, so the restore runs only in
            // that case.
            if (oldlocale!=null) {
                ThreadLocalData.setLocale(oldlocale);
            }
        }
        else {
            // Saving null data is what modifyScope later reads as the "use default" state.
            if (SimpleProperties.loadBoolean(formParameters,USE_DEFAULT,false)) {
                SimpleProperties.saveString(namespace, ClassicSectionListProperty.PROP_DATA, null);
            }
            else {
                HashMap<String,String> map=new HashMap<String,String>();
                // Sections are saved only when a data map was actually submitted.
                if (SimpleProperties.loadMap(formParameters, ClassicSectionListProperty.PROP_DATA, map)) {
                    // map to a list of sections
                    ArrayList<ClassicSectionProperty> sections=map2sections(map);
                    // validate them -- make sure they're reasonable
                    int sz=sections.size();
                    // Validation stops at the first invalid section and records its index, but all
                    // submitted sections are saved anyway.
                    badsection=-1;
                    for (int i=0;i<sz;i++) {
                        ClassicSectionProperty cur=sections.get(i);
                        if (!cur.isValid(errors)) {
                            badsection=i;
                            break;
                        }
                    }
                    SimpleProperties.saveMap(namespace, ClassicSectionListProperty.PROP_DATA,
                                             sections2map(sections), true);
                }
            }
            // The upgraded checkbox is saved in both non-template branches; applying a template
            // leaves it untouched.
            SimpleProperties.saveBoolean(namespace,ClassicSectionListProperty.PROP_UPGRADED,
                                         SimpleProperties.loadBoolean(formParameters,ClassicSectionListProperty.PROP_UPGRADED,false),
                                         false);
        }

    }

    /**
     * Deserializes a flat property map into a new list of sections, in order.
     */
    private ArrayList<ClassicSectionProperty> map2sections(Map<String,String> map) {
        ArrayList<ClassicSectionProperty> sections=new ArrayList<ClassicSectionProperty>();
        ComplexPropertyList<ClassicSectionProperty> list=new ComplexPropertyList<ClassicSectionProperty>(null, sections,
                                                                                                         ClassicSectionProperty.class);
        list.loadInstance(SimpleProperties.asGetProperty(map));
        return sections;
    }

    /**
     * Serializes sections into a new flat map using the same ComplexPropertyList layout that
     * map2sections reads.
     */
    private HashMap<String,String> sections2map(ArrayList<ClassicSectionProperty> sections) {
        HashMap<String,String> map=new HashMap<String,String>();
        ComplexPropertyList<ClassicSectionProperty> list=new ComplexPropertyList<ClassicSectionProperty>(null, sections,
                                                                                                         ClassicSectionProperty.class);
        list.saveInstance(SimpleProperties.asGetPutProperty(map));
        // An empty section list would otherwise give an empty map; this keeps one "empty" entry so
        // the saved map is never empty.
        if (map.isEmpty()) {
            map.put("empty", "");
        }
        return map;
    }

    protected final String getFormComponentSdlTemplateSpec() {
        return "com.bralatix.sdl.admin.sectionlist";
    }

    public final void modifyScope(Scope scope, GetProperty namespace) {
        // Applies the namespace values over the stored property to get the sections being edited.
        ClassicSectionListProperty p=property.loadModifiedInstance(namespace);
        List<ClassicSectionProperty> sectionProperties = p.getSectionProperties();
        
        Context_ ctx=(Context_)scope.getContext();
        
        // When the namespace yields no sections, the stored property's sections are shown instead.
        if (sectionProperties.isEmpty()) sectionProperties=property.getSectionProperties();

        List<Section> sections = sectionProperties.stream().map(property->property.createSection(ctx)).collect(Collectors.toList());

        SectionList.Type type = property.getType();
        scope.setVariable("project", getProjectSpec(scope));
        scope.setVariable("sections", SimpleStaticSectionList.createInstance(scope.getContext(), type, sections));
        scope.setVariable("keys", KEYS);
        scope.setVariable("type", type.name().toLowerCase());
        // The usedefault box is checked when the local namespace holds no data string, which is
        // the state parseFormComponent writes for "use default".
        scope.putBooleanProperty(USE_DEFAULT, SimpleProperties.loadString(namespace.getLocals(), ClassicSectionListProperty.PROP_DATA)==null);
        // Form inputs get names qualified by the namespace, so parseFormComponent can read them
        // back under the same keys.
        scope.setVariable(USE_DEFAULT+"chk", namespace.fullyQualify(USE_DEFAULT));
        scope.setVariable(ClassicSectionListProperty.PROP_DATA+"hidden", namespace.fullyQualify(ClassicSectionListProperty.PROP_DATA));
        scope.setVariable(KEY_ACTION+"hidden", namespace.fullyQualify(KEY_ACTION));
        scope.setVariable("badsection", String.valueOf(badsection));
        scope.setVariable(ClassicSectionListProperty.PROP_UPGRADED+"_name", namespace.fullyQualify(ClassicSectionListProperty.PROP_UPGRADED));
        scope.putBooleanProperty(ClassicSectionListProperty.PROP_UPGRADED, 
        	SimpleProperties.loadBoolean(namespace, ClassicSectionListProperty.PROP_UPGRADED));
        // Project templates are offered only for NEWSPAGE lists; hastemplates is set for them even
        // when none are selectable.
        if (type==SectionList.Type.NEWSPAGE) {
            // we want the PTs available for selection
            List<ProjectTemplate> templates = ConfigurationManager.getProjectTemplates().getSelectableTemplates();
            if (!templates.isEmpty()) {
                scope.setVariable("templates", templates);
                scope.setVariable("default_template", 
                                  ServerAdmin.getJournalInfo().getJournalDataInterpreter().
                                  getDefaultProjectTemplate());
            }
            scope.setVariable("hastemplates", String.valueOf(!templates.isEmpty()));
            scope.setVariable(KEY_TEMPLATE+"select", namespace.fullyQualify(KEY_TEMPLATE));
            scope.setVariable(KEY_LOCALE+"select", namespace.fullyQualify(KEY_LOCALE));
        }

        // Row values are all strings: booleans as "t"/"f", and a min or max of -1 as an empty
        // string.
        ArrayList<ArrayList<String>> sectionlist=new ArrayList<ArrayList<String>>();
        for (ClassicSectionProperty s:sectionProperties) {
            ArrayList<String> cur=new ArrayList<String>();
            cur.add(StringUtils.defaultString(s.id));    //id
            cur.add(s.active ? "t" : "f");
            // Marked "t" when the section has no explicit title; this is the titleres column.
            cur.add(s.title==null ? "t" : "f");
            cur.add(s.getTitle());
            cur.add(String.valueOf(s.getShowTitle()));
            cur.add(StringUtils.defaultString(s.type));
            // Prefers the section's raw proj string, then the resolved project's id, then an empty
            // string.
            cur.add(s.proj!=null ? s.proj : (s.getProject()!=null ? String.valueOf(s.getProject().getId()) : ""));
            cur.add(s.getTractionIdsForEdit(ctx));
            cur.add(StringUtils.defaultString(s.labels));
            cur.add(StringUtils.defaultString(s.collection));
            cur.add(StringUtils.defaultString(s.search));
            cur.add(s.min==-1 ? "" : String.valueOf(s.min));
            cur.add(s.max==-1 ? "" : String.valueOf(s.max));
            cur.add(s.focusRangeParams.getEncoding());
            cur.add(s.duplicates ? "t" : "f");
            cur.add(String.valueOf(s.size));
            cur.add(String.valueOf(s.width));
            cur.add(StringUtils.defaultString(s.show));
            cur.add(StringUtils.defaultString(s.getIncludeForEdit()));
            cur.add(s.repeat ? "t" : "f");
            cur.add(String.valueOf(s.sort));
            cur.add(s.showadd ? "t" : "f");
            cur.add(StringUtils.defaultString(s.includedoc));
            cur.add(StringUtils.defaultString(s.extSearchSort));
            cur.add(StringUtils.defaultString(s.extSearchQueryType));
            cur.add(StringUtils.defaultString(s.extSearchFilter));
            cur.add(StringUtils.defaultString(s.sourceURL));
            cur.add(StringUtils.defaultString(s.status));
            cur.add(StringUtils.defaultString(s.getTemplateIdForEdit(ctx)));
            cur.add(StringUtils.defaultString(s.entryClassName));
            cur.add(String.valueOf(s.searchAuthorUser));
            cur.add(String.valueOf(s.targetUser));
            cur.add(s.completionStatusAny ? "t" : "f");
            sectionlist.add(cur);
        }
        scope.setVariable("sectionlist", sectionlist);
    }

    /** Returns the project name describing the scope of this section list. */
    private final String getProjectSpec(Scope scope) {
        Project project = property.getProject();
        // Without a project, DIGEST lists show an empty string, ENTRY lists use the request's
        // single project, and other types show "*".
        if (project == null) {
            SectionList.Type type = property.getType();
            if (type == SectionList.Type.DIGEST) {
                return "";
            } else if (type == SectionList.Type.ENTRY) {
                return getEntryJournalRequestProject(scope);
            } else {
                return "*";
            }
        } else return project.getName();
    }
    
    /** Returns the name of the current request's only project, or "*" if there is none. */
    private final String getEntryJournalRequestProject(Scope scope) {
    	// A null result from getOnlyProject is shown as "*".
    	Project only = scope.getCurrentJournalRequest().getOnlyProject();
    	if (only==null) return "*";
    	else return only.getName();
    }

}
