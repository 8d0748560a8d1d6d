/*
 * Sends a feature query as a JSON POST on a background task and turns the JSON reply into a
 * FeatureSet. query builds the request from the parameters, the optional query geometry and the
 * mode name, then reports through mHandle messages. On success it sends Request_Success followed
 * by Rosponse_Success carrying the FeatureSet; failure sends Request_Faild carrying either the
 * server's error text or the exception. parseFeatureSet reads only the first recordset, builds
 * field descriptors when attributes are requested, and converts each feature's string values and
 * geometry.
 */
package com.torrerio.services;

import android.os.Message;
import android.util.Log;

import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoRegion3D;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;
import com.torrerio.imb.jsonlib.SiJsonArray;
import com.torrerio.imb.jsonlib.SiJsonObject;

import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 要素查询服务的主要类
 *
 */

public class QueryService extends ServiceBase {

	/**
	 * 构造要素查询服务对象
	 * @param url iserver的url
	 */
	public QueryService(String url){
		super(url);
	}
	
	/**
	 * 要素查询
	 * @param url iserver的url
	 * @param param 查询参数
	 * @param type 查询方式 {@link com.torrerio.services.QueryMode}
	 */
	public void query( final String url, final ServiceQueryParameter param, final QueryMode type ){
		
		if(  param == null || url == null || type == null){
			throw new NullPointerException(" One or more params are null.");
		}
		// The geometry is taken from param now, on the calling thread. The task serializes it and
		// disposes it.
		final Geometry queryGeometry = param.getQueryGeomety() == null? null : param.getQueryGeomety().clone();
		Runnable exec =  new Runnable(){
			public void run(){
				
				try {
					HttpClient client = new DefaultHttpClient();
			        //设置连接超时和 Socket 超时
			        client.getParams().setIntParameter("http.socket.timeout", 60 * 1000); 
			        client.getParams().setIntParameter("http.connection.timeout", 25*1000); 
					HttpPost post = new HttpPost();
					post.setURI(new URI(url + "/queryResults.json" +
							"?returnPostAction=true" +
							"&getMethodForm=true" +
							"&returnContent=true"));
					
					SiJsonObject json = new SiJsonObject(param.toJson());
					
					if( queryGeometry != null){
						json.put("geometry", queryGeometry.toJson());
						queryGeometry.dispose();
					}
					String queryMode = "";
					// A mode not matched here sends an empty queryMode.
					if( type == QueryMode.BoundsQuery ){
						queryMode = "BoundsQuery";
					}else if( type == QueryMode.DistanceQuery ){
						queryMode = "DistanceQuery";
					}else if( type == QueryMode.FindNearest ){
						queryMode = "FindNearest";
					}else if( type == QueryMode.SpatialQuery ){
						queryMode = "SpatialQuery";
					}else if( type == QueryMode.SqlQuery){
						queryMode = "SqlQuery";
					}
					json.put("queryMode", queryMode);
					
					StringEntity input = new StringEntity(json.toString(), "UTF-8");
					json.dispose();
			        
			        post.setEntity(input);
			       
			        HttpResponse response = client.execute(post);
					StatusLine status = response.getStatusLine();
					String content = EntityUtils.toString(response.getEntity(), "utf-8");
			        // Both 200 and 201 count as success, and any other status goes to the
			        // error-body branch.
			        if (status.getStatusCode() == 200 || status.getStatusCode() ==201) { 
			        	boolean attribute = false;
			        	boolean geometry = false;
			        	
			        	// Any other option leaves both flags false. The set then has no fields,
			        	// and its records carry no geometry.
			        	if( param.getQueryOption() == QueryOption.ATTRIBUTE){
			        		attribute = true;
			        		geometry = false;
			        	}else if( param.getQueryOption() == QueryOption.GEOMETRY){
			        		attribute = false;
			        		geometry = true;
			        	}
			        	
			        	if( param.getQueryOption() == QueryOption.ATTRIBUTEANDGEOMETRY){
			        		attribute = true;
			        		geometry = true;
			        	}
			        	
			        	FeatureSet fs = parseFeatureSet( content, attribute, geometry);
			        	
			        	// Request_Success is sent before Rosponse_Success, which carries the FeatureSet
			        	// and may carry null when nothing matched.
			        	mHandle.obtainMessage(Request_Success).sendToTarget();

			        	Message message;
			        	message = mHandle.obtainMessage(Rosponse_Success);
			        	message.obj = fs;
			        	mHandle.sendMessage(message); 
			        	
			        	// Each path releases the task after posting its message, including the
			        	// exception path, whose Request_Faild message carries the exception instead of
			        	// the error text.
			        	TaskExecutor.getInstance().release(this); 
			        	
				    } else {
				    	// The error body must hold error.errorMsg. A body that does not parse this
				    	// way throws and falls through to the catch branch.
				    	SiJsonObject jsonMe = new SiJsonObject(content);
				    	SiJsonObject errorObject = jsonMe.getJsonObject("error");
				    	String errorMsg = errorObject.getString("errorMsg");
				    	
				        Message message;
				    	message = mHandle.obtainMessage(Request_Faild);
				    	message.obj = errorMsg;
				    	mHandle.sendMessage(message); 
				    	jsonMe.dispose();
				    	TaskExecutor.getInstance().release(this); 	
				    }

				} catch (Exception e) {
					Message message;
			    	message = mHandle.obtainMessage(Request_Faild);
			    	message.obj = e;
			    	mHandle.sendMessage(message); 
			    	TaskExecutor.getInstance().release(this); 
				} 
			}
		};
		
		// The request runs on TaskExecutor, so results arrive only through mHandle.
		TaskExecutor.getInstance().execute(exec);
	}
	
