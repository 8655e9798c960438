/*
 * Message templates for a text protocol whose fields are joined by the ~::~ separator, with the
 * command name as the first field and %s slots filled through String.format.
 */
package io.github.velnolix.chatserver.chat;

public class ProtocolStrings {
    public static String REFUSED_CONNECTION = "refusedConnection~::~Player already connected";
    public static String CONNECT_ACK = "connectAck~::~%s";
    public static String DISCONNECT_ACK = "disconnectAck";
    public static String BROADCAST_MESSAGE = "broadcast~::~%s~::~%s~::~%s";
    public static String BROADCAST_DISCONNECT = "broadcastDisconnect";
    public static String BROADCAST_SERVER_MESSAGE = "broadcastServerMessage~::~%s";

    /**
     * These request names must match the strings Server.populateCommands adds, because the handler
     * dispatches on the first field.
     */
    public static String CONNECT_REQ = "connect~::~%s";
    public static String DISCONNECT_REQ = "disconnect";
    public static String MESSAGE_CLIENT = "messageClient~::~%s~::~%s~::~%s";
    public static String MESSAGE_MC = "messageMinecraft~::~%s~::~%s~::~%s";

}
