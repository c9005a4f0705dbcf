/*
 * Pull-to-refresh state lives in three fields. yDown is set on every press, refreshing gates both
 * touch methods, and headerParams.topMargin is the header's position. The margin is negative while
 * hidden, 0 while refreshing, and above 0 once pulled past the threshold.
 */
package com.lanvaria.utrack.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.utrack.R;

/**
 * 下拉刷新控件：包住一个ListView。列表滚到顶部时向下拉，头部跟随手指出现；
 * 松手时拉过头部高度，就在后台线程回调onRefresh()，由finishRefreshing()收起头部。
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private PullToRefreshListener mListener;
	private final TextView header;
	private final MarginLayoutParams headerParams;
	/**
	 * The smallest downward movement, in pixels, that counts as a pull rather than a tap.
	 */
	private final int touchSlop;
	/**
	 * The Y of the last ACTION_DOWN, set in onInterceptTouchEvent and used by onTouchEvent to
	 * measure the drag.
	 */
	private float yDown;
	/**
	 * True from a release past the threshold until the posted finishRefreshing task runs. While it
	 * is true, no drag is intercepted and every touch reaching this view is swallowed.
	 */
	private boolean refreshing;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = (TextView) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		headerParams = (MarginLayoutParams) header.getLayoutParams();
		// A top margin of minus the header's height places the header just above the visible area.
		headerParams.topMargin = -headerParams.height;
		// Index 0 puts the header before the list from the layout, which is why isListAtTop reads
		// child 1.
		addView(header, 0);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * id分开不同页面的刷新；这里每个页面只有一个本控件，所以不用保存
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			yDown = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only downward moves are taken over. Upward drags, and drags while the list is
			// scrolled down, stay with the list.
			return mListener != null && !refreshing
					&& event.getY() - yDown > touchSlop && isListAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 头部跟随手指，移动距离减半以增加阻力
			setHeaderTop(Math.max(0, (int) (event.getY() - yDown)) / 2 - headerParams.height);
			header.setText(headerParams.topMargin > 0 ? R.string.release_to_refresh
					: R.string.pull_to_refresh);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The header must be fully out when the finger lifts; otherwise it snaps back hidden
			// with no refresh.
			if (headerParams.topMargin > 0 && mListener != null) {
				refreshing = true;
				setHeaderTop(0);
				header.setText(R.string.refreshing);
				new Thread() {
					@Override
					public void run() {
						// onRefresh runs off the UI thread, so it may block on network work. The
						// refresh ends only through finishRefreshing, which posts back to the UI
						// thread.
						mListener.onRefresh();
					}
				}.start();
			} else {
				setHeaderTop(-headerParams.height);
			}
			break;
		}
		return true;
	}

	/**
	 * 刷新完成后收起头部，可在任意线程调用
	 */
	public void finishRefreshing() {
		post(new Runnable() {
			@Override
			public void run() {
				refreshing = false;
				setHeaderTop(-headerParams.height);
				header.setText(R.string.pull_to_refresh);
			}
		});
	}

	private boolean isListAtTop() {
		ListView listView = (ListView) getChildAt(1);
		View first = listView.getChildAt(0);
		// An empty list counts as being at the top. Otherwise the first item must be showing and
		// not scrolled above the top edge.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	private void setHeaderTop(int top) {
		headerParams.topMargin = top;
		header.setLayoutParams(headerParams);
	}
}
