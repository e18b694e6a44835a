/*
 * Extends the shared search form parser so that visitors are sent to a search URL scoped to the
 * projects the journal names for them. getRedirectURL takes the visitor path only when
 * hasCustomVisitorProjects finds the property non-blank. getRedirectURLForVisitor then builds the
 * URL from the content value, the brief setting and the project set loaded by
 * getVisitorDefaultProjectScoping.
 */
package au.belravio.traction.search.form;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.search.shared.form.SharedSearchFormParser;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CustomSharedSearchFormParser extends SharedSearchFormParser {

   public static final String JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS = "aprn_visitor_search_projects";

   public static Set<Project> getVisitorDefaultProjectScoping(Context context) {

      Set<String> projIdStrs = SimpleProperties.loadSet(
            context.getJournal().getJournalProperties(),
            JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS
      );

      if (projIdStrs.isEmpty()) {
         return ImmutableSet.of();
      }

      // Each id is parsed with -1 as the fallback for text that is not a number, turned into a
      // project, and kept only if isValid is true. The LinkedHashSet keeps the configured order
      // and drops duplicates.
      return projIdStrs
            .stream()
            .map(s -> NativeTypeConversion.stringToInt(s, -1))
            .map(i -> context.getSdkFactory().createProject(context, i))
            .filter(Project::isValid)
            .collect(Collectors.toCollection(LinkedHashSet::new));
   }

   /**
    * Only checks that the raw property is non-blank, so it can be true even when
    * getVisitorDefaultProjectScoping finds no valid project; the visitor URL then falls back to
    * "*".
    */
   public static final boolean hasCustomVisitorProjects(Context context) {
      String projIdsStr = context.getJournal().getJournalProperties().getProperty(
            JOURNAL_SETTING_VISITOR_DEFAULT_SEARCH_PROJECT_IDS
      );

      if (StringUtils.isBlank(projIdsStr)) {
         return false;
      }
      return true;
   }

   @Override
   public String getRedirectURL(Context context) {

      if (context.getUser().isVisitor() && hasCustomVisitorProjects(context)) {
         return getRedirectURLForVisitor(context);
      }
      return super.getRedirectURL(context);

   }

   private final String getRedirectURLForVisitor(Context context) {
      String search = getUnescapedContentValue(context);
      // A missing content_value, or one starting with "/", gives null here, so no redirect URL is
      // built.
      if (search == null) {
         return null;
      }

      String suppliedRSExpr = getDefaultRapidSelectorExpr(context);

      if (search.trim().equals("") &&
            (suppliedRSExpr != null && (!suppliedRSExpr.trim().equals("")))) {
         // a Rapid Selector expression overrides no set content search
         return null;
      }

      TractionUrl url = context.getUrl().copy();
      url.setType(getSearchViewType(context));
      url.setParameter("query", search);

      // load the volume property to determine if this is a simple search
      String defaultVolume = SimpleProperties.loadString(
            getConfiguration(), "brief", String.valueOf('s')); // "s"imple
      url.setBrief(defaultVolume);

      // projects_all counts as true when the URL lacks it, so configured scoping applies unless
      // the URL sets it false, in which case the parser's own project is used.
      if (SimpleProperties.loadBoolean(url, "projects_all", true)) {

         Set<Project> defaultProjScoping = getVisitorDefaultProjectScoping(context);
         // if we have projects configured, then use these instead of "*"

         if (defaultProjScoping.isEmpty()) {
            url.setProj("*");
         } else {
            // Project keys are joined with commas, so keys A and B give "A,B".
            url.setProj(FormUtil.join(defaultProjScoping.stream().map(Project::getKey).iterator(), ','));
         }
      } else {
         url.setProj(getProject());
      }

      return url.toString();
   }

   private String getUnescapedContentValue(Context context) {
      String content_value = SimpleProperties.loadSplitString(context
            .getUrl(), "content_value", " ", "");

      if (content_value == null || content_value.startsWith("/")) {
         return null;
      }
      return content_value;
   }
}
