/*
 * Shows the user's ended or cancelled activities as a list that loads one page at a time from the
 * /hd/query endpoint. initInfo posts a page request, and its response listener appends the parsed
 * rows to datas, then initViews rebuilds the adapter over every row loaded so far. The scroll
 * listener and the page-up button together drive paging, with isbottom marking the last page. Each
 * row holds a horizontal strip; addHViews and onScrollChanged keep all strips and the header at
 * the same horizontal offset.
 */
package com.melvino.gmf.exercise;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.CHScrollViewExerciseHis;
import com.melvino.gmf.R;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExerciseHistoryActivity extends Activity {
	/**
	 * Holds the rows of every page loaded so far; responses only append to it, so the list grows
	 * page by page.
	 */
	List<Map<String, Object>> datas;
	private ListView mListView;
	Button exercisehistory_pageup;
	/**
	 * currentPageIndex is the last page asked for; pagecount is both the size sent with each
	 * request and the size a full page is checked against.
	 */
	int currentPageIndex = 0, pagecount = MyApp.getInstance().getPagesize();
	/**
	 * Becomes true once a page comes back shorter than pagecount, and is never reset.
	 */
	Boolean isbottom = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercisehistory);

		CrashHandler.getInstance().init(this);

		datas = new ArrayList<Map<String, Object>>();
		mListView = (ListView) findViewById(R.id.listview_exercisehistory);
		exercisehistory_pageup = (Button) findViewById(R.id.exercisehistory_pageup);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Acts only when scrolling stops on the last row; the first such stop after
					// the last page changes the button to the end text and disables it, and the
					// next stop hides it.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						exercisehistory_pageup.setVisibility(View.VISIBLE);
						if (!isbottom)
						{
							exercisehistory_pageup.setEnabled(true);
						}
						else
						{
							if(exercisehistory_pageup.getText().toString().equals("已经到达底部")){exercisehistory_pageup.setVisibility(View.GONE); }
							else{
								exercisehistory_pageup.setEnabled(false);
								exercisehistory_pageup.setText("已经到达底部");
							}
							
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// Page 0 is requested at start; later pages come only from the button.
		initInfo("结束或取消",currentPageIndex,pagecount);
		
		exercisehistory_pageup.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index is advanced before the request, and moved back when the
						// page is lost on the network. Page 0 comes from onCreate, and each click
						// asks for the page after the last one loaded.
						currentPageIndex++;
						initInfo("结束或取消",currentPageIndex,pagecount);
					}
				});

		initTopbar();
	}


	void initTopbar() {
		TextView txttopbar = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		txttopbar.setText("历史记录");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Posts status, page index and page size, then handles the reply in a listener on the helper's
	 * response event. On a network error text it shows a toast and rolls the index back. On "OK"
	 * it parses data[0].list into rows. Any other msg is shown as a toast. Parse errors end the
	 * handler silently, leaving rows added before the failure in datas.
	 */
	void initInfo(String status,int pageIndex,int pageSize) {
		String url = MyApp.getInstance().getMainUrl() + "/hd/query";
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("status", status);
		dataMap.put("pageIndex", String.valueOf(pageIndex));
		dataMap.put("pageSize", String.valueOf(pageSize));
		
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {

			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				// 判断是否有错误提示，有错误提示，则没有网络;
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) { Toast.makeText(ExerciseHistoryActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show(); currentPageIndex = pageIndex - 1; }
				else {
					JSONObject jObj = eObject.getJsonObject();

					try {
										
						String strOk = jObj.getString("msg");
						if (strOk.equals("OK")) {
							JSONArray dataArray0 = jObj.getJSONArray("data");
							JSONObject obj = dataArray0.getJSONObject(0);
							JSONArray dataArray = obj.getJSONArray("list");
							int len = dataArray.length();
							// With pagecount 10, a reply of 7 rows marks the last page, while a
							// reply of exactly 10 leaves isbottom false until a later, shorter
							// page.
							if(len<pagecount){isbottom=true;}
							for (int i = 0; i < len; i++) {
								Map<String, Object> dataMap = new HashMap<String, Object>();
								JSONObject dobj = dataArray.getJSONObject(i);
								String id = comm.getStringByJSONObject(dobj,"id");
								String jiaGe = comm.getStringByJSONObject(dobj,"jiaGe");//价格;
								String huoDongJieShao = comm.getStringByJSONObject(dobj,"huoDongJieShao");//活动介绍;	
								String mingCheng = comm.getStringByJSONObject(dobj,"mingCheng");//活动名称;	
								String longdate = comm.getStringByJSONObject(dobj,"kaiShi");
								String kaiShi = comm.getDateByLong(longdate);//开始日期;
								String longdate2 = comm.getStringByJSONObject(dobj,"jieShu");
								String jieShu = comm.getDateByLong(longdate2);//结束日期;
								String huoDongRenShu = comm.getStringByJSONObject(dobj,"huoDongRenShu");//人数;
								JSONArray siteNumberarray = dobj.getJSONArray("cdList");
								int len3 = siteNumberarray.length();
								// Joins the site numbers with ";", keeping only entries longer
								// than two characters.
								String siteNumber = "";
								for (int j = 0; j < len3; j++) {
									JSONObject siteNumberObj = siteNumberarray
											.getJSONObject(j);
									String str = comm.getStringByJSONObject(siteNumberObj,"siteNumber");
									if(str.length()>2){siteNumber += str + ";";}
								}
								// Removes the trailing ";", so "A101;" becomes "A101"; an empty
								// result stays empty.
								if (siteNumber.length()>3){siteNumber = siteNumber.substring(0, siteNumber.length() - 1);}
								dataMap.put("id", id);
								dataMap.put("title", mingCheng);
								dataMap.put("data_1", kaiShi);
								dataMap.put("data_2", jieShu);
								dataMap.put("data_3", siteNumber);
								dataMap.put("data_4", jiaGe);
								dataMap.put("data_5", huoDongRenShu);								
								dataMap.put("data_6", huoDongJieShao);
								datas.add(dataMap);
							}

							// The button is hidden after every successful load; the scroll
							// listener shows it again at the bottom.
							try { initViews(datas);
							exercisehistory_pageup.setVisibility(View.GONE);
							}
							catch (Exception ex) {ex.getMessage();}
						} else { Toast.makeText(ExerciseHistoryActivity.this, strOk, Toast.LENGTH_SHORT).show();}		
					} catch (Exception eer) {}
				}
			}
		});
	}
	
	/**
	 * Header strip plus one strip per inflated row view, all scrolled together by onScrollChanged.
	 */
	protected List<CHScrollViewExerciseHis> mHScrollViews = new ArrayList<CHScrollViewExerciseHis>();
	public HorizontalScrollView mTouchView;
	
	/**
	 * Rebuilds a new adapter over all rows and registers the header strip in mHScrollViews, which
	 * happens on every load.
	 */
	private void initViews(List<Map<String, Object>> dataMaps) {
		CHScrollViewExerciseHis headerScroll = (CHScrollViewExerciseHis) findViewById(R.id.item_scroll_titlehis);
		mHScrollViews.add(headerScroll);

		SimpleAdapter adapter = new ScrollAdapter(this, dataMaps,
				R.layout.activity_exerciseitemhis, new String[] { "title", 
				"data_1", "data_2", "data_3", "data_4", "data_5", "data_6" }, 
				new int[] { R.id.item_title_exercisehis, R.id.item_data1_exercisehis,
				R.id.item_data2_exercisehis, R.id.item_data3_exercisehis,
				R.id.item_data4_exercisehis, R.id.item_data5_exercisehis, R.id.item_data6_exercisehis });
		// After setting the adapter, jumps back to where the user was: with pagecount 10 and
		// currentPageIndex 2, position 19 is the last row of page 1.
		mListView.setAdapter(adapter);	
		//ListView滚到上一分页最后;
		if(currentPageIndex>0){mListView.setSelection(pagecount*currentPageIndex-1);}
	}

	/**
	 * A new strip is matched to the offset of the last registered strip. The scroll is posted to
	 * the list's queue so that it runs after the row has been laid out.
	 */
	public void addHViews(final CHScrollViewExerciseHis hScrollView) {
		if (!mHScrollViews.isEmpty()) {
			int size = mHScrollViews.size();
			CHScrollViewExerciseHis scrollView = mHScrollViews.get(size - 1);
			final int scrollX = scrollView.getScrollX();
			if (scrollX != 0) {
				mListView.post(new Runnable() { // 新加入的行同步到当前的横向滚动位置
							@Override
							public void run() { hScrollView.scrollTo(scrollX, 0); }
						});
			}
		}
		mHScrollViews.add(hScrollView);
	}

	/**
	 * Moves every registered strip to (l, t) except the one held in mTouchView.
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		for (CHScrollViewExerciseHis scrollView : mHScrollViews) {
			// 防止重复滑动
			if (mTouchView != scrollView){ scrollView.smoothScrollTo(l, t); }
		}
	}

	/**
	 * Binds rows through a tag that caches the row's views, and registers each newly inflated
	 * row's strip for synced scrolling.
	 */
	class ScrollAdapter extends SimpleAdapter {
		private Context context;
		private List<? extends Map<String, ?>> datas;
		private int res;
		private String[] from;
		private int[] to;

		public ScrollAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			datas = data;
			res = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only a newly inflated view is registered and given its view array; recycled views
			// keep both.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(res, null);
				addHViews((CHScrollViewExerciseHis) v.findViewById(R.id.item_scroll_exercisehis));
				// 保存每行的所有textView
				View[] views = new View[to.length];
				for (int i = 0; i < to.length; i++) {
					View tv = v.findViewById(to[i]);
					views[i] = tv;
				}
				v.setTag(views);
			}

			// The cached array lines up with from, so entry i gets the value of key from[i] for
			// this position.
			View[] holders = (View[]) v.getTag();
			int len = holders.length;
			for (int i = 0; i < len; i++) {
				((TextView) holders[i]).setText(datas.get(position).get(from[i]).toString());
			}
			return v;
		}
	}	
}
