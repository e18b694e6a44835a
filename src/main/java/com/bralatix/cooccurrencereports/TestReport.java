/*
 * Runs a self-checking test suite for the co-occurrence report's query handling, either from the
 * command line through main or as a served plain-text view through generate. Both entry points
 * first assign the shared out and err writers and then call runTests, which checks SearchEngine's
 * query regex patterns against strings that must match or must be rejected. It then checks that
 * Report turns a URL's query parameter into lists of OR terms and expands them into a cross
 * product of QueryPermutation objects in a fixed order. Every check raises totalTestCount and, on
 * success, passedTestCount; failures print to err, and a summary prints to out before both writers
 * are flushed.
 */
package com.bralatix.cooccurrencereports;

import com.bralatix.ServiceEnvironmentInitializer;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.util.bootstrap.ArgumentInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tsi.atom.TsiDbUser;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.view.PlaceholderViewConfig;
import tsi.view.URLspec;

/**
 * A view whose whole output is the test run. The pass and total counters live on the instance and
 * are only ever increased, so calling runTests twice on one instance adds the second run onto the
 * first run's totals.
 */
public final class TestReport extends TractionView {
    /**
     * Get a search engine.
     */
    public static final SearchEngine getSearchEngine() {
        // Takes whichever engine the factory's collection yields first in its iteration order, so
        // which engine the tests use depends on that collection. An empty collection throws
        // MessageException, and every parse and report check that calls this method then ends the
        // run with that exception instead of working with no engine.
        Iterator<SearchEngine> engines = ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines().iterator();
        if (engines.hasNext()) {
            return engines.next();
        }
        throw new MessageException("No search engines available.");
    }

    /**
     * Assigned by forMain or by generate before runTests; every check prints through these two
     * writers, so runTests called before either assignment would fail with a NullPointerException
     * on the first message.
     */
    private PrintWriter out;
    private PrintWriter err;

    /**
     * Builds an instance for command-line use: the view gets an assembly made from the context of
     * a super-user request without HTTP, and the writers wrap the process's standard output and
     * error streams.
     */
    private static TestReport forMain() {
        // The view is built on an assembly of a context of the super user without an HTTP request.
        TestReport tester = new TestReport(PlaceholderViewConfig.getInstance().createViewAssembly(
                NoHttpServletRequest.createInitializedInstance(new URLspec(), TsiDbUser.superuser()).ctx, null));
        // These writers are created without auto-flush, so nothing written through them is
        // guaranteed to appear until runTests flushes both at its end.
        tester.out = new PrintWriter(System.out);
        tester.err = new PrintWriter(System.err);
        return tester;
    }

    /**
     * Run all tests from the command line.
     */
    public static final void main(String[] args) {
        // An empty argument set is passed, so the service environment starts with default
        // settings; it is started before the view is built on a context.
        initServiceEnvironment(ArgumentInterpreter.createEmptyInstance());
        // The service environment is started before forMain, because building the view's assembly
        // and later getting a search engine from the server configuration come after it in this
        // order.
        forMain().runTests();
    }

    /**
     * The assembly goes to the superclass, which supplies the context that generate reads for the
     * response and its writer.
     */
    public TestReport(ViewAssembly assembly) {
        super(assembly);
    }

    public final int getVolumeIndex() {
        return 0;
    }

    public final void generate() throws IOException {
        this.context.getResponse().setContentType("text/plain; charset=\"UTF-8\"");
        // Both writers are the same response writer, so when served, failure messages and the
        // summary line land in one plain-text body in the order they were printed.
        this.out = this.context.getWriter();
        this.err = this.context.getWriter();
        runTests();
    }

