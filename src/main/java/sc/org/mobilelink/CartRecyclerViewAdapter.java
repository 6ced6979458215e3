/*
 * Binds CartItems into rows showing the name, "x quantity" and "US$ cost", and wires each row's
 * remove control to remove. remove POSTs the item's cartId and productId, with the stored username
 * and token, through the shared Volley queue. On success the adapter's own list is left as it is
 * and only the listener hears of it, so with no listener the row stays on screen. A failure shows
 * a toast and changes nothing.
 */
package sc.org.mobilelink;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.linphone.volley.MyVolley;

/**
 * The rows of the cart. A row's remove control asks the shop server to drop that item, then tells
 * the OnUpdateListener, which reloads the cart.
 */
public class CartRecyclerViewAdapter extends RecyclerView.Adapter<CartRecyclerViewAdapter.ViewHolder> {

    public interface OnUpdateListener {
        void onItemRemoved();
    }

    private final Activity act;
    private final ArrayList<CartItem> items;
    private final SharedPreferences prefs;
    private OnUpdateListener listener;

    public CartRecyclerViewAdapter(Activity act, ArrayList<CartItem> items) {
        this.act = act;
        this.items = items;
        // Uses the same preferences file as CartActivity2; username and token are read again for
        // each request, so a later sign-in takes effect without a new adapter.
        prefs = act.getSharedPreferences(CartActivity2.MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One listener at most; a later call replaces the earlier one.
     */
    public void setOnUpdateClickListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // final so the handler removes the item bound here; each rebind sets a new handler, so a
        // recycled row does not remove its previous item.
        final CartItem item = items.get(position);
        holder.name.setText(item.name);
        holder.quantity.setText("x " + item.quantity);
        holder.cost.setText("US$ " + item.cost);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void remove(final CartItem item) {
        StringRequest sr = new StringRequest(Request.Method.POST, "https://shop-backend.example:8080/api/removefromcart", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onItemRemoved();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(act, "An error occurred. Please check your connection and retry.", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Read when Volley sends the request; with no token stored an empty header goes
                // out.
                headers.put("x-access-token", prefs.getString("token", ""));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<String, String>();
                // Trimmed so stray spaces in the stored username do not change the account sent.
                param.put("username", prefs.getString("username", "").trim());
                param.put("Provider", "mobilelink");
                param.put("cartId", item.cartId);
                param.put("productId", item.productId);
                return param;
            }
        };
        // First timeout 15 s with up to 5 retries; Volley adds timeout × multiplier after each
        // try, so with 1f it doubles: 15, 30, 60 s and on.
        sr.setRetryPolicy(new DefaultRetryPolicy(15000, 5, 1f));
        // The app-wide queue, set up in MobileLinkApplication; Volley delivers both listeners on
        // the main thread.
        MyVolley.getRequestQueue().add(sr);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, quantity, cost;
        final View remove;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            quantity = view.findViewById(R.id.quantity);
            cost = view.findViewById(R.id.cost);
            remove = view.findViewById(R.id.remove);
        }
    }
}
