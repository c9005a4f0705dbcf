/*
 * Hosts the app's pages as fragments in R.id.content_frame. The drawer list and the bottom tabs
 * both switch pages through selectItem, which adds every change to the back stack and marks the
 * drawer row. The first home page is committed once as the bottom back-stack entry, so
 * onBackPressed finishes the activity instead of popping to an empty frame. The scan text from
 * CaptureActivity arrives in onActivityResult and is written into the input field found in the
 * current view tree.
 */
package com.lanvaria.utrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lanvaria.utrack.fragment.FeedbackFragment;
import com.lanvaria.utrack.fragment.HistoryFragment;
import com.lanvaria.utrack.fragment.HomeFragment;

/**
 * 主页面：抽屉菜单(Home, History, Feedback)和底部标签切换各个Fragment
 */
public class MainActivity extends FragmentActivity {
	/**
	 * The scan is started with this request code, as ScanTest checks. Results for any other code
	 * are ignored by onActivityResult.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.drawer_items)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes after every choice, including a choice of the page already
				// shown.
				selectItem(position);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
		// Skipped on recreation, where the fragment manager restores the content and the back
		// stack itself. Committing again would stack a second home page.
		if (savedInstanceState == null) {
			// 首页是回退栈里名为"home"的一项，FeedbackFragment返回时弹回到它
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new HomeFragment())
					.addToBackStack("home").commit();
			mDrawerList.setItemChecked(0, true);
		}
	}

	private void selectItem(int position) {
		Fragment fragment;
		// Position 0 maps to home, 1 to history and anything else to feedback, so the order of
		// R.array.drawer_items must match.
		if (position == 0) {
			fragment = new HomeFragment();
		} else if (position == 1) {
			fragment = new HistoryFragment();
		} else {
			fragment = new FeedbackFragment();
		}
		// Each call builds a new fragment and adds an unnamed back-stack entry, even for the page
		// already shown. Back therefore returns through each earlier page down to the named "home"
		// entry.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		mDrawerList.setItemChecked(position, true);
	}

	/**
	 * 两个标签栏共用的监听：tab_home显示首页，tab_history显示历史
	 */
	public RadioGroup.OnCheckedChangeListener getTabListener() {
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id is ignored.
				if (checkedId == R.id.tab_home) {
					selectItem(0);
				} else if (checkedId == R.id.tab_history) {
					selectItem(1);
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		// 首页是回退栈的最后一项，此时返回键退出应用，不留空白页面
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * CaptureActivity扫描的结果填入首页的输入框
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, including one where the camera could not be opened, returns
		// RESULT_CANCELED and leaves the field unchanged.
		if (requestCode == SCANNING_REQUEST_CODE && resultCode == RESULT_OK) {
			((EditText) findViewById(R.id.editText1)).setText(data.getStringExtra("result"));
		}
	}
}
