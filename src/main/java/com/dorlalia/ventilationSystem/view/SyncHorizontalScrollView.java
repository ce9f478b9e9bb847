/*
 * setSomeParam builds the whole strip each time it is called. It sizes every tab to the screen
 * width divided by count, adds one radio button per title, checks the selected button and moves
 * the indicator under it, then listens for checks. A check moves the indicator, scrolls so the
 * previous tab stays at the left edge, and calls the callback only when the index has changed.
 */
package com.dorlalia.ventilationSystem.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.dorlalia.ventilationSystem.R;

/**
 * The strip of saved device names at the top of the control screen. One tab per name, count of
 * them across the screen; tapping another tab asks the callback to show that device.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
    private RadioGroup rg_nav_content;
    private ImageView iv_nav_indicator;
    private int indicatorWidth;
    private int currentIndex;

    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager and the two arrow images may be null: the strip works without them.
     */
    public void setSomeParam(ViewPager viewPager, ImageView leftImage, ImageView rightImage,
                             String[] tabTitles, int count, Activity context,
                             final OnCallbackInterface callback, int selected) {
        // count must be above zero. With a 1080 px screen and count 3, each tab and the indicator
        // are 360 px wide.
        indicatorWidth = context.getResources().getDisplayMetrics().widthPixels / count;
        LayoutInflater inflater = LayoutInflater.from(context);
        View nav = inflater.inflate(R.layout.sync_nav_radiogroup_item, this, false);
        rg_nav_content = (RadioGroup) nav.findViewById(R.id.rg_nav_content);
        iv_nav_indicator = (ImageView) nav.findViewById(R.id.iv_nav_indicator);
        iv_nav_indicator.setLayoutParams(new RelativeLayout.LayoutParams(indicatorWidth,
                iv_nav_indicator.getLayoutParams().height));
        // A HorizontalScrollView takes one direct child, so any earlier strip is removed first.
        removeAllViews();
        addView(nav);

        for (int i = 0; i < tabTitles.length; i++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.sync_hsv_item, rg_nav_content, false);
            // RadioGroup checks buttons by id, so each button needs a unique id; the tag holds the
            // title's index.
            rb.setId(View.generateViewId());
            rb.setTag(i);
            rb.setText(tabTitles[i]);
            rb.setLayoutParams(new RadioGroup.LayoutParams(indicatorWidth, RadioGroup.LayoutParams.MATCH_PARENT));
            rg_nav_content.addView(rb);
        }
        // check() runs before the listener is attached, so the initial selection calls no
        // callback. A selected index at or past the number of titles checks no tab.
        currentIndex = selected;
        if (selected < rg_nav_content.getChildCount()) {
            rg_nav_content.check(rg_nav_content.getChildAt(selected).getId());
            iv_nav_indicator.setTranslationX(selected * indicatorWidth);
        }
        rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View checked = group.findViewById(checkedId);
                if (checked == null) {
                    return;
                }
                int index = (Integer) checked.getTag();
                iv_nav_indicator.setTranslationX(index * indicatorWidth);
                // With 360 px tabs, choosing index 2 scrolls to 360, which leaves tab 1 in view at
                // the left.
                smoothScrollTo((index - 1) * indicatorWidth, 0);
                if (index != currentIndex) {
                    currentIndex = index;
                    callback.callRefresh(index);
                }
            }
        });
    }
}
