// Stands in for the HTTP gateways the app posts forms to: the SMS gateway SendSMS posts to
// (system property appointik.sms.gateway) and the mail gateway SendEmail posts to (system
// property appointik.mail.gateway). It takes each POST on this machine, records its form fields
// and answers with a small JSON status.
package gateways;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FormGateway extends Recorder {
    private final HttpServer server;

    /** Starts on a free port of the loopback address. */
    public FormGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            record(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The address to set as appointik.sms.gateway or appointik.mail.gateway. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/send/";
    }

    public void stop() {
        server.stop(0);
    }
}
