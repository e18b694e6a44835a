package com.bralatix.sdk.sdl.tag.sql;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Tag db.connect: evaluates its children with a connection to the journal's auxiliary database (or the connection of
 * an enclosing db.connect), which the db.query and db.update tags inside use. A failure to connect is recorded as the
 * scope's last SQL error (JdbcUtil.getLastError).
 */
public final class DbConnect extends Tag {

    public DbConnect(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        ConnectionWrapper enclosing = AbstractSdlStatementFactory.getCurrentConnection(scope);
        Scope s = scope.create(this);
        try (ConnectionWrapper conn = (enclosing != null) ? enclosing.getCopyForNestedUse()
                : scope.getContext().getJournal().getDefaultAuxiliaryConnectionWrapper()) {
            conn.modifyScope(s);
            evalChildren(s, out);
        } catch (SQLException e) {
            JdbcUtil.defaultHandleError(e, "Unable to connect to the journal's auxiliary database", null, scope);
        }
    }
}
