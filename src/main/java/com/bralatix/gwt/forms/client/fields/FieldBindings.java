package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.forms.client.CommonForm;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.traction.client.EntryDetails;

import java.util.ArrayList;

/**
 * Collects fields as their factories create them. setup must run after all fields exist, because
 * linking needs the complete set.
 */
public class FieldBindings {
    protected ProjectField project;
    protected DueDateField duedate;
    protected DueDateTimeField duedatetime;
    protected RichTextField richtext;
    protected ArrayList<LabelField> labels;
    protected ArrayList<EntryLabelField> entrylabels;
    protected ArrayList<ReferenceField<?, ?, ?, ?>> references;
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
    protected ArrayList<DateField> dates;

    public FieldBindings() {
    }
    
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
        if (this.datetimes == null) {
            this.datetimes = new ArrayList<DateTimeField>();
        }

        this.datetimes.add(field);
    }

    public void addDateField(DateField field) {
        if (this.dates == null) {
            this.dates = new ArrayList<DateField>();
        }

        this.dates.add(field);
    }

    public void addMembersField(MembersField mf) {
        if (members == null) {
            members = new ArrayList<MembersField>();
        }

        members.add(mf);
    }

    public void addGoalField(GoalField goal) {
        if (goals == null) {
            goals = new ArrayList<GoalField>();
        }

        goals.add(goal);
    }

    public void addMilestoneField(MilestoneField milestone) {
        if (milestones == null) {
            milestones = new ArrayList<MilestoneField>();
        }

        milestones.add(milestone);
    }

    public void addEntryField(EntryField<EntryDetails> entry) {
        if (entries == null) {
            entries = new ArrayList<EntryField<EntryDetails>>();
        }

        entries.add(entry);
    }

    public void addLabelField(LabelField label) {
        if (labels == null) {
            labels = new ArrayList<LabelField>();
        }

        labels.add(label);
    }

    public void addEntryLabelField(EntryLabelField entrylabel) {
        if (entrylabels == null) {
            entrylabels = new ArrayList<EntryLabelField>();
        }

        entrylabels.add(entrylabel);
    }

    public void addReferenceField(ReferenceField<?, ?, ?, ?> ref) {
        if (references == null) {
            references = new ArrayList<ReferenceField<?, ?, ?, ?>>();
        }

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
     * The project default has to be resolved before the intrinsic bindings, which hand the project
     * field on to other fields.
     */
    public void setup(Form form, FormManager.Parameters<? extends Form> params) {
        // either use the field or allow theme to set a default global field
        if (project == null) {
            // ok - this is a bit of a standin for any case where we need a project
            // field, but the form template doesn't have one - using it for 
            // any reference field or any other context that needs it
            project = params.getDefaultProjectField();
        }

        setupIntrinsicFieldBindings(form);
        
        // Value-change listeners are set up last, once every field binding is in place.
        form.getCommon().setupValueChangeListeners(form, params.getValueDependencies());
    }

    private final void setupIntrinsicFieldBindings(Form form) {
        // hand the known fields to the Common form and link date fields
        setupCommon(form.getCommon());

        // if we have a ProjectField, then setup Label, Milestone, Goal, etc
        setupProjectFieldBindings(form);

        // if we have an AttachmentsField, then setup drop handling
        setupAttachmentsFieldBehaviors(form);
    }

    private final void setupCommon(CommonForm common) {
        if (project != null) {
            common.setProjectField(project);
        }

        if (attachments != null) {
            common.setAttachmentsField(attachments);
        }

        if (relationships != null) {
            common.setRelationshipsField(relationships);
        }
        
        if (children != null) {
            common.setChildrenField(children);
        }

        if (sections != null) {
            common.setSectionsField(sections);
        }

        if (names != null) {
            common.setNamesField(names);
        }

        // Each field gets the full list, so a range end can be declared before or after its start
        // field.
        if (datetimes != null) {
            // now we know that we can hook up the date range (if there is one to hook up)
            for (DateTimeField datetime : datetimes) {
                datetime.setupDateRange(datetimes);
            }
        }

        if (dates != null) {
            for (DateField date : dates) {
                date.setupPickerLink(dates, duedate);
            }
        }
    }

    private final void setupProjectFieldBindings(Form form) {        
        // With no project, none of the label, entry label, reference, goal, members, milestone or
        // entry fields are bound. They are not given a project or a form.
        if (project == null) {
            GWT.log("WARNING! No project= specified for LabelField, " +
                    "MilestoneSelectorField, GoalField or MembersField");
            return;
        }
        
        // bind all the labels that are missing projects, but don't bind
        // ones that already have that info
        if (labels != null) {
            for (LabelField label : labels) {
                if (label.isMissingProject()) {
                    label.setProjectField(project);
                }
            }
        }

        if (entrylabels != null) {
            for (EntryLabelField entrylabel : entrylabels) {
                if (entrylabel.isMissingProject()) {
                    entrylabel.setProjectField(project);
                }

                // setForm is always called, even when the label already has its own project.
                entrylabel.setForm(form);
            }
        }

        if (references != null) {
            for (ReferenceField<?,?,?,?> ref : references) {
                if (ref.isMissingProject()) {
                    ref.setProjectField(project);
                }

                ref.setForm(form);
            }
        }

        // With several goal fields, only the last one is given to the members and milestone
        // fields.
        GoalField gsf = null;
        if (goals != null) {
            for (GoalField goal : goals) {
                goal.setProjectField(project);

                // whatever is left in this variable when we exit the for-loop
                // is the goal field used below
                gsf = goal;
            }
        }

        if (members != null) {
            for (MembersField mf : members) {
                mf.setProjectField(project);
                mf.setGoalField(gsf);  // this will be null IF gsf wasn't set above
            }
        }

        // hook up the milestone selectors to the datefield helpers
        if (milestones != null) {
            for (MilestoneField milestone : milestones) {
                milestone.setProjectField(project);

                // don't bind the goal, if It wasn't set
                if (gsf != null) {
                    milestone.setGoalField(gsf);
                }

                // Each milestone replaces the previous one, so the due date fields end up linked
                // to the last milestone.
                if (duedate != null) {
                    duedate.setMilestoneField(milestone);
                }
                if (duedatetime != null) {
                    duedatetime.setMilestoneField(milestone);
                }
            }
        }

        if (entries != null) {
            for (EntryField<EntryDetails> ef : entries) {
                ef.setProjectField(project);
            }
        }
    }

    private final void setupAttachmentsFieldBehaviors(Form form) {
        if (attachments == null) {
            return;
        }

        attachments.setupDropHandling(form);

        // the AttachmentsField needs to know the RichTextField so image
        // inserts work with the editor
        attachments.setRichText(richtext);    
    }
}
