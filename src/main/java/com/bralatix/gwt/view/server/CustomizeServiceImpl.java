/*
 * GWT RPC service that lists, reads, saves, drafts, renames and deletes color stylesheets kept by
 * a FileTemplateManager under COLOR_STYLESHEETS_PATH. Each RPC method reaches the manager through
 * createManager(Context), which checks the edit-stylesheet permission first. Saved and draft
 * stylesheets are read from separate lookups: saved ones become options through getOption and
 * drafts through getDraftOption. Every response pairs the full option list from findOptions with
 * one selected CustomizeData, and the selection falls back to "blue" when it cannot be found.
 * Saving with SAVE_AND_APPLY also initializes and submits the skin settings so the saved
 * stylesheet becomes the skin color.
 */
package com.bralatix.gwt.view.server;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.view.client.customize.CustomizeData;
import com.bralatix.gwt.view.client.customize.CustomizeOption;
import com.bralatix.gwt.view.client.customize.CustomizeResponse;
import com.bralatix.gwt.view.client.customize.CustomizeService;
import com.bralatix.gwt.view.client.customize.SaveMode;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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
import java.util.Objects;

import tsi.config.FileTemplateManager;

public final class CustomizeServiceImpl extends TractionServiceServlet implements CustomizeService
{
    private static final long serialVersionUID = -51244274311127622L;

    public static final String COLOR_STYLESHEETS_PATH = "html/css/proteus/colors";

    /**
     * Returns extra url parameters necessary to initialize the skin settings.
     *
     * @param proj project to use to determine skin settings. If null, no project settings are requested.
     * @param skin the currently selected skin.
     * @return extra url parameters necessary to initialize the skin settings
     */
    private static final Map<String, String> getExtraUrlParametersForSkinSettingsInit(final String proj, final String skin)
    {
        final HashMap<String, String> params;

        params = new HashMap<String, String>();

        final GetPutProperty props = SimpleProperties.asGetPutProperty(params);

        // The project entries are saved only for a non-null project, while "curskin" is put in
        // every case, even when skin is null.
        if (proj != null) {
            SimpleProperties.saveBoolean(props, "projectsettings",  true);
            SimpleProperties.saveString(props,  "proj",             proj);
        }

        params.put("curskin", skin);

        return params;
    }

    private static final FileTemplateManager createManager(final Context context)
    {
        try
        {
            // An AuthenticationException is rethrown unchecked as a TractionRuntimeException, so
            // RPC methods that declare only GwtTractionException still stop on a denied
            // permission.
            context.getSecurityManager().checkPermissionX(Permission.EDIT_STYLESHEET);
        }
        catch (final AuthenticationException e)
        {
            throw new TractionRuntimeException(e);
        }

        return createManager();
    }

    public static final FileTemplateManager createManager()
    {
        // Unlike the overload above, this one does no permission check.
        return FileTemplateManager.createInstance("proteus", COLOR_STYLESHEETS_PATH);
    }

    public CustomizeServiceImpl(Configuration config) {
        super(config);
    }

    @Override
    public CustomizeResponse getOptions(String newSelection) throws GwtTractionException
    {
        return buildResponse(newSelection);
    }

    private ArrayList<CustomizeOption> findOptions(CustomizeData add) throws GwtTractionException
    {
        final Context context = this.getContext();
        ArrayList<CustomizeOption> ret = new ArrayList<CustomizeOption>();
        // this is the new option, if it's not in the list -> add it
        String addValue = add != null ? add.option.getValue() : null;
        boolean foundOption = false;

        final FileTemplateManager manager = createManager(context);
        final List<ConfiguredElement> files = manager.getFiles();

        // Every saved file becomes an option in manager order. For example, files "blue" and
        // "green" with an added value "mine" give blue, green, mine; with an added value "green"
        // they give just blue, green.
        for(final ConfiguredElement file : files)
        {
            if(file.getName().equals(addValue)) {
                foundOption = true;
            }
            ret.add(getOption(context, manager, file));
        }
        // The added option goes at the end, only when no saved file has its value.
        if (!foundOption && add != null) {
            ret.add(add.option);
        }

        return ret;
    }

    private CustomizeOption getOption(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        final String   name         = file.getName();
        // Editable files get type 2 and the rest type 1; getDraftOption always uses 3 for drafts.
        final int      type         = file.isEditable() ? 2 : 1;

        return new CustomizeOption(file.getDisplayName(), name, manager.getCssUrl(context, name), type);
    }

    private CustomizeOption getDraftOption(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        final String   name         = file.getName();
        final String   displayName  = file.getDisplayName();

        return new CustomizeOption(displayName, name, manager.getDraftCssUrl(context, name), 3);
    }

    @Override
    public CustomizeData getData(String name) throws GwtTractionException
    {
        final Context context = this.getContext();

        final FileTemplateManager manager = createManager(context);

        // Saved files are looked up first; the draft lookup runs only when no saved file has this
        // name.
        final ConfiguredElement file = manager.getFile(name);

        if (file != null) {
            return getData(context, manager, file);
        }

        // it may be a draft file
        try
        {
            final ConfiguredElement draftFile = manager.getDraftFile(context, name);

            // A missing draft gives null here, which buildResponse turns into the "blue" fallback.
            return getDraftData(context, manager, draftFile);
        }
        catch (final IOException e)
        {
            Debug.logError(e, "Failed to retrieve draft file");

            // The IOException is logged with its stack, and only its message is passed to the
            // client in the RPC exception.
            throw new GwtTractionException(e.getMessage());
        }
    }

