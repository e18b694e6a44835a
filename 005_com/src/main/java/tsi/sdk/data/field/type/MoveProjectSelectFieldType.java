/*
 * Supplies a project selector for moving an entry. It lists every project returned by the
 * context's author project list except the one the entry already belongs to. The entry to move is
 * identified by a numeric id posted in the form properties under the copyanddelete namespace. When
 * that id is absent, negative or invalid, or the entry cannot be read, the selector gets an empty
 * list.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.sdk.AuthenticationException;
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

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Keeps the registration behaviour of ProjectSelectFieldType and only swaps in its own data
 * provider.
 */
public final class MoveProjectSelectFieldType extends ProjectSelectFieldType
    {
    @Override
    protected final FieldType.DataProvider getProjectDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        return new MoveProjectSelectDataProvider(context, definition, field);
        }

    private static final class MoveProjectSelectDataProvider extends AbstractProjectsPostDataProvider
        {

        public MoveProjectSelectDataProvider(final Context context, final FormDefinition definition, final Field field)
            {
            super(context, definition, field);
            }

        @Override
        protected final Collection<Project> getProjects(final GetProperty formValues)
            {
            // Entry that is being moved; its own project is left out of the list.
            final TractionId moveTargetId = getMoveTargetId(definition.getFormProperties());
            if (moveTargetId == null)
                return Collections.emptyList();

            try
                {
                final Entry entry = context.getJournal().getEntry(moveTargetId, context.getDefaultJournalRequest());
                final com.bralatix.sdk.Project entryProject = entry.getTractionId().getProject();
                final Collection<Project> projects = new ArrayList<>();
                // Candidates come from context.getProjects().getAuthor(), and each is compared
                // with the entry's project by equals so the current project is skipped.
                for (final com.bralatix.sdk.Project sdkProj : context.getProjects().getAuthor())
                    {
                    if (!sdkProj.equals(entryProject))
                        projects.add(RpcFactory.createProject(sdkProj));
                    }

                return projects;
                }
            catch (final JournalException | AuthenticationException e)
                {
                // A journal or authentication failure while reading the entry gives an empty list
                // instead of passing the exception to the caller.
                return Collections.emptyList();
                }
            }

        private final TractionId getMoveTargetId(final GetProperty formProperties)
            {
            // The -1 default sends a missing property into the negative check below; for example,
            // a form with no copyanddelete fqid loads -1 and returns null.
            final long fqid = SimpleProperties.loadLong(formProperties, SimplePropertyNameMapper.ns("copyanddelete", "fqid"), -1L);
            if (fqid < 0)
                return null;

            final TractionId moveTargetId = Engine.atoms.getEntryId(fqid);
            // An id that resolves to no valid entry becomes null, which getProjects treats as
            // nothing to move.
            return moveTargetId.isValid() ? moveTargetId : null;
            }
        }
    }
