package com.bralatix;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

import java.io.File;
import java.util.HashMap;

/**
 * The projects and entries of the tests' journal (TractionServer.newJournalHome), made through the program's own
 * SDK in a JVM of its own, behind the licence check (BehindTheLicenceCheck): projects Demo and Second, with
 * entries and a comment.
 */
public final class TestJournalData {

    private TestJournalData() {}

    private static Project project(Context ctx, String name) throws Exception {
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewProject(name, null, null,
                false, false, true, SimpleProperties.asGetPutProperty(new HashMap<>()).toReadOnly()));
        return ctx.getSdkFactory().createProject(name);
    }

    private static TractionId entry(NewEntry entry, String title, String content) throws Exception {
        entry.setTitle(title);
        entry.setContent(content);
        return BehindTheLicenceCheck.submit(entry);
    }

    /** Adds the data to the rebuilt journal of the home given. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context ctx = BehindTheLicenceCheck.superUserContext();
        Project demo = project(ctx, "Demo");
        Project second = project(ctx, "Second");
        TractionId plan = entry(ctx.getSdkFactory().createNewEntry(demo), "Quarterly plan",
                "<p>The plan for the quarter: ship the zeppelin release.</p>");
        entry(ctx.getSdkFactory().createNewEntry(demo), "Meeting notes", "<p>Notes of the weekly meeting.</p>");
        entry(ctx.getSdkFactory().createNewComment(demo, plan), "Re: Quarterly plan", "<p>Agreed, zeppelin first.</p>");
        entry(ctx.getSdkFactory().createNewEntry(second), "Second project kickoff", "<p>Kickoff of the second project.</p>");
        System.exit(0);
    }
}
