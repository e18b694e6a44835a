package core.traction.event;

/**
 * Denotes the server being stopped
 * 
 */
public class ServerStoppedEvent {

}
