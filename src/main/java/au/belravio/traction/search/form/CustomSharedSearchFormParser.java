package au.belravio.traction.search.form;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.form.SharedSearchFormParser;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CustomSharedSearchFormParser extends SharedSearchFormParser {
  public static final String JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS = "aprn_visitor_search_projects";

  static public Set<Project> getVisitorDefaultProjectScoping(Context context) {
    Set<String> projIdStrs = SimpleProperties.loadSet(context.getJournal().getJournalProperties(), JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS);

    if (!projIdStrs.isEmpty()) {
      // Invalid ids are dropped after conversion, so the set can be empty even when the setting is
      // not blank.
      return projIdStrs.stream()
        .mapToInt(NativeTypeConversion.STRING2INT)					// convert each one of them to proj.id
        .mapToObj(context.getSdkFactory()::createProject)			// stream of int to stream of Projects
        .filter(Project::isValid) 									// keep only valid projects
        .collect(Collectors.toCollection(LinkedHashSet::new));	// keep the configured order
    }
    else {
      return ImmutableSet.of();
    }
  }

  static public final boolean hasCustomVisitorProjects(Context context) {
    String projIdsStr = context.getJournal().getJournalProperties().getProperty(JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS);
    // Only checks that the setting is non-blank, not that any listed project is valid.
    if (StringUtils.isBlank(projIdsStr)) return false;
    return true;
  }

  public CustomSharedSearchFormParser(Configuration config, TractionRequest req) {
    super(config, req);
  }

  @Override
  public String getRedirectURL() {
    Context context = getContext();
    // Visitors take the custom path only when the journal setting is present; everyone else gets
    // the inherited redirect.
    if (context.getUser().isVisitor() && hasCustomVisitorProjects(context)) {
      return getRedirectURLForVisitor();
    } else {      
      return super.getRedirectURL();
    }        
  }

 private final String getRedirectURLForVisitor() {
   String search = getContentValueIfNotEscaped();
   if (search == null) return null;

   // No redirect when the search is blank and a rapid selector expression is supplied.
   String suppliedRSExpr = getDefaultRapidSelectorExpr();
   // A redirect is built when the search has text, or when no rapid selector expression is
   // supplied; only a blank search together with a supplied expression skips it.
   if (StringUtils.isNotBlank(search) || StringUtils.isBlank(suppliedRSExpr)) {
     
     // The current URL is copied before its type, query, brief and project are changed.
     TractionUrl url = getContext().getUrl().copy();
     url.setType(getSearchViewType());
     url.setParameter("query", search);
     
     String defaultVolume = SimpleProperties.loadString(getConfiguration(), "brief", String.valueOf('s'));
     url.setBrief(defaultVolume);
     
     if (SimpleProperties.loadBoolean(url, "projects_all", true)) {
       // search the default projects configured for visitors, or all projects if none are valid
       Set<Project> defaultProjScoping = getVisitorDefaultProjectScoping(getContext());
       // When no configured id maps to a valid project, "*" scopes the search to all projects
       // rather than to none.
       if(defaultProjScoping.isEmpty()) {
         url.setProj("*");          
       } else {
         // Project keys are comma-joined in configured order, e.g. three valid projects give
         // "k1,k2,k3".
         url.setProj(StringUtil.join(defaultProjScoping.stream()
             .map(Project::getKey).iterator(), ','));
       }
     } else {
       // user can only search project set in the URl
       url.setProj(getProject());
     }     

     return url.toString();
   }

   return null;
 }
	
  private final String getContentValueIfNotEscaped() {
    String content_value = SimpleProperties.loadSplitString(getContext().getUrl(), "content_value", " ", "");
    // A value starting with '/' yields null, so the caller produces no redirect.
    if (StringUtil.startsWith(content_value, '/')) return null;
    else return content_value;
  }
}
