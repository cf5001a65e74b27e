/*
 * Fragment that only shows the fragment_empty layout, with no state or behaviour of its own.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsaren.ispirometry.R;

public class FragmentEmpty extends Fragment {


    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
