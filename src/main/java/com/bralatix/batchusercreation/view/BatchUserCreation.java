/*
 * Provides a server admin page that turns CSV rows into new user accounts, each optionally paired
 * with a new space. Each request rebuilds the pending Records from numbered request properties,
 * and a trigger then merges an uploaded CSV into them, creates everything, or clears them. Every
 * Record pairs a UserRecord and a ProjectRecord, and their AbstractRecord base keeps first a
 * dry-run test Result and later a real process Result. The page renders through an SDL template
 * whose scope receives the records, the last operation and per-record status variables. Creation
 * runs only when every record tests clean and the license limits for accounts and spaces would not
 * be exceeded.
 */
package com.bralatix.batchusercreation.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyLocator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.supercsv.prefs.CsvPreference;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.view.AdminView;

/**
 * Server-level admin view. The constructor sets records and lastOperation from the current
 * request, the trigger handlers in process change them, and display reads them last.
 */
public final class BatchUserCreation extends AdminView {

  private static final String TRIGGER_UPLOAD_CSV = "UploadCSV";
  private static final String TRIGGER_PROCESS = "Process";

  /**
   * Records which handler ran last. PROCESS makes modifyScopeOther report zero unprocessed records
   * and skip the readiness check, while NONE and UPLOAD still run that check.
   */
  private enum Operation {NONE, UPLOAD, PROCESS}

  private Records records;
  private Operation lastOperation;

  public interface GroupFinder {
    public Iterable<? extends Principal> getAll();

    public Principal getById(String groupId);

    public Principal getByDisplayName(String groupDisplayName);

    /**
     * Id lookup wins over display name, so if one group's display name equals another group's id,
     * the group with that id is returned. Null comes back when neither lookup matches.
     */
    public default Principal getByEither(String groupIdOrDisplayName) {
      Principal ret = getById(groupIdOrDisplayName);
      if (ret != null) {
        return ret;
      } else {
        return getByDisplayName(groupIdOrDisplayName);
      }
    }
  }

  private GroupFinder groups;

  public static final class Records implements Iterable<Record> {

    /**
     * Reads N from unprocessed_record_count, or 0 when absent, and then namespaces "1" through
     * "N", each laid out the way Record.asGetProperty writes a record. Records whose fields are
     * all blank are dropped, and each kept record is dry-run tested on creation. Example: a count
     * of 3 with namespace "2" blank gives two records.
     */
    private static final Records loadFromRequestData(Context ctx, GroupFinder groups) {
      final RequestData requestData = ctx.getRequest().getRequestData();
      final ImmutableList.Builder<Record> list = ImmutableList.builder();
      final int recordCount = requestData.getIntProperty("unprocessed_record_count", 0);
      // Records in the request are numbered starting at 1
      for (int i = 1; i <= recordCount; i++) {
        final GetProperty recordNs = requestData.getNamespace(String.valueOf(i));
        final Record record = Record.fromRequestData(ctx, recordNs, groups);
        if (!record.isEmpty()) {
          list.add(record);
        }
      }
      return new Records(list.build());
    }

    public static final Records empty() {
      return new Records(ImmutableList.of());
    }

    /**
     * Never modified after construction, so every change builds a new Records and a failed upload
     * can hand back this same instance unchanged.
     */
    private final ImmutableList<Record> list;

    private Records(ImmutableList<Record> list) {
      this.list = list;
    }

    public final int size() {
      return list.size();
    }

    public final boolean isEmpty() {
      return list.isEmpty();
    }

    @Override
    @Nonnull
    public final Iterator<Record> iterator() {
      return list.iterator();
    }

    /**
     * Looks for an uploaded file under the request field csv. With no file, the result carries an
     * error message and the current records unchanged.
     */
    public final UpdatedRecords addRecordsFromUploadedCsv(Context ctx, GroupFinder groups) {
      ctx.checkBrowserIdX();

      final TempFile upload = ctx.getRequest().getFile("csv");
      if (upload == null) {
        return new UpdatedRecords(this, "No CSV file was uploaded.", null, null);
      }
      return addRecordsFromCsv(ctx, groups, upload, getCsvPreference(ctx));
    }

    /**
     * Uses a double quote as the quote character, the delimiter chosen on the form, and CRLF as
     * the line ending.
     */
    private final CsvPreference getCsvPreference(Context ctx) {
      return new CsvPreference.Builder('"', getDelimiter(ctx), "\r\n").build();
    }

    /**
     * Accepts either a word or the literal character. Examples: "semi-colon" or ";" gives ';' and
     * "tab" or "\t" gives '\t'. Anything unrecognised, including an empty value, falls to the
     * comma.
     */
    private final char getDelimiter(Context ctx) {
      switch (getRequestedDelimiter(ctx)) {
        case "tab":
        case "\t":
          return '\t';

        case "space":
        case " ":
          return ' ';

        case "semi":
        case "semicolon":
        case "semi-colon":
        case ";":
          return ';';

        default:
        case ",":
          return ',';
      }
    }

