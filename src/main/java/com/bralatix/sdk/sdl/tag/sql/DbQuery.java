package com.bralatix.sdk.sdl.tag.sql;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.QueryStatementResult;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tag db.query: runs the query of its "sql" attribute (see SdlStatementFactory) and evaluates its children once for
 * each row, the row's column values being the scope's current query result (variable db.query.result, by column
 * name). A failed query is recorded as the scope's last SQL error (JdbcUtil.getLastError).
 */
public final class DbQuery extends Tag {

    public DbQuery(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        SdlStatementFactory statement = new SdlStatementFactory(this, scope);
        List<Map<String, String>> rows = new ArrayList<>();
        try (QueryStatementResult result = JdbcUtil.getQueryResults(statement)) {
            if (result.failed()) {
                JdbcUtil.defaultHandleError(result.getFatalException(), "The query failed", statement.getSql(), scope);
                return;
            }
            JdbcUtil.handleQueryResults(result, rows::add);
        } catch (SQLException e) {
            JdbcUtil.defaultHandleError(e, "The query's results could not be read", statement.getSql(), scope);
            return;
        }
        Scope s = scope.create(this);
        for (Map<String, String> row : rows) {
            JdbcUtil.setCurrentQueryResult(s, row);
            evalChildren(s, out);
        }
    }
}
