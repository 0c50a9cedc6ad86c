/*
 * What the two server stand-ins (LoginServer, GameServer) share: a socket on 127.0.0.1 on a free
 * port, one thread per client, LoginClient's framing (a 16-bit little-endian length counting the
 * opcode, the opcode, the body), and the log of what the clients sent and what they were sent.
 */
package server;

import app.ui.GameConnection;
import app.ui.PacketWriter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Closing the socket makes accept throw, which ends the accept loop, while open sessions keep
 * running on daemon threads and end quietly on any IOException. send holds the lock on out so that
 * frames sent through it from two threads never interleave.
 */
public abstract class StandInServer implements Closeable {

    public final ServerSocket serverSocket;
    public final int port;
    /** What the clients sent, one line a message ("1 Hero 1", "16 1"...). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final String name;

    protected StandInServer(String name) throws IOException {
        this.name = name;
        serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
    }

    /** Starts taking clients; the subclass calls it once its own fields are set. */
    protected void listen() {
        Thread accept = new Thread(this::acceptClients, name);
        accept.setDaemon(true);
        accept.start();
    }

    /** One client's session: its frames come in on in (GameConnection.readFrame), the replies go out on out (send). */
    protected abstract void serve(DataInputStream in, OutputStream out);

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread session = new Thread(() -> {
                    try (Socket s = client) {
                        serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
                    } catch (IOException e) {
                        // the client closed the connection
                    }
                }, name + " client");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Keeps and prints what a client sent, so tests and the start script see it. */
    protected void got(String line) {
        received.add(line);
        System.out.println(name + " got " + line);
    }

    /** One frame, as GameConnection writes them; the log names its opcode. */
    protected void send(OutputStream out, PacketWriter message) throws IOException {
        byte[] payload = message.toByteArray();
        System.out.println(name + " sent " + (payload[0] & 0xFF) + " (" + (payload.length - 1) + " bytes)");
        // A client's messages may come from more than one thread (a skill that channels).
        synchronized (out) {
            GameConnection.writeFrame(out, message);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
