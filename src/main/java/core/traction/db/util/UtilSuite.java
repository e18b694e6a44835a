/*
 * Runs DBConnectionPropsTest as a JUnit suite through the Suite runner.
 */
package core.traction.db.util;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({DBConnectionPropsTest.class})
public class UtilSuite {
}
