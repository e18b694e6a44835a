/*
 * Wraps an Options tree as a client message made of a name, a recipient user id and a nested data
 * object whose string entries act as the message properties. A message is built fresh from a name
 * and recipient, from native JavaScript data, or by parsing JSON. Properties are read and written
 * through the nested data object, and send fires the message on the global event bus.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.traction.client.event.ClientMessageEvent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;

public class Message implements GetProperty, PutProperty
{
    /**
     * Recipient id meaning any user; it is also what getRecipientUserId returns when no userid is
     * stored.
     */
    public static final int USER_ID_ANY = -2;

    private Options options;
    private Options data;

    public static Message createFromNative(JavaScriptObject messageData)
    {
        return new Message(new Options(messageData));
    }

    /**
     * @param json JSON object in string representation.
     * @return the message from the <code>JSON</code>, or <code>null</code> if it couldn't be parsed.
     */
    public static final Message parse(String json)
    {
        Options options;
        try
        {
            // A thrown RuntimeException and a null result both end in a null Message, so callers
            // need only one null check.
            options = Options.parseStrict(json);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        return options != null ? new Message(options) : null;
    }

    public Message(String name, int recipientUserId)
    {
        this.options = new Options();
        this.data = new Options();
        options.setString("name", name);
        options.setNumber("userid", recipientUserId);
        options.setOptions("data", data);
    }

    public Message(Options options)
    {
        this.options = options;
        // The property methods all go through this data field, which is taken from the data key of
        // the given options.
        this.data = options.getOptions("data");
    }

    public Options getOptions()
    {
        return options;
    }

    @Override
    public String getName()
    {
        return options.getString("name");
    }

    public int getRecipientUserId()
    {
        // A missing userid falls back to USER_ID_ANY, and the stored number is cast to int.
        return (int)options.getNumber("userid", USER_ID_ANY);
    }

    public boolean isForUser(int userId)
    {
        int recipientUserId = getRecipientUserId();
        // True for the exact recipient or for a message addressed to any user; isForUser(7) holds
        // when the recipient is 7 or -2.
        return recipientUserId == userId || recipientUserId == USER_ID_ANY;
    }

    @Override
    public String getProperty(String name)
    {
        return data.getString(name);
    }

    @Override
    public String[] getPropertyNames()
    {
        return data.keySet().toArray(new String[0]);
    }

    @Override
    public void putProperty(String name, String value)
    {
        data.setString(name, value);
    }

    public String toJSON()
    {
        return options.toJSON();
    }

    @Override
    public String toString()
    {
        return toJSON();
    }

    /**
     Creates a {@link ClientMessageEvent} and fires it in {@link Global#events}.
     */
    public void send()
    {
        Global.events.fireEvent(new ClientMessageEvent(this));
    }
}
