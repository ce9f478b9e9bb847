/*
 * Backs a draggable device list in which each row shows one map's fields, three of which hold
 * drawable resource ids. While a drag runs, the caller sets the hidden row, the drag direction and
 * the row height, and getView blanks that row and slides its neighbours to open a gap. Reordering
 * works either directly on the adapter's list through exchange, or on a shallow copy. The copy
 * path is copyList, then exchangeCopy any number of times, then pastList, which writes the copy
 * back and reports the new order through OnResultInterface.
 */
package com.dorlalia.ventilationSystem.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlalia.ventilationSystem.R;

import java.util.ArrayList;
import java.util.Map;

public class DragListAdapter extends BaseAdapter {

	private static final String TAG = "SlideAdapter";
	private Context context;
	private OnResultInterface onResultInterface; //保存结果回调接口

	/**
	 * The list passed to the constructor is kept by reference, so every reorder here also changes
	 * the caller's list.
	 */
	private ArrayList<Map<String, Object>> arrayTitles; //保存实际数据

	public boolean isHidden;

	/**
	 * The row drawn blank during a drag; -1 matches no position, so no row is hidden.
	 */
	private int invisilePosition = -1;//拖动项的位置
	private boolean isChanged = true;
	/**
	 * When true, the row at invisilePosition is drawn normally so the dropped item shows again.
	 */
	private boolean ShowItem = false; //在下落的时候设置为true显示item

	/**
	 * Working order used by exchangeCopy; after copyList it holds the same map objects as
	 * arrayTitles.
	 */
	private ArrayList<Map<String, Object>> mCopyList = new ArrayList<Map<String, Object>>(); //交换list
	//此处用来控制坐标交换的方向
	private boolean isSameDragDirection = true;
	/**
	 * With 1, rows below the hidden row slide up; with 0, rows above it slide down; any other
	 * value draws no slide.
	 */
	private int lastFlag = -1; //上一次拖动的方向标记，-1 表示无
	private int dragPosition = -1;

	//拖动项需要显示的信息
	private int height;

	public DragListAdapter(Context context, ArrayList<Map<String, Object>> arrayTitles, OnResultInterface onResultInterface) {
		this.context = context;
		this.arrayTitles = arrayTitles;
		this.onResultInterface = onResultInterface;
	}

	/** 显示放下的item
	 * @param showItem
	 */
	public void showDropItem(boolean showItem) {
		ShowItem = showItem;
	}

	/**设置出入位置
	 * @param invisilePostion
	 */
	public void setInvisiblePosition(int invisilePostion) {
		this.invisilePosition = invisilePostion;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {



		// A new row is inflated on every call and v is ignored, so blanking and animations set on
		// one row never carry over to another position.
		View view = LayoutInflater.from(context).inflate(R.layout.device_list_item_layout3, null);
		TextView device_name = (TextView) view.findViewById(R.id.device_name);
		TextView qr_mac = (TextView) view.findViewById(R.id.qr_message);
		ImageView state = (ImageView) view.findViewById(R.id.state);
		ImageView power = (ImageView) view.findViewById(R.id.power_onoff);
		ImageView device_icon = (ImageView) view.findViewById(R.id.device_icon);
		TextView set_ws2 = (TextView) view.findViewById(R.id.set_ws2);
		TextView aq_pv1 = (TextView) view.findViewById(R.id.aq_pv1);
		TextView aq_pv2 = (TextView) view.findViewById(R.id.aq_pv2);


		// device_state, power_on and device_icon hold objects whose string form parses to a
		// drawable id; every map needs all eight keys read here.
		state.setImageResource(Integer.valueOf(arrayTitles.get(position).get("device_state").toString()));
		device_name.setText(arrayTitles.get(position).get("device_name").toString());
		qr_mac.setText(arrayTitles.get(position).get("device_mac").toString());
		set_ws2.setText(arrayTitles.get(position).get("set_ws2").toString());
		aq_pv1.setText(arrayTitles.get(position).get("aq_pv1").toString());
		aq_pv2.setText(arrayTitles.get(position).get("aq_pv2").toString());
		power.setImageResource(Integer.valueOf(arrayTitles.get(position).get("power_on").toString()));
		device_icon.setImageResource(Integer.valueOf(arrayTitles.get(position).get("device_icon").toString()));



		if (isChanged) {
			Log.i("dv", "position == " + position);
			Log.i("dv", "holdPosition == " + invisilePosition);
			// INVISIBLE rather than GONE keeps the row's height, so the hidden slot stays an empty
			// gap of full size.
			if (position == invisilePosition && !ShowItem) {
				view.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.qr_message).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.device_icon).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.state).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.power_onoff).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.set_ws2).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.aq_pv1).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.aq_pv2).setVisibility(View.INVISIBLE);

			}
			// For example, with hidden row 2, lastFlag 1 and height 120, rows 3 and later move 120
			// px up while rows 0 and 1 stay put; with lastFlag 0, rows 0 and 1 move 120 px down
			// instead.
			if (lastFlag != -1) {
				if (lastFlag == 1) {
					if (position > invisilePosition) {
						Animation animation = getFromSelfAnimation(0, -height);
						view.startAnimation(animation);
					}
				} else if (lastFlag == 0) {

					if (position < invisilePosition) {
						Animation animation = getFromSelfAnimation(0, height);
						view.startAnimation(animation);
					}
				}
			}
		}


		return view;
	}



