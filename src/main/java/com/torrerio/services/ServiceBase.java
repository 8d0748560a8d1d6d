/*
 * Base class for clients of the server's data and query URLs: it keeps a normalised service URL,
 * runs blocking HTTP calls and passes their outcome to a ResponseCallback. The HTTP helpers
 * addDatasetOnServer, isUrlDatasetExisted and downloadJSONObject report errors by filling a
 * caller-supplied Message with Request_Faild and an error text. A Message carrying one of these
 * codes can be sent to mHandle, which turns the code into the matching callback method on the
 * handler's thread. TaskExecutor runs background Runnables with at most three at once, and
 * NamesInUrl splits a data URL into service, datasource and dataset names.
 */
package com.torrerio.services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrerio.data.DatasetType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoRegion3D;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServiceBase {
	protected ResponseCallback mCallback = null;
	/**
	 * Message what codes; mHandle has cases for Rosponse_Success, Request_Faild, Request_Success
	 * and DataService_Finished, and does nothing for the others.
	 */
	public static final int Connect_Faild = 160;
	public static final int Connect_Success = 161;
	public static final int Rosponse_Success = 162;
	public static final int Request_Faild = 163;
	public static final int Request_Success = 164;
	public static final int DataService_Finished = 165;
	/**
	 * Base service URL with Han characters percent-encoded, plus "/iserver" appended when the
	 * input held neither "/iserver" nor "/iportal"; stays null if a null URL was given.
	 */
	protected String mUrl;
	protected boolean isDataServiceRunning = false;

	/**
	 * @param url
	 *            服务的Url
	 */
	public ServiceBase(String url) {
		if (url == null) {
			return;
		}
		mUrl = encodeChineseChars(url);
		
		if (!url.contains("/iserver") && !url.contains("/iportal")) {
			Log.w("ServiceBase", "Default server name is 'iserver'. if it has been changed, call setServerName()");
			mUrl += "/iserver";
		}
		
	}

	/**
	 * Same normalisation as the constructor; a null url keeps the previous value.
	 */
	public void setUrl(String url) {
		if (url == null) {
			return;
		}
		mUrl = encodeChineseChars(url);
		if (!url.contains("/iserver") && !url.contains("/iportal")) {
			Log.w("ServiceBase", "Default server name is 'iserver'. if it has been changed, call setServerName()");
			mUrl += "/iserver";
		}
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Null is refused and reported with false, so an existing callback is kept.
	 */
	public boolean setResponseCallback(ResponseCallback callback) {
		if (callback != null) {
			mCallback = callback;
			return true;
		}
		return false;
	}

	public ResponseCallback getResponseCallback() {
		return mCallback;
	}

	/**
	 * Percent-encodes each run of Han characters in the pattern's range as UTF-8 and copies all
	 * other text unchanged, so a pure ASCII URL comes back as it was.
	 */
	private String encodeChineseChars(String s) {
		Pattern p = Pattern.compile("[一-龥]+");
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			try {
				// Example: a run of two Han characters becomes six %XX escapes, since each takes
				// three bytes in UTF-8.
				m.appendReplacement(sb, URLEncoder.encode(m.group(0), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs the service, and callbacks run on that thread even when a worker thread sends the
	 * Message.
	 */
	protected Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive before a callback is set are logged and dropped.
			if (mCallback == null) {
				Log.e("Service", "ResponseCallback is null");
				return;
			}
			switch (msg.what) {
			case Rosponse_Success:
				// A Rosponse_Success message must carry a FeatureSet in obj, or this cast throws.
				FeatureSet featureSet = (FeatureSet) msg.obj;
				mCallback.receiveResponse(featureSet);
				break;
			case Request_Faild:
				// obj must be non-null here; its toString becomes the error text.
				mCallback.requestFailed(msg.obj.toString());
				break;
			case Request_Success:
				mCallback.requestSuccess();
				break;
			case DataService_Finished:
				mCallback.dataServiceFinished(msg.obj.toString());
			default:
				break;
			}
		};
	};

	/**
	 * Process-wide queue that runs at most three tasks at once, each on a new Thread, and keeps
	 * the rest waiting in arrival order.
	 */
	static class TaskExecutor {
		private Vector<Runnable> pendingTasks = new Vector<Runnable>();
		/**
		 * A task keeps its slot here until release is called with that same task.
		 */
		private Vector<Runnable> runningTasks = new Vector<Runnable>();

		private static TaskExecutor instance = null;

		private TaskExecutor() {
		}

		/**
		 * Lazy creation; synchronized, as are the queue's methods, because the main thread and
		 * the task threads call them at once.
		 */
		public static synchronized TaskExecutor getInstance() {
			if (instance == null) {
				instance = new TaskExecutor();
			}
			return instance;
		}

		/**
		 * A null task adds nothing but can still start a waiting task if a slot is free; the
		 * result is always true.
		 */
		public synchronized boolean execute(Runnable task) {
			if (task != null) {
				// add to pending task list
				pendingTasks.add(task);
			}
			// With three running, the new task waits until a release frees a slot.
			if (runningTasks.size() < 3) {
				startNextTask();
			}
			return true;
		}

		/**
		 * The task is moved to the running list before its thread starts, so the count checked by
		 * execute already includes it.
		 */
		private synchronized void startNextTask() {
			if (!pendingTasks.isEmpty()) {
				// start a new pending task
				Runnable rTask = pendingTasks.remove(0);
				runningTasks.add(rTask);
				new Thread(rTask).start();
			}
		}

		/**
		 * Must be called with the same Runnable instance once it finishes, or its slot is never
		 * freed and queued tasks stay pending. Each call starts at most one waiting task.
		 */
		public synchronized boolean release(Runnable task) {
			runningTasks.remove(task);
			startNextTask();
			return true;
		}
	}

	/**
	 * 在server端创建指定名称和类型的数据集
	 * 
	 * @param url
	 *            数据源的url
	 * @param name
	 *            要在server创建的数据集名称
	 * @param type
	 *            要创建的数据集类型
	 * @param containerMsg
	 *            包含错误信息的容器
	 * @return
	 * @throws Exception
	 */
	protected boolean addDatasetOnServer(String url, String name,
			DatasetType type, Message containerMsg) throws Exception {

		if (url == null || name == null || type == null
				|| containerMsg == null) {
			// The error goes into containerMsg when there is one.
			if (containerMsg != null) {
				containerMsg.what = ServiceBase.Request_Faild;
				containerMsg.obj = "IllegalArgument for createDatasetOnserver";
			}
			return false;
		} else {

			// A new client per call, with a 60 s read timeout and a 5 s connect timeout.
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);

			String responseString = "";
			HttpPost httppost = new HttpPost();
			HttpResponse response;

			// e.g. ".../datasources/World" is posted to ".../datasources/World/datasets.json" with
			// a body holding datasetType and datasetName.
			url += "/datasets.json";
			httppost.setURI(new URI(url));

			JSONObject json = new JSONObject();
			json.put("datasetType", type.toString());
			json.put("datasetName", name);
			httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));
			// Network, URI and JSON errors are not caught here and reach the caller as exceptions.
			response = httpclient.execute(httppost);
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			StatusLine status = response.getStatusLine();

			// Both 200 and 201 count as success; any other status is read as a JSON body whose
			// error.errorMsg goes into containerMsg.
			if (status.getStatusCode() != HttpStatus.SC_OK
					&& status.getStatusCode() != HttpStatus.SC_CREATED) {
				JSONObject res = new JSONObject(responseString);
				res = res.getJSONObject("error");
				String errorMsg = res.getString("errorMsg");
				containerMsg.what = Request_Faild;
				containerMsg.obj = errorMsg;
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * 根据给定的Geometry类型字符串创建子类对象 返回创建的Geometry，若给定类型不知于上述任何一类，返回空
	 * 
	 * @param geoType
	 *            Geometry类型
	 */
	protected Geometry createGeoByType(String geoType) {
		// geoType must be non-null. Names other than the seven tested give null; the 3D tests are
		// separate ifs, but the names all differ, so at most one branch matches.
		Geometry geo = null;
		if (geoType.equals("POINT")) {
			geo = new GeoPoint();
		} else if (geoType.equals("LINE")) {
			geo = new GeoLine();
		} else if (geoType.equals("REGION")) {
			geo = new GeoRegion();
		} else if (geoType.equals("TEXT")) {
			geo = new GeoText();
		}
		if (geoType.equals("POINT3D")) {
			geo = new GeoPoint3D();
		}
		if (geoType.equals("LINE3D")) {
			geo = new GeoLine3D();
		}
		if (geoType.equals("REGION3D")) {
			geo = new GeoRegion3D();
		}
		return geo;
	}

	/**
	 * 传入请求的url地址，检查url请求是否有效
	 * 
	 * @param urlString
	 *            请求的url地址
	 * @param containerMsg
	 *            用来传递错误信息的容器
	 * @return true：url有效，false:url无效
	 */
	protected boolean isUrlDatasetExisted(final String urlString,
			Message containerMsg) throws Exception {
		// Sends GET to urlString + ".json" with the same 60 s and 5 s timeouts; connection and
		// parse errors propagate to the caller.
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);

		String responseString = "";
		HttpGet httpget = new HttpGet();
		HttpResponse response;

		httpget.setURI(new URI(urlString + ".json"));
		response = httpclient.execute(httpget);
		responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		StatusLine status = response.getStatusLine();

		// 200 or 201 mean the resource exists; 404 gets a fixed "Not Found: " message without
		// reading the body, and any other status takes errorMsg from the JSON error body.
		if (status.getStatusCode() != HttpStatus.SC_OK
				&& status.getStatusCode() != HttpStatus.SC_CREATED) {
			if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				String errorMsg = "Not Found: " + urlString;
				containerMsg.what = Request_Faild;
				containerMsg.obj = errorMsg;
			} else {
				JSONObject res = new JSONObject(responseString);
				res = res.getJSONObject("error");
				String errorMsg = res.getString("errorMsg");
				containerMsg.what = Request_Faild;
				containerMsg.obj = errorMsg;
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * 使用默认参数从网络请求JSONObject，若lass为简单类型数据，以"_method"的形式放入URLString中。
	 * 若类型为复杂数据，则于queryJSONObject中传入，实现如下:
	 * 
	 * @param queryJSONObject
	 *            若请求方式为"PUT"或"POST"，指定实体内容，否则传空。
	 */
	protected JSONObject downloadJSONObject(String urlString,
			String httpMethod, Message containerMsg, JSONArray queryJSONObject) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		// The connect timeout is 25 s here, against 5 s in the other helpers.
		httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);

		String responseString = "";
		// Every call goes out as POST; the intended verb travels in the _method query parameter.
		HttpPost httppost = new HttpPost();
		HttpResponse response;
		JSONObject result = null;
		try {
			String preUrl = urlString;
			// e.g. ".../queryResults" with "GET" becomes ".../queryResults.json?_method=GET".
			preUrl = preUrl + ".json?_method=" + httpMethod;

			httppost.setURI(new URI(preUrl));
			// Without a body, only the URL is posted.
			if (queryJSONObject != null) {
				httppost.setEntity(new StringEntity(queryJSONObject.toString(), "UTF-8"));
			}
			response = httpclient.execute(httppost);

			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			StatusLine status = response.getStatusLine();

			// On success the whole body becomes the result; on an error status the result stays
			// null and containerMsg gets Request_Faild and the server's errorMsg.
			if (status.getStatusCode() != HttpStatus.SC_OK
					&& status.getStatusCode() != HttpStatus.SC_CREATED) {
				JSONObject res = new JSONObject(responseString);
				res = res.getJSONObject("error");
				String errorMsg = res.getString("errorMsg");
				containerMsg.what = Request_Faild;
				containerMsg.obj = errorMsg;
			} else {
				result = new JSONObject(responseString);
			}

		} catch (Exception e) {
			// Any exception, including one from parsing the error body, is stored as obj with what
			// left unchanged, and null is returned.
			containerMsg.obj = e;
		}
		return result;
	}

	/**
	 * 根据字符串形式的数据集类型，返回对应DatasetType
	 * 
	 * @param str
	 *            数据集类型
	 * @return 数据集
	 */
	protected DatasetType getDatasetType(String str) {
		// Null or an unknown name gives null; matching is exact and case-sensitive, so "point"
		// gives null.
		if (str == null) {
			return null;
		}
		DatasetType type = null;
		if (str.equals("POINT"))
			type = DatasetType.POINT;
		if (str.equals("LINE"))
			type = DatasetType.LINE;
		if (str.equals("REGION"))
			type = DatasetType.REGION;

		if (str.equals("TEXT"))
			type = DatasetType.TEXT;
		if (str.equals("CAD"))
			type = DatasetType.CAD;

		if (str.equals("IMAGE"))
			type = DatasetType.IMAGE;// 影像
		if (str.equals("NETWORK"))
			type = DatasetType.NETWORK;// 网络数据集
		if (str.equals("TABULAR"))
			type = DatasetType.TABULAR;// 属性表数据集
		if (str.equals("GRID"))
			type = DatasetType.GRID;

		if (str.equals("POINT3D"))
			type = DatasetType.POINT3D;// 三维点数据集
		else {
			if (str.equals("LINE3D"))
				type = DatasetType.LINE3D;// 三维线数据集
			else {
				if (str.equals("REGION3D"))
					type = DatasetType.REGION3D;// 三维面数据集
			}
		}
		return type;
	}

	/**
	 * 分析出ISERVER数据url中的服务器数据源信息 依次获得iserver服务名称、数据源名称、数据集名称
	 * 合法的iserver的url的格式为"http://server:port/iserver
	 * /services/serviceName/rest/data/datasources
	 * /datasourceName/datasets/datasetName"
	 * 
	 */
	public class NamesInUrl {
		/**
		 * Each part stays null if parseUrl stops before reaching it.
		 */
		private String serviceName = null;
		private String datasourceName = null;
		private String datasetName = null;
		private String datasourceUrl = null;

		public NamesInUrl(String url) {
			parseUrl(url);
		}

		private void parseUrl(String url) {
			if (url == null) {
				return;
			}
			final String sign = "/services/";
			final String sign2 = "/data/datasources/";
			final String sign3 = "/datasets/";

			int sPos = 0;
			int ePos = -1;
			/* Locate "/services/" */
			ePos = url.indexOf(sign);
			if (ePos < 0) {
				Log.e("DataDownloadService", url
						+ " is not a correct iServer Data url");
				return;
			}
			url.substring(sPos, ePos);

			/* Get service name */
			sPos = ePos + sign.length();
			ePos = url.indexOf(sign2);
			if (ePos < 0) {
				Log.e("DataDownloadService", url
						+ " is not a correct iServer Data url of service");
				return;
			}
			// The service name is everything between "/services/" and "/data/datasources/", so it
			// can include further segments such as "/rest".
			serviceName = url.substring(sPos, ePos);

			/* Get datasource name */
			sPos = ePos + sign2.length();
			ePos = url.indexOf(sign3);
			if (ePos < 0) {
				Log.e("DataDownloadService", url
						+ " is not a correct iServer Data url of datasource");
				return;
			}
			datasourceName = url.substring(sPos, ePos);
			// The datasource URL is the prefix up to, not including, "/datasets/".
			datasourceUrl = url.substring(0, ePos);

			/* Get dataset name after "/datasets/" */
			sPos = ePos + sign3.length();
			if (ePos < 0 || sPos == ePos) {
				Log.e("DataDownloadService", url
						+ " is not a correct iServer Data url of dataset");
				return;
			}
			// The dataset name is everything after "/datasets/", including any further path or
			// query text.
			datasetName = url.substring(sPos);
		}

		/**
		 * 
		 * @return 获得iserver服务名称
		 */
		public String getseviceName() {
			return serviceName;
		}

		/**
		 * 
		 * @return 获得数据源名称
		 */
		public String getDatasourceName() {
			return datasourceName;
		}

		/**
		 * 
		 * @return 获得数据集名称
		 */
		public String getDatasetName() {
			return datasetName;
		}

		/**
		 * 
		 * @return 获得数据源地址
		 */
		public String getDatasourceUrl() {
			return datasourceUrl;
		}
	}

	public void setServerName(String serverName) {
		if (serverName == null || serverName.isEmpty()) {
			return;
		}
		String temp = mUrl.substring(0, mUrl.lastIndexOf('/')+1);
		mUrl = temp + serverName;
	}

}
