/*
 * Serves one connected client. The constructor takes the socket's streams, adds itself to the
 * server's clientList and starts a thread that reads the socket. Each read is split on ~::~, and
 * the first field picks a handler by its position in the server's commandList. The handlers
 * acknowledge connects, close on disconnect, or rebroadcast chat through Server.broadcast. close
 * sets the stop flag, leaves clientList and closes the streams and socket, which ends the read
 * loop.
 */
package io.github.velnolix.chatserver.chat.server;

import io.github.velnolix.chatserver.chat.ProtocolStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;

public class ServerPacketHandler {
    private Socket client = null;
    private Server server;
    private InputStream is = null;
    private OutputStream os = null;
    private String name;
    public boolean stop = false;
    private ServerPacketHandler that;

    public ServerPacketHandler(Server server, Socket client) {
        this.that = this;
        this.server = server;
        this.client = client;
        try {
            is = this.client.getInputStream();
            os = this.client.getOutputStream();
            // Registration comes after both streams are obtained, so if either getter throws, the
            // handler is never listed and no reader starts.
            server.clientList.add(this);
            new Thread(receive).start();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public void close() throws IOException {
        stop = true;
        // Removing first keeps broadcasts from writing to this client while its streams close.
        server.clientList.remove(this);
        if (is != null) {
            is.close();
            is = null;
        }
        if (os != null) {
            os.flush();
            os.close();
            os = null;
        }
        if (client != null) {
            client.close();
            client = null;
        }
    }


    private Runnable receive = new Runnable() {
        @Override
        public void run() {
            while (!stop) {
                // Each read takes at most 1024 bytes, so a longer message arrives over several
                // reads and each chunk is parsed as its own command.
                byte[] data = new byte[1024];
                try {
                    int dataLen = is.read(data);
                    // The client closed the connection
                    if (dataLen < 0) {
                        that.close();
                        return;
                    }
                    // Decoded with the platform default charset.
                    String sData = new String(data, 0, dataLen);
                    String[] aData = sData.split("~::~");
                    if (aData.length == 0) return;
                    // Example: messageClient~::~P~::~N~::~hi splits into four fields, and
                    // messageClient sits at position 2, so handleMessageClient runs; an id outside
                    // 0 to 3 matches no case and the data is ignored.
                    int id = server.commandList.indexOf(aData[0]);
                    switch (id) {
                        case 0:
                            handleConnect(aData);
                            break;
                        case 1:
                            handleDisconnect(aData);
                            break;
                        case 2:
                            handleMessageClient(aData);
                            break;
                        case 3:
                            handleMessageMinecraft(aData);
                            break;
                    }
                } catch (IOException e) {
                    // A read failure closes this client, and the stop flag set by close ends the
                    // loop.
                    try {
                        that.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Needs command, prefix, name and message fields; the sender is left out so it does not
     * receive its own message.
     */
    private void handleMessageMinecraft(String[] aData) {
        if (aData.length < 4) return;
        String[] dat = handleMessage(aData);
        broadcastExcept(dat[0], dat[1], dat[2], this);
    }

    /**
     * Callers ensure at least four fields. Fields after the name are rejoined with spaces, so
     * [cmd, p, n, a, b] gives prefix p, name n and message "a b".
     */
    private String[] handleMessage(String[] aData) {
        String message;
        String prefix = aData[1];
        String name = aData[2];
        if (aData.length > 4) {
            message = StringUtils.join(aData, " ", 3, aData.length);
        } else {
            message = aData[3];
        }
        return new String[] {prefix, name, message};
    }

    private void handleConnect(String[] aData) {
        // Exactly the command and a player name, otherwise the request is ignored without reply.
        if (aData.length != 2) return;
        this.name = aData[1];
        // The ack carries the server name, then every client, this one included, gets a join
        // notice.
        server.send(this, String.format(ProtocolStrings.CONNECT_ACK, server.serverName));
        broadcastServerMessage("[ChatServer] " + name + " connected to " + server.serverName);
    }

    private void handleDisconnect(String[] aData) {
        if (aData.length != 1) return;
        // The contains check makes a repeated disconnect on an already removed handler do nothing.
        if (server.clientList.contains(this)) {
            if (!server.clientList.remove(this)) {
                server.plugin.getLogger().info("Error removing @ disconnect");
            } else {
                broadcastServerMessage("[ChatServer] " + name + " disconnected from " + server.serverName);
            }

            try {
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void handleMessageClient(String[] aData) {
        if (aData.length < 4) return;
        String[] dat = handleMessage(aData);
        // Unlike messageMinecraft, the sender also receives its own message.
        broadcast(dat[0], dat[1], dat[2]);
    }

    public void broadcast(String prefix, String name, String message) {
        broadcastExcept(prefix, name, message, null);
    }

    public void broadcastServerMessage(String message) {
        server.broadcast(String.format(ProtocolStrings.BROADCAST_SERVER_MESSAGE, message), null);
    }

    public void broadcastExcept(String prefix, String name, String message, ServerPacketHandler except) {
        server.broadcast(String.format(ProtocolStrings.BROADCAST_MESSAGE, prefix, name, message), except);
    }

    /**
     * Writes and flushes at once; errors are printed and not rethrown, so a broadcast loop goes on
     * to the remaining clients.
     */
    public void send(byte[] data) {
        try {
            os.write(data, 0, data.length);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
