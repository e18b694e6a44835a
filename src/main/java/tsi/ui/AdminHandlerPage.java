package tsi.ui;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.settings.SettingType;

import core.traction.Engine;

import java.util.Objects;

public final class AdminHandlerPage extends AdminPage {

    private final HandlerType type;
    private final String pageName;

    /**
     * Uses the bootstrap setting factory while bootstrap is ready, otherwise the server
     * configuration's.
     */
    private static final SettingFactory settingTypes() {
        final BootstrapConfiguration bootstrap = BootstrapConfiguration.getInstanceIfReady();
        if (null == bootstrap) {
            return ServerConfiguration.getInstance().getSettingFactory();
        } else {
            return bootstrap.getSettingFactory();
        }
    }

    public AdminHandlerPage(final Configuration config) {
        super(config);
        // The configuration name must be exactly "<handlerTypeId>_<pageName>", so a page name
        // containing '_' is rejected.
        final String[] names = config.getName().split("_");
        if (names.length != 2) {
            throw new ConfigurationException(
                    "Invalid handler page configuration name " + config.getName() + ".");
        }
        // fromId returns null for an unknown ID, and that is turned into a configuration error
        // here.
        type = HandlerType.fromId(names[0]);
        if (null == type) {
            throw new ConfigurationException(
                    "Unrecognized handler type ID '" + names[0] + "' from " + config + ".");
        }
        pageName = names[1];
    }

    @Override
    public final String getDisplayName() {
        final StringBuilder ret = new StringBuilder();
        ret.append(type.getPageDisplayName(pageName));
        ret.append(" (");
        ret.append(type.getDisplayName());
        ret.append(")");
        return ret.toString();
    }

    @Override
    public final SettingType getMasterSettingType() {
        // The switch covers every handler type, so a new type must be added here and in getUrl.
        return switch (type) {
            case USER_SETUP -> settingTypes().getUserSettingType();
            case PROJECT_SETUP -> settingTypes().getProjectSettingType();
            case SERVER_SETUP -> settingTypes().getServerSettingType();
        };
    }

    /**
     * Gets the URL to display or edit this page.
     *
     * @param context The context, used for current user, URL prefix, etc.
     * @param urlgen The base from which to generate the rest of the URL.
     * @param key The URL key value for this object (e.g. for projects, typically the
     *   admin key value or name).
     * @return The URL
     */
    @Override
    public final String getUrl(final Context context, final TractionUrlGenerator urlgen, final String key) {
        return switch (type) {
            case USER_SETUP -> urlgen.userSettings(
                    Engine.atoms.getUserFromId(key), pageName);
            case PROJECT_SETUP -> urlgen.projectSetup(
                    Engine.atoms.getProjectFromIdOrName(key), pageName);
            case SERVER_SETUP -> urlgen.serverSetup(pageName);
        };
    }

    /**
     * Gets the URL to display or edit an admin object on this page.
     *
     * @param context The context, used for current user, URL prefix, etc.
     * @param urlgen The base from which to generate the rest of the URL.
     * @param parentObjId The container object admin ID, or null for server page (eg. for
     *   project 100 it would be "p100"). The containing atom may not itself be
     *   an admin-level atom (e.g. if the containing object is a review definition
     *   then parentObjId is the project ID).
     * @param parentObjAliasPrefix The container object's parent alias prefix, including a
     *   trailing '.' (eg. for custom field 3 in review definition in project 100
     *   this would be "p100.rd."). May be null.
     * @param obj The AdminObject to link to.
     * @return The URL for the admin object.
     */
    @Override
    public final String getUrlForAdminObject(
        final Context context,
        final TractionUrlGenerator urlgen,
        final String parentObjId,
        final String parentObjAliasPrefix,
        final AdminObject obj)
    {
        final TractionUrlGenerator handlerUrlGen = getCleanHandlerUrlGenerator(context, urlgen, parentObjId);
        return handlerUrlGen.handlerAdminObject(context, parentObjId, type.getId(), pageName, parentObjAliasPrefix, obj.getName());
    }

    /**
     * Gets the URL to display or create an admin object collection on this page.
     *
     * @param context The context, used for current user, URL prefix, etc.
     * @param urlgen The base from which to generate the rest of the URL.
     * @param parentObjId The container object admin ID, or null for server page (eg. for
     *   project 100 it would be "p100"). The containing atom may not itself be
     *   an admin-level atom (e.g. if the containing object is a review definition
     *   then parentObjId is the project ID).
     * @param parentObjAliasPrefix The container object's parent alias prefix, including a
     *   trailing '.' (eg. for custom field 3 in review definition in project 100
     *   this would be "p100.rd."). May be null.
     * @param collection The collection or collection "create" page.
     * @return The URL for the admin object collection.
     */
    @Override
    public final String getUrlForAdminObjectCollection(
        final Context context,
        final TractionUrlGenerator urlgen,
        final String parentObjId,
        final String parentObjAliasPrefix,
        final AdminObjectCollection collection)
    {
        final TractionUrlGenerator handlerUrlGen = getCleanHandlerUrlGenerator(context, urlgen, parentObjId);
        return handlerUrlGen.handlerAdminObjectCollection(
            context,
            parentObjId,
            type.getId(),
            pageName,
            parentObjAliasPrefix,
            collection.getName());
    }

    /**
     * Builds a generator for links to this page that drops current-page state which would
     * otherwise carry over into the link.
     */
    private final TractionUrlGenerator getCleanHandlerUrlGenerator(
        final Context context,
        final TractionUrlGenerator urlgen,
        final String parentObjId)
    {
        // If a URL is being requested for a page within the same handler as the current page URL,
        // then leave off parameters from the current URL.
        final CTractionUrl currUrl = urlgen.getUrl(context);
        TractionUrlGenerator ret = urlgen;
        if (isSameHandlerAndPage(currUrl)) {
            ret = getCleanUrlGenerator(context, ret);
        }

        // If navigating to the user page for the user given in the current URL's userid parameter,
        // then remove the userid parameter from the URL.
        if (type == HandlerType.USER_SETUP && SimpleProperties.loadString(currUrl, "userid", "").equals(parentObjId)) {
            // The URL is copied before the parameter is removed, so the generator passed in keeps
            // its userid.
            final TractionUrl currUrlNoUserId = ret.getUrl(context).copy();
            currUrlNoUserId.removeParameter("userid");
            ret = currUrlNoUserId.getUrlGenerator();
        }

        return ret;
    }

    private final boolean isSameHandlerAndPage(final CTractionUrl url) {
        if (type.getId().equals(url.getHandler()) && pageName.equals(url.getPage())) {
            return true;
        }
        return false;
    }

    /**
     * Provides a short display name identifying the location of this page.
     * This is used to display the top-level context of an admin page or
     * object, such as in search results.
     *
     * @return the display name (non-blank)
     */
    @Override
    public final String getLocationDisplayName()
    {
        return type.getDisplayName() + " > " + type.getPageDisplayName(pageName);
    }

    @Override
    public final String toString()
    {
        return getLocationDisplayName();
    }

    /**
     * Equality uses only handler type and page name, matching hashCode, so pages built from
     * different configurations with the same name are equal.
     */
    @Override
    public final boolean equals(final Object other)
    {
        if (other instanceof AdminHandlerPage)
        {
            final AdminHandlerPage otherPage = (AdminHandlerPage)other;
            if (type.equals(otherPage.type) && pageName.equals(otherPage.pageName))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(type, pageName);
    }

    public final String getHandlerName() {
        return type.getId();
    }

    public final String getPageName() {
        return pageName;
    }
}
