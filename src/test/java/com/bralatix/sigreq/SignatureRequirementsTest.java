package com.bralatix.sigreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.cisystem.view.listener.IOIPSignatureHandler;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.data.FormDefinition_;

/**
 * The signature requirements plug-in (plugins/com.bralatix.sigreq) from the server's start. Documents, requirements and
 * their signatures (and an IM's) are written behind the licence check (BehindTheLicenceCheck): in a JVM of its own on
 * the journal the server then serves (its view sigstatus); in this JVM a requirement is refused to a user outside the
 * creators group.
 */
class SignatureRequirementsTest {

    private static TractionServer server;
    private static Context ctx;
    private static String[] served;
    private static Map<String, String> out;
    private static Path servedHome;

    static TractionId post(Context ctx, String entryClass, String title, String verb, TractionId target,
            Map<String, String> props) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        props.forEach(entry.getProperties()::putProperty);
        if (target != null) {
            ((NewContentEntry) entry).setRelationships(List.of(
                    ctx.getSdkFactory().createNewRelationship("+:response:" + verb, target.getName())));
        }
        return BehindTheLicenceCheck.submit(entry);
    }

    /** A requirement that admin (user 1) signs the target, due today: it collects signatures from a week before. */
    static TractionId require(Context ctx, String title, TractionId target) throws Exception {
        String admin = TractionUser.getEncodingForId(1);
        return post(ctx, "sigreq", title, "sigreq", target, Map.of("sigreq_signby", admin, "sigreq_supervisors", admin,
                "due", String.valueOf(ctx.getTodaysDate().getTime())));
    }

    /** Signs the requirement as SigningDataSource sets the signature up: a response "signs" by the signing user. */
    static TractionId sign(Context ctx, TractionId requirement) throws Exception {
        return post(ctx, "sig", "Signature", "signs", requirement, Map.of("userid", String.valueOf(ctx.getUser().getId())));
    }

    public static void main(String[] args) throws Exception {
        Context admin = PluginJournal.open(args[0]);
        TractionId document = post(admin, null, "Work instruction", null, null, Map.of());
        // The creators of requirements (journal setting sigreq_creators_group): the administrators, which hold admin.
        JournalSettingsChange settings = admin.getSdkFactory().createJournalSettingsChange();
        settings.getPropStore().putProperty("sigreq_creators_group", ServerAdmin.getJournalInfo().getJournalDataInterpreter()
                .getGroupsProperty().getGroups().getFirst().getId());
        settings.submit();
        TractionId signed = post(admin, null, "Safety rules", null, null, Map.of());
        TractionId requirement = require(admin, "Sign the safety rules", signed);
        // The signing form's source checks the signer's credentials and sets the signature up; its submit stops at
        // the licence check, and the signature is posted behind it.
        Map<String, String> errors = new HashMap<>();
        DataSource source = ServerConfiguration.getInstance().getDataFactory().getDataSourceFactory("sig").createSource(admin,
                SimpleProperties.emptyGetProperty(), FormDefinition_.createForTesting(PluginJournal.props(new HashMap<>(Map.of(
                        "form", "sig", "targetfqid", String.valueOf(requirement.getFqid())))), null));
        source.setValues(PluginJournal.props(Map.of("sigreq_username", "admin", "sigreq_password", "wrong")).toReadOnly(), PluginJournal.props(errors));
        PluginJournal.out("wrong", errors.values());
        errors.clear();
        source.setValues(PluginJournal.props(Map.of("sigreq_username", "admin", "sigreq_password", "admin-password")).toReadOnly(), PluginJournal.props(errors));
        PluginJournal.out("right", errors.values());
        // The sigreq.logsignature step of the signature's page: a row of logs/signatures.csv.
        SignatureRequirementUtil.logSignature(admin.getJournal().getEntry(sign(admin, requirement), admin.createCleanJournalRequest()));
        // An IM whose last required signature is in: IOIPSignatureHandler closes it with the Done action.
        TractionId im = post(admin, "im", "Shorter set-up times", null, null, Map.of());
        Entry imSignature = admin.getJournal().getEntry(sign(admin, require(admin, "Sign the IM", im)), admin.createCleanJournalRequest());
        SignatureRequirementUtil.logSignature(imSignature);
        Entry toClose = IOIPSignatureHandler.getIMEntryToClose(imSignature);
        BehindTheLicenceCheck.submit(admin.getJournal().getJournalProperties().getCustomLabelActionSet(admin).getDoneAction()
                .getReclassification(toClose, toClose.getTitleItem()));
        PluginJournal.out("closed", toClose.getTractionId().equals(im) + " "
                + admin.getJournal().getEntry(im, admin.createCleanJournalRequest()).isComplete());
        PluginJournal.out("ids", document.getName() + " " + signed.getName() + " " + requirement.getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        servedHome = TractionServer.newJournalHome();
        out = PluginJournal.write(servedHome, SignatureRequirementsTest.class, "com.bralatix.sigreq");
        served = out.get("ids").split(" ");
        server = TractionServer.start(servedHome);
        assertEquals(302, server.login("admin", "admin-password").statusCode());

        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String block(String page, String id) {
        int start = page.indexOf("<div class=\"entry\" id=\"entry-" + id + "\">");
        assertTrue(start >= 0, page);
        return page.substring(start, page.indexOf("</div>", start));
    }

    @Test
    void anEntryWithoutRequirementsThroughTheView() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=sigstatus&proj=Demo");
        assertEquals(200, page.statusCode(), page.body());
        String document = block(page.body(), served[0]);
        assertTrue(document.contains("<p class=\"hassignatures\">no</p>"), document);
        assertTrue(document.contains("<p class=\"collecting\">no</p>"), document);
        assertTrue(document.contains("<p class=\"signers\"></p>"), document);
        // The sync view re-imports nothing here (no principal or group changed since the start) and answers.
        assertEquals(200, server.get("/traction?type=signaturerequirementssync").statusCode());
    }

    @Test
    void aRequirementSignedThroughTheView() throws Exception {
        // The signer's credentials are checked before the signature is set up; the set-up one stops at the licence check.
        assertEquals("[The user name or password you sent is incorrect.]", out.get("wrong"));
        assertTrue(out.get("right").contains("This journal is restricted to read-only access"), out.get("right"));
        String page = server.get("/traction?type=sigstatus&proj=Demo").body();
        assertTrue(block(page, served[1]).contains("<p class=\"hassignatures\">yes</p>"), page);
        String requirement = block(page, served[2]);
        assertTrue(requirement.contains("<p class=\"collecting\">yes</p>"), requirement);
        assertTrue(requirement.contains("<p class=\"supervisors\">admin </p>"), requirement);
        // The log's heading once, and a row a signature naming its requirement and the signed document.
        List<String> log = Files.readAllLines(servedHome.resolve("logs/signatures.csv"));
        assertEquals(3, log.size(), log.toString());
        assertTrue(log.get(1).endsWith(",admin,admin,traction:u:1," + served[2] + "," + served[1]), log.get(1));
        // The IM whose only required signature is in is the one IOIPSignatureHandler closes, and closes.
        assertEquals("true true", out.get("closed"));
    }

    @Test
    void onlyTheCreatorsGroupMayRequireSignatures() throws Exception {
        // The journal setting sigreq_creators_group names no group here: admin may not author requirements.
        TractionId document = post(ctx, null, "Safety rules", null, null, Map.of());
        Exception refused = assertThrows(Exception.class, () -> require(ctx, "Sign the safety rules", document));
        assertEquals("You are not allowed to create new entries using the sigreq entry class.", refused.getMessage());
        assertFalse(SignatureRequirementUtil.isAllowedToCreateSignatureRequirements(ctx));
        assertFalse(SignatureRequirementUtil.hasSignedSignatureRequirements(ctx,
                ctx.getJournal().getEntry(document, ctx.createCleanJournalRequest())));
    }
}
