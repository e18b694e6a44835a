/*
 * Supplies a project select field whose options are the RFC post projects. getProjectDataProvider
 * gives the base field type a nested data provider. That provider's getProjects asks
 * RFCTrackerUtil for the RFC post projects of the inherited context and converts each one to a
 * client-side Project through RpcFactory.
 */
package com.valbetia.grsprfctracker.data.field.type;

import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.stream.Collectors;

import tsi.sdk.data.field.type.AbstractProjectsPostDataProvider;
import tsi.sdk.data.field.type.ProjectSelectFieldType;

/**
 * 
 * A project select that offers the RFC post projects
 * 
 */
public final class RFCProjectSelectFieldType extends ProjectSelectFieldType {

    private static final class MoveProjectSelectDataProvider extends AbstractProjectsPostDataProvider {

        public MoveProjectSelectDataProvider(final Context cx, final FormDefinition fdef, final Field field) {
            super(cx, fdef, field);
        }

        /**
         * The GetProperty argument is not consulted, so the list depends only on the context the
         * provider was built with. Each project is mapped with the converter from
         * RpcFactory.projectCreator and collected into a new list.
         */
        @Override
        protected final Collection<Project> getProjects(final GetProperty add) {
            return RFCTrackerUtil.getRFCPostProjects(context)
                    .stream()
                    .map(RpcFactory.projectCreator(context))
                    .collect(Collectors.toList());
        }
    }

    public RFCProjectSelectFieldType(final Configuration config) {
        super(config);
    }

    @Override
    protected final FieldType.DataProvider getProjectDataProvider(final Context cx, final FormDefinition fdef,
            final Field field) {
        // A new provider is built on each call, bound to the given context, form definition and
        // field.
        return new MoveProjectSelectDataProvider(cx, fdef, field);
    }
}
