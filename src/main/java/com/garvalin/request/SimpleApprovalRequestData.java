/*
 * Holds one row of the approval request types CSV. loadInstance fills ten string fields from named
 * columns and rejects rows without a code, and saveInstance writes them back under the current
 * column names. The getters and a name-keyed GetProperty view expose the fields.
 * ApprovalRequestTypes keeps each instance whose load returned true, and RequestEntrySource reads
 * the view to copy values into form fields. Only loadInstance writes the fields, so an instance
 * that was never loaded returns null everywhere.
 */
package com.garvalin.request;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Set;

/**
 * A simple data object.
 */
public final class SimpleApprovalRequestData implements ApprovalRequestData, ComplexProperty {

    /** type properties */
    private volatile String code, area, desc, reviewer1, reviewer2, reviewer3, reviewer4, approver1, approver2, approver3;

    /** the type properties, exposed by name */
    private final GetProperty getProperty = new GetProperty() {

        @Override
        public final String getProperty(final String name) {
            // These names are the lowercase keys that follow the property_garvalin_request_ prefix
            // in form field names, not the CSV headers; for example "desc" returns the
            // Decision/Action value. Any other name returns null, and a null name makes the string
            // switch throw NullPointerException.
            switch (name) {
            case "code":
                return code;
            case "area":
                return area;
            case "desc":
                return desc;
            case "reviewer1":
                return reviewer1;
            case "reviewer2":
                return reviewer2;
            case "reviewer3":
                return reviewer3;
            case "reviewer4":
                return reviewer4;
            case "approver1":
                return approver1;
            case "approver2":
                return approver2;
            case "approver3":
                return approver3;
            default:
                return null;
            }
        }

        @Override
        public final Set<String> getPropertyNames() {
            // toString iterates in this order, and the list must match the switch cases above,
            // since a name added here but not there reads back as null.
            return ImmutableSet.of("code", "area", "desc", "reviewer1", "reviewer2", "reviewer3", "reviewer4",
                    "approver1", "approver2", "approver3");
        }
    };

    /** {@inheritDoc} */
    @Override
    public final String getCode() {
        return code;
    }

    /** {@inheritDoc} */
    @Override
    public final String getArea() {
        return area;
    }

    /** {@inheritDoc} */
    @Override
    public final String getDescription() {
        return desc;
    }

    /** {@inheritDoc} */
    @Override
    public final String getReviewer1() {
        return reviewer1;
    }

    /** {@inheritDoc} */
    @Override
    public final String getReviewer2() {
        return reviewer2;
    }

    /** {@inheritDoc} */
    @Override
    public final String getReviewer3() {
        return reviewer3;
    }

    /** {@inheritDoc} */
    @Override
    public final String getReviewer4() {
        return reviewer4;
    }

    /** {@inheritDoc} */
    @Override
    public final String getApprover1() {
        return approver1;
    }

    /** {@inheritDoc} */
    @Override
    public final String getApprover2() {
        return approver2;
    }

    /** {@inheritDoc} */
    @Override
    public final String getApprover3() {
        return approver3;
    }

    /**
     * Populate internal values from the given CSV field data.
     * 
     * @param namespace the key=>value mapping
     * @return true if loaded OK, or false if the given (trimmed) code value is empty
     */
    public final boolean loadInstance(final GetProperty namespace) {

        // get the required code
        code = SimpleProperties.loadString(namespace, "Code", "").trim();
        // Code is trimmed before this check, so a row whose Code is blank or only spaces returns
        // false, readData skips it, and the other fields keep their earlier values.
        if (code.length() == 0) {
            return false;
        }

        // get the optional rest of them
        area = SimpleProperties.loadString(namespace, "Business Area", "").trim();
        // Business Area and Decision/Action default to an empty string rather than null, so
        // ApprovalRequestTypes adds "" to its area list when a row leaves the area blank or
        // missing.
        desc = SimpleProperties.loadString(namespace, "Decision/Action", "").trim();

        // support prior (less concise) column name
        reviewer1 = SimpleProperties.loadString(namespace, "Reviewer 1", null);
        // When Reviewer 1 yields null, the older Initiator/Reviewer 1 header is tried;
        // saveInstance always writes Reviewer 1, so a loaded and saved row moves to the newer
        // header.
        if (reviewer1 == null) {
            reviewer1 = SimpleProperties.loadString(namespace, "Initiator/Reviewer 1", null);
        }

        // optional columns
        reviewer2 = SimpleProperties.loadString(namespace, "Reviewer 2", null);
        // Reviewer and approver values default to null and, unlike code, area and desc, are not
        // trimmed, so surrounding spaces stay part of the names ApprovalRequestTypes collects.
        reviewer3 = SimpleProperties.loadString(namespace, "Reviewer 3", null);
        reviewer4 = SimpleProperties.loadString(namespace, "Reviewer 4", null);
        approver1 = SimpleProperties.loadString(namespace, "Approver 1", null);
        approver2 = SimpleProperties.loadString(namespace, "Approver 2", null);
        approver3 = SimpleProperties.loadString(namespace, "Approver 3", null);

        // done
        return true;
    }

    /**
     * Save internal values as CSV field data.
     * 
     * @param namespace the key=>value mapping
     */
    public final void saveInstance(final GetPutProperty namespace) {

        // all required columns
        SimpleProperties.saveString(namespace, "Code", code);
        SimpleProperties.saveString(namespace, "Business Area", area);
        SimpleProperties.saveString(namespace, "Decision/Action", desc);
        // The reviewer and approver columns pass null as the default argument, the same default
        // loadInstance reads them with.
        SimpleProperties.saveString(namespace, "Reviewer 1", reviewer1, null);

        // all optional columns
        SimpleProperties.saveString(namespace, "Reviewer 2", reviewer2, null);
        SimpleProperties.saveString(namespace, "Reviewer 3", reviewer3, null);
        SimpleProperties.saveString(namespace, "Reviewer 4", reviewer4, null);
        SimpleProperties.saveString(namespace, "Approver 1", approver1, null);
        SimpleProperties.saveString(namespace, "Approver 2", approver2, null);
        SimpleProperties.saveString(namespace, "Approver 3", approver3, null);
    }

    /** {@inheritDoc} */
    @Override
    public final GetProperty asGetProperty() {
        // The same view object is returned each time and reads the live fields, so it reflects any
        // later loadInstance call rather than a snapshot.
        return getProperty;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append("SimpleApprovalRequestData: [");
        // Each name is printed as name:value, with (none) for null; a row with code A1 and no
        // reviewer1 gives " code:A1 ... reviewer1:(none)".
        for (final String propName : getProperty.getPropertyNames()) {
            ret.append(" ");
            ret.append(propName);
            ret.append(":");
            final String propVal = getProperty.getProperty(propName);
            if (propVal == null) {
                ret.append("(none)");
            } else {
                ret.append(propVal);
            }
        }
        ret.append(" ]");
        return ret.toString();
    }
}
