/*
 * Adapts a journal PrivateDraftRecord to the SDK PersonalDraft interface. The factory derives four
 * helper objects from the record, and every getter delegates to one of them. The has/is methods do
 * not store flags: each one tests whether the matching value from the interpreted values is
 * non-null. All fields are final and set once in the private constructor, so a draft never changes
 * what it wraps after it is built.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.props.GetProperty2;

import core.traction.journal.record.PrivateDraftRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PrivateDraftRecordPersonalDraft implements PersonalDraft {
	private final FormProperties form;
	private final BasicPersonalDraftProperties basic;
	private final DisplayAttributes disp;
	private final InterpretedValues values;

	/**
	 * The form properties are built first because InterpretedValues.getInstance needs them,
	 * together with the context and record, to interpret the saved values. The basic properties
	 * and display attributes depend only on the record (and the context), so their position after
	 * that does not matter.
	 */
	public static final PrivateDraftRecordPersonalDraft fromPrivateDraftRecord(Context context, PrivateDraftRecord record) {
		final FormProperties form = FormProperties.getInstance(record);
		final InterpretedValues values = InterpretedValues.getInstance(context, record, form);
		final BasicPersonalDraftProperties basic = BasicPersonalDraftProperties.getInstance(record);
		final DisplayAttributes disp = DisplayAttributes.getInstance(context, record);
		return new PrivateDraftRecordPersonalDraft(form, values, basic, disp);
	}

	/**
	 * Produces one draft per record in the same order. An empty list gives an empty list, and a
	 * null list throws NullPointerException from the for-each loop.
	 */
	public static final List<PrivateDraftRecordPersonalDraft> fromPrivateDraftRecordList(Context context, List<PrivateDraftRecord> records) {
		List<PrivateDraftRecordPersonalDraft> drafts = new ArrayList<PrivateDraftRecordPersonalDraft>();
		for (PrivateDraftRecord record : records) {
			drafts.add(fromPrivateDraftRecord(context, record));
		}
		return drafts;
	}

	/**
	 * The constructor is private, so drafts are only created through the two static factories,
	 * which guarantees the four parts come from the same record.
	 */
	private PrivateDraftRecordPersonalDraft(FormProperties form, InterpretedValues values,
			BasicPersonalDraftProperties basic, DisplayAttributes disp) {
		this.form = form;
		this.values = values;
		this.basic = basic;
		this.disp = disp;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getID()
	 */
	@Override
	public final String getID() {
		return basic.getId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDisplayTitle()
	 */
	@Override
	public final String getDisplayTitle() {
		return disp.getDisplayTitle();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getType()
	 */
	@Override
	public final String getType() {
		// The type and the subtype both come from the same draft-type object held by the form
		// properties.
		return form.getDraftType().getType();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getSubType()
	 */
	@Override
	public final String getSubType() {
		return this.form.getDraftType().getSubType();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEntryClass()
	 */
	@Override
	public final EntryClass getEntryClass() {
		return this.form.getEntryClass();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#useFormFactory()
	 */
	@Override
	public final boolean useFormFactory() {
		// The returned factory is used only as a yes/no signal. The form is asked with these
		// interpreted values, so two drafts using the same form can answer differently.
		return this.form.getFormFactory(this.values) != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDescription()
	 */
	@Override
	public final String getDescription() {
		// The whole draft, not the record, is handed to the display attributes, so the description
		// can be built from this adapter's getters.
		return disp.getText(this);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getDescriptionHtml()
	 */
	@Override
	public final String getDescriptionHtml() {
		return disp.getHtml(this);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isAutoSave()
	 */
	@Override
	public final boolean isAutoSave() {
		return basic.isAutoSave();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#lastModified()
	 */
	@Override
	public final Date lastModified() {
		return basic.getLastModified();
	}

	/**
	 * This returns true exactly when getPostProject would return non-null, since both read the
	 * same interpreted value.
	 */
	@Override
	public boolean hasPostProject() {
		return this.values.getPostProject() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getPostProject()
	 */
	@Override
	public final Project getPostProject() {
		return this.values.getPostProject();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasGoal()
	 */
	@Override
	public final boolean hasGoal() {
		return this.values.getGoalId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getGoal()
	 */
	@Override
	public final TractionId getGoal() {
		return this.values.getGoalId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasMilestone()
	 */
	@Override
	public final boolean hasMilestone() {
		return this.values.getMilestoneId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getMilestone()
	 */
	@Override
	public final TractionId getMilestone() {
		return this.values.getMilestoneId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isEdit()
	 */
	@Override
	public final boolean isEdit() {
		return this.values.getEditTargetId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEditTarget()
	 */
	@Override
	public final TractionId getEditTarget() {
		return this.values.getEditTargetId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isComment()
	 */
	@Override
	public final boolean isComment() {
		return this.values.getCommentTargetId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getCommentTarget()
	 */
	@Override
	public final TractionId getCommentTarget() {
		return this.values.getCommentTargetId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#isEmailReply()
	 */
	@Override
	public final boolean isEmailReply() {
		return this.values.getEmailReplyTargetId() != null;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEmailReplyTarget()
	 */
	@Override
	public final TractionId getEmailReplyTarget() {
		return this.values.getEmailReplyTargetId();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#hasPageNames()
	 */
	@Override
	public final boolean hasPageNames() {
		// This expects getPageNameStates to return a list rather than null. An empty list means no
		// page names.
		return !this.values.getPageNameStates().isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getPageNameStates()
	 */
	@Override
	public final List<PageNameState> getPageNameStates() {
		return this.values.getPageNameStates();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getEmailRecipients()
	 */
	@Override
	public final List<EmailAddress> getEmailRecipients() {
		return this.values.getToFieldAddresses();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.props.GetProperty#getProperty(java.lang.String)
	 */
	@Override
	public final String getProperty(String name) {
		// Only "id" is answered from the basic properties. Every other name, known or unknown, is
		// looked up in the saved values.
		if ("id".equals(name)) {
			return getID();
		}
		// else fall through to savedValues
		return this.values.savedValues.getProperty(name);
	}

	/**
	 * The names come only from the saved values. This method adds no "id" entry of its own, even
	 * though getProperty answers it.
	 */
	@Override
	public final String[] getPropertyNames() {
		return this.values.savedValues.getPropertyNames();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getFormProperties()
	 */
	@Override
	public final GetProperty2 getFormProperties() {
		return this.form.getProperties();
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.edit.PersonalDraft#getContent()
	 */
	@Override
	public final String getContent() {
		return values.getContentHtml();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// This produces the form "[Draft <basic> / <form> / <disp> / <values>]" using each part's
		// own toString.
		StringBuilder ret = new StringBuilder();
		ret.append("[Draft ");
		ret.append(this.basic);
		ret.append(" / ");
		ret.append(this.form);
		ret.append(" / ");
		ret.append(this.disp);
		ret.append(" / ");
		ret.append(this.values);
		ret.append("]");
		return ret.toString();
	}

}