    /**
     *
     * @param mode how to save; SaveMode.SAVE_AND_APPLY also applies the result as the skin color
     * @param proj used only with SaveMode.SAVE_AND_APPLY
     * @param skin used only with SaveMode.SAVE_AND_APPLY
     *
     */
    @Override
    public final CustomizeResponse setData(final String displayName, final CustomizeData data, final String proj, final String skin, final SaveMode mode) throws GwtTractionException
    {
        Objects.requireNonNull(mode, "save mode");

        final Context context;

        // SAVE_AND_APPLY needs a context that carries the project and skin URL parameters, so the
        // skin settings below apply to that project and skin.
        if (SaveMode.SAVE_AND_APPLY == mode) {
            context = this.getContext(null, getExtraUrlParametersForSkinSettingsInit(proj, skin));
        } else {
            context = this.getContext();
        }

        // Drafts return early: they are stored through setDraftData, come back as draft options,
        // and never touch the skin settings.
        if (SaveMode.DRAFT == mode) {
            final FileTemplateManager manager = createManager(context);
            final ConfiguredElement draft = manager.setDraftData(context, displayName, data.data);
            final CustomizeData ret = getDraftData(context, manager, draft);
            return buildResponse(ret);
        }

        final boolean apply = SaveMode.SAVE_AND_APPLY == mode;

        if (apply) {
            // so the skin settings can be submitted below
            this.initSettings(ImmutableSet.of("skin"), ImmutableMap.of());
        }

        final FileTemplateManager manager = createManager(context);

        final ConfiguredElement file = manager.setData(context, displayName, data.data);
        final CustomizeData ret = getData(context, manager, file);

        // The saved file's name, taken from its option value, is submitted as the skin's "color"
        // setting.
        if (apply) {
            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("color", ret.option.getValue());
            submitSettings("skin", map);
        }

        return buildResponse(ret);
    }

    @Override
    public CustomizeResponse deleteOption(String name, String newSelection) throws GwtTractionException
    {
        final Context context = this.getContext();

        final FileTemplateManager manager = createManager(context);

        // first try the draft
        boolean deleted = manager.deleteDraftFile(context, name);

        if (deleted) {
            Debug.logInfo(Debug.gwt, "Successfully deleted draft customized stylesheet " + name);
        } else {
            // otherwise delete the saved file
            deleted = manager.deleteFile(context, name);

            if (deleted) {
                Debug.logInfo("Successfully deleted draft customized stylesheet " + name);
            }
        }

        // The response is rebuilt from newSelection whatever the delete outcome, so a failed
        // delete still returns the current list.
        return getOptions(newSelection);
    }

    @Override
    public final CustomizeResponse renameOption(final String name, final String displayName) throws GwtTractionException
    {
        final Context context = this.getContext();

        // checks the permission to edit stylesheets
        createManager(context);

        // getData(name) repeats the permission check and searches saved files, then drafts; null
        // means neither exists.
        final CustomizeData data = getData(name);

        if (data == null) {
            throw new GwtTractionException("No customized stylesheet named " + name);
        }

        // The current display name is passed to setData as its displayName argument, while the new
        // one is carried in the "display_name" setting.
        final String oldDisplayName = data.option.getRealName();

        data.data.put("display_name", displayName);

        // Draft data is saved back as a draft and saved data with SAVE_ONLY; proj and skin are
        // null because SAVE_AND_APPLY is never chosen here.
        setData(oldDisplayName, data, null, null, data.option.isDraft() ? SaveMode.DRAFT : SaveMode.SAVE_ONLY);

        // The stylesheet is read again by name after saving, so the response shows the stored
        // state.
        final CustomizeData ret = getData(name);

        return buildResponse(ret);
    }

    private final CustomizeData getData(final Context context, final FileTemplateManager manager, final ConfiguredElement file)
    {
        if (file == null) {
            return null;
        }

        final CustomizeOption option = getOption(context, manager, file);

        // The setting values are copied into a new HashMap, so changes to the returned data do not
        // alter the file's map.
        return new CustomizeData(new HashMap<String, String>(file.getSettingValues()), option);
    }

    private final CustomizeData getDraftData(final Context context, final FileTemplateManager manager, final ConfiguredElement element)
    {
        if (element == null) {
            return null;
        }

        final CustomizeOption option = getDraftOption(context, manager, element);

        return new CustomizeData(new HashMap<String, String>(element.getSettingValues()), option);
    }

    private CustomizeResponse buildResponse(String selection) throws GwtTractionException
    {
        CustomizeData data = getData(selection);
        return buildResponse(data);
    }

    private CustomizeResponse buildResponse(CustomizeData selection) throws GwtTractionException
    {
        // A missing selection falls back to "blue"; if that is missing too, findOptions gets null
        // and adds no extra option.
        if(selection == null)
            selection = getData("blue");

        return new CustomizeResponse(findOptions(selection), selection);
    }
}
