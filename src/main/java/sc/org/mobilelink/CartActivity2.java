/*
 * Shows the signed-in user's cart from a backend and takes payment through PayPal via Braintree.
 * getCart posts the stored username and token, rebuilds the product list, the totals and the
 * forwhat summary, and refreshes the adapter and labels. Checkout is a chain: the button opens
 * AddAddress, which leads to enterBene and then checkout. checkout fetches a client token and an
 * order id and starts a one-time PayPal payment, and the nonce callback sends payPayPal, which
 * reloads the cart. totalPrice, totalItems, forwhat, address and OrderId are shared across these
 * steps, so each later request reads what earlier ones stored.
 */
package sc.org.mobilelink;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.volley.MyVolley;

import sc.org.mobilelink.widgets.CarouselPicker;

/**
 * The activity implements the cart adapter's update listener and the Braintree nonce, error,
 * cancel and configuration listener interfaces, so it handles both cart changes and payment
 * callbacks itself.
 */
public class CartActivity2 extends AppCompatActivity
        implements CartRecyclerViewAdapter.OnUpdateListener, PaymentMethodNonceCreatedListener,
        BraintreeErrorListener, BraintreeCancelListener, ConfigurationListener {
    /**
     * Name of the private SharedPreferences file whose token and username entries are sent with
     * every request below.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    SharedPreferences prefs;
    DilatingDotsProgressBar progress;
    /**
     * Backing list handed to the adapter; getCart clears and refills it in place so the adapter
     * keeps the same reference.
     */
    ArrayList<CartItem> products = new ArrayList<>();
    CartRecyclerViewAdapter ad;
    Activity act;
    /**
     * Sum of the cost values from the last getCart response. It is formatted to two decimals for
     * the PayPal amount and the totalCost parameter.
     */
    Double totalPrice = 0.0;
    int totalItems = 0;
    BraintreeFragment mBraintreeFragment;
    /**
     * Order id from the checkout response, read later by payPayPal; it is null until a checkout
     * response has been parsed.
     */
    String OrderId;
    private SwipeRefreshLayout swipeContainer;
    TextView totalItem, totalCost;
    Button checkout;
    /**
     * address holds the collection point picked in AddAddress and is empty until a radio button is
     * checked. forwhat is the order summary built by getCart.
     */
    String address = "", forwhat = "";
    TextView emptyview;
    /**
     * Collection points offered in AddAddress; each whole string is both the button label and the
     * value sent as the address.
     */
    ArrayList<String> shops;
    CarouselPicker textCarousel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_cart_list);

        // Preferences must be loaded before getCart, because its request headers and params read
        // the token and username from them.
        prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        act = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the adapter
        RecyclerView recyclerView = findViewById(R.id.list);
        progress = findViewById(R.id.progress);
        totalItem = findViewById(R.id.totalItems);
        totalCost = findViewById(R.id.totalCost);
        checkout = findViewById(R.id.checkout);
        emptyview = findViewById(R.id.emptyview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same products list that getCart refills, so notifyDataSetChanged is
        // enough to redraw it.
        ad = new CartRecyclerViewAdapter(getActivity(), products);
        ad.setOnUpdateClickListener(this);
        recyclerView.setAdapter(ad);
        // The response is delivered later on the main thread, after onCreate has returned and
        // swipeContainer has been assigned further down.
        getCart();



        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US keeps a dot as the decimal mark whatever the device locale; e.g. 12.5
                // becomes "12.50".
                AddAddress(String.format(Locale.US, "%.2f", totalPrice));
            }
        });
        //shops
        shops = new ArrayList<>();
        shops.add("CENTRAL SHOP\nGround floor, Example House\n1 Sample ave.\nSampletown");
        shops.add("NORTH SHOP\nGround floor, Sample Tower\n2 Sample ave.\nSampletown");
        shops.add("EAST SHOP\n3 Example walk\nEastside\nSampletown");
        shops.add("WEST BRANCH\nExample Centre\n4 Test ave.\nWestville");
        shops.add("SOUTH BRANCH\nShop 5 Example Complex\n5 Test street\nSouthville");
        shops.add("RIVER BRANCH\nExample Chambers\n6 Test st. \nRiverton");
        shops.add("HILL BRANCH\nExample shopping centre");




        //Pull to refresh
        // Lookup the swipe container view
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCart();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back key; returning true marks the event handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onItemRemoved() {
        // Reloads the whole cart from the server rather than patching the list. The immediate
        // notifyDataSetChanged redraws the current list, and the response redraws it again.
        getCart();
        ad.notifyDataSetChanged();
    }


    @Override
    public void onCancel(int requestCode) {
        // Called when the PayPal flow is cancelled; only a toast is shown and no request is sent.
        Toast.makeText(act, "Cancelled", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onError(Exception error) {
        // Braintree errors are only reported as a toast with the exception message, and nothing is
        // retried.
        Toast.makeText(act, "An error occurred: " + error.getMessage(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        Toast.makeText(act, "onConfigurationFetched", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Toast.makeText(act, "Please wait while we finalise your payment.", Toast.LENGTH_SHORT).show();
        // The nonce ends the PayPal step. It is sent with the current total, formatted as in the
        // checkout button, and with the forwhat summary built by the last getCart.
        payPayPal(paymentMethodNonce.getNonce(), String.format(Locale.US, "%.2f", totalPrice), forwhat);
    }

    /**
     * First checkout dialog: one radio button per shop, and enterBene opens only once a point is
     * picked. address is cleared first so that a pick from an earlier run does not carry over.
     * amnt is passed through unchanged.
     */
    void AddAddress(final String amnt) {
        address = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select collection point");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_chooser, null);
        RadioGroup rg = view.findViewById(R.id.rg);

        RadioGroup.LayoutParams rprms;

        rprms = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        // setMargins and setPadding take raw pixels, not dp.
        rprms.setMargins(7, 7, 7, 7);


        for (int i = 0; i < shops.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setText(shops.get(i));
            // The tag carries the shop string so the check listener can read it back without
            // mapping ids to list positions.
            rb.setTag(shops.get(i));
            rb.setTextColor(Color.BLACK);
            rb.setPadding(10, 10, 10, 10);
            rb.setBackgroundResource(R.drawable.choice);

            rg.addView(rb, rprms);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // i is the id of the newly checked button. RadioGroup assigns a generated id to
                // child buttons added without one, so this lookup finds them.
                RadioButton rb = radioGroup.findViewById(i);
                address = (String) rb.getTag();

            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With nothing picked, OK only shows a toast; the dialog still closes as
                        // AlertDialog buttons do, so the user must press checkout again.
                        if (address.isEmpty()) {
                            Toast.makeText(act, "Please pick a point.", Toast.LENGTH_SHORT).show();
                        } else {
                            enterBene(address, amnt);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second dialog: asks for beneficiary details and passes them to checkout with the chosen
     * point and the amount. The address parameter shadows the field but holds the same value that
     * AddAddress passed in.
     */
    void enterBene(final String address, final String amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_bene, null);

        final EditText et = view.findViewById(R.id.tbene);
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both checks must pass; after a failed check the dialog closes and the
                        // flow restarts from the checkout button.
                        if (address.isEmpty()) {
                            Toast.makeText(act, "Please pick a point.", Toast.LENGTH_SHORT).show();
                        } else if (et.getText().toString().isEmpty()) {
                            Toast.makeText(act, "Please insert beneficiary details.", Toast.LENGTH_SHORT).show();
                        } else {
                            checkout(address, amount, et.getText().toString());
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //get products in cart
    public void getCart() {
        // The spinner is shown before the request and hidden in both callbacks.
        progress.showNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://shop-backend.example:8080/api/getcart", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                swipeContainer.setRefreshing(false);
                progress.hideNow();
                // These resets stop repeated refreshes from accumulating. If parsing fails midway,
                // the list keeps the items read so far, and the catch block redraws that partial
                // list.
                products.clear();
                totalItems = 0;
                totalPrice = 0.0;
                forwhat = "";
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jData = jObj.getJSONArray("items");

                    for (int i = 0; i < jData.length(); i++) {
                        CartItem cartItem = new CartItem();
                        JSONObject j = jData.getJSONObject(i);
                        // Example: lines with quantity 2, cost 10.0 and quantity 1, cost 5.5 give
                        // totalItems 3 and totalPrice 15.5, because cost is added as-is and not
                        // multiplied by quantity.
                        totalItems += j.getInt("quantity");
                        totalPrice += j.getDouble("cost");
                        cartItem.name = j.getString("name");
                        cartItem.created = j.getString("created");
                        // cartId comes from the top-level object, so every item gets the same
                        // value.
                        cartItem.cartId = jObj.getString("cartId");
                        cartItem.cost = j.getString("cost");
                        cartItem.productId = j.getString("productId");
                        cartItem.quantity = j.getString("quantity");
                        // Each item appends a segment such as "2 x Tea @ 10.0  ,  ", and the
                        // trailing separator stays on the last one.
                        forwhat += j.getString("quantity") + " x " + j.getString("name") + " @ " + j.getString("cost") + "  ,  ";
                        products.add(cartItem);

                    }
                    ad.notifyDataSetChanged();
                    // Only exactly 1 takes the singular; 0 reads as "0 items".
                    totalItem.setText((totalItems == 1) ? totalItems + " item" : totalItems + " items");
                    // This format uses the device's default locale, unlike the Locale.US strings
                    // sent to the server, so the decimal mark shown may differ.
                    totalCost.setText("US$ " + String.format("%.2f", totalPrice));
                    // Checkout is enabled only when the summed quantity is positive.
                    checkout.setEnabled(totalItems > 0);
                    if (products.size() == 0) {
                        emptyview.setVisibility(View.VISIBLE);
                    } else {
                        emptyview.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ad.notifyDataSetChanged();
                    Toast.makeText(act, "An error occurred. Please check your connection and retry.", Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a network failure the products and totals keep their previous values;
                        // only the two spinners are stopped.
                        progress.hideNow();
                        swipeContainer.setRefreshing(false);

                        Toast.makeText(act, "An error occurred. Please check your connection and retry.", Toast.LENGTH_SHORT).show();

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // A single space is the fallback token here, while checkout and payPayPal fall
                // back to an empty string.
                headers.put("x-access-token", prefs.getString("token", " "));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<String, String>();

                // The username is trimmed before sending, and Provider is the same fixed value on
                // all three requests.
                param.put("username", prefs.getString("username", "").trim());
                param.put("Provider", "mobilelink");

                return param;
            }
        };

        int socketTimeout = 15000;//15 seconds
        // Timeout starts at 15 s with up to 5 retries. With multiplier 1, Volley adds the current
        // timeout to itself after each try, so the attempts wait 15, 30, 60, 120, 240 and 480 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1f);
        sr.setRetryPolicy(policy);
        queue.add(sr);

    }

    /**
     * Asks the server for a PayPal client token and an order. The reply must carry
     * token.clientToken and order._id, and the params send the chosen point, the total, the summed
     * quantity and the beneficiary text.
     */
    public void checkout(final String daddress, final String amount, final String details) {
        progress.showNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://shop-backend.example:8080/api/getPayPalToken", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.hideNow();
                try {

                    JSONObject jObj = new JSONObject(response);
                    JSONObject token = jObj.getJSONObject("token");
                    JSONObject order = jObj.getJSONObject("order");
                    String clientToken = token.getString("clientToken");
                    // OrderId must be stored before the nonce callback, because payPayPal's params
                    // read it.
                    OrderId = order.getString("_id");
                    Log.e(">>>>>>", "" + amount);

                    // The Braintree fragment is built from this activity and the client token,
                    // then used to start a one-time USD payment with authorize intent for amount,
                    // e.g. "15.50".
                    mBraintreeFragment = BraintreeFragment.newInstance(getActivity(), clientToken);
                    PayPalRequest request = new PayPalRequest(amount)
                            .currencyCode("USD")
                            .intent(PayPalRequest.INTENT_AUTHORIZE);

                    PayPal.requestOneTimePayment(mBraintreeFragment, request);
                    Toast.makeText(act, "Please wait while we take you to PayPal.", Toast.LENGTH_SHORT).show();

                } catch (InvalidArgumentException e) {

                    Log.e(">>>>>>", "" + e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    Log.e(">>>>>>", "" + e.getMessage());
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed token request only hides the spinner and shows no message.
                        progress.hideNow();
                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-access-token", prefs.getString("token", ""));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<String, String>();

                param.put("username", prefs.getString("username", "").trim());
                param.put("Provider", "mobilelink");
                param.put("DeliveryAddress", daddress);
                // totalCost is read from the field when the params are built, so it reflects the
                // latest getCart response.
                param.put("totalCost", String.format(Locale.US, "%.2f", totalPrice));
                // Qty is the summed quantity, not the number of cart lines.
                param.put("Qty", totalItems + "");
                param.put("Beneficiary", details);

                return param;
            }
        };

        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1f);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    /**
     * Settles the order by posting the nonce with OrderId, amount, forwat and the address field.
     * After any response, whether or not it parses, getCart reloads the cart.
     */
    public void payPayPal(final String nonce, final String amount, final String forwat) {
        Log.e("", "" + forwat);
        progress.showNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, "https://shop-backend.example:8080/api/payPayPal",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progress.hideNow();

                        Log.e("RESPONSE>>>> ", "" + response);
                        try {

                            JSONObject jObj = new JSONObject(response);


                            // A missing success key throws and is only logged; a false value shows
                            // nothing.
                            boolean success = jObj.getBoolean("success");

                            if (success) {
                                Toast.makeText(act, "Payment successful. Thank you", Toast.LENGTH_SHORT).show();

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        getCart();

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progress.hideNow();

                        // networkResponse is null for failures without an HTTP reply, such as
                        // timeouts, and then no message is shown.
                        NetworkResponse networkResponse = error.networkResponse;

                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = "";
                            Log.e("error yacho", "" + networkResponse.toString());
                            // Only 400 and 500 bodies are parsed as JSON to show their
                            // error_description; other statuses get a generic toast.
                            if (networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                                    || networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                jsonError = new String(networkResponse.data);
                                Log.e("400 yacho", "" + jsonError);
                                try {
                                    JSONObject jobj = new JSONObject(jsonError);

                                    Toast.makeText(act, "12 " + jobj.getString("error_description"), Toast.LENGTH_SHORT).show();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("JSONException", "" + e.toString());
                                }
                            } else {
                                Toast.makeText(act, "13 " + "An error occurred", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-access-token", prefs.getString("token", ""));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<String, String>();

                param.put("username", prefs.getString("username", "").trim());
                param.put("Provider", "mobilelink");
                param.put("OrderId", OrderId);
                param.put("Amount", amount);
                param.put("PayPalNonce", nonce);
                param.put("forWhat", forwat);
                // Address reads the field set in AddAddress, not a parameter of this method.
                param.put("Address", address);


                Log.e("username", prefs.getString("username", "").trim());
                Log.e("Provider", "mobilelink");
                Log.e("OrderId", OrderId);
                Log.e("Amount", amount);
                Log.e("forWhat", forwat);
                Log.e("Address", address);

                return param;
            }
        };

        int socketTimeout = 15000;//15 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 5, 1f);
        sr.setRetryPolicy(policy);
        queue.add(sr);
    }

    /**
     * Returns this activity; the code above uses it as a Context, for the layout inflater and for
     * the Braintree fragment.
     */
    Activity getActivity() {
        return this;
    }

}
