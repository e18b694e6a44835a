/*
 * Collects the fields a form builder registers, grouped by kind, and wires them together when
 * setup runs. Fields that can occur once each have a single slot, and a later setter replaces an
 * earlier one. Fields that can occur many times go into lists that are created on the first add,
 * so a list stays null when no field of that kind was added. Setup then gives the common form its
 * single fields, binds the project field into the project-aware fields, and chains goals to
 * members and milestones. Setup only binds what is registered when it runs, so every add and set
 * call must come first.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.traction.client.EntryDetails;

import java.util.ArrayList;

public class FieldBindings {

  protected ProjectField project;
  protected DueDateField duedate;
  protected DueDateTimeField duedatetime;
  protected RichTextField richtext;
  protected ArrayList<LabelField> labels;
  protected ArrayList<EntryLabelField> entrylabels;
  protected ArrayList<ReferenceField<?,?,?,?>> references;
  protected ArrayList<MembersField> members;
  protected ArrayList<GoalField> goals;
  protected ArrayList<MilestoneField> milestones;
  protected ArrayList<EntryField<EntryDetails>> entries;
  protected AttachmentsField<?> attachments;
  protected RelationshipsField relationships;
  protected ChildrenField children;
  protected SectionsField sections;
  protected NamesField names;
  protected ArrayList<DateTimeField> datetimes;

  public void setProjectField(ProjectField project) {
    this.project = project;
  }
  public void setDueDateField(DueDateField duedate) {
    this.duedate = duedate;
  }
  public void setDueDateTimeField(DueDateTimeField duedatetime) {
    this.duedatetime = duedatetime;
  }
  public void addDateTimeField(DateTimeField field) {
    if (datetimes == null) { datetimes = new ArrayList<DateTimeField>(); }
    datetimes.add(field);
  }
  public void addMembersField(MembersField mf) {
    if (members == null) { members = new ArrayList<MembersField>(); }
    members.add(mf);
  }
  public void addGoalField(GoalField goal) {
    if (goals == null) { goals = new ArrayList<GoalField>(); }
    goals.add(goal);
  }
  public void addMilestoneField(MilestoneField milestone) {
    if (milestones == null) { milestones = new ArrayList<MilestoneField>(); }
    milestones.add(milestone);
  }
  public void addEntryField(EntryField<EntryDetails> entry) {
    if (entries == null) { entries = new ArrayList<EntryField<EntryDetails>>(); }
    entries.add(entry);
  }

  public void addLabelField(LabelField label) {
    if (labels == null) { labels = new ArrayList<LabelField>(); }
    labels.add(label);
  }

  public void addEntryLabelField(EntryLabelField entrylabel) {
    if (entrylabels == null) { entrylabels = new ArrayList<EntryLabelField>(); }
    entrylabels.add(entrylabel);
  }

  public void addReferenceField(ReferenceField<?,?,?,?> ref) {
    if (references == null) { references = new ArrayList<ReferenceField<?,?,?,?>>(); }
    references.add(ref);
  }

  public void setAttachmentsField(AttachmentsField<?> attachments) {
    this.attachments = attachments;
  }

  public void setRelationshipsField(RelationshipsField relationships) {
    this.relationships = relationships;
  }

  public void setChildrenField(ChildrenField children) {
    this.children = children;
  }

  public void setSectionsField(SectionsField sections) {
    this.sections = sections;
  }

  public void setNamesField(NamesField names) {
    this.names = names;
  }

  public void setRichtext(RichTextField richtext) {
    this.richtext = richtext;
  }

  /**
   * Sets up field bindings to their various objects.
   */
  public void setup(Form form, FormManager.Parameters<? extends Form> params) {
    // Pass through the default project field, if one exists
    if (project == null) {
      // This only fills a gap: a project field set explicitly wins over the default from params.
      // If the slot is still null afterwards, setupProjectFieldBindings logs a warning and binds
      // nothing.
      project = params.getDefaultProjectField();
    }
    // This runs first, so the fields handed to the common form are in place before its value
    // change listeners are built from the params' value dependencies.
    setupIntrinsicFieldBindings(form);
    form.getCommon().setupValueChangeListeners(form, params.getValueDependencies());
  }

  private final void setupIntrinsicFieldBindings(Form form) {
    // The common form is filled before project bindings, and attachments behaviour comes last.
    setupCommon(form.getCommon());
    setupProjectFieldBindings(form);
    setupAttachmentsFieldBehaviors(form);
  }

  private final void setupCommon(CommonForm common) {
    // Each single field is passed on only when it is registered, so null is never handed to the
    // common form.
    if (project != null) { common.setProjectField( project ); }
    if (attachments != null) { common.setAttachmentsField(attachments); }
    if (relationships != null) { common.setRelationshipsField(relationships); }
    if (children != null) { common.setChildrenField(children); }
    if (sections != null) { common.setSectionsField(sections); }
    if (names != null) { common.setNamesField(names); }

    // Set date ranges
    if (datetimes != null) {
      for (DateTimeField datetime : datetimes) {
        // Each date-time field receives the whole list, itself included, to set up its range
        // against the others.
        datetime.setupDateRange(datetimes);
      }
    }
  }

  private final void setupProjectFieldBindings(Form form) {
    // Without a project field, every binding below is skipped. That includes the setForm calls on
    // entry label and reference fields.
    if (project == null) {
      GWT.log("WARNING! No project= specified for LabelField, MilestoneSelectorField, GoalField or MembersField");
      return;
    }

    // Only bind the project to LabelFields that are missing projects
    if (labels != null) {
      for (LabelField label : labels) {
        // Fields that already have a project keep it.
        if (label.isMissingProject()) { label.setProjectField( project ); }
      }
    }

    // Only bind the project to EntryLabelFields that are missing projects
    if (entrylabels != null) {
      for (EntryLabelField entrylabel : entrylabels) {
        if (entrylabel.isMissingProject()) { entrylabel.setProjectField( project ); }
        // setForm is called on every entry label field, whether or not its project was replaced.
        entrylabel.setForm(form);
      }
    }

    // Only bind the project to ReferenceFields that are missing projects
    if (references != null) {
      for (ReferenceField<?,?,?,?> ref : references) {
        if (ref.isMissingProject()) { ref.setProjectField( project ); }
        ref.setForm(form);
      }
    }

    // Bind GoalFields to projects
    GoalField gsf = null;
    // gsf ends as the last goal field in the list, so with several goal fields only the last one
    // reaches members and milestones. It stays null when no goal field was added.
    if (goals != null) {
      for (GoalField goal : goals) {
        goal.setProjectField(project);
        gsf = goal;
      }
    }

    // Bind team selector fields
    if (members != null) {
      for (MembersField mf : members) {
        mf.setProjectField( project );
        // Members receive gsf even when it is null, while milestones below skip the call in that
        // case.
        mf.setGoalField( gsf );
      }
    }

    if (milestones != null) {
      for (MilestoneField milestone : milestones) {
        milestone.setProjectField(project);
        if (gsf != null) { milestone.setGoalField(gsf); }
        // The due date fields are called once per milestone, in list order.
        if (duedate != null) { duedate.setMilestoneField(milestone); } // optional
        if (duedatetime != null) { duedatetime.setMilestoneField(milestone); } // optional
      }
    }

    // Bind entry fields
    if (entries != null) {
      for (EntryField<EntryDetails> ef : entries) {
        // Unlike labels and references, entry fields are always given the shared project, even if
        // they had one.
        ef.setProjectField(project);
      }
    }

  }

  private final void setupAttachmentsFieldBehaviors(Form form) {
    // Without an attachments field there is nothing to set up, and richtext is ignored.
    if (attachments == null) { return; }

    attachments.setupDropHandling(form);

    // This passes richtext as it stands, which is null if setRichtext was never called.
    attachments.setRichText(richtext);

  }


}
