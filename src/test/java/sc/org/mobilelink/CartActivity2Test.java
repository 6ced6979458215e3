/*
 * Robolectric tests of CartActivity2 against ShopServer and the PayPal class. Each test gets a
 * fresh user whose token the server knows, stored where the activity reads it; open builds the
 * activity and waits until its progress view is gone, which marks a finished cart load, success or
 * not. The tests cover rows and totals, the empty and error states, pull-to-refresh, row removal,
 * checkout with a cancelled then an approved payment, and the up arrow.
 */
package sc.org.mobilelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.braintreepayments.api.PayPal;

import example.ShopServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartActivity2Test {

    private String user;

    @Before
    public void signIn() throws Exception {
        ShopServer.start();
        // nanoTime keeps each user's cart apart on the shared server.
        user = "user" + System.nanoTime();
        // Registered so the server accepts the token; signInAs only stores it on the device.
        ShopServer.addUser(user, "token-" + user);
        signInAs(user, "token-" + user);
    }

    private static void signInAs(String username, String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences(CartActivity2.MY_PREFS_NAME, 0).edit()
                .putString("username", username).putString("token", token).commit();
    }

    private static CartActivity2 open() throws InterruptedException {
        CartActivity2 activity = Robolectric.buildActivity(CartActivity2.class).setup().get();
        waitForCart(activity);
        return activity;
    }

    private static void waitForCart(CartActivity2 activity) throws InterruptedException {
        Wait.until(() -> activity.progress.getVisibility() == View.GONE);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCartsRowsCountAndTotal_orTheEmptyView_orTheError() throws Exception {
        ShopServer.addItem(user, "Maize meal", 12.5, "p1", 2);
        ShopServer.addItem(user, "Cooking oil", 4.25, "p2", 1);
        CartActivity2 activity = open();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("Maize meal", text(list.getChildAt(0), R.id.name));
        assertEquals("x 2", text(list.getChildAt(0), R.id.quantity));
        assertEquals("US$ 4.25", text(list.getChildAt(1), R.id.cost));
        // Items add quantities, 2 + 1 = 3, while the cost adds each row's cost once: 12.5 + 4.25 =
        // 16.75.
        assertEquals("3 items", text(activity.getWindow().getDecorView(), R.id.totalItems));
        assertEquals("US$ 16.75", text(activity.getWindow().getDecorView(), R.id.totalCost));
        assertTrue(activity.checkout.isEnabled());
        assertEquals(View.GONE, activity.emptyview.getVisibility());

        // An account with no items, so the empty view shows and checkout is disabled.
        signInAs("nobody", "");
        ShopServer.addUser("nobody", "");
        activity = open();
        assertEquals("0 items", activity.totalItem.getText().toString());
        assertFalse(activity.checkout.isEnabled());
        assertEquals(View.VISIBLE, activity.emptyview.getVisibility());

        // The server rejects this token, so the load ends in the error toast.
        signInAs(user, "a stale token");
        open();
        assertEquals("An error occurred. Please check your connection and retry.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingDownReloadsTheCart() throws Exception {
        ShopServer.addItem(user, "Maize meal", 12.5, "p1", 2);
        CartActivity2 activity = open();
        ShopServer.addItem(user, "Cooking oil", 4.25, "p2", 1);

        // the listener that a pull down calls once its spinner has run (which needs real drawing)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection opens it; the name must match the support library's
        // field.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
        // The refresh fetches again, so the item added after the first load counts: 2 + 1 = 3
        // items.
        Wait.until(() -> activity.products.size() == 2);
        assertEquals("3 items", activity.totalItem.getText().toString());
    }

    @Test
    public void aRowsRemoveControlDropsItsItemOnTheServer() throws Exception {
        ShopServer.addItem(user, "Maize meal", 12.5, "p1", 2);
        ShopServer.addItem(user, "Cooking oil", 4.25, "p2", 1);
        CartActivity2 activity = open();
        RecyclerView list = activity.findViewById(R.id.list);
        list.getChildAt(0).findViewById(R.id.remove).performClick();

        // The adapter only reports success; the size drops to 1 once the activity has reloaded the
        // cart.
        Wait.until(() -> activity.products.size() == 1);
        assertEquals("Cooking oil", activity.products.get(0).name);
        assertEquals(1, ShopServer.carts.get(user).items.size());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks out to the shop at index point (none: -1) for that beneficiary. */
    private static void checkOut(CartActivity2 activity, int point, String beneficiary) {
        // The first dialog offers seven points as radio buttons; OK with one chosen opens a second
        // dialog for the beneficiary.
        activity.checkout.performClick();
        RadioGroup points = latestDialog().findViewById(R.id.rg);
        assertEquals(7, points.getChildCount());
        // -1 leaves every point unchosen, so OK only warns and the second dialog never opens.
        if (point >= 0) {
            points.getChildAt(point).performClick();
        }
        clickOk();
        if (point >= 0) {
            ((EditText) latestDialog().findViewById(R.id.tbene)).setText(beneficiary);
            clickOk();
        }
    }

    @Test
    public void checkingOutPaysTheOrderThroughPayPal_onlyWhenThePayerApproves() throws Exception {
        ShopServer.addItem(user, "Maize meal", 9.99, "p1", 2);
        ShopServer.addItem(user, "Salt", 4.2, "p2", 1);
        CartActivity2 activity = open();

        checkOut(activity, -1, null);
        assertEquals("Please pick a point.", ShadowToast.getTextOfLatestToast());
        checkOut(activity, 1, "");
        assertEquals("Please insert beneficiary details.", ShadowToast.getTextOfLatestToast());

        checkOut(activity, 1, "Tendai 0771234567");
        // Without approveNextPayment the payment is cancelled, so the cart keeps both rows.
        Wait.until(() -> ShadowToast.showedToast("Cancelled"));
        // The amount asked of PayPal is the cart total: 9.99 + 4.2 = 14.19.
        assertEquals("14.19", PayPal.lastRequest.getAmount());
        assertEquals(2, ShopServer.carts.get(user).items.size());

        PayPal.approveNextPayment();
        checkOut(activity, 1, "Tendai 0771234567");
        Wait.until(() -> ShadowToast.showedToast("Payment successful. Thank you"));
        // A paid order empties the cart; the reload after it must finish before the empty view is
        // checked.
        waitForCart(activity);
        assertEquals(View.VISIBLE, activity.emptyview.getVisibility());
        // Picks this user's order that carries a payment nonce, skipping any order without one.
        ShopServer.Order paid = ShopServer.orders.values().stream()
                .filter(order -> user.equals(order.username) && order.nonce != null).findFirst().get();
        // The stored address is the shop chosen at index 1.
        assertEquals(activity.shops.get(1), paid.address);
        assertEquals("Tendai 0771234567", paid.beneficiary);
        assertEquals(14.19, paid.totalCost, 0);
        assertEquals(14.19, paid.paid, 0);
    }

    @Test
    public void theUpArrowGoesBack() throws Exception {
        CartActivity2 activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // isFinishing is true once finish has been called, before onDestroy runs.
        assertTrue(activity.isFinishing());
    }
}
