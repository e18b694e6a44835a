package core.traction.event;

/**
 * Denotes the daemons being started
 * 
 */
public class DaemonsStartedEvent {

}