    private static void initServiceEnvironment(ArgumentInterpreter args) {
        try {
            // Any exception from starting the environment, checked or not, is wrapped in a
            // RuntimeException, so main, which declares no exceptions, stops at once with the
            // original as the cause.
            ServiceEnvironmentInitializer.createInstance(args).run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the regex group before the parse and permutation group, then prints the summary. A full
     * run makes 66 checks: 38 whole-query matches, 10 single OR-term matches, 14 from seven parse
     * cases with two checks each, and 4 from two report cases. For example, with one failure the
     * summary reads "65 / 66 tests passed." followed by the failure hint. An exception thrown by
     * any check is not caught here, so it ends the run with no summary and no flush.
     */
    private final void runTests() {
        testRegexMatches();
        testQueryPermutationLogic();
        out.println(this.passedTestCount + " / " + this.totalTestCount + " tests passed.");
        // Printed only when at least one check failed; the failure details were written to err
        // earlier, which from the command line is a separate stream from out.
        if (this.passedTestCount != this.totalTestCount) {
            out.println("See above failures.");
        }
        // Flushing is needed for the command-line writers, which do not flush on their own; out is
        // flushed before err, so console order between the two streams is not fixed.
        FileUtil.flush(out);
        FileUtil.flush(err);
    }
    /**
     * Incremented by the check methods only when a comparison succeeds; runTests compares it with
     * totalTestCount for the summary.
     */
    private int passedTestCount = 0;
    /**
     * Raised before each comparison is made, by one for a regex check and by two for a parse or
     * report case.
     */
    private int totalTestCount = 0;
    /**
     * Checks two compiled patterns with whole-string matching: first the
     * conjunction-of-disjunctions pattern against full AND queries, then the single OR_TERM
     * pattern against lone OR groups. The number passed in only labels failure messages and
     * restarts at 1 for the second group, so the words multi or single in each message tell the
     * groups apart.
     */
    private final void testRegexMatches() {
        int matchTestNumber = 1; // One-based numbering.

        // Each query in this block wraps one to three OR groups in AND, with one to three bare
        // terms per group, and all of them are expected to match.
        String query = "AND(OR(a))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a),OR(d))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b),OR(d))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a),OR(d,e))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b),OR(d,e))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a),OR(d,e,f))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b),OR(d,e,f))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d),OR(x))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e),OR(x))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        testMultiOr(matchTestNumber++, query, true);

        // Trailing asterisks on bare terms, as in a* or foo*, are expected to be accepted, as are
        // repeated identical terms in one group, as in huius* three times.
        query = "AND(OR(a*,b*,c*),OR(d*,e*,f*),OR(x*,y*))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(foo*,bar*,baz*),OR(hic*,haec*,hoc*),OR(huius*,huius*))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(foo*,bar*,baz*),OR(hic*,haec*,hoc*),OR(huius*,huius*,huius*))";
        testMultiOr(matchTestNumber++, query, true);

        // Quoted terms are expected to match the same as bare ones, both as single letters and as
        // longer words, and also when a quoted term ends in an asterisk.
        query = "AND(OR(\"a\",\"b\",\"c\"),OR(\"d\",\"e\",\"f\"),OR(\"x\",\"y\"))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(\"andy\",\"brady\",\"courtney\"),OR(\"dave\",\"egon\",\"farrah\"),OR(\"xavier\",\"yuniesky\"))";
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(\"and*\",\"brad*\",\"courtn*\"),OR(\"dav*\",\"egon\",\"far*\"),OR(\"xavi*\",\"yuniesk*\"))";
        testMultiOr(matchTestNumber++, query, true);

        // Quoted terms holding punctuation, parentheses, commas, slashes and non-ASCII characters
        // are expected to match, so the pattern has to accept these characters inside quotes
        // without reading them as group or term delimiters.
        query = "AND(OR(\"weird 1 !@#$%^&*(\",\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\"),OR(\"strange 1 \ufffd\ufffd\ufffd\ufffd\ufffd\",\"strange 2 \ufffd\ufffd\ufffd\ufffd\ufffd\u042d\",\"strange 3 []{}\ufffd\ufffd;':\u027e,./<>?\ufffd\ufffd\"))";
        testMultiOr(matchTestNumber++, query, true);



        // matches() must consume the whole string, so a query with one closing parenthesis too few
        // is expected to be rejected.
        query = "AND(OR(a,b,c),OR(d,e,f)"; // Missing paren.
        testMultiOr(matchTestNumber++, query, false);

        // An opening quote with no closing quote before the next delimiter is expected to make the
        // whole query fail.
        query = "AND(OR(\"a),OR(\"boo yah\",\"enfant terrible\"))"; // Missing endquotes.
        testMultiOr(matchTestNumber++, query, false);

        query = "AND(OR(a,b,c))";
        testMultiOr(matchTestNumber++, query, true);

        // A long list whose terms have a space after some commas, as in ", prostatate", is still
        // expected to match.
        query = "AND(OR(drug,compound,mechanism,novel),OR(oncolog,cancer,tumor,tumour,neoplasm,neoplasms,metastastic,metastases, prostatate,colorectal,liver,ovarian,breast,stomach,pancreas,pancreatic))";
        testMultiOr(matchTestNumber++, query, true);

        // These queries place spaces before and after terms, commas and closing parentheses, for
        // both bare and quoted terms, and all are expected to match.
        query = "AND(OR(a ,b , c  ))"; // Extra spaces.
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(\"a\" ,\"b\" , \"c\"  ))"; // Extra spaces.
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(\"a\" ,\"b\" ) ,   OR(\"c\"  , \"d\" ))"; // Extra spaces.
        testMultiOr(matchTestNumber++, query, true);

        query = "AND(OR(\"andy\" , \"brady\",   \"courtney\" ),OR(   \"dave\",\"egon\",\"farrah\" ),OR(   \"xavier\",  \"yuniesky\")  )"; // Extra spaces.
        testMultiOr(matchTestNumber++, query, true);

        // Numbering restarts so that single-OR failures are labelled from 1 within their own
        // group.
        matchTestNumber = 1; // One-based numbering.

        // OR_TERM is matched against a whole OR group on its own, without an AND wrapper around
        // it.
        query = "OR(a,b,c)";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR(\"a\",\"b\",\"c\")";
        testSingleOr(matchTestNumber++, query, true);

        // Five quoted terms with punctuation and non-ASCII characters in one group are expected to
        // match, mirroring the earlier whole-query case.
        query = "OR(\"weird 1 !@#$%^&*(\",\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\",\"strange 1 \ufffd\ufffd\ufffd\ufffd\ufffd\",\"strange 2 \ufffd\ufffd\ufffd\ufffd\ufffd\u042d\",\"strange 3 []{}\ufffd\ufffd;':\u027e,./<>?\ufffd\ufffd\")";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR(a)";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR(a*)";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR(a*,b*)";
        testSingleOr(matchTestNumber++, query, true);

        // A quoted term with an inner space counts as one term, both alone and next to another
        // such term.
        query = "OR(\"degenerate case\")";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR(\"degenerate case\",\"degenerate loser\")";
        testSingleOr(matchTestNumber++, query, true);

        // Bare and quoted terms may be mixed in one group, and an apostrophe inside a quoted term
        // is expected to be accepted.
        query = "OR(alan,mori,\"alan morison\",\"mori's dogg\")";
        testSingleOr(matchTestNumber++, query, true);

        query = "OR()"; // Arity 0 is illegal.
        testSingleOr(matchTestNumber++, query, false);
    }

    /**
     * Each of the first seven cases gives a URL, the expected lists of terms per OR group and the
     * expected permutations, and each makes two checks through testRawAndPermutations. The URLs
     * carry the query either after a fragment, as "#/...&query=", or as an ordinary
     * "?type=...&query=" parameter, and some are percent-encoded, so correct decoding by
     * getUrlParameters is part of what is checked.
     */
    private final void testQueryPermutationLogic() {
        int testNumber = 1;

        // Three groups of sizes 3, 3 and 2 give 3 × 3 × 2 = 18 expected permutations.
        String originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        List<List<String>> expectedParsedRawList = getExpectedParsedRaw1();
        List<QueryPermutation> expectedPermutations = getExpectedPermutations1();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b))";
        expectedParsedRawList = getExpectedParsedRaw2();
        expectedPermutations = getExpectedPermutations2();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b),OR(d))";
        expectedParsedRawList = getExpectedParsedRaw3();
        expectedPermutations = getExpectedPermutations3();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b),OR(d),OR(x))";
        expectedParsedRawList = getExpectedParsedRaw4();
        expectedPermutations = getExpectedPermutations4();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b),OR(d),OR(x,y))";
        expectedParsedRawList = getExpectedParsedRaw5();
        expectedPermutations = getExpectedPermutations5();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        // The whole query is percent-encoded, including the commas between terms and groups, shown
        // as %2C, and the quotes, shown as %22; the expected lists hold decoded terms that keep
        // their quotes.
        originalUrl = "/traction?type=attiviosearch&query=AND(OR(%22weird%201%20!%40%23%24%25%5E%26*(%22%2C%22weird%202%20%C5%93%E2%88%91%C2%B4%E2%80%A0%C2%A5%C2%A8%CB%86%C3%B8%5C%2F%22)%2COR(%22strange%201%20%C2%A1%E2%84%A2%C2%A3%C2%A2%E2%88%9E%22%2C%22strange%202%20%C2%A7%C2%B6%E2%80%A2%C2%AA%C2%BA%E2%80%93%E2%89%A0%22%2C%22strange%203%20%5B%5D%7B%7D%E2%80%9C%E2%80%98%3B'%3A%E2%80%A6%C3%A6%2C.%2F%3C%3E%3F%E2%89%A5%C3%B7%22))";
        expectedParsedRawList = getExpectedParsedRaw6();
        expectedPermutations = getExpectedPermutations6();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        // Mixes a bare group whose comma is encoded with a quoted group whose first term contains
        // a comma inside its quotes; that comma is expected to stay part of the term.
        originalUrl = "/traction?type=attiviosearch&query=AND(OR(1%2C2)%2COR(%22%E2%80%98%3B'%3A%E2%80%A6%C3%A6%2C.%22%2C%22%2F%3C%3E%3F%E2%89%A5%C3%B7%22))";
        expectedParsedRawList = getExpectedParsedRaw7();
        expectedPermutations = getExpectedPermutations7();
        testRawAndPermutations(testNumber++, originalUrl, expectedParsedRawList, expectedPermutations);