//数据的交换是发生在拖动过程中移动位置的时候调用的
 	public void exchange(int dragPostion, int dropPostion) {
		System.out.println(dragPostion+"--"+dropPostion);
		////其实就是两种可能，一种是从后面往前拖，一种是从前往后拖
		Object dragItem = getItem(dragPostion);
		System.out.println(dragPostion + "========" + dropPostion);

		Log.d("ON","startPostion ==== " + dragPostion);
		Log.d("ON","endPosition ==== " + dropPostion);

		// Forward example on [A,B,C,D,E], moving 1 to 3: inserting B at 4 gives [A,B,C,D,B,E], and
		// removing index 1 gives [A,C,D,B,E], so B ends at 3. Inserting first shifts nothing
		// before dragPostion, so the old entry is still at that index.
		if (dragPostion < dropPostion) { //从前往后拖拽
			arrayTitles.add(dropPostion + 1, (Map<String, Object>) dragItem);
			arrayTitles.remove(dragPostion);
		} else { //从后往前拖
			// Backward example, moving 3 to 1: inserting D at 1 gives [A,D,B,C,D,E]. The old D has
			// moved one place right, hence removing dragPostion + 1 gives [A,D,B,C,E].
			arrayTitles.add(dropPostion, (Map<String, Object>) dragItem);
			arrayTitles.remove(dragPostion + 1);
		}
		isChanged = true;
	}

	/**
	 * 数据再一次拖动中交换位置
	 * @param startPostion
	 * @param endPosition
	 */
	public void exchangeCopy(int startPostion, int endPosition) {
		// Performs the same move as exchange but on mCopyList, so copyList must run first;
		// arrayTitles and the shown rows stay unchanged until pastList.
		System.out.println(startPostion+"--"+endPosition);
		Object dragItem = getCopyItem(startPostion);
		System.out.println(startPostion+"========"+endPosition);

		Log.d("ON","startPostion ==== " + startPostion);
		Log.d("ON","endPosition ==== " + endPosition);

		if (startPostion < endPosition) {
			mCopyList.add(endPosition +1, (Map<String, Object>) dragItem);
			mCopyList.remove(startPostion);
		}else {
			mCopyList.add(endPosition, (Map<String, Object>) dragItem);
			mCopyList.remove(startPostion+1);
		}
		isChanged = true;
	}

	public Object getCopyItem(int position) {
		return mCopyList.get(position);
	}

	@Override
	public int getCount() {
		return arrayTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayTitles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so an item's id changes whenever it is moved.
		return position;
	}

	public void addDragItem(int position, Object obj) {
		Log.i(TAG, "start"+position);
		Map<String, Object> strings =  arrayTitles.get(position);
		// Removing and then inserting at the same index swaps in obj and leaves the size
		// unchanged.
		arrayTitles.remove(position);
		arrayTitles.add(position, (Map<String, Object>) obj);
	}

	/**
	 * 数据复制
	 */
	public void copyList() {
		// Clearing first makes the copy mirror arrayTitles exactly; the maps are shared, not
		// duplicated.
		mCopyList.clear();
		for(Map<String, Object> entity : arrayTitles) {
			mCopyList.add(entity);
		}
	}

	public void pastList() {
		// The caller's list is cleared in place and refilled from the copy, so any holder of that
		// list sees the new order.
		arrayTitles.clear();
		for (Map<String, Object> entity : mCopyList) {
			arrayTitles.add(entity);
		}
		// The final order is reported once, after the whole copy has been written back.
		onResultInterface.saveResult(arrayTitles);
	}

	public void setIsSameDragDirection(boolean isSameDragDirection){
		this.isSameDragDirection = isSameDragDirection;
	}

	public void setLastFlag(int flag) {
		this.lastFlag = flag;
	}

	public void setHeight(int height) {
		//拖动项显示的高度
		this.height = height;
	}

	public void setCurrentDragPosition(int position){
		this.dragPosition = position;
	}

	/**
	 * 平移动画，终点的 X/Y 偏移为给定的绝对值
	 * @param fromXDelta
	 * @param fromYDelta
	 * @return 平移动画
	 */
	public Animation getFromSelfAnimation(int fromXDelta, int fromYDelta) {

		// The animation starts at the view's own position and ends at the given absolute pixel
		// offset, so the parameters are end offsets; for example, (0, -120) moves the row 120 px
		// up.
		TranslateAnimation go = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, fromXDelta,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, fromYDelta);
		go.setInterpolator(new AccelerateDecelerateInterpolator());

		// Fill-after keeps the row at its end offset once the 100 ms run finishes, which holds the
		// gap open.
		go.setFillAfter(true);

		go.setDuration(100);
		// This call replaces the interpolator set above, so the motion only accelerates.
		go.setInterpolator(new AccelerateInterpolator());
		return go;
	}

	public Animation getToSelfAnimation(int toXDelta, int toYDelta) {

		// Mirrors getFromSelfAnimation: it starts at the given absolute offset and ends back at
		// the view's own position.
		TranslateAnimation go = new TranslateAnimation(
				Animation.ABSOLUTE, toXDelta, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, toYDelta, Animation.RELATIVE_TO_SELF, 0);
		go.setInterpolator(new AccelerateDecelerateInterpolator());

		go.setFillAfter(true);

		go.setDuration(100);
		go.setInterpolator(new AccelerateInterpolator());
		return go;
	}

}
