/*
 * Serves the GWT customize requests for color stylesheets: listing options, reading, saving,
 * deleting and renaming published and draft stylesheets through a FileTemplateManager rooted at
 * COLOR_STYLESHEETS_PATH. Each request path builds its manager with createManager(Context), so the
 * edit-stylesheet permission is checked before any file is touched. Lookups try the published file
 * first and fall back to the draft file. Responses come from buildResponse, which pairs the
 * selected data with the full option list from findOptions and falls back to "blue" when nothing
 * is selected.
 */
package com.bralatix.gwt.view.server;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.view.client.customize.CustomizeData;
import com.bralatix.gwt.view.client.customize.CustomizeOption;
import com.bralatix.gwt.view.client.customize.CustomizeResponse;
import com.bralatix.gwt.view.client.customize.CustomizeService;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.config.FileTemplateManager;

public class CustomizeServiceImpl extends TractionServiceServlet implements CustomizeService
{
    private static final long serialVersionUID = -51244274311127622L;

    public final static String     COLOR_STYLESHEETS_PATH = "html/css/proteus/colors";

    /**
     * The proj entries are stored through SimpleProperties only when proj is non-null. curskin is
     * put even when skin is null, so that key is always present in the returned map, possibly with
     * a null value.
     */
    private final static Map<String, String> getExtraUrlParametersForSkinSettingsInit(final String proj, final String skin)
    {
        // url parameters that replace the request's own when initializing the skin settings
        final HashMap<String, String> substituteExtraUrlParams = new HashMap<String, String>();

        final GetPutProperty props = SimpleProperties.asGetPutProperty(substituteExtraUrlParams);
        if (proj != null)
        {
            SimpleProperties.saveBoolean(props, "projectsettings", true);
            SimpleProperties.saveString(props, "proj", proj);
        }

        substituteExtraUrlParams.put("curskin", skin);

        return substituteExtraUrlParams;
    }

    /**
     * An AuthenticationException from the check is rethrown as the unchecked
     * TractionRuntimeException, so a caller without permission gets no manager.
     */
    private final static FileTemplateManager createManager(final Context context)
    {
        // make sure the user is allowed to edit stylesheets
        try
        {
            context.getSecurityManager().checkPermissionX(Permission.EDIT_STYLESHEET);
        }
        catch (final AuthenticationException e)
        {
            throw new TractionRuntimeException(e);
        }
        return createManager();
    }

    /**
     * Unlike the overload above, this public variant performs no permission check.
     */
    public final static FileTemplateManager createManager()
    {
        return FileTemplateManager.createInstance("proteus", COLOR_STYLESHEETS_PATH);
    }

    @Override
    public CustomizeResponse getOptions(final String newSelection) throws GwtTractionException
    {
        return buildResponse(newSelection);
    }

    /**
     * Lists the options of all stylesheets, adding the given option if it is not among them.
     */
    private ArrayList<CustomizeOption> findOptions(final CustomizeData add) throws GwtTractionException
    {
        final Context context = getContext();
        final ArrayList<CustomizeOption> ret = new ArrayList<CustomizeOption>();
        // With no option to add, addValue is null and equals(null) is false for every file, so
        // foundOption stays false. The add != null guard below then keeps anything from being
        // appended.
        final String addValue = add != null ? add.option.getValue() : null;
        boolean foundOption = false;
        final FileTemplateManager manager = createManager(context);
        final List<ConfiguredElement> files = manager.getFiles();
        for (final ConfiguredElement file : files)
        {
            if (file.getName().equals(addValue))
                foundOption = true;

            ret.add(getOption(context, manager, file));
        }
        // The requested option goes at the end of the list when getFiles does not report it, so
        // the current selection, such as a draft, still appears.
        if (!foundOption && add != null)
            ret.add(add.option);

        return ret;
    }

    private CustomizeOption getOption(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        final String name = file.getName();
        // Editable files get type 2 and the rest get 1; getDraftOption below always uses 3.
        final int type = file.isEditable() ? 2 : 1;
        return new CustomizeOption(file.getDisplayName(), name, manager.getCssUrl(context, name), type);
    }

    private CustomizeOption getDraftOption(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        final String name = file.getName();
        final String displayName = file.getDisplayName();
        return new CustomizeOption(displayName, name, manager.getDraftCssUrl(context, name), 3);
    }

    @Override
    public CustomizeData getData(final String name) throws GwtTractionException
    {
        final Context context = getContext();
        final FileTemplateManager manager = createManager(context);
        // The published file wins. A draft with the same name is reached only when no published
        // file exists.
        final ConfiguredElement file = manager.getFile(name);
        if (file != null)
        {
            return getData(context, manager, file);
        }
        else
        {
            try
            {
                final ConfiguredElement draftFile = manager.getDraftFile(context, name);
                // getDraftFile may yield null, in which case getDraftData returns null and so does
                // this method. buildResponse then substitutes "blue".
                return getDraftData(context, manager, draftFile);
            }
            catch (final IOException e)
            {
                Debug.logError(e, "Failed to retrieve draft file");
                throw new GwtTractionException(e.getMessage());
            }
        }
    }

