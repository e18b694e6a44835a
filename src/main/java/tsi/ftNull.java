/*
 * Implements the full-text wrapper contract with no effect: add, remove, flush, clear and
 * waitForIdle return at once without touching the request or entry.
 */
package tsi;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

/**
 * Wraps a null FTS implementation.
 */
public class ftNull implements ftwrapper
        {

        @Override
        public String name()
                {
                // The name is fixed text and does not depend on any request or state.
                return "Fulltext Tables Disabled";
                }//name

        @Override
        public void add(JournalRequest_ jreq, entry msg) throws IOException
                {
                }//add

        @Override
        public void remove(JournalRequest_ jreq, entry msg) throws IOException
                {
                }//remove

        @Override
        public void flush(boolean append) throws IOException
                {
                }//flush

        @Override
        public void clear()
                {
                }//clear

        @Override
        public void waitForIdle()
                {
                }//waitForIdle

        @Override
        public ftsearch getFtsearch()
                {
                // No search implementation is offered, so callers receive null instead of a search
                // object.
                return null;
                }//getFtsearch

        }//ftNull
