/*
 * Shows a feedback screen with a back button and a send button that submits the typed text at most
 * once per calendar day. The back button returns to the "home" back-stack entry and re-checks the
 * first drawer item. Before sending, the send handler rejects empty input, compares today's date
 * with the "time" stored in the "LastFeedbackTime" preferences and writes today's date there. It
 * then starts an AsyncTask that sends the text by HTTP GET. The task fills the shared result field
 * on the worker thread, and onPostExecute reads it on the main thread to choose a toast.
 */
package com.lanvaria.utrack.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanvaria.utrack.R;
import com.lanvaria.utrack.utils.MyHttpUtils;
import com.lanvaria.utrack.utils.ToastUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackFragment extends Fragment {
	public final static String BASE_URL = "http://www.parcels.example";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feedback, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final EditText et_feedback = (EditText) getActivity().findViewById(R.id.et_feedback);
		ImageButton ib_feedback = (ImageButton) getActivity().findViewById(R.id.ib_feedback);

		ImageButton ib_back = (ImageButton) getActivity().findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Flags 0 (not POP_BACK_STACK_INCLUSIVE) pop every entry above the one named
				// "home" but keep "home" itself on the stack.
				getActivity().getSupportFragmentManager().popBackStack("home", 0);
				ListView mDrawerList = (ListView) getActivity().findViewById(R.id.left_drawer);
				mDrawerList.setItemChecked(0, true);
			}
		});
		
		ib_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a completely empty field is refused; text made of spaces passes and is
				// sent.
				if("".equals(et_feedback.getText().toString())){
					ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "Input content can not be blank.", 3);
				}else{
					// The pattern keeps only year, month and day, so two sends on the same
					// calendar day give equal strings whatever the time of day.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String date = sdf.format(new Date());
					SharedPreferences sp = getActivity().getApplication().getSharedPreferences("LastFeedbackTime", Context.MODE_PRIVATE);
					// A missing key gives "", which never equals a formatted date, so the first
					// send ever is allowed.
					String time = sp.getString("time", "");
					if(date.equals(time)){
						ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "Today you have submitted.", 3);
					}else{
						// Today is recorded before the request runs; a send that fails frees the
						// day's slot again.
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("time", date);
						edit.commit();

						new AsyncTask() {
							// Written by doInBackground and read by onPostExecute; it stays ""
							// only if the GET itself returns an empty string.
							String result = "";
							@Override
							protected Object doInBackground(Object... params) {
								// The device id comes from the "SplashActivity" preferences; ""
								// picks the branch whose URL has no deviceId parameter.
								String deviceid = getActivity().getApplication().getSharedPreferences("SplashActivity", Context.MODE_PRIVATE).getString("device_id", "");
								try {
									String feedbackUrl = BASE_URL + "/support/feedbackFromApp?content=";
									if(!"".equals(deviceid)){
										String content = et_feedback.getText().toString();
										// The text is URL-encoded as UTF-8 so spaces, '&' or '='
										// in it cannot split the query string; source is always 2.
										result = MyHttpUtils.get(feedbackUrl + URLEncoder.encode(content,"UTF-8")+"&source=2&deviceId=" + deviceid);	
									}else {
										String content = et_feedback.getText().toString();
										result = MyHttpUtils.get(feedbackUrl + URLEncoder.encode(content,"UTF-8")+"&source=2");
										System.out.println(feedbackUrl + URLEncoder.encode(content,"UTF-8")+"&source=2");
									}

									System.out.println(result);	


								} catch (Exception e) {
									e.printStackTrace();
									sp.edit().remove("time").commit();
									result = null;
								}
								return null;
							}
							@Override
							protected void onPostExecute(Object o) {
								// The toasts are made on the main thread, and only while the fragment
								// is attached. If MyHttpUtils.get throws, result is null and the
								// error is shown; an empty reply shows no toast.
								if(getActivity() == null){
									return;
								}
								if(result == null){
									ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "Service error ,please try again later.", 3);
								}else if(!"".equals(result)){
									ToastUtils.dailytracershow(getActivity().getLayoutInflater(), getActivity(), "Your feedback has been sent to us successfully.", 3);
								}
							}
						}.execute(null,null,null);
					}
				}
			}
		});
	}
	}
