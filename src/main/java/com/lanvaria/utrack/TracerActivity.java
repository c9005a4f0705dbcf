/*
 * Shows one tracking number's event history in a pull-to-refresh list, from either a saved slot or
 * a server request. If the "spX" extra is present, the JSON saved in that preferences file is
 * parsed and shown without any request; otherwise the number in "trackNO" is fetched. A successful
 * response updates a visit record kept as parallel comma-terminated lists in "auto_history", and a
 * numbered set of preference slots "sp0", "sp1" and so on whose count is stored under "size" in
 * "sp". A status of "4" instead removes the matching slot and shifts the later slots down. Both
 * paths set EventList and then post a message with what 0 to handler, which attaches MyAdapter and
 * installs the refresh listener.
 */
package com.lanvaria.utrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvaria.utrack.entity.HistoryBean;
import com.lanvaria.utrack.utils.RefreshableView;
import com.lanvaria.utrack.utils.ToastUtils;
import com.lanvaria.utrack.utils.xmlUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class TracerActivity extends Activity {
    RefreshableView refreshableView;
    ListView listView;
    /**
     * Rows shown by MyAdapter. It must be set before the adapter is attached, because getCount
     * reads its size.
     */
    List<HistoryBean.Event> EventList;
    private Intent intent;
    /**
     * Created in onCreate on the main thread. In both branches it reacts only to what 0, by
     * rebuilding the adapter and re-arming pull-to-refresh.
     */
    Handler handler;
    /**
     * Prefix of the history request URL built in getDataFromNet.
     */
    public static final String BASE_URL = "http://www.shipmentlog.example";
    public static int size;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题栏
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        //加载布局
        setContentView(R.layout.activity_tracer);
        //连接控件
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_tracerview);
        listView = (ListView) findViewById(R.id.listview);
        ImageButton ib_tback = (ImageButton) findViewById(R.id.ib_tback);
        ib_tback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Kept in a field because the success callback adds a "size" extra to this same intent and
        // returns it through setResult.
        intent = getIntent();
        // spX names a saved slot's preferences file. When it is absent, the number is taken from
        // the "trackNO" extra and fetched instead.
        String spX = intent.getStringExtra("spX");
        if (spX != null) {

            // Stored data is local, so the progress bar is hidden at once. In the fetch branch it
            // is hidden only in onSuccess.
            findViewById(R.id.pb_load).setVisibility(View.GONE);
            // The slot's XML is read straight from the app's shared_prefs folder, which is the
            // parent of getFilesDir. Its "info" entry holds the raw response JSON saved by
            // getDataFromNet.
            File path = new File(getFilesDir().getParent() + "/shared_prefs/" + spX + ".xml");
            String history_result = null;
            try {
                history_result = xmlUtils.xmljiexi(path, "info");
            } catch (IOException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            HistoryBean bean = gson.fromJson(history_result, HistoryBean.class);
            EventList = bean.trackingEvent;
            SharedPreferences msp = getSharedPreferences(spX, MODE_PRIVATE);
            // trackNumber is written into each slot by getDataFromNet, so later pulls refresh the
            // same number.
            final String history_trackNO = msp.getString("trackNumber", "impossible have no trackNO");
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what){
                        case 0:
                            MyAdapter myAdapter = new MyAdapter();
                            listView.setAdapter(myAdapter);
                            PullToRefresh(history_trackNO);
                            break;
                    }
                }
            };
            // A new Message has what 0, so it reaches case 0 just like the message processData
            // posts. It is sent only after handler has been assigned.
            Message msg = new Message();
            handler.sendMessage(msg);
        } else {

            final String trackNO = intent.getStringExtra("trackNO");
            // processData posts to handler, so handler must exist before a response is handled.
            // Here it is assigned right after the request is sent.
            getDataFromNet(trackNO);
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            //处理数据处理完毕
                            MyAdapter myAdapter = new MyAdapter();
                            listView.setAdapter(myAdapter);
                            // The refresh listener is installed only after data has been shown,
                            // and each pull reuses the same trackNO.
                            PullToRefresh(trackNO);
                            break;
                    }
                }
            };
        }
    }

    /**
     * 下拉刷新
     * @param trackNO
     */
    private void PullToRefresh(final String trackNO) {

        // Each pull runs onRefresh. finishRefreshing at its end runs whether the pull fetched,
        // showed the toast or threw.
        refreshableView.setOnRefreshListener(
                new RefreshableView.PullToRefreshListener() {
                    // App-wide preferences, so the last pull time is shared by every tracking
                    // number and survives restarts.
                    SharedPreferences timestamp = getApplication().
                            getSharedPreferences("timestamp", MODE_PRIVATE);
                    private int newtime;
                    Time t = new Time();

                    @Override

                    public void onRefresh() {

                        try {
                            t.setToNow();
                            System.out.println(t.second);
                            // The time of the pull is stored in whole seconds, so the gap is
                            // measured across minutes. For example, stored 10 and now 13 gives 3
                            // and shows the toast; a result of 0 refetches.
                            int now = (int) (t.toMillis(false) / 1000);
                            // -1 means no pull has been recorded yet.
                            newtime = timestamp.getInt("newtime", -1);
                            // The first pull only records the time and does not fetch.
                            if (newtime == -1) {
                                System.out.println(t.second);
                                SharedPreferences.Editor edit = timestamp.edit();
                                edit.putInt("newtime", now);
                                edit.commit();
                            } else {
                                // The new time is saved before the comparison, so each pull is
                                // measured from the previous pull, whether or not that pull
                                // fetched.
                                SharedPreferences.Editor edit = timestamp.edit();
                                edit.putInt("newtime", now);
                                edit.commit();

                                int result = now - newtime;
                                // Only gaps of 1 to 4 seconds count as fresh. For example, stored
                                // 100 and now 105 gives 5, which refetches.
                                if (result < 5 && result > 0) {
                                    ToastUtils.dailytracershow(getLayoutInflater(), TracerActivity.this,
                                            "It is the latest record.", 3);
                                    System.out.println("already freshed within 5 sec...");
                                } else {
                                    System.out.println("这儿  " + result);
                                    // Waits one second before requesting. An interruption is
                                    // caught below and skips the fetch.
                                    Thread.sleep(1000);
                                    getDataFromNet(trackNO);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshableView.finishRefreshing();
                    }
                }, 0);
    }

    /**
     * 联网请求数据 并处理
     *
     * @param trackNO
     */
    private void getDataFromNet(final String trackNO) {
        // An empty result means no device id is stored, and the deviceId parameter is then left
        // out of the URL.
        String deviceid = getSharedPreferences("SplashActivity", MODE_PRIVATE)
                .getString("device_id", "");
        // Holds three aligned lists: "tracknumber" for numbers, "number" for visit counts and
        // "times" for the last visit time in milliseconds.
        final SharedPreferences sp = getApplicationContext().getSharedPreferences("auto_history", MODE_PRIVATE);
        final String tracknumber = sp.getString("tracknumber", "");

        final String url;
        if ("".equals(deviceid)) {
            // For example, trackNO "X1" with no device id requests BASE_URL +
            // "/history/getTrackDataFromApp?trackNo=X1".
            url = BASE_URL + "/history/getTrackDataFromApp?trackNo=" + trackNO;
        } else {
            url = BASE_URL + "/history/getTrackDataFromApp?trackNo=" + trackNO
                    + "&deviceId=" + deviceid;
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //请求成功
                final Gson gson = new Gson();
                HistoryBean bean = gson.fromJson(responseInfo.result, HistoryBean.class);
                //获取trackingstatus字段的值
                String trackingstatus = bean.trackingstatus;
                // Any status other than "4" records the visit and saves the response into a slot.
                // Status "4" removes the saved slot instead.
                if (!trackingstatus.equals("4")) {

                    // "tracknumber", "number" and "times" are parallel comma-terminated lists, so
                    // an entry's index is the count of commas before it. For example, "A,B,C,"
                    // with trackNO "B" gives substring ",A" and i = 1.
                    if (("," + tracknumber).contains("," + trackNO + ",")) {
                        String substring = ("," + tracknumber).substring(0, ("," + tracknumber).indexOf("," + trackNO + ","));
                        int i = countStr(substring, ',');
                        String number = sp.getString("number", "");
                        // split drops the trailing empty entry, and the loop below adds a comma
                        // after each entry, so the trailing comma comes back. For example, "1,3,"
                        // with i = 1 becomes "1,4,".
                        String[] split = number.split(",");
                        split[i] = Integer.toString(Integer.parseInt(split[i]) + 1);
                        StringBuilder sb1 = new StringBuilder();
                        for (String string : split) {
                            sb1.append(string + ",");
                        }
                        sp.edit().putString("number", sb1.toString()).commit();
                        String times = sp.getString("times", "");
                        String[] split2 = times.split(",");
                        // Only entry i is replaced, with the current time, so the other numbers
                        // keep their times.
                        split2[i] = Long.toString(System.currentTimeMillis());
                        StringBuilder sb2 = new StringBuilder();
                        for (String string : split2) {
                            sb2.append(string + ",");
                        }
                        sp.edit().putString("times", sb2.toString()).commit();

                    } else {
                        // A new number is appended to all three lists at the same position, with
                        // count 1 and the current time, which keeps the indexes aligned.
                        StringBuilder sb = new StringBuilder(tracknumber);
                        sb.append(trackNO + ",");
                        sp.edit().putString("tracknumber", sb.toString()).commit();

                        String number = sp.getString("number", "");
                        StringBuilder sb1 = new StringBuilder(number);
                        sb1.append("1,");
                        sp.edit().putString("number", sb1.toString()).commit();
                        String times = sp.getString("times", "");
                        StringBuilder sb2 = new StringBuilder(times);
                        sb2.append(System.currentTimeMillis() + ",");
                        sp.edit().putString("times", sb2.toString()).commit();
                    }

                    System.out.println("请求成功：" + responseInfo.result);
                    // 获取当前系统时间
                    Date d = new Date();
                    //获取当前月份
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.US);
                    //获取当前天数
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    //获取当前年份
                    int year = Calendar.getInstance().get(Calendar.YEAR);

                    // Gives the US month abbreviation, a space, then day and year joined by a
                    // comma with no space after it.
                    String queryTime = sdf.format(d) + " " + day + "," + year;
                    // "sp" stores how many slots exist. The slots are the preferences files "sp0"
                    // up to "sp" plus size minus one.
                    final SharedPreferences spsize = getApplicationContext().getSharedPreferences("sp", MODE_PRIVATE);
                    int size = spsize.getInt("size", 0);
                    // The first slot whose trackNumber matches is overwritten. If the last slot
                    // does not match, slot "sp"+size is written and size grows, which runs the
                    // loop once more. For example, with size 2 and no match, i = 1 writes sp2 and
                    // makes size 3; then i = 2 reads sp2, matches, rewrites it and breaks.
                    for (int i = 0; i < size; i++) {
                        SharedPreferences sp1 = getApplicationContext().getSharedPreferences("sp" + i, MODE_PRIVATE);
                        String trackNumber = sp1.getString("trackNumber", "xxx");
                        if (trackNumber.equals(trackNO)) {
                            SharedPreferences.Editor edit = sp1.edit();
                            edit.putString("info", responseInfo.result);
                            edit.putString("queryTime", queryTime);
                            edit.commit();
                            break;
                        } else if (i == size - 1) {
                            SharedPreferences.Editor edit = getApplicationContext()
                                    .getSharedPreferences("sp" + size, MODE_PRIVATE)
                                    .edit();
                            edit.putString("trackNumber", trackNO);
                            edit.putString("info", responseInfo.result);
                            edit.putString("queryTime", queryTime);
                            edit.commit();
                            size++;
                        }
                    }

                    // With no slots the loop body never runs, so the first slot, sp0, is created
                    // here.
                    if (size == 0) {
                        SharedPreferences.Editor edit = getApplicationContext()
                                .getSharedPreferences("sp" + size, MODE_PRIVATE)
                                .edit();
                        edit.putString("trackNumber", trackNO);
                        edit.putString("info", responseInfo.result);
                        edit.putString("queryTime", queryTime);
                        edit.commit();
                        size++;
                    }
                    SharedPreferences.Editor editor = spsize.edit();
                    editor.putInt("size", size);
                    editor.commit();
                    // The caller receives result code 3 with the new slot count.
                    intent.putExtra("size", size);
                    setResult(3, intent);
                } else {

                    // The slot is matched on bean.number from the response, not on trackNO.
                    final SharedPreferences spsize = getApplication().getSharedPreferences("sp", MODE_PRIVATE);
                    int size = spsize.getInt("size", 0);
                    if (size != 0) {
                        for (int i = 0; i < size; i++) {

                            SharedPreferences sp1 = getApplication().getSharedPreferences("sp" + i, MODE_PRIVATE);
                            String trackNumber = sp1.getString("trackNumber", "defaultname");
                            if (bean.number.equals(trackNumber)) {
                                //清空这个sp
                                SharedPreferences.Editor edit = sp1.edit();
                                // Clearing and committing first empties the cached preferences
                                // object for this name. After that, the XML file and its .bak
                                // backup are deleted.
                                edit.clear();
                                edit.commit();
                                //删除这个xml
                                File file = new File(getFilesDir().getParent()
                                        + "/shared_prefs/" + "sp" + i + ".xml");
                                if (file.exists()) {
                                    file.delete();
                                }
                                //删除这个bak
                                File filebak = new File(getFilesDir().getParent()
                                        + "/shared_prefs/" + "sp" + i + ".bak");
                                if (filebak.exists()) {
                                    filebak.delete();
                                }
                                //自动排序
                                SharedPreferences.Editor edit2 = spsize.edit();
                                // The count is lowered and saved before the later slots move down.
                                edit2.putInt("size", --size);
                                edit2.commit();
                                // The number of files in shared_prefs, which may include files
                                // that are not slots, only bounds j. Each j is checked by its slot
                                // file name.
                                File[] listFiles = new File(getFilesDir().getParent()
                                        + "/shared_prefs/").listFiles();
                                for (int j = 0; j < listFiles.length; j++) {

                                    File slotFile = new File(getFilesDir().getParent()
                                            + "/shared_prefs/" + "sp" + j + ".xml");
                                    // Every slot after the removed one moves one index down,
                                    // keeping the numbering without gaps. It moves through the
                                    // preferences, so their cached copies keep step with the files.
                                    if (slotFile.exists() && j > i) {

                                        SharedPreferences from = getApplication().getSharedPreferences("sp" + j, MODE_PRIVATE);
                                        // The target is cleared first so that keys left from its
                                        // earlier contents do not survive. The cast to String
                                        // relies on slots holding only the string keys written
                                        // above.
                                        SharedPreferences.Editor to = getApplication().getSharedPreferences("sp" + (j - 1), MODE_PRIVATE).edit().clear();
                                        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
                                            to.putString(entry.getKey(), (String) entry.getValue());
                                        }
                                        to.commit();
                                        // The source is emptied and its file deleted, so its index
                                        // is free for the next slot to move into.
                                        from.edit().clear().commit();
                                        slotFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }

                //隐藏pb_load
                ProgressBar pb_load = (ProgressBar) findViewById(R.id.pb_load);
                // Reached after either status branch, so the list is refreshed from this response
                // in both cases.
                pb_load.setVisibility(View.GONE);
                //处理数据
                processData(responseInfo.result);
            }

            // Counts occurrences of c, with null giving 0. For example, ",A" with ',' gives 1, the
            // index used above.
            public int countStr(String originStr, char c) {
                int count = 0;
                // 边界检查
                if (originStr == null) {
                    return 0;
                }
                char[] chars = originStr.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (c == chars[i]) {
                        count++;
                    }
                }
                return count;
            }

            /*
             * 处理数据
             */
            private void processData(String result) {
                //将json串转换成javabean对象
                Gson gson = new Gson();
                // The response is parsed again here, and EventList is replaced before the handler
                // builds a new adapter over it.
                HistoryBean historyBean = gson.fromJson(result, HistoryBean.class);

                EventList = historyBean.trackingEvent;
                for (HistoryBean.Event event : EventList) {
                    System.out.println(event.time);
                }
                Message msg = new Message();
                msg.what = 0;//表示数据处理完毕
                // Each successful request, including each refetch from a pull, creates a new
                // MyAdapter through case 0.
                handler.sendMessage(msg);
            }

            // Every branch shows a toast and then finishes the activity, so a failed refresh also
            // closes the screen.
            @Override
            public void onFailure(HttpException error, String msg) {
                // 请求失败
                System.out.println("请求失败" + msg);
                System.out.println("请求失败" + error.toString());
                // "Not Found" must match exactly, while "refused" only has to appear somewhere in
                // the message. A null message falls through to the last branch.
                if ("Not Found".equals(msg)) {
                    ToastUtils.dailytracershow(getLayoutInflater(), TracerActivity.this,
                            "No tracking data exists temporarily.", 3);
                    finish();
                } else if (msg != null && msg.contains("refused")) {
                    ToastUtils.dailytracershow(getLayoutInflater(), TracerActivity.this,
                            "Network error.", 3);
                    finish();
                } else {
                    ToastUtils.dailytracershow(getLayoutInflater(), TracerActivity.this,
                            "Service error ,please try again later.", 3);
                    finish();
                }
            }
        });
    }

    /**
     * Holds a row's two TextViews in the row's tag, so a reused row does not repeat findViewById.
     */
    class Holder {
        public TextView tvTime;
        public TextView tvDescription;
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows whatever list EventList holds at the time it is called.
            return EventList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values. getView reads EventList by position
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder = null;
            // A row is inflated only when there is no view to reuse. A reused row gets its Holder
            // back from the tag.
            if (convertView == null) {
                convertView = View.inflate(TracerActivity.this, R.layout.tracer_item, null);
                mHolder = new Holder();

                mHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

                mHolder.tvDescription = (TextView) convertView.findViewById(R.id.tv_description);

                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            // Time and description are shown as given, in the order of the JSON event list.
            HistoryBean.Event event = EventList.get(position);
            mHolder.tvTime.setText(event.time);
            mHolder.tvDescription.setText(event.description);

            return convertView;
        }

    }

}
