/*
 * Adapts an SDK ProjectQuery to ProjectDataQuery by holding it and returning it unchanged; a null
 * query is not checked.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.search.ProjectQuery;

public final class SimpleProjectDataQuery implements ProjectDataQuery {
private final ProjectQuery query;

public SimpleProjectDataQuery(ProjectQuery query) {
this.query= query;
}

@Override
public final ProjectQuery getProjectQuery() {
return query;
}

}
