package core.traction.event;

/**
 * Denotes the server being started
 * 
 */
public class ServerStartedEvent {

}
