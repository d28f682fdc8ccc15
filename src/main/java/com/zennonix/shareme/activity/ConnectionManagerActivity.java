/*
 * Shows the receive checklist on a fresh launch, then swaps to whichever fragment an
 * ACTION_CHANGE_FRAGMENT broadcast names. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it listens for the activity's whole life and not only while it is visible.
 * Every swap goes through showFragment.
 */
package com.zennonix.shareme.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zennonix.shareme.fragment.ReceiveFragment;
import com.zennonix.shareme.fragment.ReceivePreparationsFragment;

/**
 * Hosts the connection screens: starts on the receive checklist and shows the fragment that an
 * ACTION_CHANGE_FRAGMENT broadcast names in EXTRA_FRAGMENT_ENUM.
 */
public class ConnectionManagerActivity extends FragmentActivity {

    public static final String ACTION_CHANGE_FRAGMENT = "com.genonbeta.intent.action.CONNECTION_MANAGER_CHANGE_FRAGMENT";
    public static final String EXTRA_FRAGMENT_ENUM = "extraFragmentEnum";

    /**
     * Maps the names carried in the broadcast to fragment classes. The extra must be a constant's
     * exact name, such as "Receive".
     */
    public enum AvailableFragment {
        Receive(ReceiveFragment.class);

        private final Class<? extends Fragment> fragmentClass;

        AvailableFragment(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    private final BroadcastReceiver changeFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An unknown name makes valueOf throw IllegalArgumentException, and a missing extra
            // makes it throw NullPointerException, both inside onReceive.
            showFragment(AvailableFragment.valueOf(intent.getStringExtra(EXTRA_FRAGMENT_ENUM)).fragmentClass);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the fragment manager restores the fragment shown before,
        // so skipping here keeps that fragment instead of resetting to the checklist.
        if (savedInstanceState == null)
            showFragment(ReceivePreparationsFragment.class);
        registerReceiver(changeFragmentReceiver, new IntentFilter(ACTION_CHANGE_FRAGMENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(changeFragmentReceiver);
    }

    /**
     * Replaces the shown fragment without adding to the back stack, so Back never returns to a
     * checklist that would skip itself again.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass) {
        // android.R.id.content is the window's own content container, so the activity needs no
        // layout of its own.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragmentClass, null)
                .commit();
    }
}
