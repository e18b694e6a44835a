/*
 * Supplies properties to a journal information tag: a JournalInfo held in the scope as
 * current.JournalInfo is used first, otherwise server administrators get the current database's
 * properties and everyone else gets null.
 */
package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.journal.admin.JournalInfo;

import tsi.admin.ServerAdmin;

/**
 * Provider of properties to a journal information tag.
 *
 */
public final class JournalInfoProvider implements ConfigProvider {

    @Override public final GetProperty getConfig(final Tag tag, final Scope scope) {
        final JournalInfo<?> ji = scope.getVariable("current.JournalInfo", JournalInfo.class);
        if (ji != null)
            return ji.getProperties();
        // This check is used as a boolean test, so non-administrators fall through to null.
        if (scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return ServerAdmin.getDbList().getCurrent().getProperties();
        } else {
            return null;
        }
    }
}
