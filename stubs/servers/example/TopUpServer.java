package example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the top-up server (https://topup.example:8081/...), which can't be had here: a small
 * working replacement on the JDK's HTTPS server, with the self-signed certificate that
 * build-resources.sh makes (javax.net.ssl.keyStore in pom.xml). It keeps the balances and bundles
 * credited to each account in memory, and starts with none.
 */
public class TopUpServer extends StubServer {

    public static final Map<String, Double> balances = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> bundles = new ConcurrentHashMap<>();
    private static final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(8081), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serve(server, "/getPayPalClientToken",
                (form, exchange) -> new JSONObject().put("clientToken", UUID.randomUUID().toString()));
        serve(server, "/ocsPayPalTopUp", (form, exchange) -> {
            String account = required(form, "Account");
            double amount = pay(form);
            balances.merge(account, amount, Double::sum);
            return new JSONObject().put("message", String.format("$%.2f credited to %s", amount, account));
        });
        serve(server, "/ocsPayPalBundleTopUp", (form, exchange) -> {
            String account = required(form, "Account");
            String bundle = required(form, "Bundle");
            double amount = pay(form);
            bundles.computeIfAbsent(account, key -> new CopyOnWriteArrayList<>()).add(bundle);
            return new JSONObject().put("message",
                    String.format("%s ($%.2f) credited to %s", bundle, amount, account));
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** The amount paid with the posted PayPal nonce; a nonce pays once. */
    private static double pay(Map<String, String> form) throws Refused {
        String nonce = required(form, "PayPalNonce");
        double amount;
        try {
            amount = Double.parseDouble(required(form, "Amount"));
        } catch (NumberFormatException e) {
            amount = Double.NaN;
        }
        if (!(amount > 0)) {
            throw new Refused(400, "Amount should be a positive number");
        }
        if (!usedNonces.add(nonce)) {
            throw new Refused(400, "This PayPal payment has been used already");
        }
        return amount;
    }
}
