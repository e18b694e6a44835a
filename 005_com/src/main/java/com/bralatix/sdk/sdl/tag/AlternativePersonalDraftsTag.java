package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Handling of {@linkplain #getAlternativeDrafts(Iterable, TractionId, TractionId, TractionId, List, String)
 * alternative personal drafts}.
 */
public class AlternativePersonalDraftsTag extends PersonalDraftsTag
{

   /** Message from checking drafts, which is passed down to further nested tags. variable: {@value}. */
   public static final String VAR_ALTERNATIVE_DRAFTS_MESSAGE = "alternativedrafts.message";

   /**
    * Base class for drafts matched on a single target ID. The ID must not be null, since test
    * calls equals on it.
    */
   private abstract static class TargetMatcher implements Predicate<PersonalDraft>
   {

      protected final TractionId id;

      protected TargetMatcher(final TractionId id)
      {
         this.id = id;
      }

   }

   private static final class EditTargetMatcher extends TargetMatcher
   {

      private EditTargetMatcher(final TractionId editTarget)
      {
         super(editTarget);
      }

      @Override
      public final boolean test(final PersonalDraft draft)
      {
         return id.equals(draft.getEditTarget());
      }

   }

   private static final class CommentTargetMatcher extends TargetMatcher
   {

      private CommentTargetMatcher(final TractionId commentTarget)
      {
         super(commentTarget);
      }

      @Override
      public final boolean test(final PersonalDraft draft)
      {
         return id.equals(draft.getCommentTarget());
      }

   }

   private static final class EmailReplyTargetMatcher extends TargetMatcher
   {

      private EmailReplyTargetMatcher(final TractionId emailReplyTarget)
      {
         super(emailReplyTarget);
      }

      @Override
      public final boolean test(final PersonalDraft draft)
      {
         // A draft with no email-reply targets never matches.
         final Set<TractionId> targets = draft.getEmailReplyTargets();
         if (targets == null)
            return false;
         else if (targets.contains(id))
            return true;
         else
            return false;
      }

   }

   private static final class PageNameStatesMatcher implements Predicate<PersonalDraft>
   {

      private final List<PageNameState> pageNames;

      private PageNameStatesMatcher(final List<PageNameState> pageNames)
      {
         this.pageNames = pageNames;
      }

      @Override
      public final boolean test(final PersonalDraft draft)
      {
         return haveSomeSamePageNames(pageNames, draft);
      }

   }

   /**
    * @param ne Current editor of an entry.
    * @param data Current data for the entry.
    * @return Edit target from either the current editor, the current data, or {@code null}.
    */
   protected static final TractionId getEditTarget(final NewEntry ne, final EditFormData data)
   {
      return ne instanceof NewEdit ? ((NewEdit)ne).getTractionId() : (data != null ? data.editId : null);
   }

   /**
    * @param ne Current editor of an entry.
    * @param data Current data for the entry.
    * @return Comment target from either the current editor, the current data, or {@code null}.
    */
   protected static final TractionId getCommentTarget(final NewEntry ne, final EditFormData data)
   {
      // The editor's comment target wins; the form data is used only when that target is null.
      TractionId id = ne != null ? ne.getCommentTarget() : null;
      if (id == null)
         id = data != null ? data.commentId : null;
      return id;
   }

   /**
    * @param ne Current editor of an entry.
    * @param data Current data for the entry.
    * @return Email-reply target from either the current editor, the current data, or {@code null}.
    */
   protected static final TractionId getEmailReplyTarget(final NewEntry ne, final EditFormData data)
   {
      // For a MailReply, only the first target is used. An empty target array throws
      // ArrayIndexOutOfBoundsException.
      return ne instanceof MailReply ? ((MailReply)ne).getTargets()[0] : (data != null ? data.emailReplyTargetId : null);
   }

   /**
    * @param ne Current editor of an entry.
    * @param data Current data for the entry.
    * @return Page-name states from either the current editor, the current data, or {@code null}.
    */
   protected static final List<PageNameState> getPageNameStates(final NewEntry ne, final EditFormData data)
   {
      List<PageNameState> nameStates = null;

      if (ne != null && ne.getLinkByNames())
      {
         nameStates = ne.getPageNameStates();
      }
      else if (data != null)
      {
         if (data.linkByNames != null && data.linkByNames.booleanValue())
            nameStates = data.nameStates;
      }

      // Removes entries flagged as removed from the list itself, so the editor's or the form
      // data's own list is changed too.
      if (nameStates != null)
         nameStates.removeIf(pageNameState -> pageNameState.removed);

      return nameStates;
   }

