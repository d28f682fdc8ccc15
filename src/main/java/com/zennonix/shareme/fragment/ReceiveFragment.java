/*
 * Inflates the fixed fragment_receive layout through androidx's layout-taking constructor and adds
 * no behaviour of its own.
 */
package com.zennonix.shareme.fragment;

import androidx.fragment.app.Fragment;

import com.zennonix.shareme.R;

/**
 * Receive screen shown once the checklist is satisfied: tells that the device is ready to receive.
 */
public class ReceiveFragment extends Fragment {

    public ReceiveFragment() {
        super(R.layout.fragment_receive);
    }
}