	/**
	 * 指定服务的要素查询
	 * @param param 查询参数
	 * @param type 查询方式 {@link com.torrerio.services.QueryMode}
	 */
	public void query( final ServiceQueryParameter param, final QueryMode type){
		if(  param == null){
			throw new NullPointerException(" The param is null.");
		}
		
		// For a service S and map M this becomes mUrl + "/services/S/maps/M", to which the other
		// overload appends "/queryResults.json".
		String url = mUrl + "/services/"	+ param.getQueryServiceName() + "/maps/" + param.getQueryMapName();
		query(url, param, type);
	}
	
	/**
	 * 解析JSON生成FeatureSet
	 * @param content
	 * @return
	 */
	private FeatureSet parseFeatureSet( String content, boolean attribute , boolean geometry){
		SiJsonObject json = new SiJsonObject(content);
		// With a currentCount of 0, null is returned before recordsets is read.
		int count  = json.getInt("currentCount");
		if(count == 0){
			Log.i("QueryService","nothing to be queryed");
			json.dispose();
			json = null;
			return null;
		}
		SiJsonArray recordsets = json.getJsonArray("recordsets");
		// Only the first recordset is used. currentCount bounds the feature loop, so features must
		// hold at least that many entries.
		SiJsonObject recordset = recordsets.getJsonObject(0);
		SiJsonArray features = recordset.getJsonArray("features");
		
		String name = null;
		String type = null;
		String caption = null;
		SiJsonArray fields = null;
		SiJsonArray fieldTypes = null;
		SiJsonArray fieldCaptions = null;
		
		FieldInfos fieldInfos = new FieldInfos();
		if(attribute){
			fields = recordset.getJsonArray("fields");
			fieldTypes = recordset.getJsonArray("fieldTypes");
			fieldCaptions = recordset.getJsonArray("fieldCaptions");
			for( int i = 0 ; i < fields.getArraySize(); i ++){
				FieldInfo info = new FieldInfo();
				name = fields.getString(i);
				type = fieldTypes.getString(i);
				caption = fieldCaptions.getString(i);
				info.setName(name);
				// Each field type string from the response is mapped onto a FieldType through
				// FieldType.parse.
				info.setType((FieldType) FieldType.parse(FieldType.class, type));
				info.setCaption(caption);
				
				fieldInfos.add(info);
			}
		}
		
		FeatureSet fs = new FeatureSet(fieldInfos);
		
		FeatureSet.Record rd = null;
		for( int i = 0 ; i < count ; i ++){
			rd = new FeatureSet.Record();
			
			SiJsonObject feature = features.getJsonObject(i);
			
			SiJsonArray fieldNames = null;
			SiJsonArray fieldValues = null;
			if(attribute){
				fieldNames = feature.getJsonArray("fieldNames");
				fieldValues = feature.getJsonArray("fieldValues");
				
				String fn = null;
				String fv = null;
				
				for( int j = 0 ; j < fieldNames.getArraySize(); j ++){
					
					fn = fieldNames.getString(j);
					fv = fieldValues.getString(j);
					
					// An empty string stands for an empty value, and the FeatureSet getters map it
					// to 0, false or the current time. A type not listed here also stays "".
					Object value = ""; 
					if(!fv.equals("")){
						// The type is looked up by position j in the recordset's fieldTypes. This
						// relies on each feature listing its fieldNames in the same order as the
						// recordset's fields.
						type = fieldTypes.getString(j);
						if(type.equals("INT16")){
							value =  Short.valueOf(fv);
						}else if(type.equals("INT32")){
							value =  Integer.valueOf(fv);
						}else if(type.equals("INT64")){
							value =  java.lang.Long.valueOf(fv);
						}else if(type.equals("SINGLE")){
							value =  java.lang.Float.valueOf(fv);
						}else if(type.equals("DOUBLE")){
							value =  java.lang.Double.valueOf(fv);
						}else if(type.equals("DATETIME")){
							value = new Date(Date.parse(fv));
						}else if(type.equals("TEXT")){
							value =  fv;
						}else if(type.equals("BYTE")){
							value =   Byte.valueOf(fv);
						}else if(type.equals("BOOLEAN")){
							value =   Boolean.valueOf(fv);
						}else if(type.equals("WTEXT")){
							value =  fv;
						}else if(type.equals("CHAR")){
							value =   fv;
						}
						
					}
					
					// The key is found by name in the descriptors built above, so every feature
					// field name must appear in the recordset's fields.
					rd.put(fieldInfos.get(fn), value);
				}
				fieldNames.dispose();
				fieldValues.dispose();
			}

			
			if(geometry){
				Geometry geo = null;
				SiJsonObject geometryObject = feature.getJsonObject("geometry");
				type = geometryObject.getString("type"); 
				if(type.equals("POINT")){
					geo = new GeoPoint();
				}else if(type.equals("LINE")){
					geo = new GeoLine();
				}else if(type.equals("REGION")){
					geo = new GeoRegion();
				}else if(type.equals("TEXT")){
					geo = new GeoText();
				}
				
				// The 3D type names are tested after the 2D chain, and only an exact match on one
				// of them replaces geo.
				if( type.equals("POINT3D")){
					geo = new GeoPoint3D();
				}
				if( type.equals("LINE3D")){
					geo = new GeoLine3D();
				}
				if( type.equals("REGION3D")){
					geo = new GeoRegion3D();
				}
				
				// When parsing fails the geometry is disposed, not attached.
				if( geo.fromJson(geometryObject)){
					rd.setGeometry(geo);
				}else{
					geo.dispose();
				}
				
				geometryObject.dispose();
				geometryObject = null;
				
				
				
			}
			
			// A record equal to one already held is not added, which can happen only for records
			// without a geometry.
			fs.addRecord(rd);
			
			feature.dispose();

			feature = null;
			rd = null;
		}
		if (fieldCaptions != null) {
			fieldCaptions.dispose();
		}
		if (fields != null) {
			fields.dispose();
		}
		if (fieldTypes != null) {
			fieldTypes.dispose();
		}
		recordset.dispose();
		features.dispose();
		recordsets.dispose();
		json.dispose();
		
		recordset = null;
		features = null;
		recordsets = null;
		json = null;
		
		return fs;
	}
}
