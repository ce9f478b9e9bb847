/*
 * Shows one swipeable page per device in MyApplication.DeviceList, each a ControlFragment built
 * from the device at that position.
 */
package com.dorlalia.ventilationSystem;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorlalia.ventilationSystem.modbus.MyApplication;

public class ControlActivity extends AppCompatActivity {

    ViewPager mvpGoods;
    private TabFragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        mvpGoods = (ViewPager) findViewById(R.id.vpGoods);

        mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
        mvpGoods.setAdapter(mAdapter);

    }

    class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        public TabFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * FragmentPagerAdapter calls this only for positions that have no fragment yet, so
         * existing pages are kept.
         */
        @Override
        public Fragment getItem(int position) {
            //得到第i个item fragment
            return new ControlFragment(position);
        }

        @Override
        public int getCount() {
            // A null list gives no pages; positions handed to getItem must stay below this size,
            // because ControlFragment indexes the list directly.
            return MyApplication.DeviceList != null ? MyApplication.DeviceList.size() : 0;
        }

    }

}
