/*
 * Test start screen that shows whether a measuring device is connected and lets the user either
 * start a test or retry the connection. onCreateView sets the status, button label and device name
 * from MainActivity.mA.deviceConnected. onStart requests a connection when there is none and no
 * attempt is in progress, and setTxtConnStatus lets other code change the status label. The start
 * tap decides by comparing that label with the DeviceConnected string, so the label, not the flag,
 * controls whether the Test activity opens.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsaren.ispirometry.R;

public class StartTestFragment extends Fragment {

    private TextView txtConnStatus;

    public StartTestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View rootView = inflater.inflate(R.layout.content_main, container, false);

        ImageView imgStart = rootView.findViewById(R.id.imgStart);
        imgStart.setOnClickListener(imgStart_Click);


        txtConnStatus = rootView.findViewById(R.id.txtConnStatus);
        TextView txtButton = rootView.findViewById(R.id.HOtxtButton);
        TextView txtDevice = rootView.findViewById(R.id.txtDevice);

        if (MainActivity.mA.deviceConnected) {
            txtConnStatus.setText(getResources().getString(R.string.DeviceConnected));
            txtButton.setText(getString(R.string.Start));
            txtDevice.setText(MainActivity.mA.getConnectedDeviceName());
        } else {
            txtConnStatus.setText(getResources().getString(R.string.DeviceDisconnected));
            txtButton.setText(getString(R.string.Search));
            txtDevice.setText("");
        }


        return rootView;
    }

    @Override
    public void onStart() {
        // connectDevice is called only when the device is neither connected nor already being
        // connected, so showing the screen again does not start a second attempt.
        super.onStart();

        //If it's not connected I try to connect it
        if (!MainActivity.mA.deviceConnected && !MainActivity.mA.tryConnection)
            MainActivity.mA.connectDevice("");
    }

    /**
     * Needs onCreateView to have run first; before that txtConnStatus is null.
     */
    public void setTxtConnStatus(String s) {
        txtConnStatus.setText(s);
    }

    View.OnClickListener imgStart_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            View rooView = getView();
            if (rooView != null) {
                TextView connStatus = getView().findViewById(R.id.txtConnStatus);
                // When connected, performingTest is set before Test starts. Otherwise a tap asks
                // for a connection only if no attempt is in progress, and marks it with
                // secondConnection.
                if (connStatus.getText().equals(getResources().getString(R.string.DeviceConnected))) {
                    Intent intent = new Intent(getActivity(), Test.class);
                    MainActivity.performingTest = true;
                    startActivity(intent);
                } else {
                    if(!MainActivity.mA.tryConnection) {
                        MainActivity.mA.secondConnection = true;
                        MainActivity.mA.connectDevice("");
                    }
                }
            }


        }
    };
}
