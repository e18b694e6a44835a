package com.bralatix.kanban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.kanban.list.KanbanListTestUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.AllowedLabelChanges;
import com.bralatix.sdk.edit.LabelChanges;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.sdk.sdl.CompiledTemplate;

import core.traction.Engine;

import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.view.URLspec;
import tsi.config.ListenerConfig;
import tsi.sdk.data.FormDefinition_;

/**
 * The Kanban plug-ins (plugins/com.bralatix.kanban, .rest, .test) from the server's start. A board is written
 * behind the licence check (BehindTheLicenceCheck): in this JVM on one journal for the jobs that write, and in a
 * JVM of its own on the journal that the server then serves for the jobs that read.
 */
class KanbanTest {

    /** A board of the Demo project: its columns, a named swimlane and a card not yet on it. */
    record BoardIds(TractionId board, TractionId doing, TractionId end, TractionId archive, TractionId swimlane,
            TractionId card) {}

    private static TractionServer server;
    /** The served board: the fqids of the board, its Doing column and the card in it; the board's id. */
    private static long[] servedFqids;
    private static String servedBoard;
    private static Context ctx;
    private static BoardIds board;

    private static Entry entry(Context ctx, TractionId id) throws Exception {
        return ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest());
    }

    private static TractionId post(Context ctx, String entryClass, String title, Set<TractionId> labels,
            String columnType) throws Exception {
        Project demo = ctx.getSdkFactory().createProject("Demo");
        NewEntry entry = ctx.getSdkFactory().createNewEntry(demo);
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        entry.setEntryLabels(labels);
        if (columnType != null) {
            entry.getProperties().putProperty("kanban_column_type", columnType);
        }
        return BehindTheLicenceCheck.submit(entry);
    }

    /** The entries of a board as its forms post them: the board, its columns and a swimlane; and a card. */
    static BoardIds makeBoard(Context ctx) throws Exception {
        TractionId board = post(ctx, "kanban_board", "Release board", Set.of(), null);
        return new BoardIds(board,
                post(ctx, "kanban_column", "Doing", Set.of(board), "normal"),
                post(ctx, "kanban_column", "Done", Set.of(board), "end"),
                post(ctx, "kanban_column", "Archive", Set.of(board), "archive"),
                post(ctx, "kanban_swimlane", "Urgent", Set.of(board), null),
                post(ctx, null, "Write the release notes", Set.of(), null));
    }

    /** Submits, behind the licence check, the reclassification that the label changes make of the card. */
    static void reclassify(Context ctx, TractionId card, LabelChanges changes) throws Exception {
        NewSingleReclassify reclassify = entry(ctx, card).createNewSingleReclassify();
        changes.apply(reclassify);
        BehindTheLicenceCheck.submit(reclassify);
    }

    static Set<LabelName> labels(Context ctx, TractionId id) throws Exception {
        return SdkServiceUtil.getEntryTagLabelNames(entry(ctx, id));
    }

    static ListContext startColumn(Context ctx, BoardIds b) throws Exception {
        return KanbanUtil.startColumnListType().createListContext(entry(ctx, b.board()));
    }

    static ListContext doingColumn(Context ctx, BoardIds b) throws Exception {
        return KanbanUtil.defaultSwimlaneColumnListType().createListContext(entry(ctx, b.doing()));
    }

    static Set<TractionId> members(Context ctx, ListContext list) {
        return list.getMembers(ctx.createCleanJournalRequest()).getAllEntries().stream()
                .map(Entry::getTractionId).collect(Collectors.toSet());
    }

    /** Makes the served board with its card in the Doing column, in a JVM of its own, and prints its ids. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context ctx = BehindTheLicenceCheck.superUserContext();
        BoardIds b = makeBoard(ctx);
        reclassify(ctx, b.card(), KanbanListTestUtil.getDefaultSwimlaneColumnListLabelChanges(ctx, doingColumn(ctx, b),
                KanbanListTestUtil.Mode.ADD, labels(ctx, b.card())));
        System.out.println("KANBAN " + b.board().getFqid() + " " + b.doing().getFqid() + " " + b.card().getFqid() + " " + b.board());
        // The @kanban messages (the plug-in's config/ on the README's class path): the new end column's title, an action's.
        System.out.println("KANBANMSG " + i18n.msg("@kanban", "kanban_column_end_default_title") + "|" + i18n.msg("@kanban", "action_KanbanBoardAdd_targets"));
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path servedHome = TractionServer.newJournalHome();
        // On the README's class path (with the plug-ins' config/), and the test classes.
        Process writer = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.serverClassPath() + ":" + TractionServer.testClassPath(),
                KanbanTest.class.getName(), servedHome.toString()).redirectErrorStream(true).start();
        String ids = null;
        String messages = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("KANBAN ")) ids = line;
                if (line.startsWith("KANBANMSG ")) messages = line;
            }
        }
        assertTrue(writer.waitFor(120, TimeUnit.SECONDS) && writer.exitValue() == 0 && ids != null, "the served board was not made");
        assertEquals("KANBANMSG Done|Add to a board", messages);
        String[] fqids = ids.split(" ");
        server = TractionServer.start(servedHome);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        servedFqids = new long[] {Long.parseLong(fqids[1]), Long.parseLong(fqids[2]), Long.parseLong(fqids[3])};
        servedBoard = fqids[4];

        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
        board = makeBoard(ctx);
    }

    /** The properties with which the NewKanbanBoard action launches its form (the GWT client opens it). */
    static GetProperty actionProperties(Context ctx) {
        return ConfigurationManager.getActionFactory().getAction("newkanbanboard").createActionDisplay(ctx)
                .getGwtActionProperties();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void boardHasItsColumnsAndSwimlanes() throws Exception {
        Board b = Board.getInstanceForBoardEntry(entry(ctx, board.board()));
        assertTrue(b.isValid());
        assertEquals(board.doing(), b.getColumns().getNormal().getFirst().getColumnEntry().getTractionId());
        assertEquals(board.end(), b.getColumns().getEnd().getColumnEntry().getTractionId());
        assertEquals(board.archive(), b.getColumns().getArchive().getColumnEntry().getTractionId());
        assertEquals(board.swimlane(), b.getSwimlanes().getNamed().getFirst().getSwimlaneEntry().getTractionId());
        assertEquals(board.board(), KanbanUtil.getBoard(entry(ctx, board.doing())).getTractionId());
        // Searches by the columns' type (entry field kanban_column_type): the normal columns, and the optional list
        // of the end and archive columns.
        assertEquals(Set.of(board.doing()), KanbanUtil.getNormalBoardColumns(entry(ctx, board.board())).stream()
                .map(Entry::getTractionId).collect(Collectors.toSet()));
        assertEquals(Set.of(board.end(), board.archive()),
                members(ctx, KanbanUtil.boardOptionalColumnsListType().createListContext(entry(ctx, board.board()))));
        // The board's lists of its normal columns and of its swimlanes, the board itself the default one.
        assertEquals(Set.of(board.doing()), members(ctx, KanbanUtil.boardColumnsListType().createListContext(entry(ctx, board.board()))));
        assertEquals(Set.of(board.board(), board.swimlane()),
                members(ctx, KanbanUtil.boardSwimlanesListType().createListContext(entry(ctx, board.board()))));
    }

    @Test
    void restGivesTheBoardView() throws Exception {
        HttpResponse<String> view = server.get("/traction/rest/board/" + servedFqids[0]);
        assertEquals(200, view.statusCode(), view.body());
        String body = view.body();
        assertTrue(body.contains("\"title\":\"Release board\""), body);
        // The columns in their order: start, Doing, the end and the archive column; the swimlanes; the card in Doing.
        assertTrue(body.matches("(?s).*\"columns\":\\[\\{\"token\":\"start\".*\"title\":\"Doing\",\"type\":\"normal\".*\"type\":\"end\".*\"type\":\"archive\".*"), body);
        assertTrue(body.contains("\"swimlanes\":[{\"token\":\"default\",\"title\":\"Default Swimlane\"},{\"token\":\""), body);
        assertTrue(body.contains("\"title\":\"Write the release notes\",\"status\":\"none\",\"column\":\"" + servedFqids[1] + "\",\"swimlane\":\"default\""), body);
    }

    @Test
    void cardsMoveThroughTheListTypesByLabelChanges() throws Exception {
        Board b = Board.getInstanceForBoardEntry(entry(ctx, board.board()));
        ListContext start = startColumn(ctx, board);
        ListContext doing = doingColumn(ctx, board);
        ListContext urgentDoing = SwimlaneAndColumn.getInstance(b.getSwimlanes().getNamed().getFirst(),
                b.getColumns().getNormal().getFirst()).createListContext(KanbanUtil.namedSwimlaneColumnListType(), ctx);
        LabelName boardLabel = entry(ctx, board.board()).getLabelName();
        LabelName doingLabel = entry(ctx, board.doing()).getLabelName();
        LabelName urgentLabel = entry(ctx, board.swimlane()).getLabelName();
        TractionId card = board.card();
        assertTrue(start.getType().checkAddMemberQ(entry(ctx, card), start));

        // Onto the board: its start column takes the board's label.
        LabelChanges toStart = KanbanListTestUtil.getStartColumnListLabelChanges(ctx, start, KanbanListTestUtil.Mode.ADD, labels(ctx, card));
        assertEquals("add [" + boardLabel + "] remove []", toStart.toString());
        reclassify(ctx, card, toStart);
        assertTrue(members(ctx, start).contains(card));

        // Into the Doing column: its label joins the board's.
        reclassify(ctx, card, KanbanListTestUtil.getDefaultSwimlaneColumnListLabelChanges(ctx, doing, KanbanListTestUtil.Mode.ADD, labels(ctx, card)));
        assertEquals(Set.of(boardLabel, doingLabel), labels(ctx, card));
        assertTrue(members(ctx, doing).contains(card));
        assertFalse(members(ctx, start).contains(card));

        // Into the Urgent swimlane of the Doing column, and out of the default one.
        reclassify(ctx, card, KanbanListTestUtil.getSwimlaneColumnListLabelChanges(ctx, urgentDoing, KanbanListTestUtil.Mode.ADD, labels(ctx, card)));
        assertEquals(Set.of(boardLabel, doingLabel, urgentLabel), labels(ctx, card));
        assertTrue(members(ctx, urgentDoing).contains(card));
        assertFalse(members(ctx, doing).contains(card));

        // Off the board from the Doing column of the Urgent swimlane: all three labels go.
        LabelChanges off = KanbanListTestUtil.getSwimlaneColumnListLabelChanges(ctx, urgentDoing, KanbanListTestUtil.Mode.REMOVE, labels(ctx, card));
        assertEquals(Set.of(boardLabel, doingLabel, urgentLabel), ((AllowedLabelChanges) off).getRemoveLabelNames());
    }

    @Test
    void defaultSwimlaneListChangesCountOnlyTheBoardsSwimlanes() throws Exception {
        // A second board with a second normal column; the first board's swimlane is one of another board here.
        BoardIds b = makeBoard(ctx);
        TractionId review = post(ctx, "kanban_column", "Review", Set.of(b.board()), "normal");
        LabelName boardLabel = entry(ctx, b.board()).getLabelName();
        LabelName doingLabel = entry(ctx, b.doing()).getLabelName();
        LabelName reviewLabel = entry(ctx, review).getLabelName();
        LabelName urgentLabel = entry(ctx, b.swimlane()).getLabelName();
        LabelName otherBoardsUrgent = entry(ctx, board.swimlane()).getLabelName();
        ListContext doing = doingColumn(ctx, b);
        // Into Doing with a swimlane of another board only: the card joins Doing's default swimlane.
        assertTrue(KanbanListTestUtil.getDefaultSwimlaneColumnListChanges(ctx, Set.of(boardLabel, doingLabel, otherBoardsUrgent),
                Set.of(doingLabel), Set.of()).getAddedTo().contains(doing));
        // From Doing to Review in the Urgent swimlane: the card was never in Doing's default swimlane.
        assertFalse(KanbanListTestUtil.getDefaultSwimlaneColumnListChanges(ctx, Set.of(boardLabel, reviewLabel, urgentLabel),
                Set.of(reviewLabel), Set.of(doingLabel)).getRemovedFrom().contains(doing));
        // From Doing's default swimlane to Review in the Urgent swimlane: the card leaves Doing's default swimlane.
        assertTrue(KanbanListTestUtil.getDefaultSwimlaneColumnListChanges(ctx, Set.of(boardLabel, reviewLabel, urgentLabel),
                Set.of(reviewLabel, urgentLabel), Set.of(doingLabel)).getRemovedFrom().contains(doing));
    }

    @Test
    void listMoveRulesAndTheLicenceCheck() throws Exception {
        Board b = Board.getInstanceForBoardEntry(entry(ctx, board.board()));
        TractionId card = post(ctx, null, "Check the licence", Set.of(), null);
        ListContext start = startColumn(ctx, board);
        // A swimlane crosses only the normal columns: the end column's cell takes no card.
        assertEquals(null, SwimlaneAndColumn.getInstance(b.getSwimlanes().getNamed().getFirst(), b.getColumns().getEnd()));
        ListContext urgentDone = ctx.getSdkFactory().createListContext(KanbanUtil.namedSwimlaneColumnListType(),
                board.swimlane().getFqid() + "_" + board.end().getFqid());
        assertFalse(KanbanListTestUtil.getSwimlaneColumnListLabelChanges(ctx, urgentDone, KanbanListTestUtil.Mode.ADD, labels(ctx, card)).isPossible());
        // A card that is not on the board leaves its start column with no change.
        assertTrue(KanbanListTestUtil.getStartColumnListLabelChanges(ctx, start, KanbanListTestUtil.Mode.REMOVE, labels(ctx, card)).isNoOp());
        // The board's own entries are never cards.
        assertFalse(start.getType().checkAddMemberQ(entry(ctx, board.doing()), start));
        // Without a licence the list type's own move stops at the licence check, and the card keeps its labels.
        Exception refused = assertThrows(Exception.class,
                () -> start.getType().modifyMembers(ctx, start, Set.of(entry(ctx, card)), Set.of()));
        assertTrue(refused.getMessage().toLowerCase().contains("licen"), refused.toString());
        assertEquals(Set.of(), labels(ctx, card));
    }

    @Test
    void setupFormHandsTheTemplateToTheBoardForm() throws Exception {
        Map<String, String> props = new HashMap<>(Map.of("form", "kanban_board_setup"));
        GetPutProperty formProps = SimpleProperties.asGetPutProperty(props);
        DataSource source = ConfigurationManager.getDataFactory().getDataSourceFactory("kanban_board_setup")
                .createSource(ctx, null, FormDefinition_.createForTesting(formProps, null));
        Map<String, String> errors = new HashMap<>();
        source.setValues(SimpleProperties.asGetProperty(Map.of(
                "kanban_board_setup_template", String.valueOf(board.board().getFqid()))),
                SimpleProperties.asGetPutProperty(errors));
        assertEquals(Map.of(), errors);
        assertEquals("kanban_board", props.get("next_form"), props.toString());
        assertEquals(String.valueOf(board.board().getFqid()), props.get("next_template_fqid"));
    }

    private static String browserId() {
        String cookie = ((CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore().getCookies()
                .stream().filter(c -> c.getName().equals("BrowserID")).findFirst().orElseThrow().getValue();
        return cookie.startsWith("{64}") ? new String(Base64.getDecoder().decode(cookie.substring(4)), StandardCharsets.UTF_8) : cookie;
    }

    @Test
    void rpcMoveStopsAtTheLicenceCheck() throws Exception {
        String doingList = "kanban_default_swimlane_column_entries:" + servedFqids[1];
        String startList = "kanban_board_start_column_entries:" + servedFqids[0];
        HttpResponse<String> get = server.get("/traction?type=kanbanboardrpc&method=change&a=" + doingList + "&b=" + startList + "&e=" + servedFqids[2]);
        assertTrue(get.body().contains("\"success\":0"), get.body());
        HttpResponse<String> post = server.send(HttpRequest.newBuilder(server.uri("/traction?type=kanbanboardrpc"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Referer", server.uri("/traction").toString())
                .POST(HttpRequest.BodyPublishers.ofString("method=change&a=" + doingList + "&b=" + startList + "&e=" + servedFqids[2]
                        + "&browserid=" + browserId())));
        assertTrue(post.body().contains("\"success\":0") && post.body().toLowerCase().contains("licen"), post.body());
    }

    @Test
    void restMoveStopsAtTheLicenceCheck() throws Exception {
        HttpResponse<String> move = server.send(HttpRequest.newBuilder(server.uri("/traction/rest/board/" + servedFqids[0] + "/move"))
                .header("Content-Type", "application/json").header("Referer", server.uri("/traction").toString())
                .POST(HttpRequest.BodyPublishers.ofString("{\"card\":\"" + servedFqids[2] + "\",\"column\":\"start\"}")));
        assertTrue(move.body().toLowerCase().contains("licen"), move.body());
        assertTrue(server.get("/traction/rest/board/" + servedFqids[0]).body().contains("\"column\":\"" + servedFqids[1] + "\""));
    }

    @Test
    void newKanbanBoardActionLaunchesTheSetupForm() throws Exception {
        GetProperty action = actionProperties(BehindTheLicenceCheck.superUserContext());
        assertEquals("kanban_board_setup", action.getProperty("form"), action.toString());
        // The setup form and the board form submitted as the form dialog submits them (GWT-RPC): the setup form hands
        // on to the board form, whose new board stops at the licence check.
        String setup = server.formsRpc(true, Map.of("form", "kanban_board_setup", "proj", "Demo"), Map.of("kanban_board_setup_template", ""));
        assertTrue(setup.contains("\"next_form\",\"kanban_board\""), setup);
        String board = server.formsRpc(true, Map.of("form", "kanban_board", "proj", "Demo"), Map.of("project", "Demo", "title", "New board"));
        assertTrue(board.contains("error_kanban_board") && board.contains("restricted to read-only access"), board);
    }

    @Test
    void boardPageRendersTheBoardWithTheKanbanTags() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=kanbanboard&proj=Demo&rec=" + servedBoard.replaceAll("\\D", ""));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<h1 id=\"board\">Release board</h1>"), page.body());
        // The Doing column's cards (its default swimlane), and the end and archive columns.
        assertTrue(page.body().matches("(?s).*<div id=\"columns\"><ul class=\"column\" id=\"column-start\"></ul><h2 class=\"column\">Doing</h2>"
                + "<ul class=\"column\" id=\"column-Demo\\d+\"><li class=\"card\" id=\"card-Demo\\d+\">Write the release notes</li></ul>.*"), page.body());
        assertTrue(page.body().contains("<h2 class=\"column\" id=\"column-end\">Done</h2><h2 class=\"column\" id=\"column-archive\">Archive</h2>"), page.body());
        // The swimlanes: the board's default one (the board) and Urgent.
        assertTrue(page.body().matches("(?s).*<ul id=\"swimlanes\">(<li class=\"swimlane\">(Release board|Urgent)</li>){2}</ul>.*"), page.body());
    }

    @Test
    void listTestTagsPrintTheLabelChangesOfAList() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=kanbanlisttest&proj=Demo&rec=" + servedBoard.replaceAll("\\D", ""));
        assertEquals(200, page.statusCode(), page.body());
        // An entry with no labels joins the start column by the board's label; it is in no column to leave.
        assertTrue(page.body().contains("<p id=\"add\">add [:Demo:-e:kanban_board:" + servedBoard.replaceAll("\\D", "") + "] remove []</p>"), page.body());
        assertTrue(page.body().contains("<p id=\"remove\">add [] remove []</p>"), page.body());
        assertTrue(page.body().contains("<p id=\"addedto\">[]</p><p id=\"removedfrom\">[]</p>"), page.body());
    }

    /**
     * Runs the listener for the event of the entry record as the server runs a listener's URL (event= and listener=)
     * after the check of the listener's licence requirement (ViewFactory_.getListenerViewConfig): the request's event
     * context made from the URL, then the listener view.
     */
    private static void runListener(String listener, String event, TractionId id) throws Exception {
        Context_ c = NoHttpServletRequest.createInitializedInstance(new URLspec(Map.of("proj",
                id.getProject().getName(), "rec", String.valueOf(id.getEntry()), "event", event)),
                Engine.atoms.getUserFromIdOrName("admin")).ctx;
        c.req.fakeEventContext(c);
        c.initWithViewAssembly(ConfigurationManager.getEventListenerFactory().getListenerConfig(listener)
                .createViewAssembly(c, c.getSkinChooser().getSkin(c, null)));
        c.getViewAssembly().getView().generate();
    }

    @Test
    void kanbanSyncRunsOnTheEntryEvents() throws Exception {
        // Listener tasks run in the running server's task processor on the events of journal writes, which need a
        // licence there (and the listener itself requires one): here its registration, and the listener run behind
        // the check on a card's post and a column's erase, each evaluating the sync template.
        ListenerConfig sync = ConfigurationManager.getEventListenerFactory().getListenerConfig("kanbansync");
        for (String event : new String[] {"init", "post", "edit", "before_erase", "reclassify"}) {
            assertTrue(sync.isEventTrigger(event), event);
        }
        assertFalse(sync.isEventTrigger("erase"));
        CompiledTemplate template = ctx.getSdlFactory().getCompiledTemplate("com.bralatix.kanban.sdl.db.sync");
        assertTrue(template.isValid(), template.getFatalError());
        runListener("kanbansync", "post", board.card());
        runListener("kanbansync", "before_erase", board.doing());
    }

    @Test
    void addToBoardSourceStopsAtTheLicenceCheck() throws Exception {
        TractionId card = post(ctx, null, "Add me to the board", Set.of(), null);
        Map<String, String> props = new HashMap<>(Map.of("form", "kanban_board_add"));
        DataSource source = ConfigurationManager.getDataFactory().getDataSourceFactory("kanban_board_add")
                .createSource(ctx, SimpleProperties.emptyConfiguration(),
                        FormDefinition_.createForTesting(SimpleProperties.asGetPutProperty(props), null));
        Map<String, String> errors = new HashMap<>();
        source.setValues(SimpleProperties.asGetProperty(Map.of("entries", String.valueOf(card.getFqid()))),
                SimpleProperties.asGetPutProperty(errors));
        assertEquals(Map.of("_kanban_board_add", "Please choose a Kanban board."), errors);
        errors.clear();
        // The board's label goes to the entries in one multi-reclassification, which the licence check refuses.
        source.setValues(SimpleProperties.asGetProperty(Map.of(
                "kanban_board", String.valueOf(board.board().getFqid()), "entries", String.valueOf(card.getFqid()))),
                SimpleProperties.asGetPutProperty(errors));
        assertTrue(errors.toString().toLowerCase().contains("licen"), errors.toString());
        assertEquals(Set.of(), labels(ctx, card));
    }
}
