package core.traction.journal.content.token;

import com.jaxo.traction.EntryReference;
import com.jaxo.traction.Notifiable;
import com.jaxo.traction.Parser;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataQuery;
import core.traction.journal.atom.data.UserDataUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

import tsi.admin.ServerAdmin;

/**
 * An adapter for {@link Parser} to be used by Traction.
 *
 */
public final class JaxoParserAdapter
{
    /**
     * The result of a successful or failed parse attempt.
     */
    public interface ParseResult
    {
        /**
         * Was the attempt to parse input successful?
         *
         * @return true if an attempt to parse related input was successful, or false
         *         if an error (e.g., an <code>IOException</code>) halted the parsing effort.
         *
         */
        boolean wasSuccessful();

        /**
         * Print debug information relevant to the parse result.
         */
        void printDebug();
    }
    
    /**
     * The target of a parse attempt. This combines all the data that might be required
     * of {@link Parser} clients into one object.
     */
    public interface ParseTarget extends Closeable
    {
        /**
         * The input stream to parse.
         *
         * @return The input stream to be parsed.
         *
         * @throws IOException When the data of this parse target cannot be loaded.
         */
        InputStream getInput() throws IOException;

        /**
         * The value to use for the notifiable object configured
         * as an argument to {@link Parser#parse(InputStream, Notifiable, String)}.
         *
         * @return The notifiable object passed to the parser.
         *
         */
        Notifiable getNotifiable();

        /**
         * The value to use for the charset encoding argument to {@link Parser#parse(InputStream, Notifiable, String)}.
         *
         * @return The charset encoding argument to pass to <code>Parser</code>.
         *
         */
        String getInputCharsetEncodingName();

        /**
         * The names to recognize as the names of viable projects
         * (assuming no ambiguity occurs outside of the recognized set).
         *
         * @return A collection of project names to recognize during
         *         parses. May be empty, indicating no such projects
         *         should be recognized.
         *
         */
        Collection<String> getProjectNamesToRecognize();
    }
    
    /**
     * A parse result indicating a successful parse attempt.
     */
    private static final class SuccessfulParseResult implements ParseResult
    {
        private final long durationMs;

        private SuccessfulParseResult(long durationMs)
        {
            this.durationMs = durationMs;
        }

        @Override
        public final boolean wasSuccessful()
        {
            return true;
        }

        @Override
        public final void printDebug()
        {
            if(Debug.parser.enabled() && Debug.timing.enabled())
                Debug.parser.println("Parser took " + DateFormats.getFormattedDuration(durationMs) + " to parse its last input.");
        }
    }
    
    /**
     * A parse result indicating that an error occurred during the parsing effort.
     */
    private static final class FailedParseResult implements ParseResult
    {
        private final Exception e;

        private FailedParseResult(Exception e)
        {
            this.e = e;
        }

        @Override
        public final boolean wasSuccessful()
        {
            return false;
        }

        @Override
        public final void printDebug()
        {
            Debug.logWarning(e, "Failed to parse");
        }
    }

    private static final Object PROJECT_NAMES_LOCK = new Object();

    private static final void initProjectNames(Collection<String> projectNames)
    {
        // Project names are held statically by EntryReference, so the list is cleared before each
        // parse to stop names from an earlier parse carrying over.
        synchronized (PROJECT_NAMES_LOCK) {
            EntryReference.emptyProject();
            for(String projectName : projectNames)
                EntryReference.addProject(projectName);
        }
    }

    /**
     * Registers the project names of the current journal (none without a journal) with the
     * parser, as they stand when the journal is initialized.
     */
    public static final void initProjects()
    {
        final Collection<String> projectNames = new ArrayList<String>();
        if (ServerAdmin.hasCurrentJournal())
        {
            for (Project_ project : Engine.atoms.getProjects())
                projectNames.add(project.getName());
        }
        initProjectNames(projectNames);
    }

    /** Registers the name of a newly created project with the parser. */
    public static final void addNewProject(Project_ project)
    {
        synchronized (PROJECT_NAMES_LOCK) {
            EntryReference.addProject(project.getName());
        }
    }

    /**
     * Registers the current journal's project names again, leaving out the deleted project (which
     * may still be listed while its delete event runs).
     */
    public static final void removeDeletedProject(Project_ project)
    {
        final Collection<String> projectNames = new ArrayList<String>();
        for (Project_ cur : Engine.atoms.getProjects())
            if (!cur.getName().equals(project.getName()))
                projectNames.add(cur.getName());
        initProjectNames(projectNames);
    }

    /**
     * A target for parsing the given text (see textToParserInputStream) with the given notifiable,
     * recognizing the names of the current journal's projects (none without a journal).
     */
    public static final ParseTarget createSimpleTarget(final String text, final Notifiable notifiable)
    {
        return new ParseTarget()
        {
            @Override
            public final InputStream getInput()
            {
                return textToParserInputStream(text);
            }

            @Override
            public final Notifiable getNotifiable()
            {
                return notifiable;
            }

            @Override
            public final String getInputCharsetEncodingName()
            {
                return Encoding.getInternalEncoding();
            }

            @Override
            public final Collection<String> getProjectNamesToRecognize()
            {
                final Collection<String> projectNames = new ArrayList<String>();
                if (ServerAdmin.hasCurrentJournal())
                {
                    for (Project_ project : Engine.atoms.getProjects())
                        projectNames.add(project.getName());
                }
                return projectNames;
            }

            @Override
            public final void close()
            {
                // The input is an in-memory stream; there is nothing to release.
            }
        };
    }

