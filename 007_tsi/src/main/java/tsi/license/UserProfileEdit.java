/*
 * Extends user settings editing with profile validation. notifyApplyChanges applies the submitted
 * values and then checks them. On success it redirects to the article named by the
 * "tsi_license_welcome" server setting and ends the view by throwing ViewCompleteException.
 * Otherwise modifyScope publishes the collected messages. Errors live in two places: an HTML
 * string for general messages and a map from setting name to message. Success needs both to be
 * empty and the finished flag to be set.
 */
package tsi.license;

import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.util.HashMap;

import tsi.sdk.settings.containers.UserSettings;

public class UserProfileEdit extends UserSettings {

    /**
     * An empty string means no general error. Once set, it begins with the bold localized heading.
     */
    protected String errors = "";
    /**
     * A later error for the same setting replaces the earlier one, since put overwrites.
     */
    protected HashMap<String, String> settingname2error = new HashMap<>();

    protected boolean finished = false;
    protected boolean tested = false;

    /**
     * Stays false until notifyApplyChanges has run, whatever the error state.
     */
    protected final boolean success() {
        return finished && noErrors();
    }

    protected final boolean noErrors() {
        return errors.equals("") && settingname2error.isEmpty();
    }

    @Override
    public void notifyApplyChanges(GetProperty values) {
        // finished is set before applying and validating, so success() reflects only this
        // submission's checks.
        finished = true;
        super.notifyApplyChanges(values);
        testProfileCompleteness(values);

        // redirect if successfully updated.
        if (success()) {
            String welcomeArticle = context.getServer().getSettings().getProperty("tsi_license_welcome");
            TractionResponse res = context.getResponse();
            try {
                // A failed redirect is ignored, and ViewCompleteException is still thrown below.
                res.sendRedirect("/rs/" + welcomeArticle);
            } catch (IOException e) {
            }
            throw new ViewCompleteException();
        }
    }

    /**
     * A setting-specific error goes into the map, and only the heading goes into errors, with no
     * message text. A general error is appended after a <br>. For example, general errors "a" then
     * "b" give "<b>H</b><br>a<br>b", where H is the heading.
     */
    protected void addError(String errorMessage, String settingName) {
        if (settingName != null) {
            settingname2error.put(settingName, errorMessage);

            if (errors.equals("")) {
                errors = "<b>" + i18n.msg("@license", "license_editprofile_java_error_message") + "</b>";
            }
        } else {

            if (errors.equals("")) {
                errors = "<b>" + i18n.msg("@license", "license_editprofile_java_error_message") + "</b><br>";
            } else {
                errors += "<br>";
            }

            errors += errorMessage;
        }
    }

    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        // Before any submission has been tested, the heading is still shown.
        if (!tested && noErrors() && !finished) {
            errors = "<b>" + i18n.msg("@license", "license_editprofile_java_error_message") + "</b>";
        }
        if (!"".equals(errors)) {
            scope.setVariable("errors", errors);
        }
        scope.setVariable("settingerrors", settingname2error);
        scope.setVariable("success", success());
        // Once this runs on a non-successful render, the map is non-empty, so later noErrors()
        // calls on this instance return false.
        if (!success() && !settingname2error.containsKey("password")) {
            settingname2error.put("password", "");
        }
    }

    protected void testProfileCompleteness(GetProperty values) {
        tested = true; // must run this test before we can know if there are no errors or success.
        // verify that all settings were defined:
        // ** treat each value separately
        for (Setting setting : this.getSettings()) {
            String settingName = setting.getName();
            // A missing value loads as null, which the blank checks below treat like an empty
            // string.
            String val = SimpleProperties.loadString(values, settingName, null);
            // A required setting that is blank gets one error, and continue skips the email and
            // organization checks for it.
            if (SimpleProperties.loadBoolean(setting.getConfiguration(), "required", false)
                    && (val == null || val.trim().equals(""))) {
                addError(i18n.core("newprofile_error_message_blank_field", new String[]{setting.getDisplayName()}), settingName);
                continue;
            }
            // The email setting is only checked for availability, and continue skips the
            // organization check.
            if (UserPreferences.USER_ATTR_PREFERRED_EMAIL.equals(settingName)) {
                if (!UserLookup.emailAddressIsAvailable(val)) {
                    addError(i18n.core("newprofile_error_message_emails_already_in_use"), settingName);
                }
                continue;
            }
            // The org type defaults to "business" when absent, so job title and organization name
            // are required unless the type is "home".
            if (("profile_jobtitle".equals(settingName) || "profile_org_name".equals(settingName))
                    && !"home".equals(SimpleProperties.loadString(values, "profile_org_type", "business"))) {
                // Run this if the jobtitle or org_name are empty
                if (val == null || val.trim().equals("")) {
                    addError(i18n.core("newprofile_error_message_org_type_not_home_blank_field", new String[]{setting.getDisplayName()}), settingName);
                }
            }
          }
    }
}
