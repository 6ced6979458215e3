/*
 * Offers a fixed 10 dollar PayPal top-up. The amount field is filled with "10" and hidden, and
 * tapping the button fetches a client token and starts PayPalPayActivity with the token and amount
 * as intent extras. A separate TopUp method posts an amount, nonce and account to the plain top-up
 * endpoint, then returns the assistant to its menu. Each network callback returns early when the
 * fragment is no longer attached, because getActivity() is then null.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.volley.MyVolley;

import sc.org.mobilelink.R;

/**
 * The TextWatcher methods all have empty bodies, so the watcher added in onCreateView does not
 * react to any change in the amount.
 */
public class PayPalTopUpFragment extends Fragment implements View.OnClickListener, TextWatcher {



    private DilatingDotsProgressBar progress;
    BraintreeFragment mBraintreeFragment;
    /**
     * The request code that onActivityResult compares against.
     */
    public final int REQUEST_CODE = 1001;
    Button topup;
    SharedPreferences prefs;
    private EditText amount;
    public static final String MY_PREFS_NAME ="MyPrefsFile";


    public PayPalTopUpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_paypaltopup, container, false);
        // Uses the same preferences file name and mode as PayPalPayActivity, so both read the same
        // stored values.
        prefs =  getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        progress = view.findViewById(R.id.progress);

        amount = view.findViewById(R.id.amount);
        amount.addTextChangedListener(this);

        // Fixes the amount at 10 and hides the field, so the button label is the only place the
        // amount is shown.
        amount.setText("10");
        amount.setVisibility(View.GONE);

        topup = view.findViewById(R.id.topup);
        topup.setOnClickListener(this);
        topup.setText("TOP UP $10");

        return view;
    }




    @Override
    public void onClick(View view) {
        // Only the top-up button is handled here. An empty amount is refused with a toast before
        // any request is made.
        if (view.getId() == R.id.topup) {
            if (amount.getText()==null||amount.length()==0){
                Toast.makeText(getActivity(),"Amount should not be empty.",Toast.LENGTH_LONG).show();
            } else {

            getToken();
        }

        }

    }


    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public void onBraintreeSubmit(String Token) {

    }

    /**
     * Shows progress and fetches a client token by GET with no parameters. On success it hands the
     * token and the current amount to PayPalPayActivity, and both outcomes hide the progress dots.
     */
    public void getToken(){
        progress.showNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        String url ="https://topup.example:8081/getPayPalClientToken";


        StringRequest tokenRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        progress.hideNow();
                        if (getActivity() == null) return; // the user has left this screen
                        try{

                            JSONObject obj = new JSONObject(response);
                            // A missing clientToken throws JSONException, which is only printed,
                            // so the payment screen is not started.
                            String Token = obj.getString("clientToken");

                            Intent intent = new Intent(getActivity(),PayPalPayActivity.class);
                            intent.putExtra("token",Token);
                            intent.putExtra("amount",amount.getText().toString());
                            startActivity(intent);

                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progress.hideNow();
                        if (getActivity() == null) return;
                        NetworkResponse networkResponse = error.networkResponse;
                        // A 400 response with a body is shown through its error_description field,
                        // and other statuses get a generic toast. A missing body is reported as a
                        // connection problem.
                        if (networkResponse != null && networkResponse.data != null) {

                            Log.e("error yacho",networkResponse.toString());
                            if(networkResponse.statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                                Toast.makeText(getActivity(), "An error occurred", Toast.LENGTH_SHORT).show();

                            }else{
                                String json = new String(networkResponse.data);
                                Log.e("400 yacho",json);

                                try {
                                    JSONObject obj = new JSONObject(json);
                                    Toast.makeText(getActivity(), "" + obj.getString("error_description"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("JSONException",e.toString());
                                }
                            }

                        }else{
                            Toast.makeText(getActivity(),"An error occurred. Please check your connection " ,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // Uses a 15 second timeout, up to 5 retries and a backoff multiplier of 1, so at most six
        // attempts of 15 seconds each.
        tokenRequest.setRetryPolicy(new DefaultRetryPolicy(15000,5,1f));
        queue.add(tokenRequest);

    }

    /**
     * Reacts only to results for REQUEST_CODE. It shows a toast when the result is cancelled and
     * ignores every other result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),"cancelled" ,Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Posts the amount, nonce and account to the plain top-up endpoint as form fields. Unlike the
     * activity's TopUp, it sends no access token header, tenant or bundle field.
     */
    public void TopUp(final String amnt, final String nonceFromTheClient, final String target) {
        progress.showNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        String url ="https://topup.example:8081/ocsPayPalTopUp";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        progress.hideNow();
                        if (getActivity() == null) return;
                        try {
                            // the response may carry a label before the JSON body
                            JSONObject obj = new JSONObject(response.replace("Stripe\\Charge JSON:",""));
                            amount.setText("");
                            Toast.makeText(getActivity(),""+obj.getString("message") ,Toast.LENGTH_SHORT).show();

                            // On success, switches the assistant back to its menu through the
                            // AssistantActivity singleton, after the amount is cleared and the
                            // server message shown.
                            AssistantActivity.instance().displayMenu();



                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returns before touching any view or toast when the fragment has been
                        // detached.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(),"Logged in"+error.toString() ,Toast.LENGTH_SHORT).show();
                        progress.hideNow();
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {


                            Log.e("error yacho", networkResponse.toString());
                            // A 400 response body is only logged, not shown, and other statuses
                            // get a generic toast. A missing body is reported as a connection
                            // problem.
                            if (networkResponse.statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                                Toast.makeText(getActivity(), "An error occurred", Toast.LENGTH_SHORT).show();

                            } else {
                                String json = new String(networkResponse.data);
                                Log.e("json>>>> ", json);
                                Log.e("400 yacho", json);
                            }


                        } else {
                            Toast.makeText(getActivity(),"An error occurred. Please check your connection " ,Toast.LENGTH_SHORT).show();
                        }

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("Amount", amnt);
                params.put("PayPalNonce", nonceFromTheClient);
                params.put("Account",target);
                params.put("Source","Topup app");
                return params;
            }};
        // A 5 minute timeout with zero retries, so Volley sends this payment request at most once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(300000,0,1f));
        queue.add(postRequest);

    }


}
