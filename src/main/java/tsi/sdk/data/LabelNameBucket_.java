/*
 * Defines a label name bucket whose matching, display text, specificity, form-field handling and
 * persistence are all handed to one LabelNameMatcher, picked once from its Configuration when the
 * bucket is built. loadMatcher reads the "type" property and maps it to a matcher factory; when
 * the property is absent, the first non-blank key among list, system_type, prefix, pattern and
 * project decides the type. The static create methods build a virtual configuration from their
 * arguments and pass it through createInstance, so a missing property map or name gives null
 * rather than a bucket. The "other" types fall back to the shared ANY matcher when no project or
 * user id is configured, and a bucket counts as catch-all only when it holds one of the two ANY
 * matchers. Equality and hashing combine the matcher with the bucket name.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.IllegalLabelNameException;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.NoProjectLabelName;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.config.VirtualConfiguration;
import tsi.eval.LabelNameSearchTermInterpreter;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * A grouping that matches label names using a {@link LabelNameMatcher}.
 */
public final class LabelNameBucket_ extends LabelNameBucket implements LabelNameSearchTermInterpreter {

   /**
    * Configuration key whose value getMatcherForExplicitType uses to pick a matcher kind.
    */
   public static final String PROP_NAME_TYPE = "type";

   /**
    * Type values: "other" and "tags" lead to the same default matcher, and "any" and "any_system"
    * lead straight to the two catch-all singletons.
    */
   public static final String TYPE_NAME_OTHER = "other";
   public static final String TYPE_NAME_TAGS = "tags";
   public static final String TYPE_NAME_OTHER_SYSTEM = "other_system";
   public static final String TYPE_NAME_ANY = "any";
   public static final String TYPE_NAME_ANY_SYSTEM = "any_system";

   /**
    * These two keys are read by getStaticProjectProvider; a project name takes priority over a
    * user id.
    */
   public static final String PROP_NAME_PROJECT_NAME = "project";
   private static final String PROP_NAME_USER_ID = "userid";

   /**
    * With no "type" property, the kind is inferred from whichever other keys are filled in.
    */
   private final static LabelNameMatcher loadMatcher(Configuration config) {
      String type = SimpleProperties.loadString(config, PROP_NAME_TYPE);
      if (type == null) {
         return getMatcherForImplicitType(config);
      } else {
         return getMatcherForExplicitType(config, type);
      }
   }

   private final static LabelNameMatcher getMatcherForExplicitType(Configuration config, String type) {
      LabelNameMatcher matcher;
      // For example, type "prefix" gives PatternLabelNameMatcher.forPrefix(config); any unlisted
      // value throws a ConfigurationException that names the configuration and the value.
      switch (type) {
         case "list" -> {
            matcher = ListMemberLabelNameMatcher.createListMemberMatcher(config);
         }
         case "system" -> {
            matcher = SystemTypeLabelNameMatcher.createInstance(config);
         }
         case "list_prefix" -> {
            matcher = PatternLabelNameMatcher.forPrefixWithListOptions(config);
         }
         case "prefix" -> {
            matcher = PatternLabelNameMatcher.forPrefix(config);
         }
         case "project" -> {
            matcher = ProjectLabelNameMatcher.createInstance(config);
         }
         case "pattern" -> {
            matcher = PatternLabelNameMatcher.forPattern(config);
         }
         // These resolve to ANY, which makes the bucket catch-all, unless the configuration has a
         // project or user id.
         case TYPE_NAME_OTHER, TYPE_NAME_TAGS -> {
            matcher = getDefaultOtherInstance(config);
         }
         case TYPE_NAME_OTHER_SYSTEM -> {
            matcher = getDefaultOtherSystemInstance(config);
         }
         case TYPE_NAME_ANY -> {
            matcher = ANY;
         }
         case TYPE_NAME_ANY_SYSTEM -> {
            matcher = SystemTypeLabelNameMatcher.ANY;
         }
         default -> {
            throw new ConfigurationException(config + ": '" + type + "' does not correspond to known label name matcher type.");
         }
      }
      return matcher;
   }

