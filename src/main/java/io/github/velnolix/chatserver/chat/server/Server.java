/*
 * Runs a TCP chat hub. start opens a ServerSocket on the configured port, and a background thread
 * accepts connections, wrapping each in a ServerPacketHandler that adds itself to clientList.
 * Broadcasts walk clientList and write to each handler. shutdown first tells every client to
 * disconnect and closes them, then ends the accept loop and closes the socket. The stop flag is
 * shared by start, stop and the accept thread.
 */
package io.github.velnolix.chatserver.chat.server;

import io.github.velnolix.chatserver.chat.ProtocolStrings;
import io.github.velnolix.chatserver.chat.StringList;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private ServerSocket ssocket = null;
    JavaPlugin plugin;

    /**
     * Copy-on-write so the accept thread, the per-client reader threads and broadcasts can add,
     * remove and iterate at the same time without ConcurrentModificationException.
     */
    CopyOnWriteArrayList<ServerPacketHandler> clientList;
    /**
     * Starts true so the first start call may open the socket; start does nothing while this is
     * false.
     */
    private boolean stop = true;
    /**
     * Lets the anonymous Runnable pass this Server, since inside it this refers to the Runnable.
     */
    private Server that;
    public StringList commandList;
    public String serverName;
    private int port;

    public Server(JavaPlugin plugin, int port) {
        that = this;
        this.port = port;
        this.serverName = plugin.getServer().getServerName();
        this.plugin = plugin;
        this.clientList = new CopyOnWriteArrayList<ServerPacketHandler>();
        populateCommands();
        this.start();
    }

    public void start() {
        if (stop) {
            // A fresh list on each start drops handlers left over from a previous run.
            this.clientList = new CopyOnWriteArrayList<ServerPacketHandler>();
            stop = false;
            try {
                ssocket = new ServerSocket(port);
            } catch (IOException e) {
                e.printStackTrace();
                // Resetting stop lets a later start try again, for example once the port is free.
                stop = true;
                return;
            }
            new Thread(acceptClients).start();
        }
    }

    /**
     * Insertion order matters: the handler's switch maps positions 0 to 3 to connect, disconnect,
     * messageClient and messageMinecraft.
     */
    private void populateCommands() {
        commandList = new StringList();
        commandList.add("connect");
        commandList.add("disconnect");
        commandList.add("messageClient");
        commandList.add("messageMinecraft");
    }

    private Runnable acceptClients = new Runnable() {
        @Override
        public void run() {
            while (!stop) {
                try {
                    // accept blocks until a client arrives; stop closes the socket so this call
                    // throws, and the loop then sees stop and ends.
                    Socket client = ssocket.accept();
                    new ServerPacketHandler(that, client);
                } catch (IOException e) {

                }
            }
        }
    };

    public void send(ServerPacketHandler to, String message) {
        // Encodes with the platform default charset.
        send(to, message.getBytes());
    }

    public void send(ServerPacketHandler to, byte[] data) {
        to.send(data);
    }

    public void stop() {
        stop = true;

        if (ssocket != null) {
            try {
                ssocket.close();
                ssocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void broadcastDisconnect() {
        broadcast(ProtocolStrings.BROADCAST_DISCONNECT);
        for (ServerPacketHandler entry : clientList) {
            try {
                entry.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        clientList.clear();
    }

    public void broadcast(String message) {
        broadcast(message, null);
    }

    /**
     * Skips the handler equal to except, which keeps a message from echoing back to its sender;
     * null sends to every client.
     */
    public void broadcast(String message, ServerPacketHandler except) {
        for (ServerPacketHandler entry : clientList) {
            if (except != null) {
                if (except.equals(entry)) continue;
            }
            send(entry, message);
        }
    }

    public void shutdown() {
        // Clients are told and closed before the listening socket closes.
        this.broadcastDisconnect();
        this.stop();
    }
}
