/*
 * Reads routing directives from a mail subject and writes what it finds into the given
 * DirectiveData, which every step both reads and changes. An entry-class prefix is looked for
 * first, and whether one was found decides the next step. With none, the subject is searched for a
 * reply target. With one, the entry class's own ID rules and user rules run, and then its default
 * project is applied. A target-project directive comes last, and only when DirectiveData allows
 * project routing. Each step hands a callback to a directive singleton's findAndApply; the
 * callback is built from the context, the mail data, the shared result and the subject search
 * text.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.util.log.Debug;

public class DirectiveUtil {

  /** Process directives in the subject header, this modifies the 'ret' instance */
  public static final void applyDirectivesToSubject(Context context, MailEntryData med, DirectiveData ret) {
    // check for <ENTRYCLASS>: directive
    applyEntryClassDirective(context, med, ret);

    // only look for a reply target when no entry class directive was found
    if (ret.getEntryClass() == null) {
      // With no entry class, the reply target is searched in LAST mode with TargetModeration as
      // the default routing; these settings are fixed here rather than taken from a rule.
      applyReplyTargetDirective(context, med, ret);
    } else {
      // The order in this branch matters: ID rules, then user rules, then the default project,
      // because the default step returns early once a rule has set a post project.
      Debug.mail.println("Standard routing for message via entry class -> ", ret.getEntryClass(), " ", ((ret.getPostProject()==null)?"(none)":ret.getPostProject()));
      applyEntryClassDirectiveRules(context, med, ret, ret.getEntryClass());
      applyDefaultForEntryClass(context, med, ret, ret.getEntryClass());
    }
    
    // route to a target project, if project routing is allowed
    if (ret.allowProjectRouting()) {
      // Runs after entry-class and reply handling, so it acts on whatever post project they left
      // in ret; whether it replaces that project is up to the project callback.
      applyTargetProjectDirective(context, med, ret);
    }
  }
  
  /* ************************************************************************************
   *  Apply Entry Class Directive
   * ************************************************************************************
   */
  
  private static final void applyEntryClassDirective(final Context context, MailEntryData med, DirectiveData ret) {
    // check for 'entry class' (type) directive
    Debug.mail.println("Attempting to find entry class directive in subject '", med.subject, "'");
    // FIRST mode is passed here, unlike the LAST mode used for the reply-target and target-project
    // directives.
    EntryClassDirective.getInstance().findAndApply(
      EntryClassDirective.getEntryClassCallback(context, med, ret, DirectiveRule.Mode.FIRST, med.getSubjectSearchTextProvider()));
  }
  
  /* ************************************************************************************
   *  Apply Reply Target Directive
   * ************************************************************************************
   */
  private static final void applyReplyTargetDirective(Context context, MailEntryData med, DirectiveData ret) {
    Debug.mail.println("Attempting to find reply target directive in subject '", med.subject, "'");
    IdDirective.getInstance().findAndApply(
      IdDirective.getReplyTargetCallback(context, med, ret, DirectiveRule.Mode.LAST, med.getSubjectSearchTextProvider(), IdDirectiveRule.DefaultRoutingMode.TargetModeration));
  }
  
  /* ************************************************************************************
   *  Entry Class Rules
   * ************************************************************************************
   */
  private static final void applyEntryClassDirectiveRules(Context context, MailEntryData med, DirectiveData ret, EntryClass entryClass) {
    // idx only numbers the debug lines; it is reset before the second loop so each rule list
    // counts from 0, e.g. rules 0, 1 and then 0 again.
    int idx = 0;
    // ID rules run in list order and all write into the same ret, followed by every user rule, so
    // list order is the order in which their effects land.
    for (IdDirectiveRule rule : entryClass.getMailEntryRoutingIdDirectiveRules()) {
      Debug.mail.println("Routing by ID directive rule ", idx++, " for entry class ", entryClass.getName(), ": ", rule);
      applyIdDirectiveRule(context, med, ret, rule);
    }
    
    idx = 0;
    for (UserDirectiveRule rule : entryClass.getMailEntryRoutingUserDirectiveRules()) {
      Debug.mail.println("Routing by user directive rule ", idx++, " for entry class ", entryClass.getName(), ": ", rule);
      applyUserDirectiveRule(context, med, ret, rule);
    }
  }
  
  private static final void applyDefaultForEntryClass(Context context, MailEntryData med, DirectiveData ret, EntryClass entryClass) {
    // A post project already set by a rule or an earlier step wins, so the entry class default
    // never replaces it.
    if (ret.getPostProject() != null) {
      return;
    }
    
    // The default is looked up with the current context; a null result leaves ret without a post
    // project.
    Project defaultForClass = entryClass.getDefaultNewEntryProject(context);
    if (defaultForClass == null) {
      return;
    }
    
    Debug.mail.println(" - Using default project for entry class ", entryClass.getName(), " for user ", context.getUser(), " -> ", defaultForClass);
    ret.setPostProjectFromDirective(defaultForClass);
  }

  /* ************************************************************************************
   *  ID Directive Rules
   * ************************************************************************************
   */
  private static final void applyIdDirectiveRule(Context context, MailEntryData med, DirectiveData ret, IdDirectiveRule rule) {
    // Dispatches on the rule type, and each case passes the rule's own mode on to the callback; a
    // type without a case here is skipped with no action.
    switch (rule.getType()) {
      case Relationship:
        applyRelationshipObjectDirective(context, med, ret, rule);
        break;
      case EntryLabel:
        Debug.mail.println("Attempting to find entry label directive in subject '", med.subject, "'");
        applyEntryLabelTargetDirective(context, med, ret, rule);
        break;
      case Reply:
        Debug.mail.println("Attempting to find ordinary reply target directive in subject '", med.subject, "'");
        applyReplyTargetDirective(context, med, ret, rule);
        break;
    }
  }

  /* ************************************************************************************
   *  User Directive Rules
   * ************************************************************************************
   */
  private static final void applyUserDirectiveRule(Context context, MailEntryData med, DirectiveData ret, UserDirectiveRule rule) {
    Debug.mail.println("Attempting to find user directive in subject '", med.subject, "'");
    // Unlike ID rules, only the rule's mode is used here; the user callback is given no default
    // routing mode.
    UserDirective.getInstance().findAndApply(
      UserDirective.getUserAddCallback(context, med, ret, rule.getMode(), med.getSubjectSearchTextProvider()));
  }
  
  /* ************************************************************************************
   *  Target Project Directive
   * ************************************************************************************
   */
  private static final void applyTargetProjectDirective(Context context, MailEntryData med, DirectiveData ret) {
    Debug.mail.println("Attempting to find target project directive in subject '", med.subject, "'");
    // Project directives are always searched in LAST mode, whatever mode the entry class rules
    // use.
    ProjectDirective.getInstance().findAndApply(
      ProjectDirective.getPostProjectCallback(context, med, ret, DirectiveRule.Mode.LAST, med.getSubjectSearchTextProvider()));
  }
  
  /* ************************************************************************************
   *  Relationship Object Directive
   * ************************************************************************************
   */
  private static final void applyRelationshipObjectDirective(final Context context, final MailEntryData med, final DirectiveData ret, IdDirectiveRule rule) {
    // The verb comes from the rule, so each relationship rule searches for its own verb, along
    // with that rule's mode and default routing mode.
    final String verb = rule.getRelationshipVerb();
    Debug.mail.println("Attempting to find verb object directive for verb '", verb, "' in subject '", med.subject, "'");
    IdDirective.getInstance().findAndApply(
      IdDirective.getRelationshipObjectCallback(context, med, ret, rule.getMode(), med.getSubjectSearchTextProvider(), rule.getDefaultRoutingMode(), verb));
  }
  
  /* ************************************************************************************
   *  Entry Label Rule
   * ************************************************************************************
   */
  private static final void applyEntryLabelTargetDirective(final Context context, final MailEntryData med, final DirectiveData ret, IdDirectiveRule rule) {
    // Besides the mode and default routing mode, the rule's required custom entry type is passed
    // on to the entry label callback.
    IdDirective.getInstance().findAndApply(
      IdDirective.getEntryLabelCallback(context, med, ret, rule.getMode(), med.getSubjectSearchTextProvider(), rule.getDefaultRoutingMode(), rule.getRequiredCustomEntryType()));
  }

  /* ************************************************************************************
   *  Reply Target Rule
   * ************************************************************************************
   */
  private static final void applyReplyTargetDirective(final Context context, final MailEntryData med, final DirectiveData ret, final IdDirectiveRule rule) {
    // Rule-driven overload: the mode and default routing mode come from the rule, whereas the
    // overload without a rule fixes them to LAST and TargetModeration.
    IdDirective.getInstance().findAndApply(
      IdDirective.getReplyTargetCallback(context, med, ret, rule.getMode(), med.getSubjectSearchTextProvider(), rule.getDefaultRoutingMode()));
  }
}