    /**
     * As createSimpleTarget(String, Notifiable), timed by the provided timer from the moment the
     * parser takes the input until the target is closed after the parse.
     */
    public static final ParseTarget createSimpleTarget(final String text, final Notifiable notifiable,
                                                       final java.util.function.Supplier<com.bralatix.sdk.util.Timer> timerProvider)
    {
        final ParseTarget simple = createSimpleTarget(text, notifiable);
        return new ParseTarget()
        {
            private com.bralatix.sdk.Resource runningTimer;

            @Override
            public final InputStream getInput() throws IOException
            {
                runningTimer = timerProvider.get().start();
                return simple.getInput();
            }

            @Override
            public final Notifiable getNotifiable()
            {
                return simple.getNotifiable();
            }

            @Override
            public final String getInputCharsetEncodingName()
            {
                return simple.getInputCharsetEncodingName();
            }

            @Override
            public final Collection<String> getProjectNamesToRecognize()
            {
                return simple.getProjectNamesToRecognize();
            }

            @Override
            public final void close() throws IOException
            {
                if (runningTimer != null)
                    runningTimer.close();
                simple.close();
            }
        };
    }

    public static final JaxoParserAdapter createInstance(String odtFilePath, Set<String> itemizeElements)
    {
        // The parser reads with the internal encoding; every element named in itemizeElements is
        // registered before the adapter is returned.
        Parser parser = new Parser(Debug.parser, odtFilePath, Encoding.getInternalEncoding());
        for(String itemizeElm : itemizeElements)
            parser.itemizeElement(itemizeElm);
        return new JaxoParserAdapter(parser);
    }

    public static final InputStream textToParserInputStream(String input)
    {
        try
        {
            // Surrounding whitespace is trimmed before encoding, so padded input yields the same
            // bytes as trimmed input.
            return new ByteArrayInputStream(input.trim().getBytes(Encoding.getInternalEncoding()));
        }
        catch(UnsupportedEncodingException e)
        {
            throw new InternalError("UTF-8 encoding should never be unsupported: " + e.getMessage());
        }
    }

    // Returns the id of the user with exactly this name, -1 if only other
    // users matched the name as a prefix, or -2 if no user matched at all.
    public static final int getUserId(Context context, String userName)
    {
        // Names may arrive html-escaped, so they are unescaped first to compare against stored
        // names.
        userName = StringEscapeUtils.unescapeHtml4(userName);
        UserDataQuery query = UserDataUtil.getUnlimitedSingleFieldUserDataQuery(context, userName, TextSearchMatchType.PREFIX, com.bralatix.sdk.search.UserQueryMatchField.USER_NAME, false, false);
        Iterator<User_> results = UserDataUtil.findUsers(query, Timer.NO_OP).iterator();
        int count = 0;
        while(results.hasNext())
        {
            User_ data = results.next();
            
            // The prefix search can return several users; only an exact, case-sensitive name match
            // returns an id. For example, "ann" with only "anna" present returns -1.
            if(data.getName().equals(userName))
                return data.getId();
            
            ++count;
        }
        if(count > 0)
            return -1;

        return -2;
    }
    
    private final Parser parser;
    
    private JaxoParserAdapter(Parser parser)
    {
        this.parser = parser;
    }
    
    public final ParseResult parse(ParseTarget target)
    {
        // The meter covers the whole parse_ call, including the time spent waiting for the parser
        // lock.
        long meter = Meter.contentParse.start();
        try
        {
            return parse_(target);
        }
        finally
        {
            Meter.contentParse.end(meter);
        }
    }

    private final ParseResult parse_(ParseTarget target)
    {
        try
        {
            // These values are read before the lock is taken, so slow loading of the input does
            // not block other parses.
            InputStream input = target.getInput();
            Notifiable notifiable = target.getNotifiable();
            String inputCharSetEncodingName = target.getInputCharsetEncodingName();
            Collection<String> projectNamesToRecognize = target.getProjectNamesToRecognize();
            long startParse;
            long endParse;
            // The parser instance and its project names are shared, so parses are serialized.
            synchronized (PROJECT_NAMES_LOCK) {
                // Only the locked section is timed, so the reported duration leaves out any
                // waiting for the lock.
                startParse = System.currentTimeMillis();
                JaxoParserAdapter.initProjectNames(projectNamesToRecognize);
                this.parser.parse(input, notifiable, inputCharSetEncodingName);
                endParse = System.currentTimeMillis();
            }
            return new SuccessfulParseResult(endParse - startParse);
        }
        catch(Exception e)
        {
            Debug.logError(e, "Failed to parse this input");
            return new FailedParseResult(e);
        }
        finally
        {
            // The target is closed whether the parse succeeds or fails.
            FileUtil.close(target);
        }
    }
}
