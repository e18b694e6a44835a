/*
 * Holds a localizable message as a type name, an integer code and string arguments, and turns it
 * into text only when toString() is called. toString() asks the ServerConfiguration singleton for
 * the MessageFactory registered under the type name, takes the MessageFormat for the code and
 * fills it with the arguments; a missing factory or format yields an empty string. loadInstance()
 * and saveInstance() read and write the three values through SimpleProperties, using the same
 * property names on both sides.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A message that can be sent via an API call and then formatted by the client to present to the
 * user.
 * 
 * 
 */
public final class FormattedMessage implements ComplexProperty
{
    private static final String PROP_NAME_TYPE = "t";
    private static final String PROP_NAME_ARG = "a";

    /**
     * Each field is volatile on its own, so a value written by loadInstance on one thread is
     * visible to readers on another, but the three fields are not updated together as one unit.
     */
    private volatile int code;
    private volatile String[] args;
    private volatile String typeName;

    public FormattedMessage()
    {
        // required for loadInstance
    }

    public FormattedMessage(String typeName, int code)
    {
        this(typeName, code, new String[0]);
    }

    public FormattedMessage(String typeName, int code, String[] args)
    {
        this.typeName = typeName;
        this.code = code;
        this.args = args;
    }

    @Override
    public final String toString()
    {
        final MessageFactory factory = ServerConfiguration.getInstance().getMessageFactory(typeName);
        if (factory == null)
            return "";

        final MessageFormat format = factory.getMessage(code);
        if (format != null)
            return format.format(args);

        return "";
    }

    @Override
    public final boolean equals(Object other)
    {
        if (!(other instanceof FormattedMessage))
            return false;

        final FormattedMessage otherMsg = (FormattedMessage) other;
        // Only the type name and code take part in equality and hashing; the arguments are
        // ignored, so two messages that differ only in their arguments are equal and share a hash
        // code.
        if (Objects.equals(typeName, otherMsg.typeName) && code == otherMsg.code)
            return true;
        else
            return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(typeName, code);
    }

    @Override
    public final boolean loadInstance(GetProperty readFrom)
    {
        typeName = SimpleProperties.loadString(readFrom, PROP_NAME_TYPE, null);

        // Integer.MIN_VALUE serves as the not-found value: if the code loads as that value,
        // loading reports failure, and by then typeName has already been replaced.
        code = SimpleProperties.loadInt(readFrom, null, Integer.MIN_VALUE);
        if (code == Integer.MIN_VALUE)
            return false;

        final List<String> argsList = new ArrayList<>();
        SimpleProperties.loadList(readFrom, PROP_NAME_ARG, argsList, 2);

        args = new String[argsList.size()];
        argsList.toArray(args);
        return true;
    }

    @Override
    public final void saveInstance(GetPutProperty writeTo)
    {
        SimpleProperties.saveString(writeTo, PROP_NAME_TYPE, typeName);
        SimpleProperties.saveInt(writeTo, null, code);
        SimpleProperties.saveList(writeTo, PROP_NAME_ARG, Arrays.asList(args), 2);
    }
}
