// Stands in for nothing itself: the record of what the gateway and device stand-ins in this
// package received (FormGateway, SmsDevice), for runs and tests to read.
package gateways;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class Recorder {
    /** Every record received so far, oldest first. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Map<String, String>> unread = new LinkedBlockingQueue<>();

    /** The next record not yet taken, waiting up to timeoutMillis; null if none came. */
    public Map<String, String> next(long timeoutMillis) throws InterruptedException {
        return unread.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Records the fields of a form-encoded text (a=1&b=2). */
    protected void record(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
        received.add(fields);
        unread.add(fields);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s; // sent without form encoding
        }
    }
}
