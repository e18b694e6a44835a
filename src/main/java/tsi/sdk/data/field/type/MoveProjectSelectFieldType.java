/*
 * Offers the projects the current user can author, except the one the target entry already belongs
 * to, as choices for moving that entry. The private data provider reads a numeric entry ID from
 * the copyanddelete.fqid form value and resolves it to an entry ID. It then loads the entry from
 * the journal and filters the user's author projects against the entry's project. A missing or
 * negative ID, an invalid resolved ID, or a journal or authentication failure each yields an empty
 * list.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public final class MoveProjectSelectFieldType extends ProjectSelectFieldType {
    public MoveProjectSelectFieldType(final Configuration config) {
        super(config);
    }

    @Override
    protected final FieldType.DataProvider getProjectDataProvider(final Context context,
                                                                  final FormDefinition form,
                                                                  final Field field) {
        return new MoveProjectSelectDataProvider(context, form, field);
    }

    private static final class MoveProjectSelectDataProvider extends AbstractProjectsPostDataProvider {
        public MoveProjectSelectDataProvider(final Context context,
                                             final FormDefinition form,
                                             final Field field) {
            super(context, form, field);
        }

        @Override
        protected final Collection<Project> getProjects(@SuppressWarnings("unused") final GetProperty formProperties) {
            // The formProperties argument is ignored; the target ID is read from the form
            // definition's own properties instead.
            final TractionId moveTargetId = getMoveTargetId(definition.getFormProperties());
            if (moveTargetId == null) {
                return Collections.emptyList();
            }

            try {
                final Entry entry = context.getJournal()
                                           .getEntry(moveTargetId,
                                                     context.getDefaultJournalRequest());

                // The sdk Project is written out in full because the imported Project is the
                // client-side type that the filtered stream produces.
                final com.bralatix.sdk.Project entryProject = entry.getTractionId().getProject();

                // All projects the user can author, except the one the entry is already in.
                return context.getProjects()
                              .getAuthor()
                              .stream()
                              .filter(p -> !entryProject.equals(p))
                              .map(RpcFactory.projectCreator(context))
                              .collect(Collectors.toList());
            } catch (JournalException | AuthenticationException e) {
                // Failure to load the entry is logged and ends in an empty project list rather
                // than an exception.
                Debug.logWarning(Debug.forms,
                                 e,
                                 "Move target " + moveTargetId + " could not be loaded.");
                return Collections.emptyList();
            }
        }

        private final TractionId getMoveTargetId(final GetProperty formProperties) {
            // An absent property gives the default of -1, which ends the lookup below, while a
            // stored value such as 42 passes on to the ID resolution.
            final long targetEntryId = SimpleProperties.loadLong(formProperties,
                                                                 SimplePropertyNameMapper.ns("copyanddelete",
                                                                                             "fqid"),
                                                                 -1L);
            // Only negative values are rejected here, so an ID of zero still goes on to resolution
            // and the validity check.
            if (targetEntryId < 0) {
                // No target entry ID identified.
                return null;
            }

            // The resolved entry ID is returned only when valid; otherwise null is returned, and
            // getProjects treats that like a missing ID.
            final TractionId moveTargetId = Engine.atoms.getEntryId(targetEntryId);
            if (moveTargetId.isValid()) {
                return moveTargetId;
            }
            return null;
        }
    }
}
