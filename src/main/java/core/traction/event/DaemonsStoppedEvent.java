package core.traction.event;

/**
 * Denotes the daemons being stopped
 * 
 */
public class DaemonsStoppedEvent {

}
