/*
 * Command-line tool that prints the fields of a license file named by the first argument.
 * readLicense loads the file, and CLicenseInfo.writeAllData feeds each value back through
 * putProperty into the hash. The constructor then prints labelled lines, with a blank line between
 * groups. With no argument, or when loading fails, every field prints as null.
 */
package util.license;

import com.bralatix.sdk.props.PutProperty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import tsi.admin.CLicenseInfo;

public class CatLicense implements PutProperty
{
public static final String TARGET = "target";
/**
 * Called back by writeAllData for each license value. A repeated name keeps the last value.
 */
public void putProperty(String name, String val) { hash.put(name, val); }
public static final String[] YESNO = { "true", "false" };
public static void main(String[] args) { createInstance(args); }
public static final CatLicense createInstance(String[] args) { return new CatLicense(args); }
public String[] args = null;
HashMap<String, String> hash = new HashMap<>();
/**
 * Prints the label and the stored value for key, or "null" when the key was never put.
 */
public void cat(String label, String key)
	{
	System.out.println(label+": "+hash.get(key));
	}
	public void space()
	{
	System.out.println();
	}
/**
 * Does all the work at construction: it loads the license, then prints every field in a fixed
 * order.
 */
public CatLicense(String[] args)
	{
	this.args = args;
	if (args.length > 0)
		{
		readLicense(args[0]);
		}
	space();
	cat("id","id");
	cat("masterkey","masterkey");
	cat("ownerkeys","ownerkeys");
	cat("ownerpassword","ownerpassword");
	space();
	cat("type","type");
	cat("expires","expires");
	cat("accounts","accounts");
	cat("projects","projects");
	space();
	cat("allowvisitor","allowvisitor");
	cat("allowoutlook","allowoutlook");
	cat("allowpalm","allowpalm");
	cat("allowfeeds", "allowfeeds");
	cat("allowsecure","allowsecure");
	space();
	cat("alloworacle","alloworacle");
	cat("allowrac","allowrac");
	space();
	cat("allowfast","allowfast");
	cat("allowattivio", "allowattivio");
	cat("allowsew", "allowsew");
	cat("allowattivioplus", "allowattivioplus");
	cat("attivioplusdoclimit", "attivioplusdoclimit");
	space();
	cat("company","company");
	cat("street1","street1");
	cat("street2","street2");
	cat("street3","street3");
	cat("city","city");
	cat("state","state");
	cat("zip","zip");
	cat("country","country");
	putProperty("country","United States");
	cat("addrtype","addrtype");
	space();
	cat("title","title");
	cat("firstname","firstname");
	cat("middleinit","middleinit");
	cat("lastname","lastname");
	cat("jobtitle","jobtitle");
	cat("email","email");
	cat("phone","phone");
	cat("fax","fax");
	space();
	cat("other_components", "other_components");
	space();
	}

/**
 * A missing license is raised as FileNotFoundException so it shares the IOException handler. The
 * handler only prints the error, and the constructor goes on printing an empty map.
 */
public void readLicense(String fname)
	{
	try {
		CLicenseInfo lic = CLicenseInfo.load(new File(fname));
		if (lic.isMissing()) {
			throw new FileNotFoundException(fname);
		}
		lic.writeAllData(this);
		}
	catch (IOException e) { System.out.println(e.toString()); }
	}
}
