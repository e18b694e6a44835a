/*
 * Applies the configured worklist method to one item for a user. The owner comes from the optional
 * "userid" attribute or, when that attribute yields the Integer.MIN_VALUE fallback, from the
 * current context user. The "fqid" attribute and the method then go to
 * ListMessageService.modifyWorklist.
 */
package core.traction.list.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.list.ListMessageService;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Modify the specified worklist.
 */
public final class WorklistEditTag extends Tag {
    private static final String ATTR_USERID           = "userid";
    private static final String ATTR_FQID             = "fqid";
    public  static final String PROP_METHOD           = "method";

    private final String method;

    public
    WorklistEditTag(Configuration props) {
        super(props);
        // The method is fixed at construction, so every evaluation of this tag instance performs
        // the same modification.
        method  = getRequiredNonBlankProperty(props, PROP_METHOD);
    }

    @Override
    public final void
    eval(Scope scope, PrintWriter writer) throws IOException {

        int userid = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_USERID, scope), Integer.MIN_VALUE);
        User worklistUser;
        if (userid==Integer.MIN_VALUE) {
            worklistUser = scope.getContext().getUser();
        } else {
            worklistUser = scope.getContext().getSdkFactory().createUser(userid);
        }
        // Long.MIN_VALUE is the fallback here and reaches modifyWorklist unchanged.
        long fqid = NativeTypeConversion.stringToLong(getAttributeValue(ATTR_FQID, scope), Long.MIN_VALUE);
        ListMessageService.getInstance().modifyWorklist(scope.getContext(), method, worklistUser, fqid, false, true);
    }
}
