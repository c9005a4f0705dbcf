/*
 * Lists the parcel numbers queried earlier and opens one in TracerActivity when its row is tapped.
 * The count of saved queries is read as "size" from the "sp" preferences. For each index j, the
 * file shared_prefs/sp<j>.xml is parsed with xmlUtils.xmljiexi for its trackNumber and queryTime,
 * and a row is made from them. A SimpleAdapter binds the rows to the ListView. onActivityCreated
 * and onResume run the same build, so the list is rebuilt whenever the fragment resumes.
 */
package com.lanvaria.utrack.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.lanvaria.utrack.MainActivity;
import com.lanvaria.utrack.R;
import com.lanvaria.utrack.TracerActivity;
import com.lanvaria.utrack.utils.ToastUtils;
import com.lanvaria.utrack.utils.xmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryFragment extends Fragment {
	Handler handler;
	// 为列表填充内容的变量
	private ListView list;
	/**
	 * Replaced in both onActivityCreated and onResume; the row-click listener reads this field at
	 * click time, so positions match the list that was last given to the adapter.
	 */
	private List<HashMap<String, Object>> listItem; // 存放文字信息

	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		// With this call, onCreateOptionsMenu below is invoked.
		setHasOptionsMenu(true);    //Fragment中处理点击事件一定要先setHasOptionsMenu(true),否则不执行下一个方法
		super.onCreate(savedInstanceState);  
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		RadioGroup tab = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		tab.setOnCheckedChangeListener(((MainActivity) getActivity()).getTabListener());
		RadioButton r = ((RadioButton) rootView.findViewById(R.id.tab_history));
		r.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.history_a), null, null);
		// The history tab gets its active icon and is disabled, so it cannot be checked again
		// while this screen is shown.
		r.setEnabled(false);
		return rootView;
	}  
	@Override  
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
		inflater.inflate(R.menu.photo, menu);  
		super.onCreateOptionsMenu(menu, inflater);  
	}




	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list = (ListView) getActivity().findViewById(R.id.ll_history);
		ImageButton ib_threebar2 = (ImageButton) getActivity().findViewById(R.id.ib_threebar2);
		ib_threebar2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
				ListView mDrawerList = (ListView) getActivity().findViewById(R.id.left_drawer);
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),TracerActivity.class);
				// Each row keeps the name of the file it was read from, e.g. "sp2", as files
				// with empty fields get no row.
				intent.putExtra("spX", (String) listItem.get(position).get("spX"));
				// Started through the activity, so the result with request code 1 goes to the
				// activity's onActivityResult, not the fragment's.
				getActivity().startActivityForResult(intent, 1);
			}
		});




		listItem = new ArrayList<HashMap<String, Object>>();
		SharedPreferences spsum = getActivity().getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE);
		// The saved files are numbered sp0 to sp<size-1>; a missing key gives 0 and the toast
		// branch below.
		int size = spsum.getInt("size", 0);
		if(size != 0){
			String trackNumber=null;
			String queryTime=null;
			for(int j = 0 ; j < size ; j ++){
				// Builds the path from the app data directory (the parent of getFilesDir()); for j
				// = 2 it is ".../shared_prefs/sp2.xml".
				File path = new File(getActivity().getFilesDir().getParent()+ "/shared_prefs/"+"sp" + j +".xml");
				try {
					trackNumber=xmlUtils.xmljiexi(path,"trackNumber");
					queryTime=xmlUtils.xmljiexi(path,"queryTime");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(!"".equals(trackNumber)){
					map.put("trackNumber", trackNumber);
				}
				if(!"".equals(queryTime)){
					map.put("queryTime", queryTime);
				} 
				// A row is skipped only when both fields are ""; the "spX" key is added after this
				// size check, so it alone never makes a row.
				if(map.size() != 0){
					map.put("spX", "sp" + j);
					listItem.add(map);
				}	
			}
			// 生成适配器，列表项 <====> 动态数组的元素，两者一一对应
			SimpleAdapter listItemAdapter = new SimpleAdapter(getActivity(),
					listItem,
					R.layout.history_item,
					new String[] {"trackNumber", "queryTime"},
					new int[] {R.id.tv_trackno, R.id.tv_querytime}
					);
			// 添加并且显示
			list.setAdapter(listItemAdapter);
		}else{
			// No adapter is set here, so the list keeps whatever it showed before.
			ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "no tracking data", 3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display both onActivityCreated and onResume build the list; on returning from
		// TracerActivity only this runs, which picks up queries saved meanwhile.
		listItem = new ArrayList<HashMap<String, Object>>();
		
		SharedPreferences spsum = getActivity().getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE);
		int size = spsum.getInt("size", 0);
		if(size != 0){
			String trackNumber=null;
			String queryTime=null;
			for(int j = 0 ; j < size ; j ++){
				File path = new File(getActivity().getFilesDir().getParent()+ "/shared_prefs/"+"sp" + j +".xml");
				try {
					trackNumber=xmlUtils.xmljiexi(path,"trackNumber");
					queryTime=xmlUtils.xmljiexi(path,"queryTime");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(!"".equals(trackNumber)){
					map.put("trackNumber", trackNumber);
				}
				if(!"".equals(queryTime)){
					map.put("queryTime", queryTime);
				} 
				if(map.size() != 0){
					map.put("spX", "sp" + j);
					listItem.add(map);
				}	
			}

			// 生成适配器，列表项 <====> 动态数组的元素，两者一一对应
			SimpleAdapter listItemAdapter = new SimpleAdapter(getActivity(),
					listItem,
					R.layout.history_item,
					new String[] {"trackNumber", "queryTime"},
					new int[] {R.id.tv_trackno, R.id.tv_querytime}
					);
			// 添加并且显示
			list.setAdapter(listItemAdapter);
		}else{
			ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "no tracking data", 3);
		}
		list.invalidate();

	}
}