    /**
     * A missing csv_delimiter becomes "" through defaultString, which getDelimiter maps to a
     * comma.
     */
    private final String getRequestedDelimiter(Context ctx) {
      final String delimiter = StringUtils.defaultString(ctx.getRequest().getRequestData().getProperty("csv_delimiter"));
      // A tab or a space alone is the delimiter itself, so only other values are trimmed.
      return StringUtils.isBlank(delimiter) ? delimiter : delimiter.trim();
    }

    /**
     * Builds a new list with the existing records first and then one record per CSV row in file
     * order, each row tested as it is built. If reading fails part way, the rows already read are
     * discarded and this unchanged instance is returned with an error. addedCount counts every row
     * read.
     */
    public final UpdatedRecords addRecordsFromCsv(Context ctx, GroupFinder groups, FileInfo file, CsvPreference preference) {
      final ImmutableList.Builder<Record> newRecords = ImmutableList.builder();
      int addedCount = 0;
      try (ColumnMapCsvReader reader = ColumnMapCsvReader.createInstance(file.getReader(StandardCharsets.UTF_8), preference)) {
        newRecords.addAll(list);
        while (reader.hasNext()) {
          // Rows whose fields are all blank are kept and counted here. Only loadFromRequestData
          // drops blank records.
          newRecords.add(Record.fromCsvData(ctx, (GetProperty) reader.next(), groups));
          addedCount++;
        }
      } catch (MessageException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to read CSV file " + file);
        return new UpdatedRecords(this, "Unable to read the CSV file. Is it formatted correctly? Every row must have a value for every column in the header row, even if they're blank.", null, null);
      } catch (TractionRuntimeException | IOException ex) {
        Debug.logError(ex, "Failed to read CSV file " + file);
        return new UpdatedRecords(this, "Unable to read the CSV file.", null, null);
      }
      return new UpdatedRecords(new Records(newRecords.build()), null, null, "Added " + addedCount + " records.");
    }

    /**
     * The account and space defaults are created once and shared by every record. Each record
     * counts exactly once, either as a success or as a failure, so the two counts add up to
     * size().
     */
    public final BatchProcessResult process(Context ctx) {
      ctx.checkBrowserIdX();

      final AdminServiceUtil.NewUserAccountDefaults newUserDefaults = AdminServiceUtil.NewUserAccountDefaults.createInstance(ctx);
      final AdminServiceUtil.NewProjectDefaults newProjectDefaults = AdminServiceUtil.NewProjectDefaults.createInstance(ctx);

      int successes = 0;
      int failures = 0;
      for (Record record : list) {
        if (record.process(ctx, newUserDefaults, newProjectDefaults)) {
          successes++;
        } else {
          failures++;
        }
      }
      return new BatchProcessResult(successes, failures);
    }
  }

  /**
   * Counts from one Records.process call, where success follows Record.process and so depends only
   * on the user part.
   */
  public static final class BatchProcessResult {
    public final int successes;
    public final int failures;

    private BatchProcessResult(int successes, int failures) {
      this.successes = successes;
      this.failures = failures;
    }
  }

  /**
   * Outcome of merging a CSV into the records. Error results carry the unchanged records and no
   * confirmation, the success result carries the merged records and an added-count confirmation,
   * and every construction shown passes null warnings.
   */
  public static final class UpdatedRecords {
    private final Records records;
    private final String errorMessage;
    private final List<String> warningMessages;
    private final String confirmationMessage;

    private UpdatedRecords(Records records, String errorMessage, List<String> warningMessages, String confirmationMessage) {
      this.records = records;
      this.errorMessage = errorMessage;
      this.warningMessages = warningMessages;
      this.confirmationMessage = confirmationMessage;
    }

    public final Records getRecords() {
      return records;
    }

    public final String getErrorMessage() {
      return errorMessage;
    }

    public final List<String> getWarningMessages() {
      return warningMessages;
    }

    public final String getConfirmationMessage() {
      return confirmationMessage;
    }
  }

  /**
   * One CSV row or one request namespace, holding a user to create and an optional space tied to
   * that user. The project part may be entirely blank, meaning no space.
   */
  public static final class Record {

    private final UserRecord user;
    private final ProjectRecord project;

    /**
     * The group column may hold either a group id or a display name. The record is dry-run tested
     * at once unless every field is blank.
     */
    private static final Record fromCsvData(Context ctx, GetProperty data, GroupFinder groups) {
      final UserRecord user = UserRecord.fromCsvData(data.getNamespace("user"), groups);
      final ProjectRecord project = ProjectRecord.fromCsvData(data.getNamespace("project"));
      final Record ret = new Record(user, project);
      if (!ret.isEmpty()) {
        ret.test(ctx);
      }
      return ret;
    }