   /**
    * @param ne Current editor of an entry.
    * @param data Current data for the entry.
    * @return Draft ID from either the current editor, the current data, or {@code null}.
    */
   protected static final String getWorkingDraftID(final NewEntry ne, final EditFormData data)
   {
      // When an editor exists, its draft ID is used even if it is null; the form data is not
      // consulted.
      return ne != null ? ne.getDraftID() : (data != null ? data.workingDraftId : null);
   }

   /**
    * @param nameStates All page-name states of the post.
    * @param d Draft to check.
    * @return Whether the draft uses any of the page names.
    */
   protected static final boolean haveSomeSamePageNames(final List<PageNameState> nameStates, final PersonalDraft d)
   {
      // Succeeds on the first pair of states that are the same. An empty list on either side gives
      // false.
      for (final PageNameState pns : nameStates)
      {
         for (final PageNameState dpns : d.getPageNameStates())
         {
            if (pns.isSameNameState(dpns))
               return true;
         }
      }
      return false;
   }

   /**
    * @param allDrafts All remaining personal drafts, which are removed if returned to the output.
    * @param editTarget Target of the current edit, or {@code null}.
    * @param commentTarget Target of the current comment, or {@code null}.
    * @param emailReplyTarget Target of the current email-reply, or {@code null}.
    * @param pageNames All page-name states of the post.
    * @param workingDraftId ID of the current working draft of the current post,
    *    or {@code null}. To avoid returning it as an alternative draft to itself.
    */
   public static final List<PersonalDraft> getAlternativeDrafts
      (final Iterable<? extends PersonalDraft> allDrafts,
       final TractionId editTarget, final TractionId commentTarget,
       final TractionId emailReplyTarget, final List<PageNameState> pageNames,
       String workingDraftId)
   {

      // An empty string stands in for null, so equals can be called on every draft's ID below.
      if (workingDraftId == null)
         workingDraftId = "";

      final ArrayList<PersonalDraft> drafts = new ArrayList<>();
      final Iterator<? extends PersonalDraft> draftIter = allDrafts.iterator();

      Predicate<? super PersonalDraft> matcher;

      // Only the most specific target is used, tried in the order edit, comment, then email reply.
      // Drafts that match by page name are added afterwards.
      if (editTarget != null)
         matcher = new EditTargetMatcher(editTarget);
      else if (commentTarget != null)
         matcher = new CommentTargetMatcher(commentTarget);
      else if (emailReplyTarget != null)
         matcher = new EmailReplyTargetMatcher(emailReplyTarget);
      else
         matcher = null;

      // Matched drafts are removed from allDrafts through the iterator, so the page-name pass
      // cannot add them again. The iterable must therefore support remove.
      if (matcher != null)
         findAlternativeDrafts(draftIter, drafts, workingDraftId, matcher);

      // A fresh iterator walks the drafts that remain after the first pass.
      if (pageNames != null)
         findAlternativeDrafts(allDrafts.iterator(), drafts, workingDraftId, new PageNameStatesMatcher(pageNames));

      return drafts;
   }

   private static final void findAlternativeDrafts
      (final Iterator<? extends PersonalDraft> draftIter,
       final ArrayList<PersonalDraft> drafts, final String workingDraftId,
       final Predicate<? super PersonalDraft> matcher)
   {
      while (draftIter.hasNext())
      {
         final PersonalDraft d = draftIter.next();
         // The working draft is skipped so a post is never offered itself as an alternative, and
         // it stays in allDrafts.
         if (!workingDraftId.equals(d.getID()) && matcher.test(d))
         {
            drafts.add(d);
            draftIter.remove();
         }
      }
   }

   @Override
   protected List<? extends PersonalDraft> getDrafts(final Scope scope)
   {
      final NewEntry ne = scope.getCurrent(NewEntry.class);
      EditFormData data = scope.getCurrent(EditFormData.class);
      // With no current editor, fresh form data from the context replaces any form data in scope.
      if (ne == null)
         data = new EditFormData(scope.getContext());

      final Iterable<? extends PersonalDraft> allDrafts = super.getDrafts(scope);

      final TractionId editTarget = getEditTarget(ne, data);
      final TractionId commentTarget = getCommentTarget(ne, data);
      final TractionId emailReplyTarget = getEmailReplyTarget(ne, data);
      final List<PageNameState> pageNames = getPageNameStates(ne, data);
      final String workingDraftID = getWorkingDraftID(ne, data);

      return getAlternativeDrafts(allDrafts, editTarget, commentTarget, emailReplyTarget, pageNames, workingDraftID);
   }

}
