/*
 * Pairs a dragged item's data object with its image view.
 */
package com.dorlalia.ventilationSystem.view;

import android.widget.ImageView;

public class ItemInfo {
    public Object obj;

    public ImageView dragImgView;
}
