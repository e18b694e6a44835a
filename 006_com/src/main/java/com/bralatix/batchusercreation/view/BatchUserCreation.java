/*
 * Serves an admin page that creates user accounts in bulk from CSV rows, optionally with one space
 * per user. Each request rebuilds its state in init: groups are gathered into a SimpleGroupFinder,
 * and rows already listed are re-read from request data into Records, where each Record pairs a
 * UserRecord with a ProjectRecord. An upload trigger appends parsed CSV rows, and a process
 * trigger runs the batch once isReadyToProcess passes. display renders an SDL template whose scope
 * modifyScope fills. Each non-empty record is dry-run tested when built; processing later replaces
 * that test Result with a real one that is never redone.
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
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyLocator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.PropertyProvider;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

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

import org.apache.commons.lang3.StringUtils;
import org.supercsv.prefs.CsvPreference;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.view.AdminView;

@SuppressWarnings("PublicInnerClass")
public final class BatchUserCreation extends AdminView {

		/**
		 * Kept in lastOperation and exposed to the template in lower case, so UPLOAD becomes
		 * "upload"; PROCESS also hides the ready flag and zeroes the unprocessed count.
		 */
		private static enum Operation {
			NONE, UPLOAD, PROCESS
		}
		
		/**
		 * Shared lifecycle for one half of a row: T is the object a real run creates, A is an
		 * object handed in from elsewhere when processing, and D holds the defaults used for blank
		 * fields. test only fills an empty result, while process overwrites a test result but
		 * never a processed one.
		 */
		private static abstract class AbstractRecord<T, A, D> {
			protected final String name;
			/**
			 * Null until the first test or process runs; afterwards it holds either a dry-run or a
			 * real outcome and is never cleared.
			 */
			private Result<T> result;
			
			/**
			 * Blank cells map to null rather than false, so toBooleanValue can tell "not given"
			 * apart and fall back to a server default; any other text goes through
			 * NativeTypeConversion.
			 */
			protected static final Boolean toBooleanObject(final String str) {
				if (StringUtils.isBlank(str)) {
					return null;
				} else {
					return NativeTypeConversion.stringToBoolean(str, false);
				}
			}
			
			/**
			 * Example: a welcome cell left empty gives null, so the supplier's default decides; an
			 * explicit value always wins over the default.
			 */
			protected static final boolean toBooleanValue(final Boolean object, final BooleanSupplier defaultValue) {
				if (object == null) {
					return defaultValue.getAsBoolean();
				} else {
					return object;
				}
			}
			
			private AbstractRecord(final String name) {
				this.name = name;
			}
			
			/**
			 * A stored test result does not count, so a record that was only dry-run can still be
			 * processed; a real result counts whether it succeeded or failed.
			 */
			public final boolean hasBeenProcessed() {
				if ((result == null) || result.wasForTesting()) {
					return false;
				} else {
					return true;
				}
			}
			
			public final Result<T> getResult() {
				return result;
			}
			
			/**
			 * The real result replaces any test result. A second call after a real run keeps the
			 * first outcome and only reports it again, so nothing is created twice. Returns
			 * whether the stored result has no error message.
			 */
			public final boolean process(final Context context, final A associatedResultObject, final D defaults) {
				if (!hasBeenProcessed()) {
					result = processImpl(context, associatedResultObject, defaults);
				}
				
				return result.wasSuccessful();
			}
			
			/**
			 * Does nothing once any result exists, so repeated readiness checks reuse the first
			 * dry-run and a processed record is never re-tested.
			 */
			public final void test(final Context context) {
				if (result == null) {
					result = testImpl(context);
				}
			}
			
			/**
			 * Exposes the record to templates under fixed names. "result" is null until a test or
			 * process has run, and unknown names go to the subclass.
			 */
			public final GetProperty asGetProperty() {
				return new GetProperty() {
					// A null name returns null before the switch, which would otherwise throw on a
					// null string.
					@Override
					public final String getProperty(final String name) {
						if (name == null) {
							return null;
						}
						
						switch (name) {
							case "name":
								return AbstractRecord.this.name;
							
							case "processed":
								return NativeTypeConversion.booleanToString(hasBeenProcessed());
							
							case "result": {
								final Result<T> current = getResult();
								if (current == null) {
									return null;
								} else {
									return NativeTypeConversion.booleanToString(current.wasSuccessful());
								}
							}
							
							default:
								return AbstractRecord.this.getOtherProperty(name);
						}
					}

					// Advertises "processed" and "result", which getProperty handles itself.
					public final String[] getPropertyNames() {
						// The union keeps each name once, so a subclass that also lists "name"
						// adds no duplicate entry.
						final Set<String> propertyNames = Sets.union(
								ImmutableSet.of(
										"name",
										"processed",
										"result"),
								AbstractRecord.this.getOtherPropertyNames());
						return propertyNames.toArray(new String[propertyNames.size()]);
					}
				};
			}
			
			/**
			 * Each subclass pushes its own prefixed flags and messages, so user and project
			 * results can sit in the same scope.
			 */
			public abstract void modifyScope(Scope scope);
			protected abstract Result<T> processImpl(Context context, A associatedResultObject, D defaults);
			protected abstract Result<T> testImpl(Context context);
			
			protected abstract String getOtherProperty(String name);
			protected abstract Set<String> getOtherPropertyNames();
		}
		
		private static final class UserRecord extends AbstractRecord<User, Void, AdminServiceUtil.NewUserAccountDefaults> {
			private final String firstName;
			private final String lastName;
			private final String displayName;
			private final String emailAddress;
			private final String groupId;
			private final Boolean welcome;
			private final Boolean digests;
			
			/**
			 * A CSV group cell may hold either a group id or a display name; getByEither tries the
			 * id first.
			 */
			private static final UserRecord fromCsvData(final GetProperty namespace, final GroupFinder groups) {
				return new UserRecord(
						namespace.getProperty("name"),
						namespace.getProperty("first"),
						namespace.getProperty("last"),
						namespace.getProperty("display"),
						namespace.getProperty("email"),
						groups.getByEither(namespace.getProperty("group")),
						toBooleanObject(namespace.getProperty("welcome")),
						toBooleanObject(namespace.getProperty("digests")));
			}
			
			/**
			 * Request values are matched only as an id, which is the same id this record's "group"
			 * property reports.
			 */
			private static final UserRecord fromRequestData(final GetProperty namespace, final GroupFinder groups) {
				return new UserRecord(
						namespace.getProperty("name"),
						namespace.getProperty("first"),
						namespace.getProperty("last"),
						namespace.getProperty("display"),
						namespace.getProperty("email"),
						groups.getById(namespace.getProperty("group")),
						toBooleanObject(namespace.getProperty("welcome")),
						toBooleanObject(namespace.getProperty("digests")));
			}
			
			private UserRecord(
					final String name,
					final String firstName,
					final String lastName,
					final String displayName,
					final String emailAddress,
					final Principal principal,
					final Boolean welcome,
					final Boolean subscribeToServerDigests) {
				super(name);
				this.firstName = firstName;
				this.lastName = lastName;
				this.displayName = displayName;
				this.emailAddress = emailAddress;
				// Only a principal that is a group is kept. An unknown name or a non-group
				// principal leaves the row with no group and raises no error.
				this.groupId = (principal != null) && principal.isGroup() ? principal.getId() : null;
				this.welcome = welcome;
				this.digests = subscribeToServerDigests;
			}
			
			/**
			 * A row counts as empty only if every text field is blank and neither flag was given;
			 * an explicit welcome value alone makes it non-empty.
			 */
			public final boolean isEmpty() {
				if (StringUtils.isAllBlank(
						name,
						firstName,
						lastName,
						displayName,
						emailAddress,
						groupId) && (welcome == null) && (digests == null)) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Publishes user-prefixed flags: userTest after a dry-run, userProcessed after a real
			 * run, and userOk when no error message was set. Only a real success makes the new
			 * account the scope's current user.
			 */
			@Override
			public final void modifyScope(final Scope scope) {
				final Result<User> result = getResult();
				if (result != null) {
					final boolean success = result.wasSuccessful();
					final boolean tested = result.wasForTesting();
					
					scope.putBooleanProperty("userTest", tested);
					scope.putBooleanProperty("userProcessed", !tested);
					scope.putBooleanProperty("userOk", success);
					scope.setVariable("userErrorMessage", result.getErrorMessage());
					scope.setVariable("userWarningMessages", result.getWarningMessages());
					scope.setVariable("userConfirmationMessage", result.getConfirmationMessage());
					
					if (!tested && success) {
						scope.setCurrentUser(result.getObject());
					}
				}
			}
			
			/**
			 * Creates the account, then optionally sends the welcome message. Only creation
			 * failures become an error result; welcome problems become warnings on a successful
			 * result. When no display name is given, the trimmed first and last names are joined
			 * with a space instead.
			 */
			@Override
			protected final Result<User> processImpl(
					final Context context,
					final Void ignore,
					final AdminServiceUtil.NewUserAccountDefaults defaults) {
				final List<String> warnings = new ArrayList<>();
				
				// Generated here so the same password can be sent in the welcome message.
				final String password = context.getServer().createPasswordForNewUser(15);
				
				final String useDisplayName;
				if (StringUtils.isBlank(displayName)) {
					final List<String> parts = Arrays.asList(
							StringUtils.trimToNull(firstName),
							StringUtils.trimToNull(lastName));
					
					useDisplayName = FormUtil.join(parts, ' ');
				} else {
					useDisplayName = displayName;
				}
				
				final User newUser;
				try {
					// The digests flag falls back to the server default when the row leaves it
					// blank, and the group id may be null for rows without a group.
					newUser = AdminServiceUtil.createNewUser(
							context,
							name,
							password,
							useDisplayName,
							emailAddress,
							true,
							true,
							groupId,
							toBooleanValue(digests, defaults::enableServerDigestsByDefault));
					Debug.logInfo("Successfully created new user " + newUser.toDebugString() + " via BatchUserCreation web interface.");
				} catch (final AuthenticationException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to create new user");
					// Authentication failures get a generic message naming the account, while
					// creation errors pass their own message through.
					return Result.createErrorProcessInstance("No permission to create new user account " + name + "?");
				} catch (final UserCreationException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to create new user");
					return Result.createErrorProcessInstance(e.getMessage());
				}
				
				// Example: with a welcome cell of "", the server's send-by-default setting
				// decides. A returned false and a thrown exception both only add a warning.
				if (toBooleanValue(welcome, defaults::sendWelcomeMessageByDefault)) {
					try {
						final boolean result = AdminServiceUtil.notifyAccountCreation(context, newUser, password);
						if (!result) {
							warnings.add("Failed to send welcome message.");
						}
					} catch (final Exception e) {
						// Only a warning; the user creation itself still counts as a success.
						warnings.add("Failed to send welcome message. (" + e.getMessage() + ")");
					}
				}
				
				return Result.createSuccessProcessInstance(warnings, "Successfully created new user " + newUser + ".", newUser);
			}
			
			/**
			 * Dry-run checks that create nothing. The name rules come first. Then, if an email
			 * address is given, no directory user may already have it and no account may use it as
			 * its user name. Any name error type other than NONE returns that error's message.
			 */
			@Override
			protected final Result<User> testImpl(final Context context) {
				final UserAdmin.UserNameError error = UserAdmin.getUserNameError(name, -1);
				switch (error.getType()) {
					case NONE: {
						if (StringUtils.isNotBlank(emailAddress)) {
							final User withEmailAddress = UserLookup.getAnyUserFromDirectoryEmailFind(emailAddress);
							if (withEmailAddress != null) {
								return Result.createErrorTestInstance("The email address '" + emailAddress + "' is already associated with another user account (" + withEmailAddress + ").");
							}
							
							// Engine.atoms.getUser is used as returning an object whose isValid
							// tells whether the account exists, rather than null.
							final User other = Engine.atoms.getUser(emailAddress);
							if (other.isValid()) {
								return Result.createErrorTestInstance("The email address '" + emailAddress + "' is the user name for another accont (" + other + ").");
							}
						}
						
						return Result.createSuccessTestInstance(ImmutableList.of(), "This user should be able to be created successfully.");
					}
					
					default:
						return Result.createErrorTestInstance(error.getMessage());
				}
			}
			
			/**
			 * Returns the stored raw values. The flags come back as converted text, or null when
			 * the row left them blank, so a blank cell round-trips as blank.
			 */
			@Override
			protected final String getOtherProperty(final String name) {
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
					
					case "welcome": {
						if (welcome == null) {
							return null;
						} else {
							return NativeTypeConversion.booleanToString(welcome);
						}
					}
					
					case "digests": {
						if (digests == null) {
							return null;
						} else {
							return NativeTypeConversion.booleanToString(digests);
						}
					}
					
					default:
						return null;
				}
			}
			
			@Override
			protected final Set<String> getOtherPropertyNames() {
				return ImmutableSet.of(
						"first",
						"last",
						"display",
						"group",
						"email",
						"welcome",
						"digests");
			}
		}
		
		/**
		 * The space half of a row. Processing receives the user created in the same row, or null,
		 * so the new space can record that user and invite them.
		 */
		private static final class ProjectRecord extends AbstractRecord<Project, User, AdminServiceUtil.NewProjectDefaults> {
			private final String displayName;
			private final String templateName;
			
			private static final ProjectRecord fromCsvData(final GetProperty namespace) {
				return new ProjectRecord(
						namespace.getProperty("name"),
						namespace.getProperty("display"),
						namespace.getProperty("template"));
			}
			
			private static final ProjectRecord fromRequestData(final GetProperty namespace) {
				return new ProjectRecord(
						namespace.getProperty("name"),
						namespace.getProperty("display"),
						namespace.getProperty("template"));
			}
			
			private ProjectRecord(
					final String name,
					final String displayName,
					final String templateName) {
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
			
			/**
			 * Works like the user version but with project-prefixed names. projectCreated is set
			 * only after a real success, and it is false when the row asked for no space.
			 */
			@Override
			public final void modifyScope(final Scope scope) {
				final Result<Project> result = getResult();
				if (result != null) {
					final boolean success = result.wasSuccessful();
					final boolean tested = result.wasForTesting();
					
					scope.putBooleanProperty("projectTest", tested);
					scope.putBooleanProperty("projectProcessed", !tested);
					scope.putBooleanProperty("projectOk", success);
					scope.setVariable("projectErrorMessage", result.getErrorMessage());
					scope.setVariable("projectWarningMessages", result.getWarningMessages());
					scope.setVariable("projectConfirmationMessage", result.getConfirmationMessage());
					
					if (!tested && success) {
						final Project project = result.getObject();
						scope.setCurrentProject(project);
						scope.setVariable("projectCreated", project != null);
					}
				}
			}
			
			/**
			 * Succeeds with a null project when the row names no space. Otherwise it resolves the
			 * template, creates the space with template-derived properties and, if a user was
			 * created, adds that user to the space's invited group. An invite failure is only
			 * logged, and the result stays a success.
			 */
			@Override
			protected final Result<Project> processImpl(
					final Context context,
					final User associatedUser,
					final AdminServiceUtil.NewProjectDefaults defaults) {
				// All fields blank: no space is wanted for this record.
				if (StringUtils.isBlank(name) && StringUtils.isBlank(displayName) && StringUtils.isBlank(templateName)) {
					return Result.createSuccessProcessInstance(ImmutableList.of(), "No space was created.", null);
				}
				
				final List<String> warnings = new ArrayList<>();
				final ProjectTemplate template;
				try {
					// Falls back to the default project template from the shared defaults when the
					// row's template name does not resolve.
					template = getProjectTemplate(context, defaults::getDefaultProjectTemplate);
				} catch (final AuthenticationException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to retrieve a ProjectTemplate");
					return Result.createErrorProcessInstance("Can't retrieve a space template for " + templateName);
				} catch (final RuntimeException e) {
					Debug.logError(e, "Failed to create new space");
					return Result.createErrorProcessInstance(e.getMessage());
				}
				
				final Map<String, String> otherPropsMap = getOtherProperties(associatedUser, template);
				
				final Project newProject;
				try {
					newProject = AdminServiceUtil.createNewProject(context, name, displayName, true, template, null, true, true, otherPropsMap);
					Debug.logInfo("Successfully created new space " + newProject.toDebugString() + " via BatchUserCreation web interface.");
				} catch (final AuthenticationException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to create new space");
					return Result.createErrorProcessInstance("No permission to create new space " + name + "?");
				} catch (final ProjectCreationException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to create new space");
					return Result.createErrorProcessInstance(e.getMessage());
				} catch (final RuntimeException e) {
					Debug.logError(e, "Failed to create new space");
					return Result.createErrorProcessInstance(e.getMessage());
				}
				
				if (associatedUser != null) {
					try {
						// The casts assume the SDK objects passed in are these internal
						// implementation types.
						GroupsProperty.addToProjectInvitedGroup((Project_) newProject, ImmutableSet.of((User_) associatedUser), (Context_) (Object) context);
					} catch (final Exception e) {
						Debug.logError(e, "Failed to add " + associatedUser + " to invited for newly created space " + newProject);
					}
				}
				
				return Result.createSuccessProcessInstance(warnings, "Successfully created new space " + newProject + ".", newProject);
			}
			
			/**
			 * A row with no name, display name or template passes as "no space", but a display
			 * name or template without a name fails. Otherwise the name must be valid and unused.
			 */
			@Override
			protected final Result<Project> testImpl(final Context context) {
				if (StringUtils.isBlank(name)) {
					if (StringUtils.isBlank(displayName) && StringUtils.isBlank(templateName)) {
						return Result.createSuccessTestInstance(ImmutableList.of(), "No space will be created.");
					} else {
						return Result.createErrorTestInstance("No name specified.");
					}
				}
				
				if (!NewProjectRecordProcessor.isValidProjectName(name)) {
					return Result.createErrorTestInstance("The name '" + name + "' is not a valid name for a space. (Names must contain only letters and digits, and can't start or end with digits.)");
				}
				
				// Engine.atoms.getProject is used as returning an object whose isValid tells
				// whether the space already exists.
				if (Engine.atoms.getProject(name).isValid()) {
					return Result.createErrorTestInstance("There is already a space named '" + name + "'.");
				}
				
				return Result.createSuccessTestInstance(ImmutableList.of(), "This space should be able to be created successfully.");
			}
			
			/**
			 * template_display is worked out on each request from the template name rather than
			 * stored.
			 */
			@Override
			protected final String getOtherProperty(final String name) {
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

			/**
			 * These names are merged with the base names, so the repeated "name" appears only
			 * once.
			 */
			@Override
			protected final Set<String> getOtherPropertyNames() {
				return ImmutableSet.of(
						"name",
						"display",
						"template",
						"template_display");
			}
			
			/**
			 * The lookup accepts a template name or a space name. A null from it, including when
			 * the row has no template, makes the supplier decide.
			 */
			private final ProjectTemplate getProjectTemplate(final Context context, final Supplier<? extends ProjectTemplate> defaultTemplate) throws AuthenticationException {
				final ProjectTemplate template = AdminServiceUtil.getProjectTemplateFromNameOrProjectName(context, templateName);
				if (template != null) {
					return template;
				} else {
					return defaultTemplate.get();
				}
			}
			
			/**
			 * Example: "::Sales" naming a valid space whose display name is "Sales Team" gives
			 * "Space: Sales Team (Sales)"; if the display name is blank or equals "Sales", the
			 * result is just "Space: Sales". Unknown spaces or templates give bracketed
			 * placeholders rather than null.
			 */
			private final String getTemplateDisplay() {
				if (StringUtils.isBlank(templateName)) {
					return null;
				} else if (templateName.startsWith("::")) {
					// "::" followed by a space name uses that existing space as the template.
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
					final ProjectTemplate template = ServerConfiguration.getInstance().getProjectTemplateFactory().getTemplate(templateName);
					if (template != null) {
						return template.getDisplayName();
					} else {
						return "(Unrecognized template)";
					}
				}
			}
			
			/**
			 * The role name comes from the template's default settings and forms the namespaced
			 * key, with the user's numeric id as the value. Without an associated user the map is
			 * empty. The template must be non-null, because its settings are read before the user
			 * check.
			 */
			private final Map<String, String> getOtherProperties(final User associatedUser, final ProjectTemplate template) {
				final String associatedUserRoleName = (String) template.getDefaultSettings().get("batch_user_creation_associated_user_role_name");
				
				if (associatedUser == null) {
					return ImmutableMap.of();
				} else {
					return ImmutableMap.of(
							SimplePropertyNameMapper.ns("associated_user", associatedUserRoleName),
							NativeTypeConversion.intToString(associatedUser.getId()));
				}
			}
		}
		
		/**
		 * One row from a CSV file or the form: a user and a space, built from the "user" and
		 * "project" namespaces of the same source. The space is attempted only after the user
		 * succeeds.
		 */
		public static final class Record {
			private final UserRecord user;
			private final ProjectRecord project;
		
			/**
			 * Non-empty records are dry-run at once so per-row problems can be shown; empty ones
			 * keep null results.
			 */
			private static final Record fromCsvData(final Context context, final GetProperty namespace, final GroupFinder groups) {
				final UserRecord user = UserRecord.fromCsvData(namespace.getNamespace("user"), groups);
				final ProjectRecord project = ProjectRecord.fromCsvData(namespace.getNamespace("project"));
				
				final Record record = new Record(user, project);
				if (!record.isEmpty()) {
					record.test(context);
				}
				
				return record;
			}
			
			private static final Record fromRequestData(final Context context, final GetProperty namespace, final GroupFinder groups) {
				final UserRecord user = UserRecord.fromRequestData(namespace.getNamespace("user"), groups);
				final ProjectRecord project = ProjectRecord.fromRequestData(namespace.getNamespace("project"));
				
				final Record record = new Record(user, project);
				if (!record.isEmpty()) {
					record.test(context);
				}
				
				return record;
			}
			
			private Record(final UserRecord user, final ProjectRecord project) {
				this.user = user;
				this.project = project;
			}
			
			public final GetProperty asGetProperty() {
				return GetPropertyLocator.getSingleGetPropertyOrLocator(
						user.asGetProperty().getPrefix("user"),
						project.asGetProperty().getPrefix("project"));
			}
			
			/**
			 * Empty only when both halves are empty; loadFromRequestData drops such records.
			 */
			public final boolean isEmpty() {
				if (user.isEmpty() && project.isEmpty()) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * The user runs first, and the project receives the created user. A failed user skips
			 * the space. The return value reflects the user only, so a row whose space fails still
			 * counts as a success. Example: user created but space name taken gives true.
			 */
			public final boolean process(final Context context, final AdminServiceUtil.NewUserAccountDefaults newUserDefaults, final AdminServiceUtil.NewProjectDefaults newProjectDefaults) {
				if (user.process(context, null, newUserDefaults)) {
					project.process(context, user.getResult().getObject(), newProjectDefaults);
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Runs both dry-runs even when the user test fails, so both halves have results to
			 * show; returns true only if both passed. Because test caches, these are the results
			 * of the first call.
			 */
			public final boolean test(final Context context) {
				user.test(context);
				project.test(context);
				
				// Both results are non-null here, because test always fills an empty result.
				if (user.getResult().wasSuccessful() && project.getResult().wasSuccessful()) {
					return true;
				} else {
					return false;
				}
			}
			
			/**
			 * Sets the row as the current property source first, then lets each half add its own
			 * flags.
			 */
			public final void modifyScope(final Scope scope) {
				PropertyProvider.setCurrentGetProperty(scope, asGetProperty());
				user.modifyScope(scope);
				project.modifyScope(scope);
			}
		}
		
		/**
		 * Immutable outcome of a dry-run or a real run, where success means no error message.
		 * Error instances carry empty warnings and no object. Only a real success carries the
		 * created object, which is still null for a skipped space.
		 */
		public static final class Result<T> {
			private final boolean test;
			private final String errorMessage;
			private final List<String> warningMessages;
			private final String confirmationMessage;
			private final T object;
			
			public static final <T> Result<T> createErrorProcessInstance(final String errorMessage) {
				return new Result<>(false, errorMessage, ImmutableList.of(), null, null);
			}
			
			public static final <T> Result<T> createErrorTestInstance(final String errorMessage) {
				return new Result<>(true, errorMessage, ImmutableList.of(), null, null);
			}
			
			public static final <T> Result<T> createSuccessProcessInstance(
					final List<String> warningMessages,
					final String confirmationMessage,
					final T object) {
				return new Result<>(false, null, warningMessages, confirmationMessage, object);
			}
			
			public static final <T> Result<T> createSuccessTestInstance(
					final List<String> warningMessages,
					final String confirmationMessage) {
				return new Result<>(true, null, warningMessages, confirmationMessage, null);
			}
			
			private Result(final boolean test, final String errorMessage, final List<String> warningMessages, final String confirmationMessage, final T object) {
				this.test = test;
				this.errorMessage = errorMessage;
				this.warningMessages = warningMessages;
				this.confirmationMessage = confirmationMessage;
				this.object = object;
			}
			
			public final boolean wasForTesting() {
				return test;
			}
			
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
		 * Group lookup used while records are built; the lookups return null when nothing matches.
		 */
		public static interface GroupFinder {
			public abstract Iterable<? extends Principal> getAll();
			public abstract Principal getById(String id);
			public abstract Principal getByDisplayName(String displayName);
			
			/**
			 * Example: "Editors", if it is not an id, falls through to a display-name match; null
			 * means neither matched.
			 */
			public default Principal getByEither(final String text) {
				final Principal byId = getById(text);
				if (byId != null) {
					return byId;
				} else {
					return getByDisplayName(text);
				}
			}
		}
		
		/**
		 * Immutable list of rows; adding CSV rows yields a new Records rather than changing this
		 * one.
		 */
		public static final class Records implements Iterable<Record> {
			private final ImmutableList<Record> list;
			
			/**
			 * Reads namespaces "1" up to unprocessed_record_count from the request. A missing
			 * count gives 0 and an empty list. Empty records are dropped.
			 */
			private static final Records loadFromRequestData(final Context context, final GroupFinder groups) {
				final RequestData requestData = context.getRequest().getRequestData();
				final ImmutableList.Builder<Record> list = ImmutableList.builder();
				
				final int recordCount = requestData.getIntProperty("unprocessed_record_count", 0);
				
				for (int i = 1; i <= recordCount; i++) {
					final GetProperty recordNs = requestData.getNamespace(String.valueOf(i));
					
					final Record record = Record.fromRequestData(context, recordNs, groups);
					if (!record.isEmpty()) {
						list.add(record);
					}
				}
				
				return new Records(list.build());
			}
			
			public static final Records empty() {
				return new Records(ImmutableList.of());
			}
			
			private Records(final ImmutableList<Record> list) {
				this.list = list;
			}
			
			public final int size() {
				return list.size();
			}
			
			public final boolean isEmpty() {
				return list.isEmpty();
			}
			
			@Override
			public final Iterator<Record> iterator() {
				return list.iterator();
			}
			
			/**
			 * The browser check runs before the upload is read. A missing "csv" file keeps the
			 * current records and returns an error message.
			 */
			public final UpdatedRecords addRecordsFromUploadedCsv(final Context context, final GroupFinder groups) {
				context.getSecurityManager().checkBrowserIdX(context);
				
				final TempFile upload = context.getRequest().getFile("csv");
				if (upload == null) {
					return new UpdatedRecords(this, "No CSV file was uploaded.", null, null);
				}
				
				return addRecordsFromCsv(context, groups, upload, getCsvPreference(context));
			}
			
			private final CsvPreference getCsvPreference(final Context context) {
				// Double quote is the quote character; only the delimiter changes with the
				// request.
				return new CsvPreference.Builder('"', getDelimiter(context), "\r\n").build();
			}
			
			private final char getDelimiter(final Context context) {
				// Accepts either a word or the literal character. Unknown or empty values fall
				// back to a comma.
				final String delimiter = StringUtils.defaultString(context.getRequest().getRequestData().getProperty("csv_delimiter"));
				// Blank input is kept untrimmed so that a lone space or tab still matches its
				// case; trimming it would give "" and so a comma. Example: " ; " trims to ";" and
				// gives a semicolon, while two spaces match nothing and give a comma.
				switch (StringUtils.isBlank(delimiter) ? delimiter : delimiter.trim()) {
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
					
					case "comma":
					case ",":
					default:
						return ',';
				}
			}
			
			/**
			 * Builds a new list of the current records followed by every CSV row in order, empty
			 * rows included. On a read failure the whole upload is discarded and this unchanged
			 * Records is returned with an error, so earlier rows are kept and a partly read file
			 * adds nothing.
			 */
			public final UpdatedRecords addRecordsFromCsv(final Context context, final GroupFinder groups, final FileInfo csvFile, final CsvPreference csvPreference) {
				final ImmutableList.Builder<Record> newRecords = ImmutableList.builder();
				int addedCount = 0;
				try (ColumnMapCsvReader reader = ColumnMapCsvReader.createInstance(csvFile.getReader(StandardCharsets.UTF_8), csvPreference)) {
					newRecords.addAll(list);
					
					while (reader.hasNext()) {
						// Each row is a column map that also serves as a GetProperty, so Record
						// can read its namespaces from the header names.
						final GetProperty namespace = (GetProperty) reader.next();
						
						final Record record = Record.fromCsvData(context, namespace, groups);
						
						newRecords.add(record);
						addedCount++;
					}
				} catch (final MessageException e) {
					Debug.logWarning(Debug.sdk, e, "Failed to read CSV file " + csvFile);
					// A MessageException is reported to the user as a likely mismatch between the
					// row and header column counts.
					return new UpdatedRecords(this, "Unable to read the CSV file. Is it formatted correctly? Every row must have a value for every column in the header row, even if they're blank.", null, null);
				} catch (TractionRuntimeException | IOException e) {
					Debug.logError(e, "Failed to read CSV file " + csvFile);
					return new UpdatedRecords(this, "Unable to read the CSV file.", null, null);
				}
				
				return new UpdatedRecords(
						new Records(newRecords.build()),
						null,
						null,
						"Added " + addedCount + " records.");
			}
			
			/**
			 * The defaults are built once and shared by every record in the batch. Records
			 * processed by an earlier call keep and report their stored outcome.
			 */
			public final BatchProcessResult process(final Context context) {
				context.getSecurityManager().checkBrowserIdX(context);
				
				final AdminServiceUtil.NewUserAccountDefaults newUserDefaults = AdminServiceUtil.NewUserAccountDefaults.createInstance(context);
				final AdminServiceUtil.NewProjectDefaults newProjectDefaults = AdminServiceUtil.NewProjectDefaults.createInstance(context);
				
				int successes = 0;
				int failures = 0;
				for (final Iterator<Record> iter = list.iterator(); iter.hasNext();) {
					final Record record = iter.next();
					if (record.process(context, newUserDefaults, newProjectDefaults)) {
						successes++;
					} else {
						failures++;
					}
				}
				
				return new BatchProcessResult(successes, failures);
			}
		}
		
		/**
		 * Counted per row: a success means the user was created, whatever happened to the space.
		 */
		public static final class BatchProcessResult {
			public final int successes;
			public final int failures;
			
			private BatchProcessResult(final int successes, final int failures) {
				this.successes = successes;
				this.failures = failures;
			}
		}
		
		/**
		 * Outcome of adding CSV rows. On failure, records is the unchanged earlier list and
		 * errorMessage is set; on success, only the confirmation is set.
		 */
		public static final class UpdatedRecords {
			private final Records records;
			private final String errorMessage;
			private final List<String> warningMessages;
			private final String confirmationMessage;
			
			private UpdatedRecords(
					final Records records,
					final String errorMessage,
					final List<String> warningMessages,
					final String confirmationMessage) {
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
		 * The sample path in the journal is fixed. Load failures become a ConfigurationException,
		 * so the caller gets no partial data.
		 */
		private static final FileInfo getSampleCsvFile(final Context context) {
			try {
				return context.getJournal().getFile(
						"/plugins/com.bralatix.batchusercreation/etc/example-users.csv",
						context.createCleanJournalRequest());
			} catch (final AuthenticationException | DocumentLoadFailedException e) {
				Debug.logError(e, "Failed to read sample CSV file.");
				throw new ConfigurationException("Failed to read sample CSV file.");
			}
		}
		
		/**
		 * Built once per request from the server-wide groups plus those of each active space, and
		 * indexed by id and by display name.
		 */
		private static final class SimpleGroupFinder implements GroupFinder {
			private final ImmutableList<Principal> available;		
			private final Map<String, Principal> id2group;
			private final Map<String, Principal> displayName2group;
			
			public static final SimpleGroupFinder createInstance() {
				final ImmutableList<Principal> available = getAvailableGroups();
				
				final Map<String, Principal> id2group = new HashMap<>();
				final Map<String, Principal> displayName2group = new HashMap<>();
				
				// These are plain HashMap puts, so when two groups share an id or a display name,
				// the one added later, from a later space, wins.
				for (final Principal group : available) {
					id2group.put(group.getId(), group);
					displayName2group.put(group.getDisplayName(), group);
				}
				
				return new SimpleGroupFinder(available, id2group, displayName2group);
			}
			
			private static final ImmutableList<Principal> getAvailableGroups() {
				final ImmutableList.Builder<Principal> groups = ImmutableList.builder();
				
				groups.addAll(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getPrincipals());
				
				for (final Project_ project : Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE)) {
					groups.addAll(project.getProjectDataInterpreter().getGroupsProperty().getPrincipals());
				}
				
				return groups.build();
			}
			
			private SimpleGroupFinder(
					final ImmutableList<Principal> available,
					final Map<String, Principal> id2group,
					final Map<String, Principal> displayName2group) {
				this.available = available;
				this.id2group = id2group;
				this.displayName2group = displayName2group;
			}
			
			@Override
			public final Iterable<? extends Principal> getAll() {
				return available;
			}
			
			@Override
			public final Principal getById(final String id) {
				return id2group.get(id);
			}
			
			@Override
			public final Principal getByDisplayName(final String displayName) {
				return displayName2group.get(displayName);
			}
		
		}
	
	private static final String TRIGGER_UPLOAD_CSV = "UploadCSV";
	private static final String TRIGGER_PROCESS = "Process";
	
	/**
	 * Rebuilt from request data on every init, so rows carry over between requests only through
	 * the submitted form.
	 */
	private Records records;
	private Operation lastOperation;
	
	private GroupFinder groups;
	
	/**
	 * Runs per request before process and display. groups must be built before records, because
	 * loading records resolves their group ids.
	 */
	@Override
	public final void init(final Context context) {
		super.init(context);
		
		lastOperation = Operation.NONE;
		records = Records.empty();
		groups = SimpleGroupFinder.createInstance();
		records = Records.loadFromRequestData(context, groups);
	}
	
	public final int getAdminType() {
		return 2;
	}
	
	public final String getDefaultTitle() {
		return "Batch User Creation";
	}
	
	public final String getDefaultIcon() {
		return "/images/modern/icons/ic_addaccount.png";
	}
	
	/**
	 * A null trigger becomes "" and lands in the default branch with an error. "Apply" changes
	 * nothing beyond the reload already done in init, and "Reset" drops every row.
	 */
	public final void process(String trigger) throws IOException, MessageException {
		trigger = StringUtils.defaultString(trigger);
		
		switch (trigger) {
			case "UploadCSV": {
				processCsv();
				break;
			}
			
			case "Process": {
				processUserCreations();
				break;
			}
			
			case "Reset": {
				processReset();
				break;
			}
			
			case "Apply": {
				break;
			}
			
			default: {
				Debug.logError(new ConfigurationException("No such trigger as '" + trigger + "'."), "No action requested?");
				addErrorMessage("No action requested?");
				break;
			}
		}
		
	}

	/**
	 * Compiles the SDL template, builds its scope, fills it through modifyScope and evaluates the
	 * root block straight to out.
	 */
	public void display(final PrintWriter out) throws IOException {
		final SdlFactory sdl = context.getSdlFactory();
		
		final CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
		final Tag disp = template.getRootBlock(sdl);
		final Scope scope = sdl.createScope(template, context, disp);
		
		modifyScope(scope);
		
		disp.eval(scope, out);
	}
	
	/**
	 * Calling isReadyToProcess here may run dry-runs and add license error messages while
	 * rendering. After a processing run, the unprocessed count is 0 and no ready flag is set.
	 */
	@Override
	public final void modifyScope(final Scope scope) {
		super.modifyScope(scope);
		
		scope.setCurrent(Records.class, records);
		
		scope.setVariable("lastOperation", lastOperation.name().toLowerCase());
		scope.putBooleanProperty("smtpAvailable", context.getServer().getSettings().getSmtpSettings().checkAvailableQ());
		
		if (lastOperation == Operation.PROCESS) {
			scope.putIntProperty("unprocessedRecordCount", 0);
		} else {
			scope.setVariable("ready", isReadyToProcess());
			scope.putIntProperty("unprocessedRecordCount", records.size());
		}
	}
	
	public final void displayBody(final SdlFactory sdl, final Scope scope, final PrintWriter out) throws IOException {
	}
	
	/**
	 * Same flow as processCsv, but reads the bundled sample file with standard CSV settings
	 * instead of an upload.
	 */
	private final void processFakeUpload() {
		lastOperation = Operation.UPLOAD;
		final UpdatedRecords updated = records.addRecordsFromCsv(context, groups, getSampleCsvFile(context), CsvPreference.STANDARD_PREFERENCE);
		
		records = updated.getRecords();
		
		addErrorMessage(updated.getErrorMessage());
		addWarningMessages(updated.getWarningMessages());
		addConfirmationMessage(updated.getConfirmationMessage());
	}
	
	/**
	 * Replaces records with the returned list, which is the old one on failure, then forwards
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
	 * lastOperation becomes PROCESS only when the batch actually runs; otherwise it stays NONE
	 * from init.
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
	
	private final void processReset() {
		lastOperation = Operation.NONE;
		records = Records.empty();
	}
	
	/**
	 * Returns false when there are no rows, when any row's dry-run fails, or when the batch would
	 * pass a license limit. Both limits count every row, whether or not it names a space. Example:
	 * 40 active spaces plus 5 rows against a 44-space limit gives 45 > 44, so processing is
	 * refused with a message.
	 */
	private final boolean isReadyToProcess() {
		if (records.isEmpty()) {
			return false;
		}
		
		for (final Record record : records) {
			if (!record.test(context)) {
				return false;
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
}
