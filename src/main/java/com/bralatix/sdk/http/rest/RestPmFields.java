package com.bralatix.sdk.http.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.ThreadLocalData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared write/read helpers for project-management fields on an entry: dates, users, and
 * workflow status.
 */
public final class RestPmFields {

   /** JSON user-role field -> the persisted user-id property it is stored in. */
   private static final Map<String, String> USER_ROLE_PROPERTIES = Map.of(
         "assigned", "assigned",
         "members", "members",
         "owners", "owners",
         "subscribed", "subscribed"
         );

   /** Stable field order for applying user-role updates. */
   private static final List<String> USER_ROLE_FIELD_ORDER = List.of("assigned", "members", "owners", "subscribed");

   private static final String STANDARD_DATE_CONFIG_NAMESPACE = "standard_date";

   private static final String DATE_PROPERTY_NAME_SUFFIX = "_entry_property_name";

   private static final String ALLDAY_DATE_PROPERTY_NAME_SUFFIX = "_allday_entry_property_name";

   private RestPmFields() {
      // utility class
   }

   /** A parsed date, plus whether the source string carried a time of day. */
   public record ParsedDate(Date date, boolean hasTime) {}

   /**
    * Parses a date element: an ISO-8601 string (date-only, local date-time, or offset date-time) or
    * an epoch-milliseconds number. Returns null for a null/blank element.
    */
   public static final ParsedDate parseDate(String fieldName, JsonElement elm) {
      if (elm == null || elm.isJsonNull()) {
         return null;
      } else if (!elm.isJsonPrimitive()) {
         throw new MessageException("Expected a date string or epoch-milliseconds number for \"" + fieldName + "\".");
      } else if (elm.getAsJsonPrimitive().isNumber()) {
         // Epoch numbers always count as carrying a time, so they never default to all-day.
         return new ParsedDate(new Date(elm.getAsLong()), true);
      }

      String spec = elm.getAsString().trim();
      if (spec.isEmpty()) {
         return null;
      } else if (StringUtils.isNumeric(spec)) {
         return new ParsedDate(new Date(Long.parseLong(spec)), true);
      }

      try {
         // Offset or Z form is tried first because it is the only form that pins an absolute
         // instant; the local and date-only forms below fall back to the request's zone.
         return new ParsedDate(Date.from(OffsetDateTime.parse(spec).toInstant()), true); // ISO-8601 with offset/Z
      } catch (DateTimeParseException ignored) {
         // fall through
      }
      try {
         LocalDateTime ldt = LocalDateTime.parse(spec); // ISO-8601 local date-time
         return new ParsedDate(
               Date.from(ldt.atZone(ThreadLocalData.getZoneId()).toInstant()), true);
      } catch (DateTimeParseException ignored) {
         // fall through
      }
      try {
         // Midnight at the start of the day in the request's zone, marked as having no time so
         // callers treat it as all-day.
         LocalDate ld = LocalDate.parse(spec); // ISO date-only -> all-day
         return new ParsedDate(
               Date.from(ld.atStartOfDay(ThreadLocalData.getZoneId()).toInstant()), false);
      } catch (DateTimeParseException e) {
         throw new MessageException("Could not parse \"" + fieldName + "\" (" + spec
               + "). Use ISO-8601 (2026-07-20, 2026-07-20T17:00:00Z) or epoch milliseconds.", e);
      }
   }

   /**
    * Applies a "dates" JSON object to an open edit: a start and a due date, each with its own
    * all-day flag (a plain date is treated as all-day by default). Returns true if any date was set.
    */
   public static final boolean applyDates(Context context, NewContentEntry edit, JsonObject dates) {
      boolean applied = false;
      // Both dates are always attempted; |= rather than || keeps the due date from being skipped
      // once the start date applied.
      applied |= applyOneDate(edit, dates, "start", Entry.STANDARD_DATE_START, "startAllDay", "clearStart");
      applied |= applyOneDate(edit, dates, "due", Entry.STANDARD_DATE_DUE, "dueAllDay", "clearDue");
      return applied;
   }


   /**
    * Returns the "dates" object of the body, or the body itself if it carries top-level date fields,
    * or null if there are no dates.
    */
   public static final JsonObject getDatesObject(JsonObject body) {
      if (body.has("dates")) {
         JsonElement elm = body.get("dates");
         if (!elm.isJsonObject()) {
            throw new MessageException("Expected an object for \"dates\".");
         }
         return elm.getAsJsonObject();
      }
      // Top-level date fields are accepted only when no "dates" object exists; a "dates" key
      // always takes precedence even if top-level fields are also present.
      for (String name : new String[] {"start", "due", "clearStart", "clearDue"}) {
         if (body.has(name)) {
            return body;
         }
      }
      return null;
   }

