/*
 * Wraps one form widget and one property store as a template. Rendering, through display or eval,
 * draws the widget against a read-only view of the store. process parses submitted form values
 * into a read-write view and collects any problems in a fresh error set it returns. submit commits
 * the store's pending changes under the given admin record.
 */
package tsi.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

public final class PropertyEditor
implements Template
{
    private final PropEditingInterface editor;
    private final PropStore store;

    public PropertyEditor(PropEditingInterface editor, PropStore store)
    {
        this.editor = editor;
        this.store = store;
    }

    public final PropEditingErrors process(GetProperty formValues)
    {
        final PropEditingErrors errors;

        errors = new PropEditingErrors();
        // Narrows the form values to the store's own namespace, so the widget reads names relative
        // to that store rather than fully qualified ones.
        formValues = formValues.getNamespace(this.store.fullyQualify(null));
        this.editor.parseFormComponent(formValues, this.store.toReadWrite(), errors);
        return (errors);
    }

    public final void display(Scope scope, PrintWriter out)
    throws IOException
    {
        this.editor.renderFormComponent(scope, out, this.store.toReadOnly());
        return;
    }

    /**
     * Renders exactly as display does.
     */
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        this.display(scope,out);
        return;
    }

    public final void submit(AdminRecord rec)
    {
        this.store.commitChanges(rec);
        return;
    }
}
