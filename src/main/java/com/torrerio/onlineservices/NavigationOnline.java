/*
 * Requests a route between a start point and an end point, optionally through pass points, from a
 * remote path analysis service, and reports the parsed result through NavigationOnlineCallbacks.
 * routeAnalyst checks the parameters and key, maps the route type to the service's keyword, writes
 * pathAnalystParameters as JSON into a GET URL and calls startRequest. The HTTP call and parsing
 * run on a new thread. The outcome returns as a Message to a Handler that calls each registered
 * callback on the thread that created this object. setKey must be given a non-empty key first.
 */
package com.torrerio.onlineservices;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torrerio.data.InternalResource;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 路径规划服务类<br>
 * 注意：使用路径规划功能需使用AndroidManifest.xml设置权限， <br>
 *      <uses-permission android:name="android.permission.INTERNET" /> <br>
 */

public class NavigationOnline {
	private String key = "";
	private String routeUrl = "http://www.supermapol.com/iserver/services/navigation/rest/navigationanalyst/China/pathanalystresults.json";
	private NavigationOnlineCallback callback = null;
	/**
	 * Kept in a field, so a route type matching none of the three cases in routeAnalyst reuses the
	 * value from the previous call, or stays empty on the first call.
	 */
	private String routeTypeParam = "";
	
	public NavigationOnline(){
	
	}
		
