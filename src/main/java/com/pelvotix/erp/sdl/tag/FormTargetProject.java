package com.pelvotix.erp.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.tag.ProjectTag;

import java.util.List;
import java.util.function.Supplier;

/**
 * Identifies the target project of a form (allowing for multiple strategies to configure the project for situations
 * where the Traction entry is not known).  Named <tt>TargetProject</tt> to match {@link FormTargetGoal}.
 * <p>
 * In ERP forms context, the project for saving a section may not be specified by the entry that we edit or the one that
 * we are creating.
 */
public final class FormTargetProject extends ProjectTag {

    /**
     * Outside a form there are no parameters, so only the current request's single project is
     * used.
     */
    private static final Project getFormTargetProject(Scope scope) {
        GetProperty formProps = PropertyProvider.getCurrentGetProperty(scope);
        if (formProps == null) {
            return scope.getCurrentJournalRequest().getOnlyProject();
        }

        // The first valid project from the ordered strategies is used.
        return HasBasicProperties.getFirstValid(getProjectLoadStrategies(scope, formProps));
    }

    private static final List<Supplier<Project>> getProjectLoadStrategies(Scope scope, GetProperty formProps) {
        Context context = scope.getContext();
        GetProperty formPropDefaults = formProps.getNamespace("default");
        // Order matters: explicit projid, then project name, then default.projid, then
        // default.proj (id or name), then the request's only project.
        return ImmutableList.of(
                projectByIdLoader(context, formProps),
                projectByNameLoader(context, formProps),
                projectByIdLoader(context, formPropDefaults),
                projectByIdOrNameLoader(context, formPropDefaults),
                scope.getCurrentJournalRequest()::getOnlyProject);
    }

    /**
     * Suppliers defer each lookup until the previous strategy has given no valid project.
     */
    private static final Supplier<Project> projectByIdLoader(Context context, GetProperty props) {
        return () -> context.getSdkFactory().createProject(SimpleProperties.loadInt(props, "projid"));
    }

    private static final Supplier<Project> projectByNameLoader(Context context, GetProperty props) {
        return () -> context.getSdkFactory().createProject(SimpleProperties.loadString(props, "project"));
    }

    private static final Supplier<Project> projectByIdOrNameLoader(Context context, GetProperty props) {
        return () -> context.getSdkFactory().createProjectFromIdOrName(SimpleProperties.loadString(props, "proj"));
    }

    public FormTargetProject(Configuration config) {
        super(config);
    }

    /**
     * An fqid edit target decides the project before any form parameter, matching FormTargetGoal.
     */
    @Override
    protected final Project getProject(Scope scope) {
        TractionId editTargetId = FormTargetGoal.getEditTargetId(scope);
        if (editTargetId != null) {
            return editTargetId.getProject();
        }
        return getFormTargetProject(scope);
    }
}
