/*
 * Runs keyword searches for points of interest against an HTTP JSON service and reports the
 * outcome through registered callbacks. query builds a GET URL from a POIQueryParameter.
 * requestPois then starts a worker thread that checks connectivity, pings the service host, sends
 * the request and parses the body into a POIQueryResult. Outcomes are posted to a Handler, which
 * calls every callback registered at that moment on the Handler's thread, with either the result
 * or an error string.
 */
package com.torrerio.onlineservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrerio.data.InternalResource;
import com.torrerio.data.Point2D;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POI搜索服务接口 (POISearch)
 */
public class POIQuery {
	private static String searchUrl = "http://www.mapservice.example/iserver/services/localsearch/rest/searchdatas/China/poiinfos.json";
	private Context context;

	private List<POIQueryCallback> callbacks = new ArrayList<POIQueryCallback>();

	/**
	 * The context is used only to look up the connectivity service; with a null context every
	 * request fails with the network error.
	 */
	public POIQuery(Context context) {
		this.context = context;
	}

	/**
	 * 根据需要查询的相关信息，获取搜索的结果
	 * 
	 * @param param 查询参数
	 */
	public void query(POIQueryParameter param) {

		String city = param.getCity();
		String keywords = param.getKeywords();
		String key = param.getKey();
		int pageSize = param.getPageSize();
		int pageNum = param.getPageNumber();
		int toValue = param.getCoordinateType().getValue();

		// An empty or null key stops the query before any thread is started.
		if (TextUtils.isEmpty(key)) {
			String message = InternalResource.loadString("Key",
					"Handle_ObjectHasBeenDisposed",
					"data_resources");
			throw new IllegalStateException(message);
		}

		// Location, radius and bounding parameters are sent empty, and page size, page number and
		// coordinate type value are appended as plain numbers; for example pageSize 10 and pageNum
		// 0 append "&pageSize=10&pageNum=0".
		String url = searchUrl + "?keywords=" + encodeParam(keywords) + "&city="
				+ encodeParam(city) + "&location=" + "&radius=" + "&leftLocation="
				+ "&rightLoaction=" + "&pageSize=" + pageSize + "&pageNum="
				+ pageNum + "&to=" + toValue + "&key=" + encodeParam(key);

		requestPois(url);

	}