   private static final boolean applyOneDate(NewContentEntry edit, JsonObject dates, String fieldName,
         DateType dateType, String allDayFieldName, String clearFieldName) {
      boolean clear = getBoolean(dates, clearFieldName, false);
      boolean present = dates.has(fieldName);
      if (!present && !clear) {
         return false;
      }

      // Clear wins over a supplied value: when the clear flag is true the date field is ignored
      // and a null date is written.
      ParsedDate parsed = clear ? null : RestPmFields.parseDate(fieldName, dates.get(fieldName));
      Date date = parsed == null ? null : parsed.date();
      // With no parsed date (cleared or null), all-day defaults to true; a date-only string also
      // counts as all-day, while epoch numbers and strings with a time do not.
      boolean allDay = parsed == null ? true : !parsed.hasTime(); // a plain date (no time) is an all-day date

      // An explicit all-day flag overrides what the date string implied, so "2026-07-20" with
      // startAllDay false is stored as a timed date at local midnight.
      JsonElement allDayElm = dates.get(allDayFieldName);
      if (allDayElm != null && !allDayElm.isJsonNull()) {
         allDay = allDayElm.getAsBoolean();
      }

      try {
         // A null date is passed through here, so clearing and setting share one call; an entry
         // class that cannot hold this date type reports it as UnsupportedOperationException.
         edit.getEntryClass().setCustomStandardDate(edit, SimplestUTCDisplayDate.createInstance(dateType, date, allDay));
         return true;
      } catch (UnsupportedOperationException e) {
         throw new MessageException("Entries of class " + edit.getEntryClass().getName() + " do not support a \""
               + fieldName + "\" date.", e);
      }
   }

   /**
    * Applies user-role fields to an open edit. Each of assigned/members/owners/subscribed may be:
    * a list (REPLACES the whole role), an object {@code {add:[..], remove:[..]}} (updates the
    * current set), or {@code null} (clears the role). Users are resolved by id or name. Returns
    * true if any user role was set.
    */
   public static final boolean applyUserRoles(Context context, NewContentEntry edit, JsonObject body) {
      boolean applied = false;
      GetPutProperty props = edit.getProperties();

      // Roles are processed in a fixed list order rather than the JSON's key order, so results do
      // not depend on how the client ordered its fields.
      for (String fieldName : USER_ROLE_FIELD_ORDER) {
         if (!body.has(fieldName)) {
            continue;
         }

         String propertyName = USER_ROLE_PROPERTIES.get(fieldName);
         JsonElement elm = body.get(fieldName);
         if (elm.isJsonNull()) {
            props.removeProperty(propertyName);
            applied = true;
         } else if (elm.isJsonObject()) {
            JsonObject diff = elm.getAsJsonObject();
            // Starts from the stored id list so an add/remove object edits the current role
            // instead of replacing it.
            LinkedHashSet<String> ids = splitIdList(props.getProperty(propertyName));
            for (User user : resolveUsers(context, fieldName, RestWriteUtil.getStringList(diff, "add"))) {
               ids.add(String.valueOf(user.getId()));
            }
            // Removals run after additions, so a user in both "add" and "remove" ends up absent.
            for (User user : resolveUsers(context, fieldName, RestWriteUtil.getStringList(diff, "remove"))) {
               ids.remove(String.valueOf(user.getId()));
            }
            // An empty result removes the property rather than storing an empty string.
            putIdList(props, propertyName, ids);
            applied = true;
         } else {
            // a list replaces the whole role
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // Any non-object, non-null value is read as a string list and replaces the role
            // entirely; an empty list clears it.
            for (User user : resolveUsers(context, fieldName, RestWriteUtil.getStringList(body, fieldName))) {
               ids.add(String.valueOf(user.getId()));
            }
            putIdList(props, propertyName, ids);
            applied = true;
         }
      }

      return applied;
   }

   /** Resolves user specs (id or name) to valid {@link User}s; throws for an unknown user. */
   public static final List<User> resolveUsers(Context context, String fieldName, List<String> specs) {
      List<User> ret = new ArrayList<>(specs.size());
      for (String spec : specs) {
         // Blank specs are skipped silently, while any non-blank spec that resolves to no valid
         // user fails the whole request.
         if (StringUtils.isBlank(spec)) {
            continue;
         }
         User user = context.getSdkFactory().createUserFromIdOrName(spec.trim());
         if (user == null || !user.isValid()) {
            throw new MessageException("Unknown user \"" + spec + "\" for \"" + fieldName + "\".");
         }
         ret.add(user);
      }
      return ret;
   }

