/*
 * Gathers per-request display state from a journal request. The constructor copies the request's
 * user and URL spec and then derives the URL generator from that spec. The edit content format
 * starts as TEXT and can be changed through a setter that never stores null.
 */
package tsi;

import com.bralatix.sdk.edit.NewContentEntry;

import core.traction.journal.atom.User_;

import tsi.sdk.JournalRequest_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * Display context passed along with entries, holding the user, the link target, the
 * edit content format and the URL generator for the request.
 */
public class entrycontext
        {

        public User_ user;

        public String urltarget = null;
        public NewContentEntry.ContentFormat editContentFormat;

        private final URLgen urlgen;
        private final URLspec urlspec;

        public entrycontext(JournalRequest_ jreq)
                {
                this.editContentFormat = NewContentEntry.ContentFormat.TEXT;
                this.user = jreq.ctx.user();
                this.urlspec = jreq.getUrlspec();
                // The generator is read from the spec assigned just above, so that assignment must
                // come first.
                this.urlgen = urlspec.getUrlgen();
                }//constructor

        @SuppressWarnings("HiddenField")
        public void setEditContentFormat(NewContentEntry.ContentFormat editContentFormat)
                {
                // A null argument falls back to TEXT, the same default the constructor sets.
                if (editContentFormat == null)
                        editContentFormat = NewContentEntry.ContentFormat.TEXT;
                this.editContentFormat = editContentFormat;
                }

        public URLgen getUrlgen() { return urlgen; }

        public URLspec getUrlspec() { return urlspec; }

        }//entrycontext