   /**
    * With a project source the bucket matches topic labels of that project; without one it matches
    * every name.
    */
   private final static LabelNameMatcher getDefaultOtherInstance(Configuration config) {
      Supplier<? extends Project> projectProvider = getStaticProjectProvider(config);
      if (projectProvider == null) {
         return ANY;
      } else {
         return new ProjectLabelNameMatcher(projectProvider, LabelType.TOPIC);
      }
   }

   /**
    * Like the "other" default, but it narrows to entry-type labels of the project, or else falls
    * back to the system catch-all.
    */
   private final static LabelNameMatcher getDefaultOtherSystemInstance(Configuration config) {
      Supplier<? extends Project> projectProvider = getStaticProjectProvider(config);
      if (projectProvider == null) {
         return SystemTypeLabelNameMatcher.ANY;
      } else {
         return new ProjectLabelNameMatcher(projectProvider, LabelType.ENTRY);
      }
   }

   /**
    * Checks keys in a fixed order, so a configuration with both prefix and pattern becomes a
    * prefix matcher; having none of the five keys is a configuration error.
    */
   private final static LabelNameMatcher getMatcherForImplicitType(Configuration config) {
      if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "list"))) {
         return getMatcherForExplicitType(config, "list");
      } else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "system_type"))) {
         return getMatcherForExplicitType(config, "system");
      } else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "prefix"))) {
         return getMatcherForExplicitType(config, "prefix");
      } else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, "pattern"))) {
         return getMatcherForExplicitType(config, "pattern");
      } else if (StringUtils.isNotBlank(SimpleProperties.loadString(config, PROP_NAME_PROJECT_NAME))) {
         return getMatcherForExplicitType(config, "project");
      } else {
         throw new ConfigurationException(config + " did not contain enough information to create a label name matcher for a LabelNameBucket.");
      }
   }

   /**
    * Shared catch-all matcher: it accepts every name, offers no form options or names, and returns
    * 0 for both specificity parts; isCatchAll recognises it by identity.
    */
   private final static LabelNameMatcher ANY = new AbstractLabelNameMatcher() {

      @Override
      protected final boolean matches(LabelName labelName, Project project) {
         return true;
      }

      @Override
      public final String getType() {
         // Reports "other", so saveInstance writes type=other, and reloading that store goes
         // through getDefaultOtherInstance, which gives ANY again only if no project or userid is
         // stored.
         return TYPE_NAME_OTHER;
      }

      @Override
      public Iterable<? extends LabelName> getLabelNameForFormFieldOptions(Context_ ctx, Project project) {
         return ImmutableList.of();
      }

      @Override
      public Iterable<? extends LabelName> getLabelNames(Context_ ctx, Project project) {
         return ImmutableList.of();
      }

      @Override
      public final String toString() {
         return "ANY";
      }

      @Override
      protected final int getSpecificityBase() {
         return 0;
      }

      @Override
      protected final int getSpecificityBonus() {
         return 0;
      }

      @Override
      public final void saveInstance(GetPutProperty store) {
         SimpleProperties.saveString(store, PROP_NAME_TYPE, getType());
      }

      @Override
      public final Set<? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
         // The URL's project is used as parsing context only if it is valid and the user may
         // access it; otherwise names are parsed with no project.
         TractionSecurityManager_ security = url.getUserContext().getSecurityManager();
         Project_ project = Engine.atoms.getProjectFromIdOrName(url.getProj());
         if (!project.isValid() || !security.checkAccessQ(project)) {
            project = null;
         }
         Set<LabelName_> ret = new LinkedHashSet<>();
         // The term value is split on commas, spaces and semicolons; a part that fails to parse is
         // logged and skipped, and invalid or null results are left out, so a bad token does not
         // stop the others.
         for (String lnSpec : StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(term.getValue())) {
            try {
               LabelName_ ln = RapidSelector_.parse_label_name(lnSpec, project, url, 256);
               if (ln != null && ln.isValid()) {
                  ret.add(ln);
               }
            } catch (Exception e) {
               Debug.logInfo(Debug.forms, e, "Failed to parse " + lnSpec);
            }
         }
         return ret;
      }

   };

   /**
    * Returns null when neither key is set; a missing or negative userid (default -1) counts as
    * unset, and callers then use a catch-all matcher.
    */
   public final static Supplier<? extends Project> getStaticProjectProvider(GetProperty props) {
      String projectName = SimpleProperties.loadString(props, PROP_NAME_PROJECT_NAME, null);
      if (projectName != null) {
         return getStaticProjectProviderForProjectName(projectName);
      } else {
         int userId = SimpleProperties.loadInt(props, PROP_NAME_USER_ID, -1);
         if (userId >= 0) {
            return getStaticProjectProviderForUserProfileProject(userId);
         } else {
            return null;
         }
      }
   }

   private final static Supplier<? extends Project> getStaticProjectProviderForUserProfileProject(int userId) {
      // The user is looked up again on every get, and only named accounts give their profile
      // project; other accounts give null.
      return new Supplier<Project_>() {

         @Override
         public final String toString() {
            return "static project provider for user profile for " + getUser();
         }

         @Override
         public final Project_ get() {
            User_ user = getUser();
            if (user.isNamedAccount()) {
               return user.getUserDataInterpreter().getProfileProject();
            } else {
               return null;
            }
         }

         private final User_ getUser() {
            return Engine.atoms.getUser(userId);
         }

      };
   }

   private final static Supplier<? extends Project> getStaticProjectProviderForProjectName(String projectName) {
      // The project is looked up by name on every get, so a project that becomes invalid gives
      // null rather than a stale instance.
      return new Supplier<Project_>() {

         @Override
         public final String toString() {
            return "static project provider for " + projectName;
         }

         @Override
         public final Project_ get() {
            Project_ project = getProject();
            if (project.isValid()) {
               return project;
            } else {
               return null;
            }
         }

         private final Project_ getProject() {
            return Engine.atoms.getProject(projectName);
         }

      };
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // OTHER HELPER FUNCTIONS

   public final static NoProjectLabelName getValidNewActiveNoProjectLabelName(String lnSpec, String prefix) {
      // Turns the checked IllegalLabelNameException into a ConfigurationException whose localized
      // message includes the spec and the cause's message.
      try {
         return getValidNewActiveNoProjectLabelNameImpl(lnSpec, prefix);
      } catch (IllegalLabelNameException e) {
         throw new ConfigurationException(i18n.core("psetup_categories_invalid_label_name_error_message",
               new String[] { lnSpec }) + " (" + e.getMessage() + ")", e);
      }
   }

   /**
    * Retrieve a new NoProjectLabelName to support form functions from a label name spec. Public version that allows
    * passing a local display name provider.
    */
   public final static LabelName getValidNewActiveNoProjectLabelName(String lnSpec, BiFunction<String, CJournalRequest,
         String> displayNameProvider) throws IllegalLabelNameException {
      // This variant runs no legality check first, so the declared IllegalLabelNameException
      // reaches the caller; names are created as active topic names with the given display name
      // provider.
      lnSpec = getCleanLabelNameSpecForNoProjectLabelName(lnSpec);
      return NoProjectLabelName.createInstance(lnSpec, LabelType.TOPIC, true, true, null, null, displayNameProvider);
   }

   private final static NoProjectLabelName getValidNewActiveNoProjectLabelNameImpl(String lnSpec, String prefix)
         throws IllegalLabelNameException {
      lnSpec = getCleanLabelNameSpecForNoProjectLabelName(lnSpec);
      // An illegal name gives null instead of an exception; the prefix is passed so it is left out
      // of the display name.
      if (LabelNameUtil.checkLegalNameQ(lnSpec)) {
         return NoProjectLabelName.createInstanceWithOmittedPrefixForDisplayName(lnSpec, LabelType.TOPIC, true, true,
               null, null, prefix);
      } else {
         return null;
      }
   }

   /**
    * Quotes are removed first, so a quoted marker is still found: "+:foo" in quotes becomes foo,
    * and :bar becomes bar; only one leading marker is removed.
    */
   private final static String getCleanLabelNameSpecForNoProjectLabelName(String lnSpec) {
      // Remove " characters, if any
      lnSpec = StringUtil.remove(lnSpec, '"');
      // by specifying "+:" the expectation is that what follows is
      // a plain (non project related label).
      // strip +: out of the selection (it's a marker)
      if (lnSpec.startsWith("+:")) {
         lnSpec = lnSpec.substring(2);
      } else if (lnSpec.startsWith(":")) {
         lnSpec = lnSpec.substring(1);
      }
      return lnSpec;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // CONSTRUCTORS

   public final static LabelNameBucket_ createInstance(Configuration config) {
      // A null configuration, or one without a name, gives null, so every create method below can
      // return null.
      if (config != null && config.getName() != null) {
         return new LabelNameBucket_(config);
      } else {
         return null;
      }
   }

   public final static Configuration createConfiguration(String name, String displayName, Map<String, String> mainProps) {
      // A null property map gives a null configuration, which createInstance then turns into a
      // null bucket.
      if (mainProps == null) {
         return null;
      } else {
         return VirtualConfiguration.createInstance(name, displayName, mainProps);
      }
   }

   /**
    * <p>Creates an 'other' bucket instance that acts as a catch-all.</p>
    *
    * @param name The internal name of the bucket.
    * @param displayName The name of the bucket for display purposes.
    * @return the created bucket, <code>null</code> if there is no information to create the bucket.
    */
   public final static LabelNameBucket_ createOtherInstance(String name, String displayName) {
      // The map holds only the type "tags", so unless the configuration adds a project or userid,
      // the matcher is ANY and the bucket is catch-all.
      return createInstance(createConfiguration(name, displayName, ImmutableMap.of(PROP_NAME_TYPE, TYPE_NAME_TAGS)));
   }

   public final static LabelNameBucket_ createSystemTypeInstance(String name, String displayName, String systemType) {
      // Each factory below takes its property map from the matching matcher class, so the
      // properties always match what that matcher's config loader expects.
      return createInstance(createConfiguration(name, displayName,
            SystemTypeLabelNameMatcher.getConfigurationProperties(systemType)));
   }

   public final static LabelNameBucket_ createListInstance(String name, String displayName, List<String> labelNames, List<String> displayNames) {
      return createInstance(createConfiguration(name, displayName, ListMemberLabelNameMatcher.getConfigurationProperties(labelNames, displayNames)));
   }

   public final static LabelNameBucket_ createProjectInstance(String name, String displayName, String projectName) {
      return createInstance(createConfiguration(name, displayName,
            ProjectLabelNameMatcher.getConfigurationProperties(projectName)));
   }

   public final static LabelNameBucket_ createPrefixInstance(String name, String displayName, String prefix, String projectName) {
      return createInstance(createConfiguration(name, displayName,
            PatternLabelNameMatcher.getConfigurationPropertiesForPrefix(prefix, projectName)));
   }

   public final static LabelNameBucket_ createListPrefixInstance(String name, String displayName, List<String> labelNames, String prefix) {
      return createInstance(createConfiguration(name, displayName,
            PatternLabelNameMatcher.getConfigurationPropertiesForListPrefix(labelNames, prefix)));
   }

   /**
    * Set once in the constructor and used by every matching, display and persistence method below.
    */
   private final LabelNameMatcher matcher;

   public LabelNameBucket_(Configuration config) {
      super(config);
      // loadMatcher throws a ConfigurationException for an unknown type or too little information,
      // so construction fails instead of producing a bucket with no matcher.
      matcher = loadMatcher(config);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // CORE

   @Override
   public final String toString() {
      // Produces the superclass text followed by ":[" and the matcher's text, for example
      // "…:[ANY]" for the general catch-all.
      StringBuilder ret = new StringBuilder();
      ret.append(super.toString());
      ret.append(":[");
      ret.append(matcher.toString());
      ret.append("]");
      return ret.toString();
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof LabelNameBucket_ otherBucket) {
         // Only the matcher and the name are compared; display names are ignored, which keeps
         // equals consistent with hashCode below.
         if (matcher.equals(otherBucket.matcher)
               && Objects.equals(getName(), otherBucket.getName())) {
            return true;
         }
         return false;
      }
      return false;
   }

   @Override
   public final int hashCode() {
      return Objects.hash(matcher, getName());
   }

   ////////////////////////////////////////////////////
   // MATCHES

   @Override
   public final String getType() {
      return matcher.getType();
   }

   @Override
   public final boolean matches(Context context, LabelName label, Project project) {
      return matcher.test(label, project);
   }

   @Override
   public final String getLabelNameDisplayText(LabelName label, CJournalRequest jrequest) {
      return matcher.getDisplayName(label, jrequest);
   }

   @Override
   public final String getLabelNameLocalDisplayText(LabelName label, CJournalRequest jrequest) {
      return matcher.getLocalDisplayName(label, jrequest);
   }

   @Override
   public final boolean isSystem() {
      // Any SystemTypeLabelNameMatcher counts, including its ANY, so the system catch-all is both
      // system and catch-all, which is what getEffectiveBucketList in LabelGrouper_ checks for.
      if (matcher instanceof SystemTypeLabelNameMatcher) {
         return true;
      }
      return false;
   }

   @Override
   public final boolean isCatchAll() {
      // Compared by identity with the two singletons, so an "other" bucket that has a project
      // configured is not catch-all.
      if (matcher == ANY || matcher == SystemTypeLabelNameMatcher.ANY) {
         return true;
      } else {
         return false;
      }
   }

   ////////////////////////////////////////////////////
   // PERSISTENCE

   @Override
   public final LabelNameIterator getLabelNamesForFormFieldOptions(Context context, Project currentlySelectedProject) {
      // The context is cast to Context_, so a Context of any other kind fails with a
      // ClassCastException.
      return new CollectionLabelNameIterator(matcher.getLabelNameForFormFieldOptions((Context_) context, currentlySelectedProject));
   }

   @Override
   public final LabelNameIterator getLabelNames(Context context, Project project) {
      return new CollectionLabelNameIterator(matcher.getLabelNames((Context_) context, project));
   }

   @Override
   public final SequencedSet< ? extends LabelName> getLabelNames(Context context, String value, Project contextProject) {
      return matcher.parseLabelNames((Context_) context, value, contextProject);
   }

   @Override
   public final int getSpecificity() {
      return matcher.getSpecificity();
   }

   public final void saveInstance(GetPutProperty store) {
      // Writes the bucket's own names with a null default, then lets the matcher add its type and
      // settings to the same store.
      SimpleProperties.saveString(store, "name", getName(), null);
      SimpleProperties.saveString(store, "display_name", getDisplayName(), null);
      SimpleProperties.saveString(store, "display_name_short", getShortDisplayName(), null);
      matcher.saveInstance(store);
   }

   @Override
   public final void saveToFormField(Context context, Collection< ? extends LabelName> labelNames, GetPutProperty store) {
      // The joined value goes under the null key, which getLabelsFromValues in LabelGrouper_
      // checks with hasProperty(null) to decide whether a field was submitted.
      store.putProperty(null, getFieldValue(labelNames));
   }

   @Override
   public final void saveFormFieldProperties(Context context, GetPutProperty store) {
      matcher.savePropertiesForField(store);
   }

   private final Iterable<String> getLabelNameValues(Collection< ? extends LabelName> labelNames) {
      // A null or empty collection gives an empty iterable; otherwise the returned view maps names
      // through the matcher each time it is iterated, without copying them.
      if (CollectionsUtil.isNullOrEmpty(labelNames)) {
         return ImmutableList.of();
      }
      return new Iterable<>() {

         @Override
         public final String toString() {
            return "label name field value mapper for " + LabelNameBucket_.this;
         }

         @Override
         @Nonnull
         public final Iterator<String> iterator() {
            return labelNames.stream().map(matcher::getFieldValue).iterator();
         }

      };
   }

   public final String getFieldValue(Collection< ? extends LabelName> labelNames) {
      // The matcher decides both how each name is written and the separator between names, so
      // parseLabelNames on the same matcher is what reads the value back.
      return StringUtil.join(getLabelNameValues(labelNames), matcher.getFieldValueSeparator());
   }

   public final String getPrefix() {
      return matcher.getPrefix();
   }

   @Override
   public final Set< ? extends LabelName_> getSearchTermLabelNames(SearchFilterTerm term, URLspec url) {
      return matcher.getSearchTermLabelNames(term, url);
   }

}