    private CustomizeData getData(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        if (file == null)
            return null;
        final CustomizeOption option = getOption(context, manager, file);
        // The settings are copied into a new HashMap, so changes to the returned data, such as
        // renameOption's put, do not touch the element's own map until it is saved.
        return new CustomizeData(new HashMap<String, String>(file.getSettingValues()), option);
    }

    private CustomizeData getDraftData(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        if (file == null)
            return null;
        final CustomizeOption option = getDraftOption(context, manager, file);
        return new CustomizeData(new HashMap<String, String>(file.getSettingValues()), option);
    }

    @Override
    public CustomizeResponse setData(final String displayName, final CustomizeData data, final String proj, final String skin, final boolean isDraft)
            throws GwtTractionException
    {
        return setData(displayName, data, proj, skin, isDraft, true);
    }

    /**
     * saveSettings is true from the public setData and false from renameOption, so a rename
     * neither initializes nor submits skin settings.
     */
    private CustomizeResponse setData(final String displayName, final CustomizeData data, final String proj, final String skin, final boolean isDraft, final boolean saveSettings)
            throws GwtTractionException
    {
        // When saving settings, the context is built from the substituted URL parameters, so the
        // settings are initialized for the given project and skin.
        final Context context = saveSettings ? getContext(null, getExtraUrlParametersForSkinSettingsInit(proj, skin)) :
                                               getContext();

        if (isDraft)
        {
            final FileTemplateManager manager = createManager(context);
            // Drafts are saved without touching the skin settings in either mode.
            final ConfiguredElement file = manager.setDraftData(context, displayName, data.data);
            final CustomizeData ret = getDraftData(context, manager, file);
            return buildResponse(ret);
        }
        else
        {
            // The settings are initialized before the stylesheet is saved and submitted after it,
            // because the submitted color must be the value of the option that was just saved.
            if (saveSettings)
                initSettings(ImmutableSet.of("skin"), ImmutableMap.of());

            final FileTemplateManager manager = createManager(context);
            final ConfiguredElement file = manager.setData(context, displayName, data.data);
            final CustomizeData ret = getData(context, manager, file);
            if (saveSettings)
            {
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("color", ret.option.getValue());
                submitSettings("skin", map);
            }

            return buildResponse(ret);
        }
    }

    @Override
    public CustomizeResponse deleteOption(final String name, final String newSelection) throws GwtTractionException
    {
        final Context context = getContext();
        final FileTemplateManager manager = createManager(context);
        // The draft is tried first. The published file is deleted only when no draft was deleted,
        // so a name with both needs two calls to remove both.
        boolean deleted = manager.deleteDraftFile(context, name);
        if (deleted)
        {
            Debug.logInfo(Debug.gwt, "Successfully deleted draft customized stylesheet " + name);
        }
        else
        {
            deleted = manager.deleteFile(context, name);
            if (deleted)
                Debug.logInfo("Successfully deleted draft customized stylesheet " + name);
        }
        // The response is rebuilt around newSelection, since the deleted name may no longer
        // resolve.
        return getOptions(newSelection);
    }

    /**
     * Replaces the display name of the option and leaves its value alone.
     */
    @Override
    public CustomizeResponse renameOption(final String name, final String displayName) throws GwtTractionException
    {
        final Context context = getContext();
        // checks the permission to edit stylesheets
        createManager(context);
        final CustomizeData data = getData(name);
        if (data == null)
            throw new GwtTractionException("Stylesheet not found: " + name);
        // getRealName supplies the old display name, which setData uses to locate the stylesheet.
        // The option's value stays the same, and only display_name changes in the data.
        final String oldDisplayName = data.option.getRealName();
        data.data.put("display_name", displayName);
        // Passing isDraft from the option keeps a draft stylesheet a draft after renaming.
        setData(oldDisplayName, data, null, null, data.option.isDraft(), false);
        // The data is read again so that the response reflects the stored state rather than the
        // edited copy.
        final CustomizeData ret = getData(name);
        return buildResponse(ret);
    }

    private CustomizeResponse buildResponse(final String selection) throws GwtTractionException
    {
        final CustomizeData data = getData(selection);
        return buildResponse(data);
    }

    private CustomizeResponse buildResponse(CustomizeData selection) throws GwtTractionException
    {
        // If "blue" is also missing, selection stays null and findOptions lists only the stored
        // files.
        if (selection == null)
            selection = getData("blue"); // default color scheme

        return new CustomizeResponse(findOptions(selection), selection);
    }

}
