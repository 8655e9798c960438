/*
 * Drives the chat plug-in end to end over loopback sockets. Each test loads it through the stub
 * Server from a temporary plugins folder, enables it, and then speaks the plain-text protocol,
 * whose fields are split by ~::~. enable picks a free port and writes it into config.yml before
 * load. One test instead loads with no config, so the plug-in writes its bundled default. join
 * sends connect and checks the acknowledgement and the join announcement, and after each test the
 * plug-in is disabled, so every test must have loaded it.
 */
package io.github.velnolix.chatserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatServerTest {
    /**
     * JUnit gives each test a fresh folder, so no config.yml carries over from one test to the
     * next.
     */
    @TempDir
    File plugins;
    private JavaPlugin plugin;
    private String name;
    private int port;
    /**
     * Gathers, in order, every reply the plug-in sends to senders made by sender, for assertions
     * on command output.
     */
    private List<String> replies = new ArrayList<String>();

    private void enable() throws Exception {
        // Binding port 0 asks the system for an unused port, which is released again so the
        // plug-in can listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The folder is created and the file written before load, and the stub's saveDefaultConfig
        // skips an existing config.yml, so the plug-in reads this port.
        new File(plugins, "ChatServer").mkdirs();
        Files.writeString(new File(plugins, "ChatServer/config.yml").toPath(), "port: " + port);
        load();
    }

    private void load() throws Exception {
        // A fresh stub Server reads server.properties from the working directory, and its name is
        // the one that acknowledgements and announcements carry.
        Server server = new Server();
        name = server.getServerName();
        plugin = server.loadPlugin(getClass().getClassLoader(), plugins);
        plugin.onEnable();
    }

    @AfterEach
    void disable() {
        plugin.onDisable();
    }

    private Socket open() throws IOException {
        Socket client = new Socket("127.0.0.1", port);
        // The 5 s read timeout makes an expect that gets no data fail with an exception instead of
        // hanging.
        client.setSoTimeout(5000);
        return client;
    }

    /**
     * The order matters: on the joining client the acknowledgement comes before the announcement.
     * Each earlier client passed in others must read the announcement too, or its next expect
     * would see it first.
     */
    private Socket join(Socket client, String user, Socket... others) throws IOException {
        send(client, "connect~::~" + user);
        expect("connectAck~::~" + name, client);
        String joined = "broadcastServerMessage~::~[ChatServer] " + user + " connected to " + name;
        expect(joined, client);
        expect(joined, others);
        return client;
    }

    private void send(Socket client, String message) throws IOException {
        // Writes only the raw bytes in the platform charset, with no line ending or length prefix.
        client.getOutputStream().write(message.getBytes());
    }

    private void expect(String message, Socket... clients) throws IOException {
        for (Socket client : clients) {
            // Reads exactly message.length() bytes, so any extra bytes stay queued for the next
            // expect, and a shorter reply blocks until the timeout.
            byte[] data = new byte[message.length()];
            new DataInputStream(client.getInputStream()).readFully(data);
            assertEquals(message, new String(data));
        }
    }

    private void assertClosed() throws Exception {
        // Gives the plug-in time to close its listening socket before checking that a connection
        // is refused.
        Thread.sleep(200);
        assertThrows(IOException.class, this::open);
    }

    private CommandSender sender(boolean admin) {
        return new CommandSender() {
            public void sendMessage(String message) {
                replies.add(message);
            }

            // admin decides every permission check, so a test can try a sender without rights.
            public boolean hasPermission(String permission) {
                return admin;
            }
        };
    }

    @Test
    void enableSavesConfigAndListensDisableDisconnectsClients() throws Exception {
        // Loads without enable, so no config.yml exists yet and the plug-in must write the bundled
        // one, which is compared byte for byte below.
        load();
        byte[] config = getClass().getResourceAsStream("/config.yml").readAllBytes();
        assertArrayEquals(config, Files.readAllBytes(new File(plugins, "ChatServer/config.yml").toPath()));
        // The join below only succeeds if the bundled config names port 4713.
        port = 4713;
        Socket alice = join(open(), "alice");
        plugin.onDisable();
        // On disable the client gets broadcastDisconnect, then end of stream (-1), and the port
        // stops accepting connections.
        expect("broadcastDisconnect", alice);
        assertEquals(-1, alice.getInputStream().read());
        assertClosed();
    }

    @Test
    void stopAndStartCommandsCloseAndReopenThePort() throws Exception {
        enable();
        PluginCommand command = plugin.getCommand("chatserver");
        assertTrue(command.execute(sender(true), new String[] {"stop"}));
        assertClosed();
        assertTrue(command.execute(sender(true), new String[] {"start"}));
        open();
        // Both replies land in the one shared list, even though each comes from a separate
        // sender(true).
        assertEquals(List.of("[ChatServer] stopped", "[ChatServer] started"), replies);
    }

    @Test
    void misusedCommandIsRefused() throws Exception {
        enable();
        PluginCommand command = plugin.getCommand("chatserver");
        // No arguments, an unknown word, and a stop without permission must each return false with
        // no reply, and open then proves the server still listens.
        assertFalse(command.execute(sender(true), new String[0]));
        assertFalse(command.execute(sender(true), new String[] {"foo"}));
        assertFalse(command.execute(sender(false), new String[] {"stop"}));
        assertTrue(replies.isEmpty());
        open();
    }

    @Test
    void connectIsAnsweredAndAnnouncedButNeedsAName() throws Exception {
        enable();
        Socket alice = join(open(), "alice");
        Socket bob = open();
        // An empty name must get no answer. The sleep lets the server handle it, and join then
        // proves that nothing reached bob or alice before bob's real connect.
        send(bob, "connect~::~");
        Thread.sleep(200);
        join(bob, "bob", alice);
    }

    @Test
    void messageClientReachesEveryClientWithColonsAndTildesKept() throws Exception {
        enable();
        Socket alice = join(open(), "alice");
        Socket bob = join(open(), "bob", alice);
        send(alice, "messageClient~::~[p]~::~alice~::~hi");
        expect("broadcast~::~[p]~::~alice~::~hi", alice, bob);
        // Colons, spaces and a trailing tilde inside a field must pass unchanged, since only the
        // exact ~::~ separates fields.
        send(alice, "messageClient~::~[p:1]~::~alice~::~hi: there ~");
        expect("broadcast~::~[p:1]~::~alice~::~hi: there ~", alice, bob);
    }

    @Test
    void messageMinecraftReachesEveryClientButTheSender() throws Exception {
        enable();
        Socket alice = join(open(), "alice");
        Socket bob = join(open(), "bob", alice);
        send(alice, "messageMinecraft~::~[p]~::~alice~::~hi");
        // alice gets no copy of a messageMinecraft. Her next read must be the bye broadcast, which
        // proves no late hi was queued for her.
        expect("broadcast~::~[p]~::~alice~::~hi", bob);
        send(alice, "messageClient~::~[p]~::~alice~::~bye");
        expect("broadcast~::~[p]~::~alice~::~bye", alice, bob);
    }

    @Test
    void disconnectIsToldToTheOthersAndClosedClientsAreDropped() throws Exception {
        enable();
        Socket alice = join(open(), "alice");
        Socket bob = join(open(), "bob", alice);
        send(alice, "disconnect");
        expect("broadcastServerMessage~::~[ChatServer] alice disconnected from " + name, bob);
        // carol closes normally, and the later loop shows that bob still gets broadcasts after
        // this client and dave are gone.
        join(open(), "carol", bob).close();
        Socket dave = join(open(), "dave", bob);
        // Linger 0 makes close send a TCP reset instead of a normal FIN, so the server meets an
        // abruptly broken connection.
        dave.setSoLinger(true, 0);
        dave.close();
        Thread.sleep(200);
        // Two rounds show the server keeps serving after its sends to the dropped clients.
        for (String text : new String[] {"hi", "again"}) {
            send(bob, "messageClient~::~[p]~::~bob~::~" + text);
            expect("broadcast~::~[p]~::~bob~::~" + text, bob);
        }
    }
}
