package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import org.apache.commons.lang3.StringUtils;

/**
 * A boolean tag which returns 'true' if the current
 * user is able to perform the specified action on the current file.
 */
public class FilePermissionTag extends BooleanTag {

	/**
	 * A configuration attribute which defines a single character which defines
	 * the permission to be checked.
	 * <p>
	 * If this attribute is not specified, the {@value #PROP_NAME} attribute
	 * should be defined.
	 */
	public static final String PROP_CHAR = "char";

	/**
	 * A configuration attribute which defines the name of a permission to
	 * be checked. This name is then looked up with {@link Permission}.
	 * <p>
	 * If this attribute is not specified, the {@value #PROP_CHAR} attribute
	 * should be defined.
	 */
	public static final String PROP_NAME = "name";

	/**
	 * A configuration flag which is passed on to the file permission check
	 * as the "require file" option.
	 * <p>
	 * Defaults to 'false'.
	 */
	public static final String REQUIRE_FILE = "require_file";

	/**
	 * Determines if the current user of the file's context has the specified
	 * {@link Permission} for the specified {@link File file}.
	 * @param file
	 *   A {@link File file}, either a concrete implementation or a model
	 *   of how the file should be configured.
	 * @param p
	 *   The {@link Permission} to be checked for.
	 * @param requireFile
	 *   Whether the file is required for the check.
	 * @return
	 *   'true' if the user has the specified {@link Permission}
	 *   for the {@link File file}; 'false' if the file is null.
	 */
	public static final boolean hasPermission(File file, Permission p, boolean requireFile) {
		// A null file is denied rather than failing.
		if (file == null) {
			return false;
		}
		return AbstractFile.hasFilePermission(file.getContext().getSecurityManager(), p, requireFile, file);
	}

	/**
	 * The type of permission that is being tested for. This value is determined
	 * using the {@link #PROP_CHAR} and then the {@link #PROP_NAME} properties
	 * as defined in the configuration of this tag.
	 */
	protected volatile Permission fromTagConfig;

	protected volatile boolean requireFile = false;

	public FilePermissionTag(Configuration config) {
		super(config);
	}

	@Override
    public final boolean isTrue(Scope scope) {
	    File file = scope.getCurrentFile();
	    if (file == null) {
	    	logMissingObjectWarning(scope, File.class);
	    	return false;
	    }
		return hasPermission(file, getPermission(scope), this.requireFile);
    }

	protected Permission getPermission(Scope scope) {
		// requireFile is loaded before the permission is published and kept only once a permission
		// resolves. While none resolves, the config is read again on every call and requireFile is false.
		if (this.fromTagConfig == null) {
			this.requireFile = SimpleProperties.loadBoolean(this.getConfiguration(), REQUIRE_FILE, false);
			if (this.initPermission(this.getConfiguration()) == null) {
				this.requireFile = false;
			}
		}
		return this.fromTagConfig;
	}

	/**
	 * Subclass opportunity.
	 * @param conf
	 *   The {@link GetProperty property} to look at to determine the desired
	 *   {@link Permission}.
	 * @return
	 *   The desired {@link Permission}.
	 */
	protected Permission initPermission(GetProperty conf) {
		String charAttr = SimpleProperties.loadString(conf, PROP_CHAR);
		// A blank "char" falls back to "name". Only the first character of "char" is used.
		if (StringUtils.isBlank(charAttr)) {
			String nameAttr = SimpleProperties.loadString(conf, PROP_NAME);
			if (nameAttr != null) {
				this.fromTagConfig = Permission.getPermission(nameAttr);
			}
		} else {
			this.fromTagConfig = Permission.getPermission(charAttr.charAt(0));
		}
		return this.fromTagConfig;
    }

}
