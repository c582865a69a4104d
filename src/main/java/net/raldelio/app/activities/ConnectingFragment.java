/*
 * Builds a fragment that shows one line of text while the connection changes. newInstance stores
 * the text in the arguments bundle, and onCreateView reads it back into the layout's text view.
 */
package net.raldelio.app.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.raldelio.app.R;

/** Shown while the VPN connects or disconnects. */
public class ConnectingFragment extends Fragment {
    private static final String ARG_TEXT = "text";

    public static ConnectingFragment newInstance(String text, String state) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        // The text is kept in the arguments rather than in a field, so it survives the fragment
        // being recreated by the system.
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connecting, container, false);
        ((TextView) v.findViewById(R.id.connecting_text)).setText(getArguments().getString(ARG_TEXT));
        return v;
    }
}
