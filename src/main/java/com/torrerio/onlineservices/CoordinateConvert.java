/*
 * Converts a set of 2D points from one coordinate system to another through a remote HTTP service
 * and reports the outcome asynchronously. convert checks the parameter object, writes the points
 * as a JSON array into a GET query string and hands the URL to startRequest. startRequest checks
 * connectivity and server reachability on a worker thread, sends the request and parses the JSON
 * reply. Results and errors come back as Messages to a Handler, which calls every registered
 * ConvertCallback on the thread that created this object. A callback must be registered with
 * setConvertCallback before the reply arrives to be told of it.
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
import com.torrerio.data.Point2Ds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 该类用于对一条点串进行在线坐标转换处理<br>
 * 注意：使用坐标处理功能需使用AndroidManifest.xml设置权限， <br>
 * 	 	<uses-permission android:name="android.permission.INTERNET" /> <br>
 *      <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /> <br>
 */
public class  CoordinateConvert {
	/**
	 * Registered listeners. setConvertCallback keeps duplicates out, and the Handler notifies each
	 * listener in insertion order.
	 */
	private List<ConvertCallback> callbacks;
	/**
	 * Used only to look up the connectivity service. With a null context, every request fails with
	 * the network error message.
	 */
	private Context context;
	public CoordinateConvert(Context context){
		callbacks = new ArrayList<ConvertCallback>();
		this.context = context;
	}
	
	//回调函数
	public interface ConvertCallback {
		public void convertSuccesss(Point2Ds resultPoint);
		public void convertFailed(String errorString);
	}
	
