/*
 * Provides a project select field whose data provider restricts the offered projects. While an
 * entry is being edited, only that entry's project is listed. Otherwise, every project allowed for
 * support requests is listed. All other behaviour comes from ProjectSelectFieldType.
 */
package com.bralatix.supportrequest.data.field.type;

import com.bralatix.sdk.Configuration;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.supportrequest.SupportRequestUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.util.ArrayList;

import tsi.sdk.data.field.type.AbstractDataProvider;
import tsi.sdk.data.field.type.ProjectSelectFieldType;

/**
 * Override data provider to offer the projects allowed for support requests,
 * or only the edited entry's project when editing.
 */
public final class SupportRequestProjectSelectFieldType extends ProjectSelectFieldType {

    public SupportRequestProjectSelectFieldType(Configuration config) {
        super(config);
    }

    @Override
    protected final FieldType.DataProvider getProjectDataProvider(Context context, FormDefinition definition, Field field) {
        return new SupportRequestProjectsDataProvider(context, definition, field);
    }

    private static final class SupportRequestProjectsDataProvider
            extends AbstractDataProvider {

        public SupportRequestProjectsDataProvider(
                Context context, FormDefinition definition, Field field) {
            
            super(context, definition, field);
        }

        @Override
        protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
            // The form property "fqid" names the entry being edited and loads as -1 when absent.
            // That id alone decides which branch below runs.
            TractionId editTargetId = Engine.atoms.getEntryId(SimpleProperties.loadLong(definition.getFormProperties(), "fqid", -1L));
            ArrayList<ViewContent> ret = new ArrayList<>();
            if (editTargetId.isValid()) {
                // Only the edited entry's own project is offered, so the selector shows no other
                // project while editing.
                ret.add(RpcFactory.createProject(context, editTargetId.getProject()));
            } else {
                // Each allowed project becomes a project view through RpcFactory, in the order
                // getAllowedProjects yields them.
                CollectionsUtil.addConvertedFromIterable(
                        SupportRequestUtil.getAllowedProjects(context), 
                        ret,
                        project -> RpcFactory.createProject(context, project));                
            }
            return ret;
        }
    }
}
