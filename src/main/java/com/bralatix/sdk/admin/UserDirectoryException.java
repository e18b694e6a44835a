package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.HasMessage;

/**
 * An exception raised by a {@link UserDirectoryComponent} while handling a {@link Login}.
 */
public final class UserDirectoryException extends TractionException implements HasMessage {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -5103587199211952911L;

    /**
     * The login, component and message are stored as given, and none of them is checked for null.
     */
    private Login<?> login;
    private UserDirectoryComponent component;
    private FormattedMessage message;

    /**
     * @param login -- the logon attempt
     * @param component -- component that reject login attempt
     * @param message -- message
     */
    public UserDirectoryException(Login<?> login, UserDirectoryComponent component, FormattedMessage message) {
        // No cause is passed on here, so this exception has no cause of its own.
        this.login = login;
        this.component = component;
        this.message = message;
    }

    /**
     * @param login -- the logon attempt
     * @param component -- component that reject login attempt
     * @param message -- message
     * @param t -- originating exception
     */
    public UserDirectoryException(Login<?> login, UserDirectoryComponent component, FormattedMessage message, Throwable t) {
        // The cause is passed to the superclass so that it stays in the exception chain, while the
        // message is kept apart in its formatted form.
        super(t);
        this.login = login;
        this.component = component;
        this.message = message;
    }

    /**
     * @return the logon attempt to which this exception applies
     */
    public final Login<?> getLogin() {
        return this.login;
    }

    /**
     * @return component that reject login attempt
     */
    public final UserDirectoryComponent getComponent() {
        return this.component;
    }

    /**
     * @see com.bralatix.sdk.util.HasMessage#saveMessage(com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public final void saveMessage(GetPutProperty saveTo) {
        // This throws a NullPointerException when the exception was built with a null message.
        this.message.saveInstance(saveTo);
    }

    /**
     * @see com.bralatix.sdk.util.HasMessage#getOriginalMessage()
     */
    @Override
    public final FormattedMessage getOriginalMessage() {
        // The formatted message is returned itself and not a copy, so changes made by a caller are
        // seen by every later reader.
        return this.message;
    }
}
