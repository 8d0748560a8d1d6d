/*
 * Sends forward geocoding requests (a landmark and city) and reverse geocoding requests (a point)
 * to a remote HTTP service, and reports the parsed results through registered GeocodingCallbacks.
 * Both public methods check their input, build a GET URL with the key given to setKey, record the
 * request kind in the static requestType and call networkRequest. networkRequest does the HTTP
 * call and the parsing on a new thread. Outcomes come back as Messages to a Handler that calls
 * each callback on the thread that created this object. setKey must be given a non-empty key
 * first, or both requests throw.
 */
package com.torrerio.onlineservices;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrerio.data.InternalResource;
import com.torrerio.data.Point2D;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 地址匹配服务类<br>
 */
public class Geocoding 
{
	/**
	 * Static, so it is shared by every Geocoding instance. 1 marks a forward request and 2 a
	 * reverse one; it is written just before networkRequest reads it.
	 */
	private static int requestType = 0;
	/**
	 * Stays empty until setKey is called. Both request methods throw IllegalStateException while
	 * it is empty or null.
	 */
	private String key = "";
	
	public Geocoding()
	{
		
	}
	
	protected String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public void geocoding(GeocodingParameter parameter){
		// An empty landmark or city is only logged, not rejected, and the request still goes out.
		// String.valueOf below sends a null value as the text null.
		if(TextUtils.isEmpty(parameter.getLandmark()))
		{
			String exModule = InternalResource.loadString("Address", "Handle_ObjectHasBeenDisposed", "data_resources");
			Log.e("Address", exModule);
		}
		if(TextUtils.isEmpty(parameter.getCity()))
		{
			String exModule = InternalResource.loadString("City", "Handle_ObjectHasBeenDisposed", "data_resources");
			Log.e("City", exModule);
		}
		if(TextUtils.isEmpty(getKey()))
		{
			String exModule = InternalResource.loadString("Key", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		// Landmark and city are URL-encoded with the platform default charset. maxResult, the
		// coordinate type code and the key are appended unencoded.
		String url = addressAnalystURL + "?address=" + URLEncoder.encode(String.valueOf(parameter.getLandmark()))+"&city=" + URLEncoder.encode(String.valueOf(parameter.getCity())) + "&maxResult=" + parameter.getMaxResult() + "&to=" + parameter.getCoordinateType().getValue()+"&key=" + getKey();
		Geocoding.requestType =1;//正地址匹配
		networkRequest(url);
	}
	
	public void reverseGeocoding(Point2D location){
		if(location == null)
		{
			String exModule = InternalResource.loadString("location", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		if(TextUtils.isEmpty(getKey()))
		{
			String exModule = InternalResource.loadString("Key", "Handle_ObjectHasBeenDisposed", "data_resources");
			throw new IllegalStateException(exModule);
		}
		
		// The point is sent as a URL-encoded JSON object {"x":X,"y":Y}, and no coordinate type is
		// included.
		String url = "http://www.supermapol.com/iserver/services/location-china/rest/locationanalyst/China/geodecoding.json?location="+URLEncoder.encode("{"+"\"x\":"+location.getX()+","+"\""+"y"+"\""+":"+location.getY()+"}" )+"&key="+getKey();
		Geocoding.requestType =2;//反地址匹配
		networkRequest(url);
	}

	//回调函数
		public interface GeocodingCallback {
			public void geocodeSuccess(List<GeocodingData> geocodingdataList);
			public void reverseGeocodeSuccess(GeocodingData reverseGeocodingData);	
			public void geocodeFailed(String errorString);
		}
		
		
		
			/**
			 * Listeners are notified in insertion order; setGeocodingCallback rejects any that
			 * equals one already present.
			 */
			private List<GeocodingCallback> callbacks = new ArrayList<GeocodingCallback>();
			private final int MSG_GEOCODE_SUCCESS = 0;
			private final int MSG_REVERSE_SUCCESS = 1;
			private final int MSG_ERROR = 2;
			private final int MSG_GEOCODE_ERROR = 3;
			
			
			
			/**
			 * 设置回调函数
			 * 
			 * @param callback
			 * @return
			 */
			public boolean setGeocodingCallback(GeocodingCallback callback) {
				if (callbacks.contains(callback))
					return false;
				else {
					callbacks.add(callback);
					return true;
				}				
			}


			private static final String addressAnalystURL = "http://www.supermapol.com/iserver/services/location-china/rest/locationanalyst/China/geocoding.json";

			protected void networkRequest(final String url) {
				// 请求类型在发起请求时取出，之后的请求不会改变本次结果的解析方式
				final int type = requestType;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A new client is created for each request. Any exception, including one
						// from ParseUtils, lands in the catch below and is posted as MSG_ERROR.
						HttpClient httpClient = new DefaultHttpClient();
						try {				
							HttpGet httpGet = new HttpGet(url);
							HttpResponse httpResponse = httpClient.execute(httpGet);
							
							String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
							int resultCode = httpResponse.getStatusLine()
									.getStatusCode();
							// On status 200 the parser is chosen by type. 1 yields a list for
							// geocodeSuccess and 2 a single item for reverseGeocodeSuccess; any
							// other value posts nothing.
							if (resultCode == 200) {
								if(type == 1)
								{
									List<GeocodingData> geocodingdataList = ParseUtils.AnalyticForwardGeocoding(result);
									Message msg=Message.obtain();
									msg.obj = geocodingdataList;
									msg.what=MSG_GEOCODE_SUCCESS;									
									handler.sendMessage(msg);
								}
								else if(type == 2)
								{
									GeocodingData reverseGeocodingData = ParseUtils.AnalyticalReverseGeocoding(result);
									Message msg=Message.obtain();
									msg.obj = reverseGeocodingData;
									msg.what=MSG_REVERSE_SUCCESS;									
									handler.sendMessage(msg);
								}
								
							}
							else{
									// A non-200 reply passes its body and status code to
									// NetworkErrorInfo to build the failure text.
									String errorInfo = NetworkErrorInfo.getErrorInfo(result, resultCode);
									postMessage(errorInfo, MSG_ERROR);
									}
							}catch (Exception e) {					
								// getMessage can be null, so toString is the fallback and the
								// callback always gets text.
								String error = e.getMessage() != null ? e.getMessage() : e.toString();
								postMessage(error, MSG_ERROR);
							}			
					}
				}).start();
			}		

	    /**
	     * Bound to the Looper of the constructing thread, so callbacks run there. MSG_ERROR and
	     * MSG_GEOCODE_ERROR both end in geocodeFailed.
	     */
	    private Handler handler=new Handler(){			
			@Override
    		public void handleMessage(Message msg) {
    				switch(msg.what){
    				case MSG_GEOCODE_SUCCESS:
    					
    				      for(GeocodingCallback callback : callbacks)
			                  {
								List<GeocodingData> geocodingDataList = (List<GeocodingData>) msg.obj;
			                	  callback.geocodeSuccess(geocodingDataList);
			                  }
    					
    				      break;
    				case MSG_REVERSE_SUCCESS:
    					
    				      for(GeocodingCallback callback : callbacks)
    				          {
    							GeocodingData reverseGeocodingData = (GeocodingData) msg.obj;
    				        	  callback.reverseGeocodeSuccess(reverseGeocodingData);
    				          }
    					
    				      break;
    				case MSG_ERROR:
    					
    				      for(GeocodingCallback callback : callbacks)
                          {
    				    	  
                        	  callback.geocodeFailed((String) msg.obj);
                          }
    				      break;
    					
    				case MSG_GEOCODE_ERROR:
    					for(GeocodingCallback callback : callbacks)
	                        {
	                      	  callback.geocodeFailed((String) msg.obj); 
	                        }
						break;
    				}    				
    		}
    		};
    			
    			/**
    			 * Used only for error text, so obj is a String when the Handler casts it.
    			 */
    			private void postMessage(String info, int what) {
    				Message message = Message.obtain();
    				message.what= what;
    				message.obj = info;
    				handler.sendMessage(message);
    		}		
}