        // The two report cases check the decoded query string and then the permutations that a
        // Report built from the URL produces.
        testNumber = 1; // Reset for full report test.

        originalUrl = "/traction#/attiviosearch&query=AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        String expectedSearchQuery = "AND(OR(a,b,c),OR(d,e,f),OR(x,y))";
        testReport(testNumber, originalUrl, expectedSearchQuery, getExpectedPermutations1());

        // Here '+' decodes to a space, %22 to a double quote and %2C to a comma, and the query
        // sits among other parameters, both before and after it in the URL.
        originalUrl = "http://localhost:8080/traction#/attiviosearch&adv=t&ld=day*7-1&proj=*&query=AND(+OR(%22doctor%22%2C+%22nurse%22)+%2C+++OR(%22pain+medicine%22%2C+pills+))&searchtype=adv&sortby=&statuses=p%2Cl%2Cd%2Cu";
        // The expected query keeps every space exactly as decoded, including those around the
        // commas and before the closing parentheses; only the permutation check expects trimmed
        // terms.
        expectedSearchQuery = "AND( OR(\"doctor\", \"nurse\") ,   OR(\"pain medicine\", pills ))";
        testReport(testNumber, originalUrl, expectedSearchQuery, getExpectedPermutationsExtraSpace1());
    }

    /**
     * One check of a full AND query: whole-string matching via matches() must agree with the
     * expected result. The total is raised first, so every call counts toward the total whether it
     * passes or fails.
     */
    private final void testMultiOr(int j, String testQuery, boolean expect) {
        this.totalTestCount++;

        boolean matches = SearchEngine.CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT.matcher(testQuery).matches();

        boolean passed = matches == expect;

        if (passed) {
            this.passedTestCount++;
        } else {
            err.println("Test multi OR pattern match " + j + " FAILED: " + testQuery);
        }
    }

    /**
     * Same flow as testMultiOr but against OR_TERM, with a message that names the single-OR group.
     */
    private final void testSingleOr(int j, String testQuery, boolean expect) {
        this.totalTestCount++;

        boolean matches = SearchEngine.OR_TERM.matcher(testQuery).matches();

        boolean passed = matches == expect;

        if (passed) {
            this.passedTestCount++;
        } else {
            err.println("Test single OR pattern match " + j + " FAILED: " + testQuery);
        }
    }

    /**
     * Two checks per case: the parsed disjunctions and then the permutations that the same parsed
     * query produces. Both are counted up front, and an exception thrown by getUrlParameters,
     * getSearchEngine or parseQuery propagates out of runTests uncaught.
     */
    private final void testRawAndPermutations(int j, String originalUrl, List<List<String>> expectedParsedRawList, List<QueryPermutation> expectedPermutations) {
        this.totalTestCount += 2;

        GetProperty urlGetProperty = Report.getUrlParameters(originalUrl);
        Report.SimpleParsedQuery parsed = Report.parseQuery(null, getSearchEngine(), urlGetProperty);

        // List equality is element by element and in order, so the order of the groups and of the
        // terms within each group must match as well as their contents.
        if (parsed.disjunctions.equals(expectedParsedRawList)) {
            this.passedTestCount++;
        } else {
            err.println("Test " + j + " for disjunction list FAILED:\ngot\n" + parsed.disjunctions + "\nexpected\n" + expectedParsedRawList);
        }

        // The permutations come from the parsed object itself, so a wrong disjunction list usually
        // makes this second check fail as well.
        List<QueryPermutation> actualPermutations = parsed.getPermutations();
        // Comparison relies on QueryPermutation.equals; each expected entry is built from its own
        // terms list and from a GetProperty parsed from a URL string in the matching getter.
        if (actualPermutations.equals(expectedPermutations)) {
            this.passedTestCount++;
        } else {
            err.println("Test " + j + " for permutation list FAILED:\ngot\n" + actualPermutations + "\nexpected\n" + expectedPermutations);
        }
    }

    /**
     * The first check covers only URL decoding of the query parameter. The second builds a full
     * Report from a title and the URL and asks it for permutations, so that it covers the path
     * Report uses itself rather than the separate parseQuery call.
     */
    private final void testReport(int j, String originalUrl, String expectedSearchQuery, List<QueryPermutation> expectedPermutations) {
        String actualSearchQuery = Report.getUrlParameters(originalUrl).getProperty("query");
        this.totalTestCount += 2;
        if (expectedSearchQuery.equals(actualSearchQuery)) {
            this.passedTestCount++;
        } else {
            err.println("Test for expected search query string FAILED:\ngot\n" + actualSearchQuery + "\nexpected\n" + expectedSearchQuery);
        }
        // Only the URL string is shared between the two checks; the Report parses it again on its
        // own.
        Report report = new Report("Test Report", originalUrl);
        List<QueryPermutation> actualPermutations = report.getQueryPermutations(null, getSearchEngine());
        if (actualPermutations.equals(expectedPermutations)) {
            this.passedTestCount++;
        } else {
            err.println("Test for permutation list FAILED:\ngot\n" + actualPermutations + "\nexpected\n" + expectedPermutations);
        }
    }

    /**
     * Expected groups for AND(OR(a,b,c),OR(d,e,f),OR(x,y)), one list per OR group in query order.
     */
    private final List<List<String>> getExpectedParsedRaw1() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        list.add("c");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("d");
        list.add("e");
        list.add("f");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("x");
        list.add("y");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * Expected cross product for the three-group query, 3 × 3 × 2 = 18 entries, ordered with the
     * last group changing fastest: a d x, a d y, a e x, and so on up to c f y.
     */
    private static final List<QueryPermutation> getExpectedPermutations1() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction#/attiviosearch&query=AND(OR(a,b,c),OR(d,e,f),OR(x,y))");
        List<String> terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("d");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("e");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("e");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("f");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("f");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("d");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("e");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("e");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("f");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("f");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("d");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("e");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("e");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("f");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("c");
        terms.add("f");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * A single OR group yields one list holding both of its terms, a and b.
     */
    private static final List<List<String>> getExpectedParsedRaw2() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list;
        list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * With one group, each permutation holds one term, so AND(OR(a,b)) gives [a] and [b].
     */
    private static final List<QueryPermutation> getExpectedPermutations2() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction#/attiviosearch&query=AND(OR(a,b))");
        List<String> terms = new ArrayList<String>(1);
        terms.add("a");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(1);
        terms.add("b");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * The second group has only d, so its list has a single element.
     */
    private static final List<List<String>> getExpectedParsedRaw3() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("d");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * 2 × 1 = 2 permutations: a d and b d.
     */
    private static final List<QueryPermutation> getExpectedPermutations3() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction#/attiviosearch&query=AND(OR(a,b),OR(d))");
        List<String> terms = new ArrayList<String>(2);
        terms.add("a");
        terms.add("d");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("b");
        terms.add("d");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * Three groups of sizes 2, 1 and 1 for AND(OR(a,b),OR(d),OR(x)).
     */
    private static final List<List<String>> getExpectedParsedRaw4() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("d");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("x");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * 2 × 1 × 1 = 2 permutations: a d x and b d x.
     */
    private static final List<QueryPermutation> getExpectedPermutations4() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction#/attiviosearch&query=AND(OR(a,b),OR(d),OR(x))");
        List<String> terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * Three groups of sizes 2, 1 and 2 for AND(OR(a,b),OR(d),OR(x,y)).
     */
    private static final List<List<String>> getExpectedParsedRaw5() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("a");
        list.add("b");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("d");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("x");
        list.add("y");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * 2 × 1 × 2 = 4 permutations, last group fastest: a d x, a d y, b d x, b d y.
     */
    private static final List<QueryPermutation> getExpectedPermutations5() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction#/attiviosearch&query=AND(OR(a,b),OR(d),OR(x,y))");
        List<String> terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("a");
        terms.add("d");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("d");
        terms.add("x");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(3);
        terms.add("b");
        terms.add("d");
        terms.add("y");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * Two groups of two and three quoted terms, each term kept with its surrounding double quotes,
     * as the decoded URL should yield them.
     */
    private static final List<List<String>> getExpectedParsedRaw6() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("\"weird 1 !@#$%^&*(\"");
        list.add("\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\"");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("\"strange 1 \ufffd\ufffd\ufffd\ufffd\ufffd\"");
        list.add("\"strange 2 \ufffd\ufffd\ufffd\ufffd\ufffd\u042d\"");
        list.add("\"strange 3 []{}\ufffd\ufffd;':\u027e,./<>?\ufffd\ufffd\"");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * 2 × 3 = 6 permutations: each term of the first group paired in turn with the three terms of
     * the second group, in their listed order.
     */
    private static final List<QueryPermutation> getExpectedPermutations6() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction?type=attiviosearch&query=AND(OR(%22weird%201%20!%40%23%24%25%5E%26*(%22%2C%22weird%202%20%C5%93%E2%88%91%C2%B4%E2%80%A0%C2%A5%C2%A8%CB%86%C3%B8%5C%2F%22)%2COR(%22strange%201%20%C2%A1%E2%84%A2%C2%A3%C2%A2%E2%88%9E%22%2C%22strange%202%20%C2%A7%C2%B6%E2%80%A2%C2%AA%C2%BA%E2%80%93%E2%89%A0%22%2C%22strange%203%20%5B%5D%7B%7D%E2%80%9C%E2%80%98%3B'%3A%E2%80%A6%C3%A6%2C.%2F%3C%3E%3F%E2%89%A5%C3%B7%22))");
        List<String> terms = new ArrayList<String>(2);
        terms.add("\"weird 1 !@#$%^&*(\"");
        terms.add("\"strange 1 \ufffd\ufffd\ufffd\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"weird 1 !@#$%^&*(\"");
        terms.add("\"strange 2 \ufffd\ufffd\ufffd\ufffd\ufffd\u042d\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"weird 1 !@#$%^&*(\"");
        terms.add("\"strange 3 []{}\ufffd\ufffd;':\u027e,./<>?\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\"");
        terms.add("\"strange 1 \ufffd\ufffd\ufffd\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\"");
        terms.add("\"strange 2 \ufffd\ufffd\ufffd\ufffd\ufffd\u042d\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"weird 2 \u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\\/\"");
        terms.add("\"strange 3 []{}\ufffd\ufffd;':\u027e,./<>?\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * The first group holds the bare terms 1 and 2; the second holds two quoted terms, where the
     * first keeps its inner comma rather than being split at it.
     */
    private static final List<List<String>> getExpectedParsedRaw7() {
        List<List<String>> expectedParsedRawList = new ArrayList<List<String>>(3);
        List<String> list = new ArrayList<String>();
        list.add("1");
        list.add("2");
        expectedParsedRawList.add(list);
        list = new ArrayList<String>();
        list.add("\"\ufffd;':\u027e,.\"");
        list.add("\"/<>?\ufffd\ufffd\"");
        expectedParsedRawList.add(list);
        return expectedParsedRawList;
    }

    /**
     * 2 × 2 = 4 permutations, ordered 1 with each quoted term, then 2 with each.
     */
    private static final List<QueryPermutation> getExpectedPermutations7() {
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters("/traction?type=attiviosearch&query=AND(OR(1%2C2)%2COR(%22%E2%80%98%3B'%3A%E2%80%A6%C3%A6%2C.%22%2C%22%2F%3C%3E%3F%E2%89%A5%C3%B7%22))7()");
        List<String> terms = new ArrayList<String>(2);
        terms.add("1");
        terms.add("\"\ufffd;':\u027e,.\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("1");
        terms.add("\"/<>?\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("2");
        terms.add("\"\ufffd;':\u027e,.\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("2");
        terms.add("\"/<>?\ufffd\ufffd\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

    /**
     * Expected permutations for the report case with extra spaces: quoted terms keep their quotes,
     * and the bare term pills appears without the spaces that surround it in the decoded query,
     * giving 2 × 2 = 4 entries.
     */
    private static final List<QueryPermutation> getExpectedPermutationsExtraSpace1() {
        String originalUrl = "http://localhost:8080/traction#/attiviosearch&adv=t&ld=day*7-1&proj=*&query=AND(+OR(%22doctor%22%2C+%22nurse%22)+%2C+++OR(%22pain+medicine%22%2C+pills+))&searchtype=adv&sortby=&statuses=p%2Cl%2Cd%2Cu";
        List<QueryPermutation> expectedPermutations = new ArrayList<QueryPermutation>();
        GetProperty urlGetProperty = Report.getUrlParameters(originalUrl);
        List<String> terms = new ArrayList<String>(2);
        terms.add("\"doctor\"");
        terms.add("\"pain medicine\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"doctor\"");
        terms.add("pills");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"nurse\"");
        terms.add("\"pain medicine\"");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        terms = new ArrayList<String>(2);
        terms.add("\"nurse\"");
        terms.add("pills");
        expectedPermutations.add(new QueryPermutation(terms, urlGetProperty));
        return expectedPermutations;
    }

}
