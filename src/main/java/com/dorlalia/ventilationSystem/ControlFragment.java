package com.dorlalia.ventilationSystem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorlalia.ventilationSystem.modbus.MyApplication;

public class ControlFragment extends Fragment {

    int mPosition;
    DeviceInfo deviceInfo;

    /**
     * The system recreates the page through this constructor; the device comes back from the
     * arguments.
     */
    public ControlFragment() {
    }

    /**
     * The device is fetched once here, so position must be below the list size at construction
     * time. It is kept in the arguments, which outlive a recreation.
     */
    public ControlFragment(int position){
        mPosition = position;
        deviceInfo = MyApplication.DeviceList.get(position);
        Bundle arguments = new Bundle();
        arguments.putSerializable("device", deviceInfo);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceInfo = (DeviceInfo) getArguments().getSerializable("device");
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(deviceInfo.getName());
        return view;
    }

}
