/*
 * Callback contract that surrounds each data service write. The value returned by start is passed
 * on to failed or finish, and only finish may throw IOException.
 */
package core.traction.journal.admin;

import core.traction.journal.record.AdminRecord;

import java.io.IOException;

public interface DataServiceManager<R extends AdminRecord, A> {

	public A onStartDataServiceChanges(R r);
	public void onFailedDataServiceChanges(R r, A a);
	public void onFinishDataServiceChanges(R r, A a) throws IOException;

}