	// 对URL参数进行编码
	private static String encodeParam(String value) {
		try {
			// A null value becomes the text "null" through String.valueOf before encoding; every
			// Java platform must support UTF-8, so the raw-text fallback below is not expected to
			// run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * 解析网络返回为数据流
	 * 
	 * @param iStream 网络返回的输入流
	 * @return 读取到的字符串，读取失败时返回null
	 */
	private String readStream(InputStream iStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String result;
		byte[] buffer = new byte[1024];
		int len = 0;

		try {
			while ((len = iStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			iStream.close();
			// The bytes are decoded with the platform default charset, not a charset taken from
			// the response.
			result = new String(bos.toByteArray());
			bos.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean isNetworkAvailable() {

		ConnectivityManager mConnectivityManager = null;

		if (context != null) {
			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// True only when an active network exists and is both available and connected.
				if (mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isServerReachable() {

		Runtime runtime = Runtime.getRuntime();
		try {
			// Sends one ping packet and blocks until the process exits; exit code 0 means a reply
			// came back, while any other code or an exception counts as unreachable.
			Process process = runtime
					.exec("ping -c 1 www.mapservice.example");
			int processValue = process.waitFor();
			Log.i("ProcessValue", processValue + "");
			return processValue == 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * poi查询成功与失败的回调类
	 */
	public static interface POIQueryCallback {
		void querySuccess(POIQueryResult result);

		void queryFailed(String error);
	}

	// 查询成功与失败的回掉Handler
	private final int messageFailed = 0;
	private final int messageSuccess = 1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this POIQuery, so
	 * callbacks run there; creating it on a thread without a Looper throws. messageFailed and
	 * messageSuccess are constant fields, which is why they can serve as case labels.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case messageFailed:
				for (POIQueryCallback callback : callbacks) {
					callback.queryFailed((String) msg.obj);
				}
				break;
			case messageSuccess:
				for (POIQueryCallback callback : callbacks) {
					callback.querySuccess((POIQueryResult) msg.obj);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Puts a String in obj, so it suits failures only; a success posts a POIQueryResult through
	 * its own Message below.
	 */
	private void sendMessage(String error, int message) {
		Message msg = new Message();
		msg.what = message;
		msg.obj = error;
		handler.sendMessage(msg);
	}

	/**
	 * 根据URL请求得到POIQueryResult对象
	 * 
	 * @param url 请求地址
	 */
	private void requestPois(final String url) {
		// Each call starts a new thread, so concurrent queries may finish in any order.
		new Thread(new Runnable() {
			
			public void run() {
				
				if (!isNetworkAvailable()) {
					String error = "网络异常";
					sendMessage(error, messageFailed);
					Log.e("NetworkConnection", error);
					return;
				}

				if (!isServerReachable()) {
					String error = "无法连接到MapService许可服务器";
					sendMessage(error, messageFailed);
					Log.e("NetworkOnline", error);
					return;
				}
				
				HttpClient client = new DefaultHttpClient();
				
				// Both timeouts are in milliseconds, so connection setup and socket reads each
				// wait up to 50 seconds.
				client.getParams().setParameter("http.socket.timeout", 50000);
				client.getParams().setParameter("http.connection.timeout", 50000);
				
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				HttpResponse response = null;
				try {
					response = client.execute(httpGet);	
					int stateCode = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// The body is read before the status check so that error responses can also
					// pass their content to NetworkErrorInfo.
					String content = readStream(inputStream);
					if (stateCode == HttpStatus.SC_OK) {
						// parsePoiResult returns null when the body could not be read or parsed,
						// which is reported as a failure.
						POIQueryResult result = parsePoiResult(content);
						if (result == null) {
							sendMessage("无法解析服务器返回的结果", messageFailed);
							return;
						}
						Message message = new Message();
						message.what = messageSuccess;
						message.obj = result;
						handler.sendMessage(message);

					} else {
						String error = NetworkErrorInfo.getErrorInfo(content,stateCode);
						sendMessage(error,messageFailed);
					}

				} catch (ClientProtocolException e) {
					// Each exception branch reports the exception's toString text as the failure
					// message.
					e.printStackTrace();
					sendMessage(e.toString(), messageFailed);
				} catch (IOException e) {
					e.printStackTrace();
					sendMessage(e.toString(), messageFailed);
				} catch (JSONException e) {
					e.printStackTrace();
					sendMessage(e.toString(), messageFailed);
				}				
			}
		}).start();


	}

	/**
	 * 为POIQuery对象添加监听(可添加多个)
	 * 
	 * @param callback 回调
	 * @return 已添加过该回调时返回false
	 */
	public boolean setPOIQueryCallback(POIQueryCallback callback) {
		// An equal callback is rejected, so one listener is not notified twice for the same
		// result.
		if (callbacks.contains(callback)) {
			return false;
		}
		callbacks.add(callback);

		return true;
	}

	/**
	 * 解析返回的信息，封装为result
	 * 
	 * @param content 返回的JSON字符串
	 * 
	 * @return 解析结果，失败时返回null
	 */
	private POIQueryResult parsePoiResult(String content) {
		if (content == null) {
			return null;
		}
		try {
			List<POIInfo> poiInfoList = new ArrayList<POIInfo>();
			JSONObject readObject = new JSONObject(content);
			JSONArray poiInfos = readObject.getJSONArray("poiInfos");
			if (poiInfos != null) {
				for (int i = 0; i < poiInfos.length(); i++) {
					JSONObject poiInfosObject = poiInfos.getJSONObject(i);
					POIInfo poiInfo = new POIInfo();
					poiInfo.setAddress(poiInfosObject.getString("address"));
					poiInfo.setName(poiInfosObject.getString("name"));
					poiInfo.setScore(poiInfosObject.getString("score"));
					poiInfo.setTelephone(poiInfosObject.getString("telephone"));
					Point2D location = new Point2D();
					JSONObject locationObject = poiInfosObject
							.getJSONObject("location");
					location.setX(locationObject.getDouble("x"));
					location.setY(locationObject.getDouble("y"));
					poiInfo.setLocation(location);
					poiInfoList.add(poiInfo);
				}
			}

			POIQueryResult poiResult = new POIQueryResult();
			// totalHits is stored exactly as the server sends it and need not match the array
			// length; for example two entries in poiInfos with totalHits 25 give an array of
			// length 2 and totalHits 25.
			poiResult.setTotalHits(readObject.getInt("totalHits"));

			int size = poiInfoList.size();
			POIInfo[] pois = new POIInfo[size];
			for (int i = 0; i < size; i++) {
				pois[i] = poiInfoList.get(i);
			}
			poiResult.setPOIInfos(pois);

			return poiResult;
		} catch (JSONException e) {
			// A missing field or a wrong type in any entry discards the whole result, including
			// entries already parsed.
			e.printStackTrace();
		}
		return null;
	}
}
