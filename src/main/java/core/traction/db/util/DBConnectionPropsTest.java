package core.traction.db.util;

import core.traction.db.DbEngine;

import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests DBConnectionProps
 */
public class DBConnectionPropsTest {
    
    public DBConnectionPropsTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    /**
     * These per-test hooks and the per-class hooks above are empty, so no test depends on shared
     * setup.
     */
    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of getDefaultJpaUrl method, of class DBConnectionProps.
     */
    @Test
    public void getDefaultJpaUrl() {
        System.out.println("getDefaultJpaUrl");
        String expResult = "";
        String result = DBConnectionProps.getDefaultJpaUrl(null);
        // assertEquals compares with equals, so a null result would not match the empty expected
        // string.
        Assert.assertEquals(expResult, result);
        // TODO review the generated test code and remove the default call to fail.
        Assert.fail("The test case is a prototype.");
    }

    /**
     * Test of getConnectionProperties method, of class DBConnectionProps.
     */
    @Test
    public void getConnectionProperties() {
        System.out.println("getConnectionProperties");
        Map<String, String> expResult = null;
        Map<String, String> result = DbEngine.getDefaultConnectionProperties();
        // With a null expected value, this assertion passes only if the call returns null.
        Assert.assertEquals(expResult, result);
        // TODO review the generated test code and remove the default call to fail.
        Assert.fail("The test case is a prototype.");
    }

}
