package core.traction.db.record.processor;

import junit.framework.TestCase;

/** Test cases for ProjectRenameHistory */
public class TestProjectRenameHistory extends TestCase {
}
