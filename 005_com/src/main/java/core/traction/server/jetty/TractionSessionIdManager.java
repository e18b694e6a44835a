/*
 * Reads every id stored in the session id table and can invalidate them all. getAllKnownSessionIds
 * queries the whole table through getStatement and returns the ids as a list. invalidateAll takes
 * that list and passes each id to the inherited invalidateAll(String).
 */
package core.traction.server.jetty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.JDBCSessionIdManager;

/**
 * JDBC session id manager that can list and invalidate all known sessions.
 */
public class TractionSessionIdManager extends JDBCSessionIdManager
{
    /**
     * Create a new id manager around the given Server.
     *
     * @param server  the Server instance.
     */
    public TractionSessionIdManager(Server server)
    {
        super(server);
    }

    private PreparedStatement getStatement(Connection connection, String query, String... args)
        throws SQLException
    {
        PreparedStatement ret = connection.prepareStatement(query);
        for (int i = 0; i < args.length; i++)
        {
            ret.setString(i, args[i]);
        }
        return ret;
    }

    public Collection<String> getAllKnownSessionIds()
    {
        ArrayList<String> sessionIds = new ArrayList<>();
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when reading fails.
        try (Connection connection = getConnection();
             PreparedStatement statement =
                 getStatement(connection, "select * from " + _sessionIdTableSchema.getTableName());
             ResultSet result = statement.executeQuery())
        {
            if (result != null)
            {
                while (result.next())
                {
                    String id = result.getString("id");
                    sessionIds.add(id);
                }
            }
        }
        catch (SQLException se)
        {
            // SQL failures are rethrown unchecked with the cause kept, so callers never receive a
            // partial list.
            throw new IllegalStateException("Unable to list session ids", se);
        }

        return sessionIds;
    }

    /**
     * Call invalidateAll for each known session id.
     */
    public void invalidateAll()
    {
        // All ids are read and the connection closed before any invalidation starts, so the loop
        // walks a fixed list rather than an open result set.
        for (String id : getAllKnownSessionIds())
        {
            invalidateAll(id);
        }
    }

}