    /**
     * Resolves the group by id only, because asGetProperty writes the stored group id back into
     * the page.
     */
    private static final Record fromRequestData(Context ctx, GetProperty data, GroupFinder groups) {
      final UserRecord user = UserRecord.fromRequestData(data.getNamespace("user"), groups);
      final ProjectRecord project = ProjectRecord.fromRequestData(data.getNamespace("project"));
      final Record ret = new Record(user, project);
      if (!ret.isEmpty()) {
        ret.test(ctx);
      }
      return ret;
    }

    private Record(UserRecord user, ProjectRecord project) {
      this.user = user;
      this.project = project;
    }

    /**
     * Writes the user fields under the "user" prefix and the project fields under "project", the
     * same namespaces fromRequestData reads, so a record survives the round trip through request
     * data.
     */
    public final GetProperty asGetProperty() {
      return GetPropertyLocator.getSingleGetPropertyOrLocator(
              user.asGetProperty().getPrefix("user"),
              project.asGetProperty().getPrefix("project")
      );
    }

    public final boolean isEmpty() {
      if (user.isEmpty() && project.isEmpty()) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * The user is created first, and the space is attempted only if that succeeds, receiving the
     * newly created User so it can be linked to it. The return value reflects only the user
     * outcome, and the space outcome stays on the ProjectRecord for display.
     */
    public final boolean process(Context ctx, AdminServiceUtil.NewUserAccountDefaults newUserDefaults, AdminServiceUtil.NewProjectDefaults newProjectDefaults) {
      if (user.process(ctx, null, newUserDefaults)) {
        project.process(ctx, user.getResult().getObject(), newProjectDefaults);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Each part runs its dry-run check only if it has no result yet, so after processing this
     * reports the stored process results instead. Returns true only when both parts have no error
     * message.
     */
    public final boolean test(Context ctx) {
      user.test(ctx);
      project.test(ctx);
      if (user.getResult().wasSuccessful() && project.getResult().wasSuccessful()) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Exposes the record's properties as the template's current property source, then adds each
     * part's status variables.
     */
    public final void modifyScope(Scope scope) {
      PropertyProvider.setCurrentGetProperty(scope, asGetProperty());

      user.modifyScope(scope);
      project.modifyScope(scope);
    }
  }

  /**
   * Takes Void as its associated input because creating a user depends on no other result.
   */
  private static final class UserRecord extends AbstractRecord<User, Void, AdminServiceUtil.NewUserAccountDefaults> {
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String emailAddress;
    private final String groupId;
    private final Boolean welcome;
    private final Boolean digests;

    private static final UserRecord fromCsvData(GetProperty data, GroupFinder groups) {
      return new UserRecord(data.getProperty("name"),
              data.getProperty("first"),
              data.getProperty("last"),
              data.getProperty("display"),
              data.getProperty("email"),
              groups.getByEither(data.getProperty("group")),
              toBooleanObject(data.getProperty("welcome")),
              toBooleanObject(data.getProperty("digests"))
      );
    }

    private static final UserRecord fromRequestData(GetProperty data, GroupFinder groups) {
      return new UserRecord(data.getProperty("name"),
              data.getProperty("first"),
              data.getProperty("last"),
              data.getProperty("display"),
              data.getProperty("email"),
              groups.getById(data.getProperty("group")),
              toBooleanObject(data.getProperty("welcome")),
              toBooleanObject(data.getProperty("digests"))
      );
    }

    /**
     * Keeps the group id only when the lookup found a principal and that principal is a group. A
     * missing group or a non-group principal leaves groupId null.
     */
    private UserRecord(String name, String firstName, String lastName, String displayName, String emailAddress, Principal group, Boolean welcome, Boolean subscribeToServerDigests) {
      super(name);
      this.firstName = firstName;
      this.lastName = lastName;
      this.displayName = displayName;
      this.emailAddress = emailAddress;
      this.groupId = (group != null && group.isGroup()) ? group.getId() : null;
      this.welcome = welcome;
      this.digests = subscribeToServerDigests;
    }

    /**
     * Treats blank strings and unset booleans as empty, so a row containing only spaces counts as
     * empty.
     */
    public final boolean isEmpty() {
      if (StringUtils.isAllBlank(name, firstName, lastName, displayName, emailAddress, groupId) && welcome == null && digests == null) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public final void modifyScope(Scope scope) {
      // The result is null when the record was never tested. userTest and userProcessed are always
      // opposites, and the current user is set only after a real, successful creation.
      final Result<User> result = getResult();
      if (result != null) {
        final boolean success = result.wasSuccessful();
        final boolean test = result.wasForTesting();
        scope.putBooleanProperty("userTest", test);
        scope.putBooleanProperty("userProcessed", !test);
        scope.putBooleanProperty("userOk", success);
        scope.setVariable("userErrorMessage", result.getErrorMessage());
        scope.setVariable("userWarningMessages", result.getWarningMessages());
        scope.setVariable("userConfirmationMessage", result.getConfirmationMessage());

        if ((!test) && success) {
          scope.setCurrentUser(result.getObject());
        }
      }
    }

    @Override
    protected final Result<User> processImpl(Context ctx, Void ignore, AdminServiceUtil.NewUserAccountDefaults defaults) {
      final List<String> warnings = new ArrayList<>();
      final String password = ctx.getServer().createPasswordForNewUser(15);
      final String useDisplayName;
      // Falls back to first and last names joined by a space when no display name is given.
      // Example: first "Ann " and last "Lee" give "Ann Lee".
      if (StringUtils.isBlank(displayName)) {
        useDisplayName = StringUtil.join(Arrays.asList(StringUtils.trimToNull(firstName),
                StringUtils.trimToNull(lastName)), ' ');
      } else {
        useDisplayName = displayName;
      }
      final boolean replaceAvatar = true;
      final boolean tempAccount = true;
      final User newUser;
      try {
        // A blank digests column leaves digests null, so the server default for digests decides.
        newUser = AdminServiceUtil.createNewUser(ctx, name, password, useDisplayName, emailAddress, replaceAvatar, tempAccount, groupId, toBooleanValue(digests, defaults::enableServerDigestsByDefault));
        Debug.logInfo("Successfully created new user " + newUser.toDebugString() + " via BatchUserCreation web interface.");
      } catch (AuthenticationException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to create new user");
        return Result.createErrorProcessInstance("No permission to create new user account " + name + "?");
      } catch (UserCreationException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to create new user");
        return Result.createErrorProcessInstance(ex.getMessage());
      }
      // A blank welcome column defers to the server default for sending welcome messages.
      if (toBooleanValue(welcome, defaults::sendWelcomeMessageByDefault)) {
        try {
          final boolean result = AdminServiceUtil.notifyAccountCreation(ctx, newUser, password);
          if (!result) {
            warnings.add("Failed to send welcome message.");
          }
        } catch (Exception ex) {
          warnings.add("Failed to send welcome message. (" + ex.getMessage() + ")");
        }
      }
      return Result.createSuccessProcessInstance(warnings, "Successfully created new user " + newUser + ".", newUser);
    }

    @Override
    protected final Result<User> testImpl(Context ctx) {
      // Email checks run only when the user name itself has no error. Any name error's message
      // becomes the test failure.
      final UserAdmin.UserNameError error = UserAdmin.getUserNameError(name, -1);
      switch (error.getType()) {
        case NONE: {
          if (StringUtils.isNotBlank(emailAddress)) {
            User withEmailAddress = UserLookup.getAnyUserFromDirectoryEmailFind(emailAddress);
            if (withEmailAddress != null) {
              return Result.createErrorTestInstance("The email address '" + emailAddress + "' is already associated with another user account (" + withEmailAddress + ").");
            }
            // Also rejects an email that is already taken as some account's user name, not only as
            // a directory email address.
            withEmailAddress = Engine.atoms.getUser(emailAddress);
            if (withEmailAddress.isValid()) {
              return Result.createErrorTestInstance("The email address '" + emailAddress + "' is the user name for another accont (" + withEmailAddress + ").");
            }
          }
          return Result.createSuccessTestInstance(ImmutableList.of(), "This user should be able to be created successfully.");
        }
        default: {
          return Result.createErrorTestInstance(error.getMessage());
        }
      }
    }

    @Override
    protected final String getOtherProperty(String name) {
      switch (name) {
        case "first":
          return firstName;
        case "last":
          return lastName;
        case "display":
          return displayName;
        case "email":
          return emailAddress;
        case "group":
          return groupId;
        case "welcome":
          return (welcome == null) ? null : NativeTypeConversion.booleanToString(welcome);
        case "digests":
          return (digests == null) ? null : NativeTypeConversion.booleanToString(digests);
        default:
          return null;
      }
    }

    @Override
    protected final Set<String> getOtherPropertyNames() {
      return ImmutableSet.of("first", "last", "display", "group", "email", "welcome", "digests");
    }
  }

  /**
   * Takes the created User as its associated input so the new space can be linked to that user.
   */
  private static final class ProjectRecord extends AbstractRecord<Project, User, AdminServiceUtil.NewProjectDefaults> {

    private final String displayName;
    private final String templateName;

    private static final ProjectRecord fromCsvData(GetProperty data) {
      return new ProjectRecord(data.getProperty("name"),
              data.getProperty("display"),
              data.getProperty("template")
      );
    }

    private static final ProjectRecord fromRequestData(GetProperty data) {
      return new ProjectRecord(data.getProperty("name"),
              data.getProperty("display"),
              data.getProperty("template")
      );
    }

    private ProjectRecord(String name, String displayName, String templateName) {
      super(name);
      this.displayName = displayName;
      this.templateName = templateName;
    }

    public final boolean isEmpty() {
      if (StringUtils.isAllBlank(name, displayName, templateName)) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public final void modifyScope(Scope scope) {
      final Result<Project> result = getResult();
      if (result != null) {
        final boolean success = result.wasSuccessful();
        final boolean test = result.wasForTesting();
        scope.putBooleanProperty("projectTest", test);
        scope.putBooleanProperty("projectProcessed", !test);
        scope.putBooleanProperty("projectOk", success);
        scope.setVariable("projectErrorMessage", result.getErrorMessage());
        scope.setVariable("projectWarningMessages", result.getWarningMessages());
        scope.setVariable("projectConfirmationMessage", result.getConfirmationMessage());

        if ((!test) && success) {
          final Project project = result.getObject();
          scope.setCurrentProject(project);
          scope.setVariable("projectCreated", (project != null));
        }
      }
    }

    @Override
    protected final Result<Project> processImpl(Context ctx, User associatedUser, AdminServiceUtil.NewProjectDefaults defaults) {
      // A fully blank project part succeeds with a null object, which modifyScope reports as
      // projectCreated false.
      if (StringUtils.isBlank(name) && StringUtils.isBlank(displayName) && StringUtils.isBlank(templateName)) {
        return Result.createSuccessProcessInstance(ImmutableList.of(), "No space was created.", null);
      }
      final List<String> warnings = new ArrayList<>();
      final ProjectTemplate template;
      try {
        // Uses the template named in the row, otherwise the default template from defaults. A
        // RuntimeException during lookup becomes an error result instead of propagating.
        template = getProjectTemplate(ctx, defaults::getDefaultProjectTemplate);
      } catch (AuthenticationException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to retrieve a ProjectTemplate");
        return Result.createErrorProcessInstance("Can't retrieve a space template for " + templateName);
      } catch (RuntimeException ex) {
        Debug.logError(ex, "Failed to create new space");
        return Result.createErrorProcessInstance(ex.getMessage());
      }
      // Computed before creation because these properties are passed into createNewProject.
      final Map<String, String> otherPropsMap = getOtherProperties(associatedUser, template);
      final Project newProject;
      try {
        newProject = AdminServiceUtil.createNewProject(ctx, name, displayName, true, template, null, true, true, otherPropsMap);
        Debug.logInfo("Successfully created new space " + newProject.toDebugString() + " via BatchUserCreation web interface.");
      } catch (AuthenticationException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to create new space");
        return Result.createErrorProcessInstance("No permission to create new space " + name + "?");
      } catch (ProjectCreationException ex) {
        Debug.logWarning(Debug.sdk, ex, "Failed to create new space");
        return Result.createErrorProcessInstance(ex.getMessage());
      } catch (RuntimeException ex) {
        Debug.logError(ex, "Failed to create new space");
        return Result.createErrorProcessInstance(ex.getMessage());
      }
      // Adds the user to the new space's invited group. A failure here is only logged, and the
      // space still counts as created.
      if (associatedUser != null) {
        try {
          GroupsProperty.addToProjectInvitedGroup((Project_) newProject, ImmutableSet.of((User_) associatedUser), (Context_) (Object) ctx);
        } catch (Exception ex) {
          Debug.logError(ex, "Failed to add " + associatedUser + " to invited for newly created space " + newProject);
        }
      }
      return Result.createSuccessProcessInstance(warnings, "Successfully created new space " + newProject + ".", newProject);
    }

    @Override
    protected final Result<Project> testImpl(Context ctx) {
      // A blank name is acceptable only when display name and template are blank too, meaning no
      // space. Otherwise the name must be valid and not already used by an existing space.
      if (StringUtils.isBlank(name)) {
        if (StringUtils.isBlank(displayName) && StringUtils.isBlank(templateName)) {
          return Result.createSuccessTestInstance(ImmutableList.of(), "No space will be created.");
        } else {
          return Result.createErrorTestInstance("No name specified.");
        }
      } else if (!NewProjectRecordProcessor.isValidProjectName(name)) {
        return Result.createErrorTestInstance("The name '" + name + "' is not a valid name for a space. (Names must contain only letters and digits, and can't start or end with digits.)");
      } else if (Engine.atoms.getProject(name).isValid()) {
        return Result.createErrorTestInstance("There is already a space named '" + name + "'.");
      }
      return Result.createSuccessTestInstance(ImmutableList.of(), "This space should be able to be created successfully.");
    }

    @Override
    protected final String getOtherProperty(String name) {
      switch (name) {
        case "display":
          return displayName;
        case "template":
          return templateName;
        case "template_display":
          return getTemplateDisplay();
        default:
          return null;
      }
    }

    @Override
    protected final Set<String> getOtherPropertyNames() {
      // Listing "name" again is harmless because asGetProperty joins this set with the base names
      // as a set union.
      return ImmutableSet.of("name", "display", "template", "template_display");
    }

    private final ProjectTemplate getProjectTemplate(Context ctx, Supplier<? extends ProjectTemplate> defaultTemplate) throws AuthenticationException {
      final ProjectTemplate named = AdminServiceUtil.getProjectTemplateFromNameOrProjectName(ctx, templateName);
      if (named != null) {
        return named;
      } else {
        return defaultTemplate.get();
      }
    }

    /**
     * A template value starting with "::" names an existing space to copy from. Example: "::sales"
     * with display name "Sales Team" gives "Space: Sales Team (sales)", while a blank display name
     * or one equal to "sales" gives "Space: sales".
     */
    private final String getTemplateDisplay() {
      if (StringUtils.isBlank(templateName)) {
        return null;
      } else if (templateName.startsWith("::")) {
        final String projectName = templateName.substring(2);
        final Project forProject = Engine.atoms.getProject(projectName);
        if (forProject.isValid()) {
          final StringBuilder ret = new StringBuilder("Space: ");
          final String displayName = forProject.getDisplayName();
          if (StringUtils.isBlank(displayName) || projectName.equals(displayName)) {
            ret.append(projectName);
          } else {
            ret.append(displayName);
            ret.append(" (");
            ret.append(projectName);
            ret.append(")");
          }
          return ret.toString();
        } else {
          return "(Unrecognized space)";
        }
      } else {
        // Any other value is looked up as a named template in the server configuration.
        final ProjectTemplate template = ServerConfiguration.getInstance().getProjectTemplateFactory().getTemplate(templateName);
        if (template != null) {
          return template.getDisplayName();
        } else {
          return "(Unrecognized template)";
        }
      }
    }

    /**
     * Reads the role name from the template's default settings and maps the namespaced
     * associated_user key to the user's numeric id as a string. Without a user the map is empty.
     */
    private final Map<String, String> getOtherProperties(User associatedUser, ProjectTemplate template) {
      final String associatedUserRoleName = (String)template.getDefaultSettings().get("batch_user_creation_associated_user_role_name");
      if (associatedUser == null) {
        return ImmutableMap.of();
      } else {
        return ImmutableMap.of(SimplePropertyNameMapper.ns("associated_user", associatedUserRoleName), NativeTypeConversion.intToString(associatedUser.getId()));
      }
    }
  }

  /**
   * Outcome of either a dry run (test true) or real processing (test false). Only successful
   * process results carry an object, and error results always have an empty warning list.
   */
  public static final class Result<T> {

    public static final <T> Result<T> createErrorProcessInstance(String errorMessage) {
      return new Result<T>(false, errorMessage, ImmutableList.of(), null, null);
    }

    public static final <T> Result<T> createErrorTestInstance(String errorMessage) {
      return new Result<T>(true, errorMessage, ImmutableList.of(), null, null);
    }

    public static final <T> Result<T> createSuccessProcessInstance(List<String> warningMessages, String confirmationMessage, T object) {
      return new Result<T>(false, null, warningMessages, confirmationMessage, object);
    }

    public static final <T> Result<T> createSuccessTestInstance(List<String> warningMessages, String confirmationMessage) {
      return new Result<T>(true, null, warningMessages, confirmationMessage, null);
    }

    private final boolean test;
    private final String errorMessage;
    private final List<String> warningMessages;
    private final String confirmationMessage;
    private final T object;

    private Result(boolean test, String errorMessage, List<String> warningMessages, String confirmationMessage, T object) {
      this.test = test;
      this.errorMessage = errorMessage;
      this.warningMessages = warningMessages;
      this.confirmationMessage = confirmationMessage;
      this.object = object;
    }

    public final boolean wasForTesting() {
      return test;
    }

    /**
     * Success means no error message was set, whatever the warnings hold.
     */
    public final boolean wasSuccessful() {
      if (errorMessage == null) {
        return true;
      } else {
        return false;
      }
    }

    public final String getErrorMessage() {
      return errorMessage;
    }

    public final List<String> getWarningMessages() {
      return warningMessages;
    }

    public final String getConfirmationMessage() {
      return confirmationMessage;
    }

    public final T getObject() {
      return object;
    }
  }

  /**
   * Snapshot of the groups available when the view is built, indexed by id and by display name.
   */
  private static final class SimpleGroupFinder implements GroupFinder {

    public static final SimpleGroupFinder createInstance() {
      final ImmutableList<Principal> available = getAvailableGroups();
      final Map<String, Principal> id2group = new HashMap<>();
      final Map<String, Principal> displayName2group = new HashMap<>();
      // HashMap.put keeps the last group seen for an id or display name, so a project group
      // sharing one with a server group replaces it.
      for (Principal group : available) {
        id2group.put(group.getId(), group);
        displayName2group.put(group.getDisplayName(), group);
      }
      return new SimpleGroupFinder(available, id2group, displayName2group);
    }

    private static final ImmutableList<Principal> getAvailableGroups() {
      final ImmutableList.Builder<Principal> groups = ImmutableList.builder();
      // Server-level groups come first, then the groups of each active space.
      groups.addAll(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getPrincipals());
      for (Project_ project : Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE)) {
        groups.addAll(project.getProjectDataInterpreter().getGroupsProperty().getPrincipals());
      }
      return groups.build();
    }

    private final ImmutableList<Principal> available;
    private final Map<String, Principal> displayName2group;
    private final Map<String, Principal> id2group;

    private SimpleGroupFinder(ImmutableList<Principal> available, Map<String, Principal> id2group, Map<String, Principal> displayName2group) {
      this.available = available;
      this.id2group = id2group;
      this.displayName2group = displayName2group;
    }

    @Override
    public final Iterable<? extends Principal> getAll() {
      return this.available;
    }

    @Override
    public final Principal getById(String groupId) {
      return this.id2group.get(groupId);
    }

    @Override
    public final Principal getByDisplayName(String groupDisplayName) {
      return this.displayName2group.get(groupDisplayName);
    }
  }

  /**
   * groups must exist before records are loaded, because loading resolves the group ids stored in
   * request data. The earlier empty records assignment is replaced at once.
   */
  public BatchUserCreation(ViewAssembly assembly) {
    super(assembly);
    final Context ctx = context;

    lastOperation = Operation.NONE;
    records = Records.empty();
    groups = SimpleGroupFinder.createInstance();
    records = Records.loadFromRequestData(ctx, groups);
  }

  @Override
  protected final AdminType getAdminType() {
    return AdminType.SERVER;
  }

  @Override
  protected final String getDefaultTitle() {
    return "Batch User Creation";
  }

  @Override
  protected final String getDefaultIconPath() {
    return "/images/modern/icons/ic_addaccount.png";
  }

  @Override
  protected final void process(String trigger) throws IOException {
    // A null trigger becomes "" and so reaches the default branch's error.
    trigger = StringUtils.defaultString(trigger);
    switch (trigger) {
      case TRIGGER_UPLOAD_CSV:
        processCsv();
        break;

      case TRIGGER_PROCESS:
        processUserCreations();
        break;

      case "Reset":
        processReset();
        break;

      // The constructor has already reloaded and retested the records, so rendering alone shows
      // their current state.
      case "Apply":
        // Nothing to do
        break;

      default:
        final ConfigurationException ex = new ConfigurationException("No such trigger as '" + trigger + "'.");
        Debug.logError(ex, "No action requested?");
        addErrorMessage("No action requested?");
        break;
    }
  }

  /**
   * Compiles the template, builds a scope around its root block, adds this view's variables, and
   * evaluates the block into out.
   */
  protected void display(PrintWriter out) throws IOException {
    final SdlFactory sdl = context.getSdlFactory();
    final CompiledTemplate compiled = sdl.getCompiledTemplate(getSdlTemplate());
    final Tag disp = compiled.getRootBlock();
    final Scope scope = sdl.createScope(compiled, context, disp);
    modifyScopeOther(scope);
    disp.eval(scope, out);
  }

  /**
   * Publishes the records, the lowercased operation name and SMTP availability.
   */
  protected final void modifyScopeOther(Scope scope) {
    scope.setCurrent(Records.class, records);
    scope.setVariable("lastOperation", lastOperation.name().toLowerCase());
    scope.putBooleanProperty("smtpAvailable", context.getServer().getSettings().getSmtpSettings().checkAvailableQ());
    if (lastOperation == Operation.PROCESS) {
      scope.putIntProperty("unprocessedRecordCount", 0);
    } else {
      // isReadyToProcess can add error messages, such as license-limit messages, while it computes
      // this flag.
      scope.setVariable("ready", isReadyToProcess());
      scope.putIntProperty("unprocessedRecordCount", records.size());
    }
  }

  @Override
  protected final void displayBody(Scope scope, PrintWriter out) throws IOException {
  }

  private final void processFakeUpload() {
    lastOperation = Operation.UPLOAD;
    final UpdatedRecords updated = records.addRecordsFromCsv(context, groups, getSampleCsvFile(context), CsvPreference.STANDARD_PREFERENCE);
    records = updated.getRecords();
    addErrorMessage(updated.getErrorMessage());
    addWarningMessages(updated.getWarningMessages());
    addConfirmationMessage(updated.getConfirmationMessage());
  }

  /**
   * Replaces records with the merged list, or keeps them unchanged on error, and forwards
   * whichever messages were set.
   */
  private final void processCsv() {
    lastOperation = Operation.UPLOAD;
    final UpdatedRecords updated = records.addRecordsFromUploadedCsv(context, groups);
    records = updated.getRecords();
    addErrorMessage(updated.getErrorMessage());
    addWarningMessages(updated.getWarningMessages());
    addConfirmationMessage(updated.getConfirmationMessage());
  }

  /**
   * Rechecks readiness so a record that became invalid since upload blocks the whole batch before
   * anything is created.
   */
  private final void processUserCreations() {
    if (isReadyToProcess()) {
      lastOperation = Operation.PROCESS;
      final BatchProcessResult batchResult = records.process(context);
      addConfirmationMessage("Processing finished. " + batchResult.successes + " successful, " + batchResult.failures + " failed.");
    } else {
      addErrorMessage("Can't process yet: one or more records have problems.");
    }
  }

  /**
   * Clears the list, and the next render shows no records.
   */
  private final void processReset() {
    lastOperation = Operation.NONE;
    records = Records.empty();
  }

  /**
   * Needs at least one record, every record testing clean, and room under any license limits.
   * Every record counts as one new account and one new space, whether or not it names a space.
   * Example: 40 active spaces plus 10 records against a limit of 45 gives 50 > 45, so processing
   * is refused.
   */
  private final boolean isReadyToProcess() {
    if (records.isEmpty()) {
      return false;
    } else {
      for (Record record : records) {
        if (!record.test(context)) {
          return false;
        }
      }
    }
    final CLicenseInfo license = ServerAdmin.getLicenseInfo();
    if (license.hasProjectLimit()) {
      final int newTotal = Engine.admin.getProjectManager().getProjectCount().getActive() + records.size();
      final int maxAllowed = license.getNumProjects();
      if (newTotal > maxAllowed) {
        addErrorMessage("If " + records.size() + " new spaces are created, you would exceed the maximum active spaces allowed by this license (" + newTotal + " > " + maxAllowed + ").");
        return false;
      }
    }
    if (license.hasAccountLimit()) {
      final int newTotal = Engine.admin.getUserManager().getUserCount().getActive() + records.size();
      final int maxAllowed = license.getNumAccounts();
      if (newTotal > maxAllowed) {
        addErrorMessage("If " + records.size() + " new user accounts are created, you would exceed the maximum allowed by this license (" + newTotal + " > " + maxAllowed + ").");
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null for blank input so callers fall back to a default. Otherwise stringToBoolean is
   * called with false as its fallback.
   */
  private static final Boolean toBooleanObject(String value) {
    if (StringUtils.isBlank(value)) {
      return null;
    } else {
      return NativeTypeConversion.stringToBoolean(value, false);
    }
  }

  /**
   * Returns an explicit column value as given, and calls the default supplier only when the value
   * is unset.
   */
  private static final boolean toBooleanValue(Boolean object, BooleanSupplier defaultValue) {
    if (object == null) {
      return defaultValue.getAsBoolean();
    } else {
      return object;
    }
  }

  /**
   * T is the created object, A is the input taken from a related record's result, and D is the
   * server defaults. result goes from null to a test result on test and to a process result on
   * process.
   */
  private static abstract class AbstractRecord<T, A, D> {
    protected final String name;
    private Result<T> result;

    private AbstractRecord(String name) {
      this.name = name;
    }

    /**
     * A test result does not count, so only a real processing attempt, whether it succeeded or
     * failed, returns true.
     */
    public final boolean hasBeenProcessed() {
      if (result == null || result.wasForTesting()) {
        return false;
      } else {
        return true;
      }
    }

    public final Result<T> getResult() {
      return result;
    }

    public abstract void modifyScope(Scope scope);

    /**
     * Replaces a test result with a real one, while a second call reuses the stored process result
     * without creating anything again. result is never null after this call.
     */
    public final boolean process(Context ctx, A associatedResultObject, D defaults) {
      if (!hasBeenProcessed()) {
        result = processImpl(ctx, associatedResultObject, defaults);
      }
      return result.wasSuccessful();
    }

    /**
     * Does nothing once any result exists, so a process result is never overwritten by a dry run.
     */
    public final void test(Context ctx) {
      if (result == null) {
        result = testImpl(ctx);
      }
    }

    protected abstract Result<T> processImpl(Context ctx, A associatedResult, D defaults);

    protected abstract Result<T> testImpl(Context ctx);

    protected abstract String getOtherProperty(String name);

    protected abstract Set<String> getOtherPropertyNames();

    /**
     * Returns a live view that reads the current result on each call, so "processed" and "result"
     * follow later test or process calls.
     */
    public final GetProperty asGetProperty() {
      return new GetProperty() {

        @Override
        public final String getProperty(String name) {
          // A null property name yields null.
          if (name == null) {
            // Do nothing
          } else {
            switch (name) {
              case "name":
                return AbstractRecord.this.name;
              case "processed":
                return NativeTypeConversion.booleanToString(hasBeenProcessed());
              case "result":
                return (getResult() == null) ? null : NativeTypeConversion.booleanToString(getResult().wasSuccessful());
              default:
                return AbstractRecord.this.getOtherProperty(name);
            }
          }
          return null;
        }

        // Combines the base names with the subclass's own names, so templates can list every field
        // a record exposes.
        @Override
        public final Set<String> getPropertyNames() {
          // "processed" and "result" are answered by getProperty itself.
          return Sets.union(ImmutableSet.of("name", "processed", "result"), AbstractRecord.this.getOtherPropertyNames());
        }
      };
    }
  }

  private static final FileInfo getSampleCsvFile(Context ctx) {
    try {
      return ctx.getJournal().getFile("/plugins/com.bralatix.batchusercreation/etc/example-users.csv", ctx.createCleanJournalRequest());
    } catch (AuthenticationException | DocumentLoadFailedException ex) {
      Debug.logError(ex, "Failed to read sample CSV file.");
      throw new ConfigurationException("Failed to read sample CSV file.");
    }
  }
}
