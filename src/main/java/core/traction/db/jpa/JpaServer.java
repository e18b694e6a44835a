package core.traction.db.jpa;

import com.bralatix.sdk.props.GetProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

/** Uses {@link JpaTractionObject} for storage of back-end server properties.
 */
@Entity
@Table(name="TSI_SERVER")
@DiscriminatorValue("SERVER")
public class JpaServer extends JpaTractionObject implements Serializable {

	private JpaServer() {
		super(JpaBase.newBase(new Date()), /*anchoredObjectType*/ "SERVER");
	}

	/** The properties we do not wish to duplicate in the database.
	 */
	private final static List<String> EXCEPTIONS = Arrays.asList(new String [] {"server_id","jdbc_user",
			"jdbc_password","jdbc_driver","jdbc_url"});

	/** Creates a server object carrying all given properties except the excluded ones.
	 * @param initProps
	 */
	public final static JpaServer newJpaServer(GetProperty initProps) {
		final JpaServer ret = new JpaServer();
		for (String copyPropName : initProps.getPropertyNames()) {
			if (EXCEPTIONS.contains(copyPropName)) {
				continue;
			}
			final String copyPropVal = initProps.getProperty(copyPropName);
			ret.setProperty(copyPropName, copyPropVal);
		}
		return ret;
	}

}
