/*
 * Runs the PayPal purchase screen. The user either types a dollar amount or taps one of six bundle
 * tiles, then confirms the target account in a dialog. The activity next fetches a client token,
 * opens a one-time PayPal payment through Braintree, and posts the resulting nonce to the top-up
 * server. State passes between these asynchronous steps through fields and preferences: isBundle,
 * bundleName and bundleAmount are set before the dialog and read when the nonce arrives, and the
 * confirmed account is saved under NUMTOTOPUP and read back then. In every path the amount charged
 * through PayPal is 1.50 more than the amount sent to the server as credited.
 */
package org.linphone.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.volley.MyVolley;

import sc.org.mobilelink.R;

/**
 * Implements the Braintree listener interfaces, so the BraintreeFragment created in getToken
 * reports the nonce, errors, cancellation and configuration back to this activity.
 * View.OnClickListener serves the six bundle tiles, while the top-up button has its own anonymous
 * listener.
 */
public class PayPalPayActivity extends AppCompatActivity implements PaymentMethodNonceCreatedListener, BraintreeErrorListener, BraintreeCancelListener, ConfigurationListener, View.OnClickListener {


    private DilatingDotsProgressBar progress;
    BraintreeFragment mBraintreeFragment;
    Button topup;
    /**
     * The private MY_PREFS_NAME file, read for username and token. It also carries NUMTOTOPUP from
     * the confirm dialog to onPaymentMethodNonceCreated.
     */
    SharedPreferences prefs;
    private EditText amount;
    public static final String MY_PREFS_NAME ="MyPrefsFile";
    TextView message;
    View zimlink50;
    View zimlink100;
    View zimlink300;
    View zimlink400;
    View zimlink500;
    View zimlink10ul;
    /**
     * bundleName and bundleAmount are set by onClick for the tapped tile and read only in
     * onPaymentMethodNonceCreated, so they must be assigned before confirmBundle opens its dialog.
     */
    String bundleName ="";
    String bundleAmount ="";
    /**
     * Set by confirm or confirmBundle. It decides which endpoint, amount and bundle code the nonce
     * is sent with once PayPal returns.
     */
    boolean isBundle = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant_paypaltopup);

        progress =  findViewById(R.id.progress);
        prefs =  getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);


        amount = findViewById(R.id.amount);
        topup = findViewById(R.id.topup);

        zimlink50 =   findViewById(R.id.zimlink50);
        zimlink100 =   findViewById(R.id.zimlink100);
        zimlink300 =   findViewById(R.id.zimlink300);
        zimlink400 =   findViewById(R.id.zimlink400);
        zimlink500 =   findViewById(R.id.zimlink500);
        zimlink10ul =   findViewById(R.id.zimlink10ul);

        message =  findViewById(R.id.message);
        zimlink50.setOnClickListener(this);
        zimlink100.setOnClickListener(this);
        zimlink300.setOnClickListener(this);
        zimlink400.setOnClickListener(this);
        zimlink500.setOnClickListener(this);
        zimlink10ul.setOnClickListener(this);





        // Rejects empty input and amounts below 3 before anything is charged. For example, "2.5"
        // parses to 2.5 and is refused with a toast, while "3" passes on to confirm().
        topup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(amount.getText().toString().isEmpty()){
                    Toast.makeText(PayPalPayActivity.this,"Amount should not be empty",Toast.LENGTH_SHORT).show();

                }
                else if(Float.parseFloat(amount.getText().toString())<3){
                    Toast.makeText(PayPalPayActivity.this,"Amount should not be less than 3 dollars",Toast.LENGTH_SHORT).show();

                }

                else {
                confirm();
                }
            }
        });

        topup.setText("TOP UP");

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        
         // Clears the status line each time the screen comes back to the foreground, so an earlier
         // redirect or result message is not shown again.
         message.setText("");
        
    }

    /**
     * Builds the confirmation dialog for a typed amount. It clears isBundle so the later nonce
     * goes to the plain top-up endpoint with the typed amount.
     */
    public void confirm(){
        isBundle = false;

        LayoutInflater li = LayoutInflater.from(this);
        View v =li.inflate(R.layout.confirmdialog, null);
        TextView confirmamount =  v.findViewById(R.id.amount);
        TextView totalamount =  v.findViewById(R.id.total);
        final EditText ext = v.findViewById(R.id.thenumber);
        ext.setEnabled(false);
        confirmamount.setText("Amount to be credited:  $"+amount.getText());
        // Adds the fixed 1.50 surcharge. An entry of 10 displays a total of 11.50, and that same
        // two-decimal string is what PayPal is asked to charge.
        final float totalValue = Float.parseFloat(amount.getText().toString())+1.5f;
        totalamount.setText("Total to be paid:  $"+String.format("%.2f",totalValue));

        CheckBox checkBox =  v.findViewById(R.id.other);
        // The account field starts as the saved username, or empty if none is saved, and stays
        // disabled until the checkbox is ticked.
        ext.setText(prefs.getString("username",""));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unticking restores the saved username, discarding any edit, and puts the cursor
                // at its end. Ticking enables editing and puts the cursor after the current text.
                ext.setEnabled(b);
                if(!b){
                    ext.setText(prefs.getString("username",""));
                    ext.setSelection(prefs.getString("username","").length());
                }
                else {
                    ext.setSelection(ext.getText().length());
                }
            }
        });


        new AlertDialog.Builder(this)
                .setTitle("Confirm top up")
                .setView(v)
                .setPositiveButton("Top up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The trimmed account is stored before the token request is queued.
                        // onPaymentMethodNonceCreated later reads it back from the same
                        // preferences as the target of the top-up.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("NUMTOTOPUP", ext.getText().toString().trim());
                        editor.commit();
                        // Passes the total including the surcharge, for example "11.50", which
                        // becomes the PayPal payment amount.
                        getToken(String.format("%.2f",totalValue));
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("MainActivity", "Aborting mission...");
                    }
                })
                .show();

    }

    /**
     * amount1 is only the label shown as the bundle, and amount2 is the preformatted total to
     * charge. Setting isBundle routes the later nonce to the bundle endpoint using bundleName and
     * bundleAmount, which the caller sets first.
     */
    public void confirmBundle(String amount1,String amount2){

        isBundle = true;
        LayoutInflater li = LayoutInflater.from(this);
        View v =li.inflate(R.layout.confirmdialog, null);
        TextView confirmamount =  v.findViewById(R.id.amount);
        TextView totalamount =  v.findViewById(R.id.total);
        final EditText ext = v.findViewById(R.id.thenumber);
        ext.setEnabled(false);
        confirmamount.setText("Bundle to be credited:  "+amount1);
        totalamount.setText("Total to be paid:  $"+amount2);

        CheckBox checkBox =  v.findViewById(R.id.other);
        ext.setText(prefs.getString("username",""));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ext.setEnabled(b);
                if(!b){
                    ext.setText(prefs.getString("username",""));
                    ext.setSelection(prefs.getString("username","").length());
                }
                else {
                    ext.setSelection(ext.getText().length());
                }
            }
        });


        new AlertDialog.Builder(this)
                .setTitle("Confirm top up")
                .setView(v)
                .setPositiveButton("Top up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("NUMTOTOPUP", ext.getText().toString().trim());
                        editor.commit();
                        // amount2 already includes the 1.50 surcharge, so it is charged exactly as
                        // given with no reformatting.
                        getToken(amount2);
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

    }

    /**
     * Posts the tenant to the token endpoint. On success it creates a BraintreeFragment from the
     * returned clientToken and starts a one-time USD PayPal payment for Amount with authorize
     * intent. The result does not come back from this method; it arrives later through the
     * listener callbacks this activity implements.
     */
    public void getToken(final String Amount) {
        progress.hideNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        String url ="https://topup.example:8081/getPayPalClientToken";


        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        progress.hideNow();
                        Toast.makeText(PayPalPayActivity.this,"Please wait while we redirect you to PayPal" ,Toast.LENGTH_LONG).show();
                        message.setText("Please wait while we redirect you to PayPal");
                        try{

                            JSONObject obj = new JSONObject(response);
                            // A missing clientToken throws JSONException and a rejected token
                            // throws InvalidArgumentException. Both are only printed, so no PayPal
                            // flow starts and the redirect message stays on screen.
                            String Token = obj.getString("clientToken");

                            mBraintreeFragment = BraintreeFragment.newInstance(getActivity(),Token);

                            PayPalRequest payPalRequest = new PayPalRequest(Amount)
                                    .currencyCode("USD")
                                    .intent(PayPalRequest.INTENT_AUTHORIZE);
                            PayPal.requestOneTimePayment(mBraintreeFragment, payPalRequest);
                        }catch(JSONException e){
                            e.printStackTrace();
                        } catch (InvalidArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(),""+error.toString(),Toast.LENGTH_SHORT).show();
                        message.setText("");
                        progress.hideNow();
                        // A 400 response with a body is shown through its error_description field,
                        // and any other status gets a generic toast. When there is no response
                        // body at all, the failure is reported as a connection problem.
                        NetworkResponse networkResponse = error.networkResponse;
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
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Tenant", "topup.example");
                return params;
            }};
        // Uses a 15 second timeout, up to 5 retries and a backoff multiplier of 1, so at most six
        // attempts of 15 seconds each.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,5,1f));
        queue.add(postRequest);

    }

    /**
     * Braintree calls this once PayPal approval yields a nonce. It sends the credited amount, not
     * the charged total. A typed 10 is sent as "10" after a charge of 11.50, and the first tile
     * sends "5.68" after a charge of 7.18. The typed amount is read from the field again at this
     * point, and the account comes from NUMTOTOPUP.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Send nonce to the server.

        String nonceFromTheClient = paymentMethodNonce.getNonce();
        message.setText("Please wait while we process your transaction");
        if(isBundle){
            TopUp("ocsPayPalBundleTopUp",bundleAmount,nonceFromTheClient,prefs.getString("NUMTOTOPUP",""),bundleName);
        }
        else {
        TopUp("ocsPayPalTopUp",amount.getText().toString(),nonceFromTheClient,prefs.getString("NUMTOTOPUP",""),"no bundle");
        }
    }


    /**
     * Cancellation leaves the screen as it is, including the redirect message.
     */
    @Override
    public void onCancel(int requestCode) {

    }

    /**
     * Braintree errors are not shown to the user here.
     */
    @Override
    public void onError(Exception error) {

    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {

    }


    /**
     * Posts the purchase to the server path extraURL, with the stored access token as
     * x-access-token. bundle is the bundle code, or "no bundle" for a plain top-up. On success it
     * clears the amount field and shows the server's message both as a toast and in the status
     * line.
     */
    public void TopUp(final String extraURL, final String amnt, final String nonceFromTheClient, final String target, final String bundle) {
        Toast.makeText(PayPalPayActivity.this,"Top up",Toast.LENGTH_SHORT).show();
        progress.hideNow();
        RequestQueue queue = MyVolley.getRequestQueue();
        String url ="https://topup.example:8081/"+extraURL;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        progress.hideNow();
                        try {
                            // the response may carry a label before the JSON body
                            JSONObject obj = new JSONObject(response.replace("Stripe\\Charge JSON:",""));

                            amount.setText("");
                            Toast.makeText(getActivity(),""+obj.getString("message") ,Toast.LENGTH_SHORT).show();
                            message.setText("" + obj.getString("message"));

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity()," "+error.toString() ,Toast.LENGTH_SHORT).show();
                        message.setText("Failed to process the transaction");
                        progress.hideNow();
                        NetworkResponse networkResponse = error.networkResponse;
                        // A 400 response body is shown as raw text, and other statuses show their
                        // code. A missing body is reported as a connection problem.
                        if (networkResponse != null && networkResponse.data != null) {


                                if (networkResponse.statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                                    Toast.makeText(getActivity(), "An error occurred" +networkResponse.statusCode, Toast.LENGTH_SHORT).show();

                                } else {
                                    String json = new String(networkResponse.data);
                                    Toast.makeText(getActivity(),""+json ,Toast.LENGTH_SHORT).show();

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
                // Sends an empty string when no token has been saved.
                params.put("x-access-token", prefs.getString("token",""));
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these fields as the POST body, matching the Content-Type
                // header above.
                Map<String, String>  params = new HashMap<>();
                params.put("Amount", amnt);
                params.put("PayPalNonce", nonceFromTheClient);
                params.put("Account",target);
                params.put("Bundle",bundle);
                params.put("Source","Topup app");
                params.put("Tenant","topup.example");
                return params;
            }};
        // A 5 minute timeout with zero retries, so Volley sends the payment request at most once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(300000,0,1f));
        queue.add(postRequest);

    }

    /**
     * Returns this activity so the anonymous callbacks can use it as the Context for toasts and
     * for the BraintreeFragment.
     */
    private Activity getActivity(){
        return this;
    }

    @Override
    public void onClick(View view) {



        // Each tile sets the bundle code and the credited amount, then opens the dialog with a
        // total 1.50 higher. For example, the first tile credits 5.68 for a charge of 7.18, and
        // the last credits 10 for a charge of 11.5. Unknown view ids do nothing.
        switch (view.getId()) {

            case R.id.zimlink50:

                bundleAmount = "5.68";
                bundleName = "MB50_BUNDLE";
                confirmBundle("Zimlink50","7.18");
                break;
            case R.id.zimlink100:
                bundleAmount = "10.85";
                bundleName = "MB100_BUNDLE";
                confirmBundle("Zimlink100","12.35");
                break;
            case R.id.zimlink300:
                bundleAmount = "31.55";
                bundleName = "MB300_BUNDLE";
                confirmBundle("Zimlink300","33.05");
                break;
            case R.id.zimlink400:
                bundleAmount = "43.97";
                bundleName = "MB400_BUNDLE";
                confirmBundle("Zimlink400","45.47");
                break;
            case R.id.zimlink500:
                bundleAmount = "52.25";
                bundleName = "MB500_BUNDLE";
                confirmBundle("Zimlink500","53.75");
                break;
            case R.id.zimlink10ul:
                bundleAmount = "10";
                bundleName = "MBPHONE_BUNDLE";
                confirmBundle("Zimlink to Africom Unlimited","11.5");
                break;
            default:
                break;
        }

    }
}