	protected String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * 路径规划方法：用关键字和起始点信息请求在线路径规划服务
	 * @param parameter 参数类{@link NavigationOnlineParameter}
	 */
	public void routeAnalyst(NavigationOnlineParameter parameter) {
		//参数检查
		if(parameter.getStartPoint() == null)
		{
			String exModule = InternalResource.loadString("startPoint", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		if(parameter.getEndPoint() == null)
		{
			String exModule = InternalResource.loadString("endPoint", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		if(TextUtils.isEmpty(getKey()))
		{
			String exModule = InternalResource.loadString("key", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		//根据枚举值设置服务要求的参数
		if(parameter.getRouteType().equals(RouteType.MIN_LENGTH))
			routeTypeParam = "MINLENGTH";
		else if(parameter.getRouteType().equals(RouteType.NO_HIGHWAY)) 
			routeTypeParam = "NOHIGHWAY";
		else if(parameter.getRouteType().equals(RouteType.RE_COMMEND))
			routeTypeParam = "RECOMMEND";
		// A null pass point set gives the short form. A non-null but empty set still takes the
		// second branch and sends passPoints:[].
		if(parameter.getPassPoints() == null){
			//无中点的请求
			String url = "?pathAnalystParameters="+ URLEncoder.encode("[{startPoint:{\"x\":"+parameter.getStartPoint().getX()+","+ "\"y\"" + ":" + parameter.getStartPoint().getY()+"},endPoint:{\"x\":"+parameter.getEndPoint().getX()+","+"\"y\""+":"+parameter.getEndPoint().getY()+
					"},routeType:"+routeTypeParam+",to:"+parameter.getCoordinateType().getValue()+""+"}]")+"&key=" + getKey();
			// The whole JSON array is URL-encoded with the platform default charset, and the key
			// is appended raw. The names startPoint, endPoint, routeType and to go unquoted, while
			// x and y are quoted.
			startRequest(routeUrl+url);  //发起联网请求
		}else{
			//有中点的请求
			String temp = "";
			Point2Ds passPoints = parameter.getPassPoints();
			// A comma goes before every entry after the first, so points (a,b) and (c,d) give
			// {"x":a,"y":b},{"x":c,"y":d}.
			for (int i = 0; i < passPoints.getCount(); i++) {
				Point2D passPoint = passPoints.getItem(i);
				if (i > 0)
					temp += ",";
				temp += "{\"x\":"+passPoint.getX()+","+"\"y\""+":"+passPoint.getY()+"}" ;
			}
			String url = "?pathAnalystParameters="+ URLEncoder.encode("[{startPoint:{\"x\":"+parameter.getStartPoint().getX()+","+ "\"y\"" + ":" + parameter.getStartPoint().getY()+"},endPoint:{\"x\":"+parameter.getEndPoint().getX()
					+","+"\"y\""+":"+parameter.getEndPoint().getY()+"},passPoints:["+temp+"]"+",routeType:"+routeTypeParam+",to:"+parameter.getCoordinateType().getValue()+"}]")+"&key=" + getKey();
			startRequest(routeUrl+url);  //发起联网请求
		}
	}
	
	/**
	 * 设置回调函数
	 * @param callback
	 * @return
	 */
	public boolean setNavigationOnlineCallback(NavigationOnlineCallback callback) {
		// The callback is stored in the field and also added to the list. A duplicate in the list
		// is detected with equals, and the method returns false.
		this.callback = callback;
		if(callbacks.contains(callback))
			return false;
		else{ 
			callbacks.add(callback);
			return true;
		}
	}

	//回调函数
	public interface NavigationOnlineCallback {
		public void calculateSuccess(NavigationOnlineData  data);
		public void calculateFailed(String error);
	}
	/**
	 * Both MSG_FAILED and MSG_ERROR lead to calculateFailed.
	 */
	private List<NavigationOnlineCallback> callbacks = new ArrayList<NavigationOnlineCallback>();
	private final int MSG_FAILED = 0;
	private final int MSG_SUCCESS = 1;
	private final int MSG_ERROR = 2;
	/**
	 * Created with the constructing thread's Looper, so each callback in callbacks runs on that
	 * thread, in insertion order.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				for(NavigationOnlineCallback callback : callbacks)
				{
					NavigationOnlineData data = (NavigationOnlineData) msg.obj;
					callback.calculateSuccess(data);
				}					
				break;		
			case MSG_FAILED:
				for(NavigationOnlineCallback callback : callbacks)
				{
					String data = (String)msg.obj;
					callback.calculateFailed(data);
				}					
				break;		
			case MSG_ERROR:
				for(NavigationOnlineCallback callback : callbacks)
				{
					String data = (String)msg.obj;
					callback.calculateFailed(data);
				}					
				break;		
			default:
				break;
			}
		}
		
	};
	//开启新线程向路径规划服务发送请求
	private void startRequest(final String url){
		new Thread(new Runnable() {
			@Override
			public void run() {	
				// Each request runs on its own thread. Any exception, including one thrown while
				// parsing a 200 body, is reported as MSG_FAILED with its message, or with its
				// toString if the message is null.
				HttpClient client = new DefaultHttpClient();
				try {	
					HttpGet request = new HttpGet(url);
					HttpResponse httpResponse = client.execute(request);
					// The body is decoded as UTF-8 and read before the status check, so an error
					// body can reach NetworkErrorInfo.
					String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					int resultCode = httpResponse.getStatusLine().getStatusCode();
					if(resultCode == 200)
					{
						//请求成功，解析数据
						NavigationOnlineData data = NavigationParseUtils.analyticalNavigationData(result);
						Message msg = Message.obtain();
						msg.what = MSG_SUCCESS;
						msg.obj = data;
						handler.sendMessage(msg);
					}
					else
					{
						//请求失败，返回信息
						String errorInfo = NetworkErrorInfo.getErrorInfo(result, resultCode);
						postMessage(errorInfo, MSG_FAILED);
					}
				} catch (Exception e) {
					//请求错误，返回错误报告
					String error = e.getMessage() != null ? e.getMessage() : e.toString();
					postMessage(error, MSG_FAILED);
				}
			}
		}).start();
	}
	/**
	 * Carries only failure text, so the Handler's String cast holds.
	 */
	private void postMessage(String info,int what){
		Message msg = new Message();
		msg.what = what;
		msg.obj = info;
		handler.sendMessage(msg);
	}
}
