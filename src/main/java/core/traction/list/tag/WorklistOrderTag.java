/*
 * Either resets the order of a user's worklist or moves one item within it, chosen by the
 * configured method. The owner is resolved as in the edit tag. OrderedListUtil builds that user's
 * worklist ListContext, and its name tells ListMessageService which list to act on. Checked SDK
 * exceptions from either operation are rethrown as MessageException.
 */
package core.traction.list.tag;

import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.OrderedListUtil;

import core.traction.list.ListMessageService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Order the specified worklist.
 */
public final class WorklistOrderTag extends Tag {
    private static final String ATTR_USERID           = "userid";
    private static final String ATTR_FQID             = "fqid";
    private static final String ATTR_PREVID           = "previd";
    private static final String ATTR_NEXTID           = "nextid";
    public  static final String PROP_METHOD           = "method";                   // move or reset

    private final String method;

    public WorklistOrderTag(Configuration props) {
        super(props);
        method = getRequiredNonBlankProperty(props, PROP_METHOD);
    }

    @Override
    public final void
    eval(Scope scope, PrintWriter writer) throws IOException {

        Context ctx = scope.getContext();
        int userid = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_USERID, scope), Integer.MIN_VALUE);
        User worklistUser;
        if (userid==Integer.MIN_VALUE) {
            worklistUser = ctx.getUser();
        } else {
            worklistUser = ctx.getSdkFactory().createUser(userid);
        }
        // The context is built from the resolved user's id, so both branches below act on that
        // user's worklist.
        ListContext listContext = OrderedListUtil.createListContextForWorklist(ctx, worklistUser.getId());

        try {
            // Only the exact string "reset" resets. Any other method value, not only "move", takes
            // the move branch.
            if ("reset".equals(method)) {
                ListMessageService.getInstance().resetListOrder(ctx, listContext.getName());
            } else {
                HashMap<String, String> attributes = new HashMap<String, String>();
                // The list context name travels inside the operation's attribute map, so the move
                // is applied to this worklist.
                attributes.put("list-context", listContext.getName());
                // The fqid, previd and nextid attribute strings are passed raw, without the
                // numeric parsing used for userid.
                MoveListItemOperation op = new MoveListItemOperation(getAttributeValue(ATTR_FQID, scope),
                        getAttributeValue(ATTR_PREVID, scope), getAttributeValue(ATTR_NEXTID, scope),
                        attributes);
                ListMessageService.getInstance().moveListItem(ctx, op);
            }
        } catch (AuthenticationException | SubmitException | AdminOperationException e) {
            // Wrapping the checked exceptions lets eval keep its IOException-only signature.
            throw new MessageException(e);
        }
    }
}
