/*
 * Maps one row of the setting table: a string value keyed by config path, config node and setting
 * name together. A no-argument constructor serves JPA and a second fills all four fields; the rest
 * are plain getters and setters.
 */
package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="setting")
public class JpaSetting implements Serializable {

	/**
	 * This and the next two fields are all marked as id, so a row is identified only by the three
	 * together; two rows may share any one or two of them.
	 */
	@Id
	@Column(name="config_path")
	private String configPath;

	@Id
	@Column(name="config_node")
	private String configNode;

	@Id
	@Column(name="setting_name")
	private String settingName;

	/**
	 * The only non-key column.
	 */
	@Column(name="setting_value")
	private String settingValue;

	public JpaSetting() {

	}

	public JpaSetting(String configPath, String configNode, String settingName, String settingValue) {
		this.configPath = configPath;
		this.configNode = configNode;
		this.settingName = settingName;
		this.settingValue = settingValue;
	}

	public void setConfigNode(String configNode) {
		this.configNode = configNode;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	public String getConfigPath() {
		return configPath;
	}

	public String getConfigNode() {
		return configNode;
	}

	public String getSettingName() {
		return settingName;
	}

	public String getSettingValue() {
		return settingValue;
	}

}
