/*
 * Edits a list of sub-section entries in an admin dialog, loaded from the DATA value of the
 * context URL. The number of rows starts from COUNT, grows by one on each MORE trigger, and
 * modifyScope pads the list with empty entries up to that number before exposing it as subs and
 * count.
 */
package tsi.sdk.view;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.ArrayList;

import tsi.sdk.props.SubSection_;

public class SubSectionEditor extends AdminDialog {
    public static final String MORE = "more";
    public static final String DATA = "data";
    public static final String COUNT = "count";

    /**
     * Starts at 1 and is also passed as the third argument when COUNT is loaded.
     */
    private int count = 1;

    public SubSectionEditor(ViewAssembly assembly) {
        super(assembly);
        count = SimpleProperties.loadInt(context.getUrl(), COUNT, count);
    }

    protected AdminType getAdminType() {
        return AdminType.NONE;
    }

    public void process(String trigger) throws IOException {
        // Any trigger other than MORE goes to the parent dialog unchanged.
        if(MORE.equals(trigger)) {
        	ctx().checkBrowserIdX();
            ++count;
        } else
            super.process(trigger);
    }

    public void modifyScope(Scope scope) {
        super.modifyScope(scope);

        SubSection_[] subs = SubSection_.getList(SimpleProperties.loadString(context.getUrl(), DATA));
        ArrayList<SubSection_> list = new ArrayList<SubSection_>();
        for(int i = 0; i < subs.length; ++i)
            list.add(subs[i]);

        // Only pads and never trims, so stored entries beyond count are all kept; with count 3 and
        // one stored entry, two empty ones are added.
        while(count > list.size())
            list.add(new SubSection_());

        scope.setVariable("subs", list);
        // Publishes the list size rather than the field, so it is never below count.
        scope.setVariable("count", NativeTypeConversion.int2string(list.size()));
    }
}
