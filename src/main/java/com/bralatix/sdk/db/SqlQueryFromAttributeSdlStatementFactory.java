/*
 * Statement factory whose SQL is the value of one tag attribute, evaluated in the factory's scope.
 * While that value is evaluated, a positive limit other than Integer.MAX_VALUE is set as the scope
 * variable maxTotalResultSetSize and removed afterwards. When forEntries is set, execution is
 * timed by the jdbcEntries meter.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

public final class SqlQueryFromAttributeSdlStatementFactory
  extends AbstractSdlStatementFactory
{

  private final String attrName;
  private final boolean forEntries;
  private final int maxTotalResultSetSize;

  private static final String VAR_MAX_TOTAL_RESULT_SET_SIZE =
    "maxTotalResultSetSize";

  public SqlQueryFromAttributeSdlStatementFactory(
    Tag tag,
    Scope scope,
    int maxResultsPerFetch,
    String attrName,
    boolean forEntries,
    int maxTotalResultSetSize)
  {
    super(tag, scope, maxResultsPerFetch);
    this.attrName = attrName;
    this.forEntries = forEntries;
    this.maxTotalResultSetSize = maxTotalResultSetSize;
  }

  @Override
  protected final String getInitSql() {
    // The try-with-resources removes the variable even if attribute evaluation throws.
    try (Resource mods = modifyScope()) {
      return (tag.getAttributeValue(attrName, scope));
    }
  }

  @Override
  public final Timer getOtherTimer() {
    if (forEntries) {
      return Meter.jdbcEntries.getTimer();
    } else {
      return Timer.NO_OP;
    }
  }

  private final Resource modifyScope() {
    // Example: 500 sets the variable to 500, while 0, a negative number or Integer.MAX_VALUE sets
    // nothing and returns a resource whose close does nothing.
    if ((maxTotalResultSetSize > 0)
      && (maxTotalResultSetSize != Integer.MAX_VALUE))
    {
      scope.putIntProperty(
        VAR_MAX_TOTAL_RESULT_SET_SIZE, maxTotalResultSetSize);
      return ResourceUtil.createResourceWithTaskOnClose(() -> {
        scope.clearLocalVariable(
          VAR_MAX_TOTAL_RESULT_SET_SIZE);
      });
    } else {
      return ResourceUtil.NO_OP_RESOURCE;
    }
  }

}
