/*
 * Base for named atom data that describes a server, keyed by a string id. The display name is read
 * from the "servername" property and falls back to DEFAULT_NAME when that property is absent.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.props.SimpleProperties;

import java.util.UUID;

public abstract class ServerData extends NamedAtomData<String> {
public static final String DEFAULT_NAME="TeamPage";

protected ServerData(String teamPageId, String name, UUID guid) {
super(teamPageId, name, guid);
}

@Override
public String getTypeName() {
return "ServerData";
}

@Override
public String getDisplayName() {
return getDisplayNameFromProperties();
}

/**
 * Each subclass decides whether configuration may be written for its server.
 */
public abstract boolean canWriteConfiguration();

protected final String getDisplayNameFromProperties() {
return SimpleProperties.loadString(getProperties(), "servername", DEFAULT_NAME);
}

}
