/*
 * Stand-in for the Wi-Fi dashcam, a device. On the loopback address it is given it answers the
 * kit's HTTP commands (/?custom=1&cmd=N[&par=P][&str=S]) on port 80 in the camera's XML, and holds
 * the notify socket on port 3333. It keeps the mode that 3001 sets, the recording state that 2001
 * sets, and a log of every request and of what the app wrote on the notify socket.
 */
package dashcam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CameraStandIn implements AutoCloseable {
    public static final int HTTP_PORT = 80;
    public static final int NOTIFY_PORT = 3333;

    private final ServerSocket http;
    private final ServerSocket notify;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<Socket> notifyClients = new CopyOnWriteArrayList<>();
    private volatile int mode;
    private volatile boolean recording;

    public CameraStandIn(String address) throws IOException {
        InetAddress host = InetAddress.getByName(address);
        http = listen(host, HTTP_PORT);
        notify = listen(host, NOTIFY_PORT);
        serve(http, this::answer);
        serve(notify, this::hold);
    }

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    private static void serve(ServerSocket server, Consumer<Socket> session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> session.accept(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            for (String header = requestLine; header != null && !header.isEmpty(); ) {
                header = in.readLine();
            }
            if (requestLine == null) {
                return;
            }
            String target = requestLine.split(" ")[1];
            log.add(target);
            byte[] body = reply(query(target)).getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the app went away before the answer
        }
    }

    private static Map<String, String> query(String target) {
        Map<String, String> query = new HashMap<>();
        int start = target.indexOf('?');
        for (String pair : target.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private String reply(Map<String, String> query) {
        String cmd = query.get("cmd");
        String par = query.get("par");
        int status = 0;
        if ("3001".equals(cmd) && par != null) {
            mode = Integer.parseInt(par);
        } else if ("2001".equals(cmd) && par != null) {
            recording = par.equals("1");
        } else if (!"3016".equals(cmd)) {
            status = -256;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n</Function>";
    }

    private void hold(Socket socket) {
        notifyClients.add(socket);
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            for (int len = in.read(buf); len > 0; len = in.read(buf)) {
                log.add("notify: " + new String(buf, 0, len, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the socket was closed on this side
        } finally {
            notifyClients.remove(socket);
        }
    }

    /** Pushes xml to every open notify connection, as the camera does when its state changes. */
    public void push(String xml) throws IOException {
        for (Socket socket : notifyClients) {
            OutputStream out = socket.getOutputStream();
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public List<String> requests() {
        return new ArrayList<>(log);
    }

    public int notifyConnections() {
        return notifyClients.size();
    }

    public int mode() {
        return mode;
    }

    public boolean recording() {
        return recording;
    }

    @Override
    public void close() throws IOException {
        http.close();
        notify.close();
        for (Socket socket : notifyClients) {
            socket.close();
        }
    }
}
