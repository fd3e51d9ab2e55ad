// Stands in for the clinic's SMS device that SendToSocket talks to over TCP (system properties
// appointik.sms.device.host and appointik.sms.device.port). It takes each connection on this
// machine, records each line (the form-encoded fields of one SMS) and answers each with "OK".
package gateways;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SmsDevice extends Recorder {
    private final ServerSocket server;

    /** Starts on a free port of the loopback address. */
    public SmsDevice() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = socket.getOutputStream();
                    String line;
                    while ((line = in.readLine()) != null) {
                        record(line);
                        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        }, "SmsDevice");
        accepter.setDaemon(true);
        accepter.start();
    }

    /** The value to set as appointik.sms.device.host. */
    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    /** The value to set as appointik.sms.device.port. */
    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }
}
