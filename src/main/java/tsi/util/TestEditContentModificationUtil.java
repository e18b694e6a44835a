/*
 * Checks, through JUnit 3 assertions, how the edit-content utility adds and strips a fixed prepend
 * or append block around incoming markup. Each test builds strings and passes them to one of six
 * private helpers. Each helper forwards to one utility method and compares its return with the
 * expected string through assertEquals. The helpers that take a further first argument also pass
 * content already stored. The expected values show new blocks joined to the body by a blank line
 * (CRLF CRLF). They also show that nothing is added when the token is already present, even with
 * extra inner spaces or a different tag case.
 */
package tsi.util;

import junit.framework.TestCase;

public final class TestEditContentModificationUtil extends TestCase
{
    /**
     * Null expected values are allowed here, because assertEquals passes when both sides are null,
     * as test 0a relies on.
     */
    private final void doGetContentWithPrependTest(String incomingContent, String prependContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithPrepend(incomingContent, prependContent));
    }

    private final void doGetContentWithAppendTest(String incomingContent, String appendContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithAppend(incomingContent, appendContent));
    }

    /**
     * Passes the stored content ahead of the incoming body; in tests 3a and 4a the expected result
     * is that stored content returned unchanged.
     */
    private final void doGetContentWithPrependTest(String existingContent, String incomingContent, String prependContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithPrepend(existingContent, incomingContent, prependContent));
    }

    private final void doGetContentWithAppendTest(String existingContent, String incomingContent, String appendContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithAppend(existingContent, incomingContent, appendContent));
    }

    /**
     * Removal counterpart of the prepend helper: tests expect the token paragraph and its CRLF
     * CRLF separator to be dropped, or the input returned as is when no such paragraph leads it.
     */
    private final void doGetContentWithoutPrependTest(String editContent, String prependContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithoutPrepend(editContent, prependContent));
    }

    private final void doGetContentWithoutAppendTest(String editContent, String appendContent, String expected)
    {
        assertEquals(expected, EditContentModificationUtil.getContentWithoutAppend(editContent, appendContent));
    }

    /**
     * Null incoming content with a null prepend yields null, while test 0b shows that null
     * incoming content with an empty prepend yields an empty string instead.
     */
    public void test_getContentWithPrepend0a()
    {
        doGetContentWithPrependTest(null, null, null);
    }

    public void test_getContentWithPrepend0b()
    {
        doGetContentWithPrependTest(null, "", "");
    }

    /**
     * Empty incoming content gains no block whether the prepend is null, empty or blank (tests 0c
     * to 0e).
     */
    public void test_getContentWithPrepend0c()
    {
        doGetContentWithPrependTest("", null, "");
    }

    public void test_getContentWithPrepend0d()
    {
        doGetContentWithPrependTest("", "", "");
    }

    /**
     * A prepend of five spaces counts as blank, so nothing is added to the empty content.
     */
    public void test_getContentWithPrepend0e()
    {
        doGetContentWithPrependTest("", "     ", "");
    }


    public void test_getContentWithPrepend1a()
    {
        String incomingContent = "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";
        String prependContent = "[[ /token special ]]";
        // The body has no special token, so the expected result is the bare prepend, a CRLF CRLF
        // separator, then the body unchanged.
        String expected = prependContent + "\r\n\r\n" + incomingContent;

        doGetContentWithPrependTest(incomingContent, prependContent, expected);
    }


    public void test_getContentWithPrepend1b()
    {
        // Same as 1a but with an upper-case P tag, showing that tag case does not change the
        // outcome.
        String incomingContent = "<P traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</P>";
        String prependContent = "[[ /token special ]]";
        String expected = prependContent + "\r\n\r\n" + incomingContent;

        doGetContentWithPrependTest(incomingContent, prependContent, expected);
    }


    public void test_getContentWithPrepend2a()
    {
        // The body already holds the token with two spaces before the closing brackets, and the
        // input is expected back unchanged, so the match tolerates that extra whitespace.
        String incomingContent = "<P traction_rs=\"[[01]]\">[[ /token special  ]]</P>";
        String prependContent = "[[ /token special ]]";

        doGetContentWithPrependTest(incomingContent, prependContent, incomingContent);
    }

    public void test_getContentWithPrepend2b()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";
        String prependContent = "[[ /token special ]]";

        doGetContentWithPrependTest(incomingContent, prependContent, incomingContent);
    }

    public void test_getContentWithPrepend3a()
    {
        String incomingContent = "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";
        String prependContent = "[[ /token special ]]";
        // Stored content is the earlier token paragraph plus the same body; the expected result is
        // that stored text, not a second prepend on top of it.
        String existingContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>" + "\r\n\r\n" + "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";

        doGetContentWithPrependTest(existingContent, incomingContent, prependContent, existingContent);
    }

    public void test_getContentWithPrepend4a()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";
        String prependContent = "[[ /token special ]]";
        // Stored and incoming content are both only the token paragraph, and nothing is added to
        // either.
        String existingContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";

        doGetContentWithPrependTest(existingContent, incomingContent, prependContent, existingContent);
    }

    public void test_getContentWithAppend1a()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";
        String appendContent = "[[ /token special ]]";
        // Append mirrors prepend: the body, then CRLF CRLF, then the raw block.
        String expected = incomingContent + "\r\n\r\n" + appendContent;

        doGetContentWithAppendTest(incomingContent, appendContent, expected);
    }

    public void test_getContentWithAppend1b()
    {
        // A DIV element in place of p still gets the block appended after it.
        String incomingContent = "<DIV traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</DIV>";
        String appendContent = "[[ /token special ]]";
        String expected = incomingContent + "\r\n\r\n" + appendContent;

        doGetContentWithAppendTest(incomingContent, appendContent, expected);
    }

    public void test_getContentWithAppend2a()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";
        String appendContent = "[[ /token special ]]";

        doGetContentWithAppendTest(incomingContent, appendContent, incomingContent);
    }

    public void test_getContentWithAppend3a()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";
        String appendContent = "[[ /token special ]]";
        String existingContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>" + "\r\n\r\n" + "<p traction_rs=\"[[02]]\">[[ /token special  ]]</p>";

        doGetContentWithAppendTest(existingContent, incomingContent, appendContent, existingContent);
    }

    public void test_getContentWithAppend4b()
    {
        String incomingContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";
        String appendContent = "[[ /token special ]]";
        String existingContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>" + "\r\n\r\n" + "<p traction_rs=\"[[02]]\">[[ /token special  ]]</p>";

        doGetContentWithAppendTest(existingContent, incomingContent, appendContent, existingContent);
    }

    public void test_getContentWithAppend5a()
    {
        // The body is two blocks, a paragraph and a heading joined by CRLF CRLF. The stored
        // version adds the token paragraph after both, and that stored text is what the test
        // expects back.
        String incomingContent = "<p traction_rs=\"[[01]]\">This is some neat text</p>\r\n\r\n<h1 traction_rs=\"[[05]]\">Heading text</h1>";
        String appendContent = "[[ /token special ]]";
        String existingContent = "<p traction_rs=\"[[01]]\">This is some neat text</p>\r\n\r\n<h1 traction_rs=\"[[05]]\">Heading text</h1>" + "\r\n\r\n" + "<p traction_rs=\"[[03]]\">[[ /token special  ]]</p>";

        doGetContentWithAppendTest(existingContent, incomingContent, appendContent, existingContent);
    }

    public void test_getContentWithoutPrepend1()
    {
        String editContent = "<p traction_rs=\"[[01]]\">[[ /token special ]]</p>" + "\r\n\r\n" + "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";
        String prependContent = "[[ /token special ]]";
        // The leading token paragraph and the separator after it are both expected to be gone,
        // leaving only the second paragraph.
        String expected = "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";

        doGetContentWithoutPrependTest(editContent, prependContent, expected);
    }

    public void test_getContentWithoutPrepend2()
    {
        String editContent = "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";
        String prependContent = "[[ /token special ]]";
        // Without a leading token paragraph, the content comes back unchanged.
        String expected = "<p traction_rs=\"[[02]]\">This is fun. [[ /image @1 ]]</p>";

        doGetContentWithoutPrependTest(editContent, prependContent, expected);
    }

    public void test_getContentWithoutPrepend3()
    {
        String editContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";
        String prependContent = "[[ /token special ]]";
        // When the token paragraph, with its extra inner spaces, is the whole content, the result
        // is an empty string rather than null.
        String expected = "";

        doGetContentWithoutPrependTest(editContent, prependContent, expected);
    }

    public void test_getContentWithoutAppend1()
    {
        String editContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>" + "\r\n\r\n" + "<p traction_rs=\"[[02]]\">[[ /token special ]]</p>";
        String appendContent = "[[ /token special ]]";
        // The trailing token paragraph and the separator before it are both expected to be
        // removed.
        String expected = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";

        doGetContentWithoutAppendTest(editContent, appendContent, expected);
    }

    public void test_getContentWithoutAppend2()
    {
        String editContent = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";
        String appendContent = "[[ /token special ]]";
        String expected = "<p traction_rs=\"[[01]]\">This is fun. [[ /image @1 ]]</p>";

        doGetContentWithoutAppendTest(editContent, appendContent, expected);
    }

    public void test_getContentWithoutAppend3()
    {
        String editContent = "<p traction_rs=\"[[01]]\">[[ /token special  ]]</p>";
        String appendContent = "[[ /token special ]]";
        // A lone token paragraph is stripped to an empty string, just as in the prepend case.
        String expected = "";

        doGetContentWithoutAppendTest(editContent, appendContent, expected);
    }
}
