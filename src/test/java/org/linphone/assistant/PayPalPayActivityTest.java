/*
 * Robolectric tests of PayPalPayActivity against TopUpServer and the PayPal class, which cancels
 * every payment unless approveNextPayment was called. open stores a fresh user and token in the
 * activity's preferences before building it, and clears lastRequest so a wait on it sees only this
 * test's payment. confirm clicks a dialog's positive button and idles the main looper so its
 * handlers run.
 */
package org.linphone.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;

import example.TopUpServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sc.org.mobilelink.R;
import sc.org.mobilelink.Wait;

@RunWith(RobolectricTestRunner.class)
public class PayPalPayActivityTest {

    private String user;
    private PayPalPayActivity activity;

    @Before
    public void open() throws Exception {
        TopUpServer.start();
        // nanoTime gives each test its own account, so balances and bundles from other tests do
        // not match.
        user = "0772" + System.nanoTime();
        RuntimeEnvironment.getApplication().getSharedPreferences(PayPalPayActivity.MY_PREFS_NAME, 0).edit()
                .putString("username", user).putString("token", "token-" + user).commit();
        PayPal.lastRequest = null;
        activity = Robolectric.buildActivity(PayPalPayActivity.class).setup().get();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForCredit() throws InterruptedException {
        Wait.until(() -> activity.message.getText().toString().contains("credited"));
    }

    @Test
    public void aTypedAmountIsCheckedConfirmedAndCreditedOnlyWhenPaid() throws Exception {
        EditText amount = activity.findViewById(R.id.amount);
        activity.topup.performClick();
        assertEquals("Amount should not be empty", ShadowToast.getTextOfLatestToast());
        amount.setText("2");
        activity.topup.performClick();
        // Empty is checked before the 3-dollar minimum, so 2 gets the second message.
        assertEquals("Amount should not be less than 3 dollars", ShadowToast.getTextOfLatestToast());

        amount.setText("10");
        activity.topup.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Amount to be credited:  $10", text(dialog, R.id.amount));
        // 1.50 goes on top: 10 credited means 11.50 to pay, as 10.85 means 12.35 in the bundle
        // test.
        assertEquals("Total to be paid:  $11.50", text(dialog, R.id.total));
        EditText target = dialog.findViewById(R.id.thenumber);
        assertEquals(user, target.getText().toString());
        // The number starts as the signed-in user and stays locked until the other option is
        // chosen.
        assertFalse(target.isEnabled());
        dialog.findViewById(R.id.other).performClick();
        assertTrue(target.isEnabled());
        target.setText("0779999999");
        confirm(dialog);
        // The chosen number is saved on confirm, before any payment is made.
        assertEquals("0779999999", activity.prefs.getString("NUMTOTOPUP", ""));
        Wait.until(() -> PayPal.lastRequest != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11.50", PayPal.lastRequest.getAmount());
        // That payment was cancelled, so nothing may reach the other number.
        assertNull(TopUpServer.balances.get("0779999999"));

        // Only the next payment is approved; requesting a payment clears the flag.
        PayPal.approveNextPayment();
        activity.topup.performClick();
        // The number is left as prefilled, the user again, as the credit below shows.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        waitForCredit();
        assertEquals("$10.00 credited to " + user, activity.message.getText().toString());
        assertEquals(10.0, TopUpServer.balances.get(user), 0);
        // A successful credit clears the amount field.
        assertEquals("", amount.getText().toString());

        // A non-numeric amount sent straight to TopUp: the server's rejection shows in a toast
        // while the message reports failure.
        activity.TopUp("ocsPayPalTopUp", "ten", "nonce-" + user, user, "no bundle");
        Wait.until(() -> activity.message.getText().toString().equals("Failed to process the transaction"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Amount should be a positive number"));
    }

    @Test
    public void aBundleIsConfirmedAndCreditedWhenPaid() throws Exception {
        // Set before the click, since picking a bundle leads straight to the confirm dialog.
        PayPal.approveNextPayment();
        activity.findViewById(R.id.zimlink100).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bundle to be credited:  Zimlink100", text(dialog, R.id.amount));
        assertEquals("Total to be paid:  $12.35", text(dialog, R.id.total));
        confirm(dialog);
        waitForCredit();
        assertEquals("MB100_BUNDLE ($10.85) credited to " + user, activity.message.getText().toString());
        assertEquals(Collections.singletonList("MB100_BUNDLE"), TopUpServer.bundles.get(user));
        assertEquals("12.35", PayPal.lastRequest.getAmount());
    }
}