	/** 
	 * 对给定的点，从原坐标系转换到目标坐标系，该方法除了预先设置原坐标系类型、目标坐标系类型和需要转换的原始点，还需要申请Key才能正常使用。<br>  
	 * @param parameter <br>
	 * 该参数是需要转换的点集和Key信息等参数集合
	 */
	public void convert(CoordinateConvertParameter parameter) {
		// Each missing parameter throws IllegalStateException on the calling thread, so no request
		// starts. The key is checked only after the points have been copied.
		String key = parameter.getKey();
		//从对象中取出参数
		if(parameter.getSrcCoordinateType()==null){
			String exModule = InternalResource.loadString("坐标转换中，未设置原坐标类型(SrcCoordinate doesn't set)", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		// getValue supplies the integer code sent as the from parameter; the to parameter below is
		// built the same way.
		int from = parameter.getSrcCoordinateType().getValue();
		if(parameter.getDestCoordinateType()==null){
			String exModule = InternalResource.loadString("坐标转换中，未设置目标类型(DesCoordinate doesn't set)", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		int to = parameter.getDestCoordinateType().getValue();
		if(parameter.getPoint2Ds()==null){
			String exModule = InternalResource.loadString("坐标转换中，未设置坐标点集合", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		// A point set with zero entries still passes these checks and is sent as an empty JSON
		// array.
		int locationSize = parameter.getPoint2Ds().getCount();
		Point2D points[] = new Point2D[locationSize];
		for(int i=0; i<locationSize; i++){
			points[i] = parameter.getPoint2Ds().getItem(i);
		}
		//检查Key是否为空
		if(TextUtils.isEmpty(key))
		{
			String exModule = InternalResource.loadString("Key", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		//拼接发送的查询语句
		StringBuilder builder = new StringBuilder();
		// i counts the points already written, so a comma goes between entries but not after the
		// last: three points give two commas. Points (x1,y1) and (x2,y2) yield
		// {"x":x1,"y":y1},{"x":x2,"y":y2}.
		int i = 0;
		for (Point2D loca : points) {
			builder.append("{" + "\"x\":" +loca.getX() + "," + "\"" + "y" + "\"" + ":" +loca.getY() +"}");
			i ++;
			if (i < locationSize)
				builder.append(",");
		}
		String point2dsValue = builder.toString();
		// Only the points JSON is URL-encoded, using the one-argument URLEncoder.encode, which
		// uses the platform default charset. from, to and key are appended as they are.
		String submitString = "?points=" + URLEncoder.encode("[" + point2dsValue + "]") + "&from=" + from +"&to=" + to + "&key=" + key;
		String url = "http://www.supermapol.com/iserver/services/coordconvert/rest/coordinate/convert.json"+submitString;
		// Returns at once; the result arrives later through the callbacks.
		startRequest(url);  //发起联网请求
	}

	/**
	 * 判断是否有网络连接 
	 * @return boolean
	 */
	private boolean isNetworkAvailable() {
		//如果没有传入context，就不进行网络检测  
		if (context == null) {
			// Without a context no check is possible, so the request is treated as offline.
			return false;
		} else {
			//获得手机所有连接管理对象（包括对wi-fi,net等连接的管理）  
			NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active. A network counts only
			// if it is both available and connected.
			if (null != networkInfo) {
				//如果当前没有连接网络  
				 if (!networkInfo.isAvailable() || !networkInfo.isConnected()) {
			            return false;
				 }else
					 return true;
			}else
				return false; 
		}
	}
	
	/**
	 * 判断服务是否可用
	 * @return
	 */
	private boolean isServerReachable()
	{
		// Runs one ping to the service host as a separate process and waits for it to finish; exit
		// status 0 means reachable. A non-zero status, an I/O failure or an interruption gives
		// false. This blocks, so it is called only on startRequest's worker thread.
		Runtime r = Runtime.getRuntime();
		try{
			Process p = r.exec("ping -c 1 www.supermapol.com");
			int status = p.waitFor();
			Log.i("Process","waits number:" + status);
			if (status ==0) {
				return true;
			}
		}catch (IOException e) {
			e.printStackTrace();
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		return false;
	}
		
	private void startRequest(final String url){
		// Each request gets its own new thread, so replies to several convert calls may arrive in
		// any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If either pre-check fails, MSG_FAILED is posted with a fixed message and the
				// HTTP request is skipped.
				if(isNetworkAvailable())
				{
					if (isServerReachable()) {
						
					}else
					{
						String info = "无法连接到SuperMap许可服务器";
						postMessage(info, MSG_FAILED);
						Log.e("NetworkOnline", info);
						return;
					}
				}else
				{
					String info = "网络异常";
					postMessage(info, MSG_FAILED);
					Log.e("NetworkConnection", info);
					return;
				}
				// 联网的具体操作 
				// 创建参数  
				BasicHttpParams params = new BasicHttpParams();  
				  
				// 创建一个 SchemeRegistory，用于注册一个 http 协议，描叙 http 协议，  
				// 调用 SocketFactory 来设置客户端到服务器端的数据连接的建立和关闭以及管理方式  
				SchemeRegistry sregistry = new SchemeRegistry();  
				// Only plain http on port 80 is registered, which matches the http URL built in
				// convert.
				sregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
				// 创建单个连接管理器  
				SingleClientConnManager cm = new SingleClientConnManager(params, sregistry);  
				// 创建一个网络客户端 DefaultHttpClient，设置参数， 并调用 HttpGet 协议发送请求  
				HttpClient client = new DefaultHttpClient(cm, params);  
				// 设置连接超时和 Socket 超时  
				client.getParams().setParameter("http.socket.timeout", 5000);
				// The socket read and connection timeouts are both 5000 ms. Exceeding either
				// raises an IOException, which is handled below.
				client.getParams().setParameter("http.connection.timeout", 5000);  
				try {
					// 创建 HttpGet
					HttpGet request = new HttpGet(url);
					request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
					
					HttpResponse response = client.execute(request);
					//对内容进行编码
					HttpEntity httpEntity = response.getEntity();
					InputStream instream = httpEntity.getContent();
					// The body is read before the status is checked, so an error reply's body can
					// be passed to NetworkErrorInfo.
					String result = readStream(instream);
					int resultCode = response.getStatusLine().getStatusCode();
					if(resultCode==200)
					{
						// A 200 reply whose body is not a JSON array of objects with x and y makes
						// parseResult return null, and it is reported as a failure.
						Point2Ds points = parseResult(result);
						if (points == null) {
							postMessage("无法解析服务器返回的结果", MSG_FAILED);
							return;
						}

						// The success message carries a Point2Ds, which is what the Handler casts
						// to for MSG_SUCCESS.
						Message message = new Message();
						message.what = MSG_SUCCESS;
						message.obj = points;
						handler.sendMessage(message);
					}else
					{
						String errorInfo = NetworkErrorInfo.getErrorInfo(result, resultCode);
						postMessage(errorInfo, MSG_FAILED);
					}
				} catch (MalformedURLException e) {
					// Every caught exception type ends the same way: a MSG_FAILED message whose
					// text is the exception's toString.
					e.printStackTrace();
					postMessage(e.toString(), MSG_FAILED);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					postMessage(e.toString(), MSG_FAILED);
				} catch (IOException e) {
					e.printStackTrace();
					postMessage(e.toString(), MSG_FAILED);
				}catch (JSONException e) {
					e.printStackTrace();
					postMessage(e.toString(), MSG_FAILED);
				}
			}
		}).start();
	}
	
	//读取返回的String
    private String readStream(InputStream inStream) {
		// Reads in 1024-byte chunks until end of stream. An IOException stops reading and returns
		// whatever was collected so far. The bytes are decoded with the platform default charset.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];	
		try {
			int len = 0;	
			while((len = inStream.read(buffer))!=-1){		
				outputStream.write(buffer, 0, len);	
			}	
		} catch (IOException e) {
			e.printStackTrace();	
		}		
		return new String(outputStream.toByteArray());	
	}	
	
	//解析失败时返回null
	private Point2Ds parseResult(String result) {
		try {
			// Expects a top-level JSON array. A missing or non-numeric x or y in any element
			// throws JSONException, and the whole result becomes null.
			JSONArray jsonArray = new JSONArray(result);
			Point2Ds points = new Point2Ds();
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject json = jsonArray.getJSONObject(i);
				Point2D point = new Point2D();
				point.setX(json.getDouble("x"));
				point.setY(json.getDouble("y"));
				points.add(point);
			}
			return points;
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	//设置处理消息类型
	private final int MSG_FAILED = 0;
	private final int MSG_SUCCESS = 1;
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so callbacks
	 * run on that thread. Worker threads post Messages here instead of calling callbacks
	 * themselves.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_FAILED:
					for(ConvertCallback callback : callbacks)
					{
						// For MSG_FAILED, obj is a String set by postMessage.
						String message = (String)msg.obj;
						callback.convertFailed(message);
					}
				break;
				
				case MSG_SUCCESS:					
					for(ConvertCallback callback : callbacks)
					{
						Point2Ds point2Ds = (Point2Ds)msg.obj;
						callback.convertSuccesss(point2Ds);
					}
				break;
			}
		}
	};
	
	/**
	 * Wraps a text in a Message of the given kind and queues it for the Handler; it is used only
	 * for failures.
	 */
	private void postMessage(String info, int what) {
		Message message = new Message();
		message.what = what;
		message.obj = info;
		handler.sendMessage(message);		
	}

	/**
	 * 设置回调函数
	 * @param callback
	 * @return
	 */
	public boolean setConvertCallback(ConvertCallback callback) {
		// contains compares with equals, so a callback already present returns false and is not
		// added twice.
		if(callbacks.contains(callback))
		{
			return false;
		}
		else
		{
			callbacks.add(callback);
			return true;
		}
	}
}
