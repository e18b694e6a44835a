/*
 * Wraps a tsi.admin.AdminRecord as the SDK AdminRecord type; no-argument construction makes a
 * fresh one, exposed through rec.
 */
package tsi.sdk.admin;

import com.bralatix.sdk.admin.AdminRecord;

/**
 * Delegates to an actual implementation
 */
public class AdminRecord_ extends AdminRecord {
	
	public static final AdminRecord_ createInstance(){
		return new AdminRecord_();
	}
	
	public final tsi.admin.AdminRecord rec;
	
	public AdminRecord_(){
		this(new tsi.admin.AdminRecord());
	}
	
	public AdminRecord_(tsi.admin.AdminRecord rec){
		this.rec=rec;
	}
}
