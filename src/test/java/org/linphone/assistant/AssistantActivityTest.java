package org.linphone.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.volley.MyVolley;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sc.org.mobilelink.CartActivity2;
import sc.org.mobilelink.R;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {

    @Test
    public void theLauncherShowsItsMenuWhoseButtonsOpenTheTopUpAndTheCart() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("sc.org.mobilelink");
        assertEquals(AssistantActivity.class.getName(), launch.getComponent().getClassName());
        AssistantActivity activity = Robolectric.buildActivity(AssistantActivity.class, launch).setup().get();
        MyVolley.getRequestQueue();
        assertSame(activity, AssistantActivity.instance());
        View menu = activity.findViewById(R.id.menu);
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.findViewById(R.id.menu_topup).performClick();
        activity.getFragmentManager().executePendingTransactions();
        Fragment topUp = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(topUp instanceof PayPalTopUpFragment);
        assertEquals("TOP UP $10", ((Button) topUp.getView().findViewById(R.id.topup)).getText().toString());
        assertEquals(View.GONE, menu.getVisibility());

        activity.displayMenu();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.findViewById(R.id.menu_cart).performClick();
        assertEquals(CartActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
