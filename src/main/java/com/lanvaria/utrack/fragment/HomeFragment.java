/*
 * Runs the home screen: a parcel-number field with a suggestion hint, a scan button and a track
 * button. Each text change calls most_match. It reads three parallel comma lists from the
 * "auto_history" preferences: "tracknumber" (saved numbers), "number" (use counts) and "times".
 * Among the saved numbers that start with the input, it picks the one with the highest count and
 * breaks ties by the larger "times" value. The track button sends the hint if one is shown, or
 * else the typed text, to TracerActivity as "trackNO". The scan button opens CaptureActivity.
 */
package com.lanvaria.utrack.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvaria.utrack.CaptureActivity;
import com.lanvaria.utrack.MainActivity;
import com.lanvaria.utrack.R;
import com.lanvaria.utrack.TracerActivity;
import com.lanvaria.utrack.utils.ToastUtils;

public class HomeFragment extends Fragment {
	/**
	 * Same value as the request code the track button uses for TracerActivity; both results go to
	 * the host activity's onActivityResult.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		((RadioButton) rootView.findViewById(R.id.tab_home)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.home_a), null, null);
		((RadioButton) rootView.findViewById(R.id.tab_home)).setEnabled(false);
		RadioGroup tab = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		tab.setOnCheckedChangeListener(((MainActivity) getActivity()).getTabListener());
		return rootView;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ImageButton ib_scan = (ImageButton) getActivity().findViewById(R.id.ib_scan);

		final EditText editText1 = (EditText) getActivity().findViewById(R.id.editText1);
		final TextView tv_hint = (TextView) getActivity().findViewById(R.id.tv_hint);

		ImageButton ib_threebar = (ImageButton) getActivity().findViewById(R.id.ib_threebar);
		ib_threebar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
				ListView mDrawerList = (ListView) getActivity().findViewById(R.id.left_drawer);
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});

		
		editText1.addTextChangedListener(new TextWatcher()

		{
			// A final one-element array lets the anonymous listener keep the latest match between
			// calls.
			final String[] match = new String[1];

			@SuppressLint("NewApi")
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the hint on empty input makes the track button fall back to the typed
				// text.
				if (s.length() >= 1) {//输入的运单号的长度不小于1
					match[0] = most_match(s.toString());//在匹配方法中进行匹配
					if (!match[0].equals("-1")) {//根据返回值进行处理
						tv_hint.setText(match[0]);
					} else {
						tv_hint.setText("");
					}


				} else
				{
					tv_hint.setText("");//TextView为空
				}

			}

			private String most_match(String s) {
				SharedPreferences sp=getActivity().getSharedPreferences("auto_history",
						Context.MODE_PRIVATE);
				String src=sp.getString("tracknumber", "");
				// An empty stored string splits to [""], which no non-empty input starts with, so
				// flag stays -2 and "-1" is returned.
				String[] splits=src.split(",");
				int flag=-2;
				// Slot i lines up with splits[i]; slots of non-matching numbers stay null and
				// getMax skips them; there is room for 200 positions.
				String[] newnumber=new String[200];
				for (int i=0;i<splits.length;i++)
				{
					if(splits[i].startsWith(s)){//判断已保存的运单号是否以输入内容开头
						flag=88;
						String number=sp.getString("number","");//记录运单号输入次数
						String[] newsplits=number.split(",");
						// The count is taken from the same position i in "number", because the
						// lists are kept in parallel.
						newnumber[i]=newsplits[i];//记录次数
					}
				}
				String max;
				if (flag==-2){
					return "-1";//没有相同的运单匹配则返回-1
				}else{
					max=getMax(newnumber);//找到输入最多的运单号位置，并记录成max
					if (!max.equals("-1"))
						max=splits[Integer.parseInt(max)];//根据位置取出对应的运单号
					return max;//返回输入次数最多的运单号
				}

			}

			/* 找到输入次数最多的运单号的位置 */
			private String getMax(String[] str) {
				// Traced: counts {null, "3", "5", "5"} give index 1 (3 > -1), then index 2 (5 >
				// 3); at index 3 the counts tie, so "times"[3] and "times"[2] decide, and the
				// larger one wins.
				String max="-1";
				int index=0;
				if (str!=null){
					for (int x=0;x<str.length;x++)
					{
						if (str[x]!=null){
							if (Integer.parseInt(str[x])>Integer.parseInt(max)){
								max=str[x];
								index=x;
							}
							else if (Integer.parseInt(str[x])==Integer.parseInt(max))
							{
								SharedPreferences spsum=getActivity().getSharedPreferences("auto_history",
										Context.MODE_PRIVATE);
								String times=spsum.getString("times", "");
								String timesplits[]=times.split(",");
								// On a tie, the entry with the larger "times" value wins; an equal
								// or smaller value keeps the earlier index.
								if (Long.parseLong(timesplits[x])>Long.parseLong(timesplits[index]))
								{
									max=str[x];
									index=x;
								}else
									max=str[index];
							}

						}
					}
				}

				else
					return "-1";
				// The method returns the position as a string, not the count; most_match uses it
				// to index splits.
				max=index+"";
				return max;

			}



			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			public void afterTextChanged(Editable arg0) {

			}
		});
		ib_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				getActivity().startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});

		final Button track = (Button) getActivity().findViewById(R.id.track);
		track.setOnClickListener(new View.OnClickListener() {
			private String trackNO;
			@Override
			public void onClick(View v) {
				// A shown suggestion wins over what was typed, even if the typed text is a
				// different complete number.
				if(tv_hint.getText().length()!=0){
					trackNO = tv_hint.getText().toString();
				}else{
					trackNO = editText1.getText().toString();
				}
				if("".equals(trackNO)) {
					ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "You haven't inputted any contents yet.", 3);
					System.out.println("trackNO没有填。。。。");
				}else{
					Intent intent = new Intent(getActivity(),TracerActivity.class);
					intent.putExtra("trackNO",trackNO);
					getActivity().startActivityForResult(intent, 1);

				}
			}
		});
	}


}
