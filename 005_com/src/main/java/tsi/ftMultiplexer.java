package tsi;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

/**
 * Creates an FTS wrapper that distributes all commands to multiple targets.
 */
public class ftMultiplexer implements ftwrapper
        {

        private final ftwrapper[] fts;

        /**
         * Keeps the given array itself, so later changes to it change the set of targets.
         */
        public ftMultiplexer(ftwrapper[] fts) { this.fts = fts; }

        @Override
        public String name()
                {
                // Builds the names in bracketed, comma-separated form, for example [a,b]. An empty
                // array gives [].
                StringBuilder ret = new StringBuilder();
                ret.append('[');
                for (int i = 0; i < fts.length; i++)
                        {
                        ftwrapper cur = fts[i];
                        if (i != 0)
                                ret.append(',');
                        ret.append(cur.name());
                        }//for each item
                ret.append(']');

                return ret.toString();
                }//name

        @Override
        public void add(JournalRequest_ jreq, entry msg) throws IOException
                {
                for (ftwrapper ft : fts)
                        {
                        ft.add(jreq, msg);
                        }//for each wrapper
                }//add

        @Override
        public void remove(JournalRequest_ jreq, entry msg) throws IOException
                {
                for (ftwrapper ft : fts)
                        {
                        ft.remove(jreq, msg);
                        }//for each wrapper
                }//remove

        @Override
        public void flush(boolean append) throws IOException
                {
                for (ftwrapper ft : fts)
                        {
                        ft.flush(append);
                        }//for each wrapper
                }//flush

        @Override
        public void clear()
                {
                for (ftwrapper ft : fts)
                        {
                        ft.clear();
                        }//for each wrapper
                }//clear

        @Override
        public void waitForIdle()
                {
                for (ftwrapper ft : fts)
                        {
                        ft.waitForIdle();
                        }//for each wrapper
                }//waitForIdle

        @Override
        public ftsearch getFtsearch()
                {
                //the first target supplies the search implementation; no targets gives none
                return fts.length == 0 ? null : fts[0].getFtsearch();
                }//getFtsearch

        }//ftMultiplexer
