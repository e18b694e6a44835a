package com.bralatix.sdk.sdl.tag.sql;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.UpdateStatementResult;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag db.update: runs the update (or other statement without results) of its "sql" attribute (see
 * SdlStatementFactory). A failed statement is recorded as the scope's last SQL error (JdbcUtil.getLastError).
 */
public final class DbUpdate extends Tag {

    public DbUpdate(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        SdlStatementFactory statement = new SdlStatementFactory(this, scope);
        try (UpdateStatementResult result = JdbcUtil.getUpdateResult(statement)) {
            if (result.failed()) {
                JdbcUtil.defaultHandleError(result.getFatalException(), "The update failed", statement.getSql(), scope);
            }
        }
    }
}
