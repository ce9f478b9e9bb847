/*
 * Verifies that the control pager holds one page per saved unit, that each page's title shows its
 * unit's name, and that the page the user picked is still the one shown after the activity is
 * recreated. The saved list is copied into MyApplication.DeviceList before the activity is built,
 * so the pager already has both units when setup() returns.
 */
package com.dorlalia.ventilationSystem;

import static com.dorlalia.ventilationSystem.AppHarness.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.modbus.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlPagerTest {

    /**
     * Returns the title of the page the pager shows now. instantiateItem with the current index
     * hands back the fragment held for that position; its view must already be created, or
     * getView() returns null and the lookup fails.
     */
    private static String shownName(ControlActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vpGoods);
        ControlActivity.TabFragmentPagerAdapter adapter = (ControlActivity.TabFragmentPagerAdapter) pager.getAdapter();
        ControlFragment page = (ControlFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void onePagePerSavedUnit() throws Exception {
        reset();
        saveDevices(LIVING, BEDROOM);
        MyApplication.DeviceList = savedFile(DVConstants.DEVICE_KEY);
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vpGoods);
        // LIVING was saved first, so page 0 is expected to be its page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("客厅新风", shownName(activity));
        // Passing false switches page without the scroll animation, and settle() then runs the
        // pending main-looper work before the second title is read.
        pager.setCurrentItem(1, false);
        settle();
        assertEquals("卧室新风", shownName(activity));

        // Turning the phone recreates the pages.
        controller.recreate();
        // The recreated activity is read through controller.get(), because the old instance no
        // longer holds the pages on screen.
        assertEquals("卧室新风", shownName(controller.get()));
    }
}
