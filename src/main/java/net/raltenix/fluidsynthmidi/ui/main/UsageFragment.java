/*
 * Shows the fragment_usage layout as a static screen with no listeners or state; MainActivity
 * displays it on a fresh start and whenever the synth's input port is not open.
 */
package net.raltenix.fluidsynthmidi.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.raltenix.fluidsynthmidi.R;

public class UsageFragment extends Fragment {

    public static UsageFragment newInstance() {
        return new UsageFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage, container, false);
    }
}
