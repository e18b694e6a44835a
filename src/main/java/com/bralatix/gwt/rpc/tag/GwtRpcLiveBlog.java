/*
 * Builds the client view for a live blog tag. When the view is created, it writes the request's
 * base URL, the owning entry's id and the entry class into the view data. Separate static helpers
 * add auto-refresh preferences and the posting-form properties. Both property setters fetch the
 * LiveBlogRequest through LiveBlogResults.getOrCreateRequest. Children are evaluated, but their
 * output goes to a null writer, so they write no markup.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LiveBlogRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.LiveBlogResults;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.NullPrintWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * View for a live blog, configured from the current LiveBlogRequest.
 */
public final class GwtRpcLiveBlog extends GwtRpcView {

    /**
     * The ViewData overloads wrap the view's property map as a PutProperty, so the same logic
     * serves callers holding either type.
     */
    public static final void setConfigProperties(Scope scope, ViewData view) {
        setConfigProperties(scope, SimpleProperties.asPutProperty(view.getProperties()));
    }

    public static final void setConfigProperties(Scope scope, PutProperty props) {
        LiveBlogRequest liveBlogRequest = LiveBlogResults.getOrCreateRequest(scope);
        props.putProperty( "url", liveBlogRequest.getBaseUrl());
        
        Entry ownerEntry = liveBlogRequest.getOwningEntry();
        // contextFqid is written only when the request has an owning entry; otherwise the key is
        // left out rather than set to zero.
        if(ownerEntry != null) {
            props.putLongProperty( "contextFqid", ownerEntry.getTractionId().getOriginal().getFqid() );
        }
        // This is the fully qualified class name as Class.getName returns it.
        props.putProperty( "entrytype", liveBlogRequest.getEntryClass().getName() );

    }

    public static final void setViewProperties(Tag tag, Scope scope, ViewData view) {
        setViewProperties(tag, scope, SimpleProperties.asPutProperty(view.getProperties()));
    }

    public static final void setViewProperties(Tag tag, Scope scope, PutProperty props) {
        // Auto-refresh settings go under the autoRefresh namespace of props: the mode and period
        // come from the user's status_auto_refresh_mode and status_auto_refresh_period
        // preferences.
        final PutProperty autoRefreshProps = props.getNamespace("autoRefresh");
        
        final UserPreferences userPrefs = scope.getContext().getPersonal().getPreferences();
        autoRefreshProps.putProperty( "mode", userPrefs.getProperties().getProperty("status_auto_refresh_mode"));
        autoRefreshProps.putIntProperty( "period", userPrefs.getProperties().getIntProperty("status_auto_refresh_period"));
        
        final LiveBlogRequest liveBlogRequest = LiveBlogResults.getOrCreateRequest(scope);
        
        // When the request does not allow creating an entry, only form=false is added, and the
        // prompt, button, project and avatar properties are all skipped.
        if(! liveBlogRequest.checkCreateNewEntryQ()) {
            props.putBooleanProperty("form", false);
            return;
        }
        
        props.putBooleanProperty("form", true);
        props.putProperty("prompt", liveBlogRequest.getPromptText());
        props.putProperty("button", liveBlogRequest.getSaveNewEntryText());
        
        // A request limited to one project fixes that project and hides the selector; otherwise
        // the default post project is preselected and the selector is shown.
        final Project onlyProject = liveBlogRequest.getOnlyProject();
        if(onlyProject != null) {
            setPostProjectViewProperties(props, onlyProject, false);
        } else {
            setPostProjectViewProperties(props, liveBlogRequest.getDefaultPostProject(), true);
        }
        
        // This runs only on the path where the posting form is enabled.
        tag.setPropertyFromTemplateEval(scope, props, "avatar", "com.bralatix.sdl.gwtrpc.liveblog#user-avatar");
    }
    
    private static final void setPostProjectViewProperties(PutProperty props, Project postProject, boolean showProjectSelector) {
        props.putBooleanProperty( "projselect", showProjectSelector);
        // With no project, projid is -1 and projname is the localized Choose_a_Space string, so
        // the client always receives both keys.
        if(postProject == null) {
            props.putIntProperty( "projid", -1);
            props.putProperty( "projname", i18n.core("Choose_a_Space"));
        } else {
            props.putIntProperty( "projid", postProject.getId());
            props.putProperty( "projname", postProject.getDisplayName());
        }
    }

    public GwtRpcLiveBlog(Configuration config) {
        super(config);
    }

    @Override
    public final String getName(Scope scope) {
        return "LiveBlog";
    }

    /**
     * Adds the live blog configuration properties to the created view data.
     */
    @Override
    protected final ViewData createViewData(Scope parentScope, Scope scope) {
        // The config properties are added after the base class builds the view.
        final ViewData view = super.createViewData(parentScope, scope);
        setConfigProperties(scope, view);
        return view;
    }


    @Override
    public final void evalChildren(Scope scope, PrintWriter out) throws IOException {
        // The children's output is discarded
        super.evalChildren(scope, NullPrintWriter.createDefaultInstance());
    }
}
