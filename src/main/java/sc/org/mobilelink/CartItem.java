/*
 * Holds one cart row, every field kept as a string.
 */
package sc.org.mobilelink;

public class CartItem {
    public String name;
    public String created;
    public String cartId;
    public String cost;
    public String productId;
    public String quantity;
}
