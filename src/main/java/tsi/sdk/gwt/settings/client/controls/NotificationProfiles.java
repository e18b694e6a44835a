/*
 * Edits a list of notification profiles shown in a FlexTable and stores them, minus automatic
 * ones, as a serialized string in a hidden field whose element id is the name plus "-val". Each
 * Profile owns one table row and its edit, delete and undo links. The single
 * NewNotificationProfile form is reused to add a profile or to edit an existing one, and its ok
 * path writes the values back into a Profile. Every change ends in makeChanges, which serializes
 * the list again, marks the page dirty and shows the tip.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.HasDataMap;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationProfiles extends AbstractNotificationProfiles implements ClickHandler {

    /**
     * Holds profiles in row order; a Profile's index is its position here, and its table row is
     * index plus one because row 0 is the heading.
     */
    private ArrayList<Profile> list = new ArrayList<Profile>();
    private FlexTable table = new FlexTable();
    private Button add = new Button(i18n.core.Add(), this);
    private NewNotificationProfile newProfile = new NewNotificationProfile();
    /**
     * Wraps an input already on the page, found by id, so serialize writes into that element.
     */
    private Hidden hidden = null;

    public NotificationProfiles(String name, String label, Options options) {
        Element elm = DOM.getElementById(name + "-val");
        this.hidden = Hidden.wrap(elm);

        this.table.setCellSpacing(0);
        this.table.setCellPadding(0);
        this.table.setText(0, 0, i18n.core.Name());
        this.table.setText(0, 1, i18n.core.Address());
        this.table.getRowFormatter().addStyleName(0, "thead");

        JSONArray profiles = options.getArray("profiles");
        if (profiles != null) {
            // Profiles from options get indexes 0, 1, 2 in list order and are drawn into rows 1,
            // 2, 3 below the heading.
            for (int i = 0; i < profiles.size(); i++) {
                Profile p = new Profile(i, new Options(profiles.get(i).isObject()));
                p.display();
                this.list.add(p);
            }
        }

        JSONArray types = options.getArray("types");
        if (types != null) {
            for (int i = 0; i < types.size(); i++) {
                Options type = new Options(types.get(i).isObject());
                // Each type becomes a list item that shows display_name and carries name as its
                // value; setDefaultName reads the shown text, and ok stores the value.
                this.newProfile.type.addItem(type.getString("display_name", null), type.getString("name", null));
            }
        }
        this.newProfile.setVisible(false);

        this.newProfile.ok.addClickHandler(this);
        this.newProfile.cancel.addClickHandler(this);

        this.panel.add(this.table);
        this.panel.add(this.add);
        this.panel.add(this.newProfile);
    }

    public void onClick(ClickEvent event) {
        Object source = event.getSource();
        // Clicks from the form's ok and cancel buttons also arrive here but fall through, since
        // only the add button is matched.
        if (source == this.add) {
            this.add.setVisible(false);
            // clear puts the form in new-profile mode by dropping cur, so a later ok appends a
            // profile instead of overwriting one.
            this.newProfile.clear();
            this.newProfile.setVisible(true);
            this.newProfile.name.setFocus(true);
            this.newProfile.name.selectAll();
        }
    }

    private void serialize() {
        // Automatic profiles are left out of the saved value; deleted ones stay in the list, but
        // their getData returns null, and that is what GwtUtil.serialize receives.
        ArrayList<Profile> saveList = new ArrayList<Profile>();
        for (Profile p : this.list) {
            if (!p.isAutomatic()) {
                saveList.add(p);
            }
        }
        String value = GwtUtil.serialize(saveList);
        this.hidden.setValue(value);
    }

    /**
     * Used by setDefaultName to find a free name; it checks every profile in the list, including
     * deleted and automatic ones.
     */
    private boolean hasName(String name) {
        if (name == null) {
            return false;
        }
        for (Profile p : this.list) {
            if (name.equals(p.getName())) {
                return true;
            }
        }
        return false;
    }

    private final class Profile implements HasDataMap, ClickHandler {

        public HashMap<String, String> data = new HashMap<String, String>();
        public int index;
        public boolean isDeleted = false;
        public Anchor delete;
        public Anchor edit;
        public Anchor undo;

        public Profile(int index, Options options) {
            for (String key : options.keySet()) {
                this.data.put(key, options.getString(key, null));
            }
            this.index = index;
        }

        public Profile(int index) {
            this(index, new HashMap<String, String>());
        }

        public Profile(int index, HashMap<String, String> data) {
            this.index = index;
            this.data = data;
        }

        @Override
        public HashMap<String, String> getData() {
            // A deleted profile hands null to serialize but keeps its map, so undo can bring it
            // back unchanged.
            return this.isDeleted ? null : this.data;
        }

        public final String getName() {
            return this.data.get("name");
        }

        public final void setName(String name) {
            this.data.put("name", name);
        }

        public final String getType() {
            return this.data.get("type");
        }

        public final void setType(String type) {
            this.data.put("type", type);
        }

        public final String getDisplayName() {
            return this.data.get("display_name");
        }

        public final String getAddress() {
            return this.data.get("address");
        }

        public final void setAddress(String address) {
            this.data.put("address", address);
        }

        public final boolean isAutomatic() {
            // false is the default handed to string2boolean for a missing or empty auto entry.
            return NativeTypeConversion.string2boolean(this.data.get("auto"), false);
        }

        public final void display() {
            // The first column shows display_name, or the name when display_name is blank, as for
            // profiles added or renamed here.
            String displayName = getDisplayName();
            NotificationProfiles.this.table.setText(this.index + 1, 0, GwtUtil.isNotBlank(displayName) ? displayName : getName());
            String address = getAddress();
            NotificationProfiles.this.table.setText(this.index + 1, 1, address != null ? address : "");

            // The links are built once per profile, and only for non-automatic profiles with an
            // address; later display calls after edit, delete or undo reuse them because edit is
            // no longer null.
            if (getAddress() != null && !isAutomatic() && this.edit == null) {
                FlowPanel buttons = new FlowPanel();

                this.edit = new Anchor(i18n.core.Edit(), false);
                this.edit.addClickHandler(this);
                buttons.add(this.edit);

                this.delete = new Anchor(i18n.core.Delete(), false);
                this.delete.addClickHandler(this);
                buttons.add(this.delete);

                this.undo = new Anchor(i18n.core.Undo(), false);
                this.undo.addClickHandler(this);
                this.undo.setVisible(false);
                buttons.add(this.undo);

                // Column 2 holds the links; the heading row sets only columns 0 and 1.
                NotificationProfiles.this.table.getCellFormatter().addStyleName(this.index + 1, 2, "controls");
                NotificationProfiles.this.table.setWidget(this.index + 1, 2, buttons);
            }

            // The deleted style is set or removed on every display call, so undo restores the
            // row's look.
            if (this.isDeleted) {
                NotificationProfiles.this.table.getRowFormatter().addStyleName(this.index + 1, "deleted");
            } else {
                NotificationProfiles.this.table.getRowFormatter().removeStyleName(this.index + 1, "deleted");
            }
        }

        public void onClick(ClickEvent event) {
            Object source = event.getSource();
            if (source == this.delete) {
                this.isDeleted = true;
                this.edit.setVisible(false);
                this.delete.setVisible(false);
                this.undo.setVisible(true);
                NotificationProfiles.this.makeChanges();
                display();
            } else if (source == this.edit) {
                NotificationProfiles.this.add.setVisible(false);
                // The form keeps this Profile as cur, so ok overwrites it in place instead of
                // adding a row.
                NotificationProfiles.this.newProfile.load(this);
                NotificationProfiles.this.newProfile.setVisible(true);
                NotificationProfiles.this.newProfile.name.setFocus(true);
            } else if (source == this.undo) {
                this.isDeleted = false;
                this.edit.setVisible(true);
                this.delete.setVisible(true);
                this.undo.setVisible(false);
                NotificationProfiles.this.makeChanges();
                display();
            }
        }
    }

    private final class NewNotificationProfile extends AbstractNewNotificationProfile implements ChangeHandler {

        private Profile cur;

        public NewNotificationProfile() {
            this.type.addChangeHandler(this);
        }

        public void load(Profile profile) {
            this.cur = profile;
            this.title.getElement().setInnerHTML(i18n.core.notifier_transport_edit_heading());
            GwtUtil.setSelectedValue(this.type, profile.getType());
            this.name.setText(profile.getName());
            this.address.setText(profile.getAddress());
        }

        public void clear() {
            this.cur = null;
            this.title.getElement().setInnerHTML(i18n.core.notifier_transport_new_heading());
            this.name.setText("");
            this.address.setText("");
            // Runs after the fields are emptied, so a new profile starts with a free name based on
            // the selected type.
            setDefaultName();
        }

        public void onChange(ChangeEvent e) {
            setDefaultName();
        }

        private void setDefaultName() {
            // Example: with "Email" selected and profiles "Email" and "Email 1" present, the loop
            // tries "Email 1", then "Email 2", which is free and is shown.
            String text = this.type.getItemText(this.type.getSelectedIndex());
            String newname = text;

            int number = 1;
            // The plain type text is kept when no profile uses it, so numbering starts only on a
            // clash.
            if (NotificationProfiles.this.hasName(newname)) {
                do {
                    newname = text + " " + number++;
                } while (NotificationProfiles.this.hasName(newname));
            }

            this.name.setText(newname);
        }

        @Override
        public void cancelClick(ClickEvent event) {
            // Cancel leaves cur as it was; the next add calls clear and the next edit calls load,
            // and both replace it.
            setVisible(false);
            NotificationProfiles.this.add.setVisible(true);
        }

        @Override
        public void okClick(ClickEvent event) {
            ok();
        }

        @Override
        public void nameEnter(KeyDownEvent event) {
            this.address.setFocus(true);
        }

        @Override
        public void addressEnter(KeyDownEvent event) {
            ok();
        }

        private void ok() {
            if (this.cur == null) {
                // A new profile takes the next index, so it draws into the first row after the
                // existing ones.
                this.cur = new Profile(NotificationProfiles.this.list.size());
                NotificationProfiles.this.list.add(this.cur);
            }
            this.cur.setType(GwtUtil.getSelectedValue(type));
            this.cur.setName(this.name.getText());
            this.cur.setAddress(this.address.getText());
            this.cur.display();
            setVisible(false);
            NotificationProfiles.this.add.setVisible(true);
            // cur is reset, so another ok without a load would create a new profile.
            this.cur = null;

            this.address.setFocus(false);
            this.ok.setFocus(false);

            // Runs last, after the profile holds the form's values, so the serialized value
            // includes them.
            NotificationProfiles.this.makeChanges();
        }
    }

    private void makeChanges() {
        serialize();
        GwtUtil.makeDirty();
        this.tip.setVisible(true);
    }
}
