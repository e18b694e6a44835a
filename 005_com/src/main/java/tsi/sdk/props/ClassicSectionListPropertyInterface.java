/*
 * Edits a list of section definitions through an admin form. parseFormComponent reads the
 * submitted form parameters and writes the resulting list into the namespace under "data".
 * modifyScope reads that namespace back and fills the template scope with the sections, the form
 * field names and one flat string row per section. map2sections and sections2map convert between
 * flat string maps and ClassicSectionProperty objects using ComplexPropertyList. The badsection
 * field carries the index of the first invalid section from a parse to a later modifyScope on the
 * same instance.
 */
package tsi.sdk.props;

import com.bralatix.sdk.CJournalRequest;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * ClassicSectionListProperty form component interface
 */
public final class ClassicSectionListPropertyInterface 
extends AbstractPropEditingInterface {

    /**
     * Column names for the rows that modifyScope builds in "sectionlist". Both lists hold 33
     * entries in the same order, and the template receives both, so adding or moving a key needs
     * the matching change in the row-building loop.
     */
    private static final String[] KEYS = {
        "id",
        "active",
        "titleres",
        "title",
        "showtitle",
        "type",
        "proj",
        "fqids",
        "labels",
        "collection",
        "search",
        "min",
        "max",
        "focus",
        "duplicates",
        "size",
        "width",
        "show",
        "include",
        "repeat",
        "sort",
        "showadd",
        "includedoc",
        "extsearch_sort",
        "extsearch_querytype",
        "extsearch_filter",
        "sourceurl",
        "status",
        "template",
        "entryclass",
        "user",           // searchAuthorUser
        "user_assigned",  // targetUser
        "completion_status_any"
    };

    /**
     * Used both as the form parameter name and as the scope variable name.
     */
    private static final String USE_DEFAULT = "usedefault";
    private static final String KEY_ACTION = "action";
    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_LOCALE = "locale";
    private static final String ACTION_APPLYTEMPLATE = "applytemplate";

    private final ClassicSectionListProperty property;
    /**
     * Index of the first section that failed isValid in the last ordinary parse, or -1 if none
     * failed. It is reset only when a "data" map is loaded, so an applytemplate or use-default
     * submission keeps the previous value.
     */
    private int badsection = -1;
    
    public ClassicSectionListPropertyInterface(ClassicSectionListProperty property) {
        this.property = property;
    }

    @Override
    public void parseFormComponent(GetProperty formParameters,
                                   GetPutProperty namespace,
                                   PropEditingErrors errors) {
        // A missing action loads as null, which falls through to the ordinary save branch.
        String action = SimpleProperties.loadString(formParameters, KEY_ACTION, null);
        if (ACTION_APPLYTEMPLATE.equals(action)) {
            final String template = SimpleProperties.loadString(formParameters, KEY_TEMPLATE);
            final String language = SimpleProperties.loadString(formParameters, KEY_LOCALE);
            TractionLocale oldlocale = null;
            // An unknown language leaves the thread locale unchanged and oldlocale null, so
            // nothing is restored at the end. Otherwise the template work and messages below run
            // under the requested locale.
            if (language != null) {
                TractionLocale lang = ConfigurationManager.getI18nFactory().getLocale(language);
                if (lang != null) {
                    oldlocale = ThreadLocalData.getLocale();
                    ThreadLocalData.setLocale(lang);
                }
            }
            ProjectTemplate pt = ConfigurationManager.getProjectTemplates().getTemplate(template);
            if (pt != null) {
                HashMap<String,String> map = new HashMap<String,String>();
                SimpleProperties.loadMap(formParameters, "data", map);
                // Template sections are appended only when contains finds no equal section already
                // submitted. For example, submitted [A, B] plus template [B, C] gives [A, B, C].
                final ArrayList<ClassicSectionProperty> sections = map2sections(map);
                final ArrayList<ClassicSectionProperty> templateSections = map2sections(pt.getNewspageSectionProperties());                
                for (ClassicSectionProperty cur : templateSections) {
                    if (!sections.contains(cur)) {
                        sections.add(cur);
                    }
                }
                SimpleProperties.saveMap(namespace, "data", sections2map(sections), false);
                // Success is reported through the errors collector, the same channel used for
                // failures.
                errors.addErrorMessage(i18n.core("sectionlist_template_applied_message", new String[] { pt.getDisplayName() }),
                                       i18n.core("sectionlist_template_applied_additional_message"));
            }
            else {
                // When the template is not found, the namespace is not written and the submitted
                // data is not saved.
                errors.addErrorMessage(i18n.core("sectionlist_template_not_found_message", new Object[] { template }), 
                                       i18n.core("sectionlist_template_not_found_additional_message"));
            }
            if (oldlocale != null) {
                ThreadLocalData.setLocale(oldlocale);
            }
        }
        else {
            //check if user wants to delete the property in which case set to NULL
            boolean useDefault = SimpleProperties.loadBoolean(formParameters, USE_DEFAULT, false);  
            if (useDefault) {
                // A null "data" value marks the property as using the default; modifyScope turns
                // it into usedefault "true".
                SimpleProperties.saveString(namespace, "data", null);
            }
            else {
                HashMap<String,String> map = new HashMap<String,String>();
                // Sections are parsed only when loadMap reports that it found a "data" map.
                if (SimpleProperties.loadMap(formParameters, "data", map)) {
                    ArrayList<ClassicSectionProperty> sections = map2sections(map);
                    badsection = -1;
                    // The loop stops at the first invalid section, so only that one is flagged,
                    // even if later sections are also invalid.
                    for(int i = 0, sz = sections.size(); i < sz; i++) {
                        ClassicSectionProperty cur = sections.get(i);
                        if (!cur.isValid(errors))  {
                            badsection = i;
                            break;
                        }
                    }
                    // save the parsed sections back to the namespace, even
                    // if one of them is invalid. If user chose to "use default"
                    // this value is not touched
                    SimpleProperties.saveMap(namespace, "data", sections2map(sections), true);
                }
            }            

            // check if this is upgrade, in which case we keep a flag that needs to be stored
            boolean upgrade = SimpleProperties.loadBoolean(formParameters, "upgraded", false);
            // The upgraded flag is written on every non-template submission and defaults to false.
            SimpleProperties.saveBoolean(namespace, "upgraded", upgrade, false);
        }
    }

    /**
     * Loads the list in place through a ComplexPropertyList that wraps it, with the map viewed as
     * properties. A map without sections yields an empty list.
     */
    private ArrayList<ClassicSectionProperty> map2sections(Map<String,String> map) {
        ArrayList<ClassicSectionProperty> sections = new ArrayList<ClassicSectionProperty>();
        ComplexPropertyList<ClassicSectionProperty> list =
            new ComplexPropertyList<ClassicSectionProperty>(null, sections, ClassicSectionProperty.class);
        list.loadInstance(SimpleProperties.asGetProperty(map));
        return sections;
    }

    /**
     * Reverse of map2sections: the wrapping ComplexPropertyList saves each section into a fresh
     * map.
     */
    private HashMap<String,String> sections2map(ArrayList<ClassicSectionProperty> sections) {
        HashMap<String,String> map = new HashMap<String,String>();
        ComplexPropertyList<ClassicSectionProperty> list =
            new ComplexPropertyList<ClassicSectionProperty>(null, sections, ClassicSectionProperty.class);
        list.saveInstance(SimpleProperties.asGetPutProperty(map));
        // An empty section list saves nothing into the map. The placeholder entry keeps the stored
        // value a non-empty map.
        if (map.isEmpty()) {
            map.put("empty", ""); //force a non-empty map
        }
        return map;
    }

    @Override
    protected final String getFormComponentSdlTemplateSpec() {
	      return "com.bralatix.sdl.admin.sectionlist";
    }

    @Override
    public final void modifyScope(Scope scope, GetProperty namespace) {
        // Loads the namespace into a copy, so the field's own sections stay untouched as the
        // fallback used below.
        ClassicSectionListProperty p = property.copy();
    	p.loadInstance(namespace);
        List<ClassicSectionProperty> sectionProperties = p.getSectionProperties();
        
        Context_ ctx = (Context_)scope.getContext();
        
        // When the namespace holds no sections, the property's own sections are shown instead.
        if (sectionProperties.isEmpty()) {
            sectionProperties = property.getSectionProperties();
        }
        
        // Inside the lambda, property is the section element, not the field.
        List<Section> sections = sectionProperties.stream()
            .map(property -> property.createSection(ctx))
            .collect(Collectors.toList());

        // The type comes from the field, not from the copy loaded from the namespace.
        final Section.PropertyType type = property.getType();
        
        scope.setVariable("project", getProjectSpec(scope));        
        scope.setVariable("sections", sections);
        scope.setVariable("keys", KEYS);
        scope.setVariable("type", type.name().toLowerCase());
        // Checked against namespace.getLocals() rather than the namespace itself. The result is
        // "true" when no "data" string is present there.
        scope.setVariable(USE_DEFAULT, String.valueOf(SimpleProperties.loadString(namespace.getLocals(), "data", null) == null));
        // These fully qualified names make the form post back under the keys that
        // parseFormComponent reads.
        scope.setVariable("usedefaultchk", namespace.fullyQualify(USE_DEFAULT));
        scope.setVariable("datahidden", namespace.fullyQualify("data"));
        scope.setVariable("actionhidden", namespace.fullyQualify(KEY_ACTION));
        scope.setVariable("badsection", String.valueOf(badsection));
        scope.setVariable("upgraded_name", namespace.fullyQualify("upgraded"));        
        scope.setVariable("upgraded", String.valueOf(SimpleProperties.loadBoolean(namespace, "upgraded", false)));
        
        // templates are only offered for newspage sections
        if (type == Section.PropertyType.NEWSPAGE) {
            List<ProjectTemplate> templates = ConfigurationManager.getProjectTemplates().getSelectableTemplates();
            // templates and default_template are set only when there is something to pick.
            // hastemplates is set either way.
            if (!templates.isEmpty()) {
                scope.setVariable("templates", templates);            
                scope.setVariable("default_template", 
                      ServerAdmin.getJournalInfo().getJournalDataInterpreter().getDefaultProjectTemplate());                            
            }
            scope.setVariable("hastemplates", String.valueOf(!templates.isEmpty()));
            // These select names match KEY_TEMPLATE and KEY_LOCALE, which the applytemplate branch
            // reads.
            scope.setVariable("templateselect", namespace.fullyQualify(KEY_TEMPLATE));
            scope.setVariable("localeselect", namespace.fullyQualify(KEY_LOCALE));
        }
        
        ArrayList<ArrayList<String>> sectionlist = new ArrayList<ArrayList<String>>();
        for (ClassicSectionProperty s : sectionProperties) {
            //cheap way to represent section using simple order list
            ArrayList<String> cur = new ArrayList<String>();

            cur.add(StringUtils.defaultString(s.id));
            cur.add(s.active  ? "t" : "f");
            // Set to "t" when the section has no explicit title.
            cur.add(s.title == null ?  "t" : "f"); //titleres
            cur.add(s.getTitle());
            cur.add(String.valueOf(s.getShowTitle())); 
            cur.add(StringUtils.defaultString(s.type));
            // Uses the raw proj string if set, otherwise the id of the resolved project, otherwise
            // "".
            cur.add(s.proj != null ? s.proj : s.getProject() != null ? String.valueOf(s.getProject().getId()) : "");
            cur.add(s.getTractionIdsForEdit(ctx));            
            cur.add(StringUtils.defaultString(s.labels));
            cur.add(StringUtils.defaultString(s.collection));
            cur.add(StringUtils.defaultString(s.search));
            // The value -1 is sent as an empty field for both min and max.
            cur.add(s.min == -1 ? "" : String.valueOf(s.min));
            cur.add(s.max == -1 ? "" : String.valueOf(s.max));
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
            cur.add( s.completionStatusAny ? "t" : "f");
                        
            sectionlist.add(cur);
        }
        scope.setVariable("sectionlist", sectionlist);
    }


    /**
     * Returns the property's project name when it has one. Otherwise it returns "" for DIGEST, the
     * journal-request project for ENTRY, and "*" for any other type.
     */
    private final String getProjectSpec(Scope scope) {
        Project project = property.getProject();
        if (project == null) {
            final Section.PropertyType type = property.getType();
            if (type == Section.PropertyType.DIGEST) {
                return "";
            }
            else if (type == Section.PropertyType.ENTRY) {
                return getEntryJournalRequestProject(scope);
            }
            return "*";
        }
        else {
            return project.getName();
        }
    }

    /*
     * Entry sections define "default" project as follows:
     * 
     * if the JR names a single project (and not all projects), that is the
     * default project, otherwise "*"
     * 
     */
    private String getEntryJournalRequestProject(Scope scope) {
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        Project[] jreqProjs = jreq.getProjects();
        // A request with zero projects also falls through to "*".
        if (jreqProjs.length == 1 && !jreq.includesAllProjects()) {
            return jreqProjs[0].getName();
        }
        return "*";
    }
}