   private static final LinkedHashSet<String> splitIdList(String commaSeparatedIds) {
      LinkedHashSet<String> ret = new LinkedHashSet<>();
      if (StringUtils.isNotBlank(commaSeparatedIds)) {
         // Blank pieces from ",," or a trailing comma are dropped, and the LinkedHashSet keeps
         // first-seen order while removing duplicate ids.
         for (String id : commaSeparatedIds.split(",")) {
            if (StringUtils.isNotBlank(id)) {
               ret.add(id.trim());
            }
         }
      }
      return ret;
   }

   private static final void putIdList(GetPutProperty props, String propertyName, Set<String> ids) {
      if (ids.isEmpty()) {
         props.removeProperty(propertyName);
      } else {
         props.putProperty(propertyName, String.join(",", ids));
      }
   }

   /** Resolves an action by todo/done, unique id, or name; throws if none. */
   public static final CustomLabelAction resolveLabelAction(Context context, String actionSpec) {
      if (StringUtils.isBlank(actionSpec)) {
         throw new MessageException("A status \"action\" is required (e.g. \"todo\" or \"done\").");
      }

      CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);

      CustomLabelAction action = switch (actionSpec.trim().toLowerCase()) {
         case "todo", "to do" -> actions.getTodoAction();
         case "done" -> actions.getDoneAction();
         default -> null;
      };

      if (action == null) {
         action = actions.findCustomLabelAction(actionSpec);
      }
      if (action == null) {
         action = actions.findCustomLabelActionByName(actionSpec);
      }
      if (action == null) {
         throw new MessageException("Unrecognized status action \"" + actionSpec
               + "\". GET /traction/rest/entry/{id}/actions lists the available actions.");
      }

