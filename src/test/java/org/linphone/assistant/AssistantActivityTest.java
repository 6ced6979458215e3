/*
 * Robolectric tests of the launcher: the menu and its two buttons, the $10 top-up against
 * TopUpServer, and a credit made straight through the fragment. launch starts AssistantActivity
 * from the package's launch intent, so the manifest entry is checked too; openTopUp clicks the
 * menu button and flushes the fragment transaction. Network answers come from Volley threads, so
 * every wait goes through Wait.until, which keeps the main looper running.
 */
package org.linphone.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import example.TopUpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.volley.MyVolley;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sc.org.mobilelink.CartActivity2;
import sc.org.mobilelink.R;
import sc.org.mobilelink.Wait;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {

    private AssistantActivity activity;

    /** Starts the app from its launch intent, as a device does. */
    private View launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("sc.org.mobilelink");
        // Fails if the manifest makes some other activity the launcher.
        assertEquals(AssistantActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(AssistantActivity.class, launch).setup().get();
        return activity.findViewById(R.id.menu);
    }

    private PayPalTopUpFragment openTopUp() {
        activity.findViewById(R.id.menu_topup).performClick();
        // commit only schedules the replace; without this, findFragmentById would still return
        // null.
        activity.getFragmentManager().executePendingTransactions();
        return (PayPalTopUpFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theLauncherShowsItsMenuWhoseButtonsOpenTheTopUpAndTheCart() {
        View menu = launch();
        MyVolley.getRequestQueue();
        assertSame(activity, AssistantActivity.instance());
        assertEquals(View.VISIBLE, menu.getVisibility());

        PayPalTopUpFragment topUp = openTopUp();
        assertEquals("TOP UP $10", ((Button) topUp.getView().findViewById(R.id.topup)).getText().toString());
        assertEquals(View.GONE, menu.getVisibility());

        activity.displayMenu();
        // displayMenu's remove is also only committed, so it is flushed before the null check.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.findViewById(R.id.menu_cart).performClick();
        // Robolectric records started activities instead of launching them; this takes the one the
        // cart button sent.
        assertEquals(CartActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTenDollarTopUpFetchesATokenAndOpensThePayment() throws Exception {
        TopUpServer.start();
        launch();
        View screen = openTopUp().getView();
        View topUp = screen.findViewById(R.id.topup);
        topUp.performClick();
        // peek leaves the intent in place for the next line to take.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayPalPayActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("10", payment.getStringExtra("amount"));
        assertFalse(payment.getStringExtra("token").isEmpty());

        // With the server down the click must end in the error toast; finally restarts the server
        // even if that wait times out.
        TopUpServer.stop();
        try {
            topUp.performClick();
            Wait.until(() -> "An error occurred. Please check your connection ".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TopUpServer.start();
        }

        // the user leaves the screen before the token comes
        topUp.performClick();
        activity.displayMenu();
        activity.getFragmentManager().executePendingTransactions();
        // The late token may only hide the spinner: the fragment is gone, so no payment activity
        // may open, as the null check confirms.
        Wait.until(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTopUpFromTheFragmentIsCreditedThenTheMenuShowsAgain() throws Exception {
        TopUpServer.start();
        View menu = launch();
        // nanoTime makes the account fresh, so credits left by other tests do not add to the 10.0
        // expected.
        String account = "0771" + System.nanoTime();
        openTopUp().TopUp("10", "nonce-" + account, account);
        Wait.until(() -> menu.getVisibility() == View.VISIBLE);
        assertEquals("$10.00 credited to " + account, ShadowToast.getTextOfLatestToast());
        assertEquals(10.0, TopUpServer.balances.get(account), 0);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
