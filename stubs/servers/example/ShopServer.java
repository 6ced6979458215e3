package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the shop server (https://shop-backend.example:8080/api/...), which can't be
 * had here: a small working replacement on the JDK's HTTPS server, with the certificate that
 * build-resources.sh makes, that keeps users' carts and orders in memory. It starts empty: a run or test gives the
 * users, their tokens and their carts.
 */
public class ShopServer extends StubServer {

    public static class Cart {
        public final String id = UUID.randomUUID().toString();
        public final List<JSONObject> items = new ArrayList<>();
    }

    public static class Order {
        public String username, cartId, address, beneficiary, nonce;
        public double totalCost, paid;
        public int qty;
    }

    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    public static final Map<String, Cart> carts = new ConcurrentHashMap<>();
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(8080), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serve(server, "/api/getcart", (form, exchange) -> {
            Cart cart = cart(form, exchange);
            return new JSONObject().put("cartId", cart.id).put("items", new JSONArray(cart.items));
        });
        serve(server, "/api/removefromcart", (form, exchange) -> {
            Cart cart = cart(form, exchange);
            String productId = required(form, "productId");
            if (!cart.id.equals(form.get("cartId"))
                    || !cart.items.removeIf(item -> productId.equals(item.optString("productId")))) {
                throw new Refused(400, "No such item in this cart");
            }
            return new JSONObject().put("success", true);
        });
        serve(server, "/api/getPayPalToken", (form, exchange) -> {
            Order order = new Order();
            order.username = form.get("username");
            order.cartId = cart(form, exchange).id;
            order.address = required(form, "DeliveryAddress");
            order.beneficiary = required(form, "Beneficiary");
            order.totalCost = Double.parseDouble(required(form, "totalCost"));
            order.qty = Integer.parseInt(required(form, "Qty"));
            String id = UUID.randomUUID().toString();
            orders.put(id, order);
            return new JSONObject().put("order", new JSONObject().put("_id", id))
                    .put("token", new JSONObject().put("clientToken", UUID.randomUUID().toString()));
        });
        serve(server, "/api/payPayPal", (form, exchange) -> {
            Cart cart = cart(form, exchange);
            Order order = orders.get(form.getOrDefault("OrderId", ""));
            if (order == null || !order.cartId.equals(cart.id)) {
                throw new Refused(400, "Unknown order");
            }
            order.nonce = required(form, "PayPalNonce");
            order.paid = Double.parseDouble(required(form, "Amount"));
            cart.items.clear();
            return new JSONObject().put("success", true);
        });
        server.start();
    }

    /** A user of the shop, signed in with that token. */
    public static void addUser(String username, String token) {
        tokens.put(username, token);
        carts.put(username, new Cart());
    }

    /** An item in the user's cart; cost is the line's, for all its quantity. */
    public static void addItem(String username, String name, double cost, String productId, int quantity) {
        carts.get(username).items.add(new JSONObject(Map.of("name", name, "created", LocalDate.now().toString(),
                "cost", cost, "productId", productId, "quantity", quantity)));
    }

    private static Cart cart(Map<String, String> form, HttpExchange exchange) throws Refused {
        String username = required(form, "username");
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        if (token == null || !token.equals(tokens.get(username))) {
            throw new Refused(401, "Invalid token");
        }
        return carts.get(username);
    }
}