      return action;
   }


   /**
    * Resolves the action before loading the entry, so an unknown action fails without a journal
    * read; returns the applied action's id and name.
    */
   public static final Map<String, Object> applyStatus(Context context, TractionId id, String actionSpec)
         throws AuthenticationException, JournalException, SubmitException, CustomLabelActionExecuteException {
      CustomLabelAction action = resolveLabelAction(context, actionSpec);
      // The item part of the id is dropped so the action runs on the entry itself, applied through
      // its title item.
      Entry entry = context.getJournal().getEntry(id.removeItem(), context.createCleanJournalRequest());
      action.execute(entry, entry.getTitleItem());

      Map<String, Object> ret = new LinkedHashMap<>();
      ret.put("action", action.getUniqueId());
      ret.put("name", action.getName());
      ret.put("applied", true);
      return ret;
   }


   /**
    * The PM-relevant "Properties" view of an entry: its configured dates, completed date, user
    * roles, current status, and the remaining key-value properties.
    *
    * <p>Configured date and user-role properties are consumed into dedicated output fields, while
    * the other properties are presented as a separate map.</p>
    *
    * @param raw if true, the entry's raw underlying key-value property map is included as well.
    */
   public static final Map<String, Object> buildPropertiesView(Context context, Entry entry, boolean raw) {
      EntryClass entryClass = entry.getEntryClass();
      Map<String, Object> ret = new LinkedHashMap<>();

      ret.put("tractionId", entry.getTractionId().toString());
      ret.put("fqid", entry.getTractionId().getFqid());
      ret.put("entryClass", entryClass.getName());
      ret.put("baseVersion", Long.toString(entry.getVersionId().getFqid()));

      // dates: the entry class's configured (property-backed) dates
      Set<String> consumedPropertyNames = new LinkedHashSet<>();
      Map<String, Object> dates = new LinkedHashMap<>();
      Configuration dateConfig = entryClass.getConfiguration().getNamespace(STANDARD_DATE_CONFIG_NAMESPACE);
      for (String configPropName : dateConfig.getPropertyNames()) {
         // Only "<name>_entry_property_name" keys name a date; the all-day key also ends with the
         // shorter suffix, so it is excluded explicitly or it would be read as a date named
         // "<name>_allday".
         if (!configPropName.endsWith(DATE_PROPERTY_NAME_SUFFIX) || configPropName.endsWith(ALLDAY_DATE_PROPERTY_NAME_SUFFIX)) {
            continue;
         }

         // Strips the suffix to get the date name, e.g. "start_entry_property_name" gives "start",
         // whose all-day key is then "start_allday_entry_property_name".
         String dateName = configPropName.substring(0, configPropName.length() - DATE_PROPERTY_NAME_SUFFIX.length());
         String entryPropertyName = dateConfig.getProperty(configPropName);
         String allDayPropertyName = dateConfig.getProperty(dateName + ALLDAY_DATE_PROPERTY_NAME_SUFFIX);
         // The entry property and its all-day companion are recorded so they are left out of the
         // remaining "properties" map.
         consumedPropertyNames.add(entryPropertyName);
         if (allDayPropertyName != null) {
            consumedPropertyNames.add(allDayPropertyName);
         }

         DateType dateType = Entry.getDateType(entry, dateName);
         UTCDisplayDate value = dateType == null ? null : entry.getStandardDate(dateType);
         Map<String, Object> dateOut = new LinkedHashMap<>();
         // A date with no value still gets an entry holding only its backing property name.
         if (value != null && value.getDate() != null) {
            dateOut.put("iso", DateTimeFormatter.ISO_INSTANT.format(value.getDate().toInstant()));
            dateOut.put("epochMillis", value.getDate().getTime());
            dateOut.put("allDay", value.isAllDay());
         }
         dateOut.put("prop", entryPropertyName);
         dates.put(dateName, dateOut);
      }
      ret.put("dates", dates);

      Date completed = entry.getDateCompleted();
      if (completed != null) {
         ret.put("completed", DateTimeFormatter.ISO_INSTANT.format(completed.toInstant()));
      }

      Map<String, Object> users = new LinkedHashMap<>();
      putUserRole(users, "assigned", entryClass.getUsersAssigned(entry));
      // "invited" is reported but has no backing property in the role map, so its property, if
      // any, is not removed from "properties".
      putUserRole(users, "invited", entryClass.getUsersInvited(entry));
      putUserRole(users, "members", entryClass.getUsersMembers(entry));
      putUserRole(users, "owners", entryClass.getUsersOwners(entry));
      putUserRole(users, "subscribed", entryClass.getUsersSubscribed(entry));
      ret.put("users", users);
      // Role property names are consumed even when a role has no users, so those keys never appear
      // under "properties".
      consumedPropertyNames.addAll(USER_ROLE_PROPERTIES.values());

      ret.put("status", CompletionStatus.getLabeledStatus(entry).name().toLowerCase());

      // remaining properties: the entry's full property map minus the fields consumed above
      Map<String, String> allProperties = entry.getProperties().getAllProperties();
      Map<String, String> remaining = new LinkedHashMap<>();
      for (Map.Entry<String, String> property : allProperties.entrySet()) {
         if (!consumedPropertyNames.contains(property.getKey())) {
            remaining.put(property.getKey(), property.getValue());
         }
      }
      ret.put("properties", remaining);

      // The raw map is the unfiltered property map, including the consumed date and role
      // properties.
      if (raw) {
         ret.put("raw", allProperties);
      }
      return ret;
   }

   private static final void putUserRole(Map<String, Object> users, String fieldName, Set<User> roleUsers) {
      // Empty or null roles are omitted from the output instead of being written as empty lists.
      if (roleUsers == null || roleUsers.isEmpty()) {
         return;
      }

      List<Map<String, Object>> out = new ArrayList<>(roleUsers.size());
      for (User user : roleUsers) {
         Map<String, Object> u = new LinkedHashMap<>();
         u.put("id", user.getId());
         u.put("name", user.getName());
         out.add(u);
      }
      users.put(fieldName, out);
   }


   /** The journal's available status actions (what a client may pass as "action"). */
   public static final List<Map<String, Object>> buildActionsList(Context context) {
      CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);
      CustomLabelAction todo = actions.getTodoAction();
      CustomLabelAction done = actions.getDoneAction();
      String todoId = todo == null ? null : todo.getUniqueId();
      String doneId = done == null ? null : done.getUniqueId();

      List<Map<String, Object>> ret = new ArrayList<>();
      for (CustomLabelAction action : actions.getCustomLabelActions()) {
         Map<String, Object> out = new LinkedHashMap<>();
         out.put("uniqueId", action.getUniqueId());
         out.put("name", action.getName());
         out.put("requiresConfirmation", action.requiresConfirmation());
         if (action.getUniqueId() != null) {
            if (action.getUniqueId().equals(todoId)) {
               out.put("todo", true);
            }
            if (action.getUniqueId().equals(doneId)) {
               out.put("done", true);
            }
         }
         Icon icon = action.getIcon();
         if (icon != null && icon.isValid()) {
            out.put("icon", icon.getImageURL(context.getUrl().getUrlGenerator()));
         }
         ret.add(out);
      }
      return ret;
   }

   /** Reads a boolean flag; returns the default when absent or null. */
   public static final boolean getBoolean(JsonObject body, String name, boolean defaultValue) {
      JsonElement elm = body.get(name);
      if (elm == null || elm.isJsonNull()) {
         return defaultValue;
      }
      // A non-boolean value is handed to Gson's getAsBoolean as is, with no extra checking here.
      return elm.getAsBoolean();
   }

}
