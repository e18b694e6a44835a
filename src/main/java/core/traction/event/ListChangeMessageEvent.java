package core.traction.event;

import com.bralatix.sdk.TractionId;

import core.traction.server.jetty.TractionWebSocketEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a message indicating a change in list makeup, order, or properties.
 * 
 */
public class ListChangeMessageEvent extends ServerMessageEvent {

    /**
     * Name of the list context that changed.
     */
    private String listContext = null;
	
	private List<String> fqids = null;

    /**
     * Modified nodes.
     */
    private List<String> modified = null;

    private String indicator = null;

    private boolean mine = false;

	private String watchers = null;

    private boolean ordered = false;


    /**
     * Constructor which initializes state
     * 
     * @param event the list change being reported
     * @param userid the id of the recipient user, or -2 to broadcast to all authenticated users
     * @param target the WebSocket to communicate on
     */
    public ListChangeMessageEvent(ListChangeEvent event, int userid, TractionWebSocketEndpoint target) {
        // The event name is "list-" plus the operation id, e.g. "list-move".
        super("list-" + event.getOperation().getId(), userid);
        this.listContext = event.getListContext().getName();
        this.setTargetWebSocket(target);
        // Stays null when the change carries no ids, instead of becoming an empty list.
        this.modified = toFqids(event.getTractionIds());
    }
    
    
	/**
	 * Returns null for null input, otherwise one string per id in the same order.
	 */
	private List<String> toFqids(List<TractionId> ids) {
		List<String> list = null;
		
		if (ids != null) {
			list = new ArrayList<String>();
			
			for (TractionId id : ids) {
				list.add(String.valueOf(id.getFqid()));
			}
		}
		
		return list;
	}


	public List<String> getFqids() {
		return fqids;
	}


	public void setFqids(List<String> fqids) {
		this.fqids = fqids;
	}


	public List<String> getModified() {
        return modified;
    }


    public void setModified(List<String> modified) {
        this.modified = modified;
    }


    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }


    public void setMine(boolean mine) {
        this.mine = mine;
    }


    public void setWatchers(String watchers) {
        this.watchers = watchers;
    }


    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }
}
