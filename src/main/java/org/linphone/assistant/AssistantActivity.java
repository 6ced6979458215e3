/*
 * Shows a menu whose top-up button hides it and puts a PayPalTopUpFragment in fragment_container,
 * and whose cart button starts CartActivity2. displayMenu undoes the top-up step: it removes
 * whatever fragment holds the container and shows the menu again. The static instance gives other
 * code the live activity; onCreate sets it and onDestroy clears it.
 */
package org.linphone.assistant;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import sc.org.mobilelink.CartActivity2;
import sc.org.mobilelink.R;

/**
 * The launcher: a menu that opens the $10 PayPal top up inside this activity, or the shop cart.
 */
public class AssistantActivity extends AppCompatActivity implements View.OnClickListener {

    private static AssistantActivity instance;
    private View menu;

    public static AssistantActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant);
        instance = this;

        menu = findViewById(R.id.menu);
        findViewById(R.id.menu_topup).setOnClickListener(this);
        findViewById(R.id.menu_cart).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears only when no newer activity has taken the reference, so a late onDestroy of an
        // old activity cannot erase it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.menu_topup) {
            menu.setVisibility(View.GONE);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PayPalTopUpFragment()).commit();
        } else if (view.getId() == R.id.menu_cart) {
            startActivity(new Intent(this, CartActivity2.class));
        }
    }

    public void displayMenu() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        menu.setVisibility(View.VISIBLE);
    }
}
