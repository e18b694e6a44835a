package com.bralatix.sdk.db;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base abstract class of statement factories configured via SDL.
 *
 */
public abstract class AbstractSdlStatementFactory
   extends AbstractStatementFactory {

    /**
     * Name of a tag attribute to enable/disable using prepare statements.
     */
    static public final String ATTR_USE_PREPARED = "prepared";

    /**
     * Return the current connection, if any.
     */
    static public final ConnectionWrapper getCurrentConnection(Scope scope) {

        // Looks up the innermost ConnectionWrapper in the scope; returns null if no enclosing
        // connection set one.
        return scope.getCurrent(ConnectionWrapper.class);

    }

    /**
     * The tag.
     */
    protected final Tag tag;

    /**
     * The scope.
     */
    protected final Scope scope;

    /**
     * The SQL string.
     */
    protected String sql;



    /**
     * Create instance.
     */
    protected AbstractSdlStatementFactory(Tag tag, Scope scope, int maxResultsPerFetch) {

        super(maxResultsPerFetch);

        this.tag = tag;
        this.scope = scope;

    }



    /**
     * Debugging instrumentation when no connection was found.
     */
    protected void debugNoConnection(String message) {

        Debug.logWarning("No connection: " + message);

    }

    @Override
    protected final Connection getConnection() {

        // The connection is taken from the scope each call rather than held, so it follows the
        // enclosing connect tag.
        return getCurrentConnection(scope);

    }

    @Override
    public final void connect() throws SQLException {

        // This checks for the existence of a wrapped connection,
        // in the current scope only.
        if (getConnection() == null)
            throw new SQLException("There was no connection available to use for this query or operation. Did you forget to next this tag in a db.connect tag?");

    }

    /**
     * Returns true if a prepared statement should be used, based on
     * the "prepared" attribute.
     */
    @Override
    protected boolean usePreparedStatement() {

        // Absent or unparseable attribute values mean false, so plain statements are the default.
        return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_USE_PREPARED, scope, null), false);

    }

    /**
     * For any statement that supports arguments, given as needed as the values of attributes.
     */
    @Override
    public Iterator<JdbcUtil.PreparedStatementArgument> getArgumentIterator() throws SQLException {

        List<Attribute> attrs = tag.getAttributes();
        
        // Short-circuits to avoid allocating a list for tags with no attributes.
        if (attrs.isEmpty()) {
            
            // Nothing to do.
            return Collections.emptyIterator();
            
        } else {

            List<JdbcUtil.PreparedStatementArgument> list = new ArrayList<>();

            for (Attribute attr : attrs) {

                String attrName = attr.getName();

                // Attributes that don't yield an argument are skipped.
                JdbcUtil.PreparedStatementArgument candidate = JdbcUtil.getArgumentFromTypeAndValue(attrName, attr.eval(scope));

                if (candidate != null)
                    list.add(candidate);

            }

            // Arguments keep attribute order, which fixes the placeholder positions they fill.
            return list.iterator();

        }
    }

}
