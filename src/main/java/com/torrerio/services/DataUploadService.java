/*
 * Sends feature and dataset edits to a REST data service as JSON in HTTP POST requests, with the
 * intended verb (DELETE or PUT) passed in the _method query parameter. Most public operations come
 * in two overloads: one builds the dataset or datasource URL from mUrl and the service, datasource
 * and dataset names, then calls the URL-taking form, which queues a single request as a Runnable
 * on TaskExecutor. The commit path goes commitDataset, then commitDatasetToServer, commitEnable,
 * commitToWebDataset and commitToWebDatasetTable. It brings the server in line with a local
 * DatasetVector and its companion "<name>_Table" dataset, where SmInnerFeatureID 0 marks rows to
 * add or update and -1 marks rows to delete. The state shared across calls is mHandle, mUrl and
 * the isDataServiceRunning flag that guards commits.
 */
package com.torrerio.services;

import android.os.Message;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.Geometry;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends feature and dataset edits to the service over HTTP. Each public call runs on
 * TaskExecutor and reports through mHandle: Request_Success means success, Request_Faild means
 * failure with an error text or exception in obj, and DataService_Finished is the commit result
 * or the busy notice.
 */
public class DataUploadService extends ServiceBase {

	/**
	 * Hands the root URL to ServiceBase; every name-based overload below builds its request URL
	 * from mUrl.
	 */
	public DataUploadService(String baseUrl) {
		super(baseUrl);
	}

	// 要素上传，上传的URL为URL/services/workspaceName/data/datasources/datasourceName/datasets/datasetName
	public void addFeature(final String baseUrl,final Feature feature){
		// The null check runs on the caller's thread, so a bad argument throws at once and no task
		// is queued.
		if(baseUrl == null || feature == null)
			throw new NullPointerException(" One or more params are null.");
		
		// Runs on a TaskExecutor thread. Each exit path (failure status, success, exception) calls
		// release(this) so the executor gets the task back.
		Runnable run = new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					// Allows 60 seconds to read the response and 5 seconds to connect; a timeout
					// surfaces as an exception and becomes Request_Faild.
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					HttpPost post = new HttpPost();
					// A POST to "<dataset>/features.json" creates features on the server.
					post.setURI(new URI(baseUrl + "/features.json"));
					
					// The body is a JSON array holding the one feature, for example [{...}]. If
					// feature.toJson() is not valid JSON object text, the JSONException lands in
					// the catch block as Request_Faild.
					JSONObject feaObj = new JSONObject(feature.toJson());
					JSONArray array = new JSONArray();
					array.put(feaObj);
					StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					// The body is read before the status is checked so that an error body is still
					// available for parsing.
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					// Status 200 and 201 both count as success. Any other code expects a body of
					// the form {"error":{"errorMsg":...}}; if the body lacks that, the
					// JSONException leads to the catch, and obj then holds the exception rather
					// than the text.
					if (statusCode != 200 && statusCode != 201) {
						JSONObject object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");

						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						// The release must come before this early return, because the return skips
						// the release on the success path.
						TaskExecutor.getInstance().release(this);
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}

	public void addFeature(String serverName, String datasourceName, String datasetName,
			final Feature feature) {
		if(serverName == null || datasourceName == null || datasetName == null)
			throw new NullPointerException(" One or more params are null.");
		String baseUrl = mUrl
				+ "/services/" + serverName
				+ "/data/datasources/" + datasourceName
				+ "/datasets/" + datasetName;
		
		addFeature(baseUrl,feature);
	}

    /**
     * 删除当前数据集中 ids 所标记的对象
     * @param url : 上传的url，其格式为：http://localhost:8090/iserver/services/{workspaceName}/data/datasources/{datasourceName}/datasets/{datasetName}
     * @param ids : 入参，待删除对象的 ids 数组。
     */
	public void deleteFeature(final String url,final int[] ids){
		// No argument check is made here. A null ids array throws inside run(), and the catch
		// block reports it as Request_Faild.
		Runnable run = new Runnable() {
			public void run() {
				try {	
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					HttpPost post = new HttpPost();
					// Deletes by ID through a tunnelled DELETE. The body is the bare ID array, so
					// ids {3, 7} is sent as "[3,7]" and an empty array as "[]".
					post.setURI(new URI(url + "/features.json?_method=DELETE"));
					
					JSONArray array = new JSONArray();
					for (int i = 0; i < ids.length; i++) {
						array.put(ids[i]);
					}
					StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						JSONObject object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						TaskExecutor.getInstance().release(this);
						
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}
	
	/**
	 * Builds the same dataset URL as the addFeature overload and passes the ids through unchanged.
	 */
	public void deleteFeature(String serverName,String datasourceName,String datasetName,int[] ids){
		if(serverName == null || datasourceName == null || datasetName == null)
			throw new NullPointerException(" One or more params are null.");
		String baseUrl = mUrl
		+ "/services/" + serverName
		+ "/data/datasources/" + datasourceName
		+ "/datasets/" + datasetName;
		deleteFeature(baseUrl,ids);
		
	}
    /**
     * 删除url所指的要素
     * @param url : 要素的url，其格式为：http://localhost:8090/iserver/services/{workspaceName}/data/datasources/{datasourceName}/datasets/{datasetName}/features/{featureId}
     */
	public void deleteFeature(final String url){
		// Deletes one feature by its own URL, with no body. Example:
		// ".../datasets/roads/features/12" becomes
		// ".../datasets/roads/features/12.json?_method=DELETE".
		Runnable run = new Runnable() {
			public void run() {
				try {	
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					HttpPost post = new HttpPost();
					post.setURI(new URI(url+".json?_method=DELETE"));
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						JSONObject object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						TaskExecutor.getInstance().release(this);
						
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}
	
	// 修改ID为id的要素，服务端的要素ID和GeoJson中的一样
    /**
     * @param url : 上传的url，其格式为：http://localhost:8090/iserver/services/{workspaceName}/data/datasources/{datasourceName}/datasets/{datasetName}
     * @param id : 入参，待修改对象的 ID。
     * @param feature : 入参，待修改的对象
     */
	public void modifyFeature(final String url,final int id,final Feature feature){
		// Sends a single-element array through a tunnelled PUT to the dataset's features; the
		// server picks the target by the "ID" written into the feature JSON.
		Runnable run = new Runnable() {
			public void run() {
				try {	
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					HttpPost post = new HttpPost();
					post.setURI(new URI(url + "/features.json?_method=PUT"));
					
					JSONObject feaObj = new JSONObject(feature.toJson());
					// put replaces any "ID" that toJson() already produced, so the id argument
					// always decides the target.
					feaObj.put("ID", id);
					
					// The same id is copied into the geometry as "id" only when the feature JSON
					// carries a geometry; features without one are sent with "ID" alone.
					if(feaObj.has("geometry")){
						JSONObject geometry = feaObj.getJSONObject("geometry");
						geometry.put("id", id);
					}
					
					
					JSONArray array = new JSONArray();
					array.put(feaObj);
					
					StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
					post.setEntity(entity);
					
					
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						JSONObject object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						TaskExecutor.getInstance().release(this);
						
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}

	/**
	 * Name-based form of modifyFeature; it builds the dataset URL from mUrl in the same way as the
	 * other overloads.
	 */
	public void modifyFeature(String serverName,String datasourceName,String datasetName,final int id,final Feature feature)
	{
		if(serverName == null || datasourceName == null || datasetName == null)
			throw new NullPointerException(" One or more params are null.");
		String baseUrl = mUrl
		+ "/services/" + serverName
		+ "/data/datasources/" + datasourceName
		+ "/datasets/" + datasetName;
		modifyFeature(baseUrl,id,feature);
	}
	// 上传Recordset到指定的数据集
	public void addRecordset(final String url, final Recordset recordset){
		Runnable run = new Runnable() {
			public void run() {
				try {
					// A single Message is shared by every row. addFeatureOnService fills in its
					// what and obj only when that row fails, and that Message is then sent as the
					// result.
					Message message = new Message();
					JSONObject object = null;
					// Rewinds to the first record and sends one POST per record, so N records make
					// N requests. Sending stops at the first failure, and rows already sent are
					// not undone.
					recordset.moveFirst();
					while (!recordset.isEOF()) {
						Geometry geo = recordset.getGeometry();
						FieldInfos fieldInfos = recordset.getFieldInfos();
						int fieldCount = fieldInfos.getCount();
						String[] values = new String[fieldCount];
						String[] names = new String[fieldCount];
						// DATETIME fields are sent as text in the form yyyy/MM/dd HH:mm:ss. Every
						// other non-null value goes through toString(), and null values become "".
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						for (int i = 0; i < fieldCount; i++) {
							FieldInfo fieldInfo = fieldInfos.get(i);
							names[i] = fieldInfo.getName();
							Object value = recordset.getFieldValue(i);
							if (null != value) {
								values[i] = value.toString();
								if (fieldInfo.getType() == FieldType.DATETIME) {
									values[i] = sdf.format(value);
								}
							} else {
								values[i] = "";
							}
						}
						Feature feature = new Feature(names, values, geo);
						object = addFeatureOnService(url, feature, message);
						// A null result means the server refused the row or an argument was null;
						// message already holds Request_Faild and the reason.
						if (object == null) {
							mHandle.sendMessage(message);
							TaskExecutor.getInstance().release(this);
							return;
						}
						// The field infos and geometry are disposed after each row because every
						// iteration fetches new ones.
						recordset.moveNext();
						fieldInfos.dispose();
						if (geo != null)
							geo.dispose();
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}

			}
		};
		TaskExecutor.getInstance().execute(run);
	}
	// 上传Recordset到指定的数据集
	public boolean addRecordset(String serverName, String datasourceName, String dataSetName,
			final Recordset recordset) {
		
		// A null name throws on the caller's thread before any URL is built.
		if(serverName == null || datasourceName == null || dataSetName == null)
			throw new NullPointerException(" One or more params are null.");
		
		String baseUrl = mUrl + "/services/"
				+ serverName + "/data/datasources/" + datasourceName
				+ "/datasets/" + dataSetName;
		addRecordset(baseUrl, recordset);
		// Returns true as soon as the task is queued; the real outcome arrives later on mHandle.
		return true;
	}
	public void addDataset(final String datasourceUrl, final String dataSetName, final DatasetType datasetType){
		// Creates an empty dataset in the datasource. The connect timeout here is 25 seconds,
		// longer than the 5 seconds used for feature calls.
		Runnable run = new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
					HttpPost post = new HttpPost();
					post.setURI(new URI(datasourceUrl + "/datasets.json"));
					
					JSONObject object = new JSONObject();
					// The body is {"datasetType": <datasetType.toString()>, "datasetName":
					// <name>}, posted to "<datasource>/datasets.json".
					object.put("datasetType",datasetType.toString());
					object.put("datasetName",dataSetName);
					
					StringEntity entity = new StringEntity(object.toString(), HTTP.UTF_8);
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						TaskExecutor.getInstance().release(this);
						
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}
	
	public void addDataset(String serverName, String datasourceName, String dataSetName, DatasetType datasetType){
		if(serverName == null || datasourceName == null || dataSetName == null)
			throw new NullPointerException(" One or more params are null.");
		
		// This URL stops at the datasource, because addDataset itself appends "/datasets.json".
		String datasourceUrl = mUrl + "/services/"
		+ serverName + "/data/datasources/" + datasourceName;
		addDataset(datasourceUrl,dataSetName,datasetType);
		
	}
	
	/**
	 * Copies a dataset by name from a source datasource into the target datasource. The URL is
	 * built inside run() from mUrl, and a null name is simply written into it as the text "null".
	 */
	public void addDataset(final String serverName, final String datasourceName
				, final String destDatasetName,final String srcDatasourceName,final String srcDatasetName){

		Runnable run = new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
					HttpPost post = new HttpPost();
					post.setURI(new URI(mUrl + "/services/" + serverName + "/data/datasources/" 
							+ datasourceName + "/datasets.json"));
					
					JSONObject object = new JSONObject();
					
					// The body names the source datasource and dataset and the destination name;
					// it is posted to the same "/datasets.json" endpoint that creates empty
					// datasets.
					object.put("srcDatasourceName",srcDatasourceName);
					object.put("srcDatasetName",srcDatasetName);
					object.put("destDatasetName",destDatasetName);
					
					StringEntity entity = new StringEntity(object.toString(), HTTP.UTF_8);
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						
						TaskExecutor.getInstance().release(this);
						
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();	
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}

	public void deleteDataset(final String datasetUrl){
		Runnable run = new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
					httpClient.getParams()
							.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
					HttpPost post = new HttpPost();
					// Deletes the whole dataset, for example ".../datasets/roads" becomes
					// ".../datasets/roads.json?_method=DELETE", with no body.
					post.setURI(new URI(datasetUrl + ".json?_method=DELETE"));
					
					HttpResponse response = httpClient.execute(post);
					String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode != 200 && statusCode != 201) {
						JSONObject object = new JSONObject(result);
						String errorMsg = object.getJSONObject("error").getString("errorMsg");
						
						Message message = mHandle.obtainMessage(Request_Faild);
						message.obj = errorMsg;
						mHandle.sendMessage(message);
						TaskExecutor.getInstance().release(this);
						return;
					}
					
					mHandle.obtainMessage(Request_Success).sendToTarget();
					TaskExecutor.getInstance().release(this);
				} catch (Exception e) {
					Message message = mHandle.obtainMessage(Request_Faild);
					message.obj = e;
					mHandle.sendMessage(message);
					TaskExecutor.getInstance().release(this);
				}
			}
		};
		TaskExecutor.getInstance().execute(run);
	}
	
	public void deleteDataset(String serverName,String datasourceName,String datasetName){
		if(serverName == null || datasourceName == null || datasetName == null)
			throw new NullPointerException(" One or more params are null.");
		
		// Builds the dataset URL from mUrl and the three names for deleteDataset(String).
		String baseUrl = mUrl + "/services/"
		+ serverName + "/data/datasources/" + datasourceName
		+ "/datasets/" + datasetName;
		deleteDataset(baseUrl);
	}
	
	/**
	 * 上传本地数据集到urlDataset，上传进行中时不再重复上传
	 * @param urlDataset
	 * @param dataset
	 */
	public void commitDataset(final String urlDataset, final DatasetVector dataset){
		 // Only one dataset commit may run at a time. A second call is answered at once with
		 // message DataService_Finished and starts no work.
		 if(isDataServiceRunning){
			 final Message message = new Message();
			 message.what = DataService_Finished;
			 message.obj= "正在上传数据集，请在结束后再次上传";
			 mHandle.sendMessage(message);
			 return;
		 }
		 else {
			// The flag is set on the caller's thread before the task is queued, so a call made
			// right after this one already sees it busy. It is cleared only after the result
			// message has been sent.
			isDataServiceRunning = true;
			Runnable runnable = new Runnable() {
				public void run() {
					// commitDatasetToServer returns a Message on every path, because it catches
					// Exception itself, so the flag below is reset after any ordinary failure.
					Message msg = commitDatasetToServer(urlDataset, dataset);
					mHandle.sendMessage(msg);
					TaskExecutor.getInstance().release(this);
					isDataServiceRunning = false;
				}
			};
			TaskExecutor.getInstance().execute(runnable);	
		}
	}
	/**
	 * 上传本地数据集到服务器
	 * @param urlDataset:要上传的url
	 * @param dataset：要上传的dataset
	 * @return：上传结束后的消息，给出上传的结果提示	
	 */
	protected Message commitDatasetToServer(String urlDataset, DatasetVector dataset)
	{
//		1、获取对应URl服务器上dataset,普通的 && xxx_table
		Message msg = new Message();
		// Null arguments produce a Request_Faild message without any network call.
		if(urlDataset == null || dataset == null){
			// Messages come from mHandle.obtainMessage so they are already addressed to the
			// handler.
			msg = mHandle.obtainMessage(Request_Faild);
			msg.obj = "IllegalArguements: urlDataset or dataset are null,  when committing dataset.";
			return msg;
		}
		try{
			// When commitEnable returns false, the Message it filled in is returned unchanged at
			// the end of the method.
			if(commitEnable(urlDataset,dataset,msg))
			{
				// The companion table is found by name in the same datasource as the dataset, for
				// example "roads" pairs with "roads_Table".
				DatasetVector datasetTable = (DatasetVector)dataset.getDatasource().getDatasets().get(dataset.getName()+"_Table");
				// The table is sent only when the dataset step succeeded. b2 starts true, so a
				// failed dataset step (b1 false) still ends in the failure branch.
				boolean b1 = commitToWebDataset(urlDataset,dataset,msg);
				boolean b2 = true;
				if(b1)
					b2 = commitToWebDatasetTable(urlDataset+"_Table",datasetTable,msg);
				if(b2 == true && b1 == true){
					msg = mHandle.obtainMessage(DataService_Finished);
					msg.obj = "Commit Dataset successfully.";
					return msg;
				}
				else {
//					上传失败
					Object o = msg.obj;
					msg = mHandle.obtainMessage(Request_Faild);
					msg.obj = o;
					return msg;
				}
			}
		}catch (Exception e) {
			// Any exception during the commit is returned as a Request_Faild message with the
			// exception in obj.
			e.printStackTrace();
			msg = mHandle.obtainMessage(Request_Faild);
			msg.obj = e;
		}
			return msg;
	}
	/**
	 * 根据urlDataset判断数据集是否可以上传：服务器上的数据集及其表是否存在、类型是否一致、本地数据集的表是否存在
	 * @param urlDataset:要上传的指定数据集，其xx+"_Table"为指定表
	 * @param dataset：本地将要上传的数据集，其name应与urlDataset相对应 dataset.getName()+"_Table"为本地数据集的表
	 * @return：true：可以上传；false：不能上传
	 * @throws Exception 
	 */
	protected boolean commitEnable(String urlDataset,DatasetVector dataset,Message msg) throws Exception{

		// The server must already have both the dataset and "<url>_Table"; each check fills in msg
		// itself when it fails.
		if(isUrlDatasetExisted(urlDataset, msg) == false)
			return false;
		
		if(isUrlDatasetExisted(urlDataset+"_Table", msg) == false)
			return false;
		
		// Fetches the server dataset's description; its datasetInfo.type string is turned into a
		// DatasetType by getDatasetType for the comparison below.
		JSONObject json = downloadJSONObject(urlDataset,"GET",msg,null);
		if(json == null)
			return false;
		
		String serverDatasetTypeString = json.getJSONObject("datasetInfo").getString("type");
		DatasetType serverDatasetType = getDatasetType(serverDatasetTypeString);
		// The local dataset type must equal the type the server reports in datasetInfo.type, or
		// the commit stops with Request_Faild.
		if(!dataset.getType().equals(serverDatasetType)){
			msg.what = Request_Faild;
			msg.obj = "Local dataset's type doesn't match with that of which dataset is on server.";
			return false;
		}
		
		// The table name is taken from the local dataset's name, not from the URL, so the local
		// name must match the last URL segment.
		String serverDatasetName = dataset.getName();
		DatasetVector datasetTable = (DatasetVector) dataset.getDatasource().getDatasets().get(serverDatasetName + "_Table");
		if(datasetTable == null)
		{
			msg.what = Request_Faild;
			msg.obj = "dataset: " + serverDatasetName+"_Table" + " does not exists.";
			return false;
		}
		
//		最大的UserID
		QueryParameter conditionQuery = new QueryParameter();
		// An aggregate query that returns a single row holding the largest local SmUserID, read as
		// a 32-bit int.
		conditionQuery.setResultFields(new String[]{"MAX(SmUserID)"});
		conditionQuery.setCursorType(CursorType.DYNAMIC);
		Recordset recordset = dataset.query(conditionQuery);
		int toCommitIDlocalMax = recordset.getInt32("MAX(SmUserID)");
		conditionQuery.dispose();
		recordset.dispose();
		
		// Sends [{"ID": <local max>}] along with a GET to the dataset's features; the reply's
		// childUriList lists feature URIs.
		JSONObject reqJsonObject = new JSONObject();
		reqJsonObject.put("ID", toCommitIDlocalMax);
		JSONArray reqJsonArray = new JSONArray();
		reqJsonArray.put(reqJsonObject);
		json = downloadJSONObject(urlDataset+"/features","GET",msg,
				reqJsonArray);
		if(json == null)
			return false;
		
		JSONArray resJsonArray = json.getJSONArray("childUriList");
		int IDMax = 0;
		if(resJsonArray.length() != 0){	
			String uri = resJsonArray.get(0).toString();
			// Cuts the first child URI after its last "-" and appends featureCount - 1. For
			// example, ".../features/x-0" with featureCount 5 becomes ".../features/x-4", the last
			// feature, whose ID is then read.
			uri = uri.substring(0, uri.lastIndexOf("-")+1);
			uri = uri + (json.getInt("featureCount") - 1);
			
			json = downloadJSONObject(uri,"GET",msg,null);

			IDMax = json.getInt("ID");	
			if(IDMax < toCommitIDlocalMax)
			{
			}
		}
		
		conditionQuery = new QueryParameter();
		// Repeats the maximum lookup for the local table, using SmInnerFeatureID.
		conditionQuery.setResultFields(new String[] {"MAX(SmInnerFeatureID)" });
		conditionQuery.setCursorType(CursorType.DYNAMIC);
		recordset = datasetTable.query(conditionQuery);

		toCommitIDlocalMax = recordset.getInt32("MAX(SmInnerFeatureID)");
		conditionQuery.dispose();
		recordset.dispose();
		json = downloadJSONObject(urlDataset+"_Table/features","GET",msg,
				null);
		if(json == null)
			return false;
		
		resJsonArray = json.getJSONArray("childUriList");
	
		if(resJsonArray.length() != 0)
		{
			// Here the last entry of childUriList is fetched directly, and its "ID" is parsed from
			// text.
			json = downloadJSONObject(resJsonArray.get(resJsonArray.length()-1).toString(),"GET",msg,
					null);
			IDMax = Integer.parseInt(json.get("ID").toString());
			if(IDMax < toCommitIDlocalMax)
			{
			}
		}
		// Reached only when every request above returned a body and the type and table checks
		// passed.
		return true;
	}
	
	protected boolean commitToWebDatasetTable(String urlDataset, DatasetVector datasetTable, Message msg) throws Exception
	{
		// Selects the table rows marked SmInnerFeatureID == 0, which have not yet been sent. Each
		// is posted alone to urlDataset, which the caller passes as "<dataset url>_Table".
		QueryParameter queryParameter = new QueryParameter();
		queryParameter.setAttributeFilter("SmInnerFeatureID"+"==0");
		queryParameter.setCursorType(CursorType.DYNAMIC);
		Recordset recordset = datasetTable.query(queryParameter);
		ArrayList<Feature> offlineFeatures = transRecordsetToFeatureList(recordset);
		if(offlineFeatures == null){
			msg.what = Request_Faild;
			msg.obj = "IllegalArguements";
		}
		int featureCount = offlineFeatures.size();
		// transRecordsetToFeatureList leaves the cursor at EOF. Rewinding keeps cursor row i
		// aligned with offlineFeatures entry i in the loop below.
		recordset.moveFirst();
		// A row the server refuses keeps 0, and the commit fails with the server's message in msg.
		boolean uploaded = true;
		for(int i = 0;i < featureCount;i++){
			JSONObject jsonTemp = addFeatureOnService(urlDataset, offlineFeatures.get(i), msg);
			if(jsonTemp != null){
				recordset.edit();
				// Stores the server's new ID, for example 17 from {"ID":17}, so this row no longer
				// matches the == 0 filter on the next commit.
				recordset.setFieldValue("SmInnerFeatureID", jsonTemp.get("ID"));
				recordset.update();
			}
			else
				uploaded = false;
			recordset.moveNext();
		}
		// The Features own the geometries taken from the recordset, so they are disposed once
		// every POST is done.
		for(int i = 0;i < offlineFeatures.size();i++)
			if(offlineFeatures.get(i).getGeometry() != null)
				offlineFeatures.get(i).getGeometry().dispose();
		// Local rows marked -1 are then deleted from the table. commitToWebDataset runs first and
		// has already sent their SmUserID values to the server as DELETE.
		queryParameter.setAttributeFilter("SmInnerFeatureID"+"==-1");
		queryParameter.setCursorType(CursorType.DYNAMIC);
		recordset.dispose();
		recordset = datasetTable.query(queryParameter);
		recordset.deleteAll();
		recordset.update();
		recordset.dispose();
		queryParameter.dispose();
		return uploaded;
	}
	
	protected boolean commitToWebDataset(String urlDataset, DatasetVector dataset, Message msg) throws Exception
	{
		// Runs three steps in order: server deletes for table rows marked -1, updates for rows
		// marked 0, then a single POST for dataset rows whose SmUserID is 0. Each step returns
		// false with msg filled in if the server refuses it.
		QueryParameter conditionQuery = new QueryParameter();
		QueryParameter conditionQueryDataset = new QueryParameter();
		Recordset recordset = null;
		
//		3、上传数据集的信息，prjcoordsys和description
		uploadDatasetInformation(urlDataset, dataset);
//		4、获取localdataset_table，获取对应本地数据集的表
		DatasetVector datasetTable = (DatasetVector) (dataset.getDatasource().getDatasets()).get(dataset.getName()+"_Table");
//		删除服务器上数据集表对应关系的innerFeatureID==-1的
		conditionQueryDataset.setAttributeFilter("SmInnerFeatureID" + "==" + -1);
		conditionQueryDataset.setCursorType(CursorType.DYNAMIC);
		// Table rows with SmInnerFeatureID == -1 name the features to delete; their SmUserID holds
		// the server-side ID.
		recordset = datasetTable.query(conditionQueryDataset);
		recordset.moveFirst();
		int innerFeatureCount = recordset.getRecordCount();
		int []userIDs_delete = new int[innerFeatureCount];
		recordset.moveFirst();
		for(int i = 0 ;i < innerFeatureCount;i++){
			// The IDs are collected in cursor order. modifyFeatureOnService drops any that are not
			// positive, so [5, 0, 9] is sent as "[5,9]". With no rows, "[]" is still sent.
			userIDs_delete[i] = recordset.getInt32("SmUserID");
			recordset.moveNext();
		}
		if(modifyFeatureOnService(urlDataset,userIDs_delete,null, msg, "DELETE") == null){
			recordset.dispose();
			return false;
		}
//		根据SmInnerFeatureID==0查找本地中的数据集表中标记为新增的要素
		recordset.dispose();
	
		// Reuses the same QueryParameter, with its DYNAMIC cursor, now filtering for rows marked
		// 0.
		conditionQueryDataset.setAttributeFilter("SmInnerFeatureID" + "==" +0);
		recordset = datasetTable.query(conditionQueryDataset);
		int recount = recordset.getRecordCount();
		ArrayList<Feature> localFeatures = new ArrayList<Feature>();
		// Sized to every marked row. Slots past the number of features found stay 0 and are
		// skipped by the > 0 filter; for example, 3 marked rows with 2 matches gives [a, b, 0].
		int [] updateIDs = new int[recount];
		
		conditionQuery.setCursorType(CursorType.DYNAMIC);
		recordset.moveFirst();
//		需要修改的要素，updateIDs为其在服务器端的ID
		for(int i = 0 ; i < recount;i++)
		{
			int localUserID = recordset.getInt32("SmUserID");
			// Finds the dataset record whose SmUserID equals the table row's SmUserID; only the
			// first match is used.
			conditionQuery.setAttributeFilter("SmUserID" +"=="+ localUserID);
			Recordset datasetRecordset = dataset.query(conditionQuery);
			if(datasetRecordset.getRecordCount()>0)
			{
				// Each ID sits at its feature's index; a row without a record adds neither.
				updateIDs[localFeatures.size()] = localUserID;
				ArrayList<Feature>temp = transRecordsetToFeatureList(datasetRecordset);
				localFeatures.add(temp.get(0));
			}
			datasetRecordset.dispose();
			recordset.moveNext();
		}
		recordset.dispose();
		// Entry i of updateIDs is paired with entry i of localFeatures, and each feature is sent
		// with "ID" set to that SmUserID.
		if(modifyFeatureOnService(urlDataset,updateIDs,localFeatures, msg, "PUT") == null)
			return false;

		// Dataset records with SmUserID 0 have never been on the server and must be added.
		conditionQuery.setAttributeFilter("SmUserID" + "==0");
		recordset = dataset.query(conditionQuery);
		
		// With no new records there is nothing to post, and the commit counts as successful.
		if(recordset.isEmpty()){
			recordset.dispose();
			return true;
		}
		
		// The update features' geometries are released before the list is refilled with the new
		// records.
		for(int i = 0 ;i < localFeatures.size();i++){
			if(localFeatures.get(i).getGeometry() != null)
				localFeatures.get(i).getGeometry().dispose();
		}
		localFeatures.clear();
		localFeatures = transRecordsetToFeatureList(recordset);
		
		recordset.moveFirst();
		// All new features go in one POST. The reply's ID array is wrapped as {"ID":[...]} by
		// addFeaturesOnService.
		JSONObject IDserver = addFeaturesOnService(urlDataset, localFeatures, msg);
		JSONArray addIDarray = IDserver.getJSONArray("ID");
		for(int i = 0; i < localFeatures.size();i++)
			if(localFeatures.get(i).getGeometry() != null)
				localFeatures.get(i).getGeometry().dispose();
		localFeatures.clear();
		localFeatures = null;
		// The i-th returned ID is written to the i-th record. This assumes the server answers in
		// request order and that the cursor walks the records in the same order as the feature
		// list.
		int featureCount = addIDarray.length();
		recordset.moveFirst();
		// The edits are wrapped in a batch from begin() to update(), so the new SmUserID values
		// are saved together.
		Recordset.BatchEditor batch = recordset.getBatch();
		batch.begin();
		for(int i = 0 ; i < featureCount;i++){
			recordset.edit();
			recordset.setFieldValue("SmUserID", addIDarray.get(i));
			recordset.moveNext();
		}
		batch.update();
		recordset.update();
		recordset.close();
		recordset.dispose();
		IDserver = null;
		addIDarray = null;
		conditionQuery.dispose();
		conditionQueryDataset.dispose();
		return true;
	}
	
	//发送要素到服务端
	protected JSONObject addFeatureOnService(final String urlDataset,final Feature feature,Message message) throws Exception
	{
		if(urlDataset == null || feature == null || message == null){
			message.what = Request_Faild;
			message.obj = "IllegalArgument for addFeatureOnserver";
			return null;
		}
		JSONObject obj = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams()
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
		HttpPost post = new HttpPost();
		// returnContent=true makes the server answer with the new IDs as a JSON array, which the
		// wrapping below turns into an object.
		post.setURI(new URI(urlDataset + "/features.json?returnContent=true"));
		
		JSONObject feaObj = new JSONObject(feature.toJson());
		JSONArray array = new JSONArray();
		array.put(feaObj);
		StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
		post.setEntity(entity);
		
		HttpResponse response = httpClient.execute(post);
		String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		
		int iEnd = result.indexOf("]");
		if(iEnd != -1 && result.startsWith("[")){
			// The server answers with a JSON array, so the text between the first character and
			// the first "]" is wrapped into an object, for example "[17]" becomes {"ID":17}. Only
			// an array is wrapped, so an error body is parsed unchanged.
			result = "{\"ID\":" + result.substring(1, iEnd) + "}";
		}
		
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode != 200 && statusCode != 201) {
			JSONObject object = new JSONObject(result);
			String errorMsg = object.getJSONObject("error").getString("errorMsg");
			
			message.what = Request_Faild;
			message.obj = errorMsg;
			return null;
		}
		// On success the result is {"ID": <new id>}; callers read the new server ID from "ID".
		obj = new JSONObject(result);
		return obj;
	}
	/**
	 * Turns every record from the first row to EOF into a Feature, with all field names and string
	 * values plus the record's geometry. The cursor is left at EOF, so callers must call
	 * moveFirst() again. A null recordset gives null, and an empty one gives an empty list.
	 */
	protected ArrayList<Feature> transRecordsetToFeatureList(Recordset src)
	{
		Object value = null;
		String fieldValue = null;
		FieldInfo fieldInfo = null;
		Feature tempFeature = null;
		Geometry tempGeo = null;
		if(src == null){
			return null;
		}
		FieldInfos fieldInfos = src.getFieldInfos();
		int fieldCount = fieldInfos.getCount();
		String []names = new String[fieldCount];
		for(int i = 0;i<fieldInfos.getCount();i++)
		{
			fieldInfo = fieldInfos.get(i);
			names[i] = fieldInfo.getName();
		}

		ArrayList<Feature> features = new ArrayList<Feature>();
		// Uses the same date format as addRecordset, so DATETIME values reach the server in one
		// form on every path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		src.moveFirst();
		while (!src.isEOF()) {
			String[] values = new String[fieldCount];
			for (int i = 0; i < fieldCount; i++)
			{
				value = src.getFieldValue(i);
				if (value != null) {
					fieldInfo = fieldInfos.get(i);
					if(fieldInfo.getType() == FieldType.DATETIME){
						fieldValue = sdf.format(value);
					}
					else{
						fieldValue= value.toString();
					}
					values[i] = fieldValue;
				}
				else{
					values[i] = "";
				}
			}
			// A fresh geometry is taken for each row and kept by the Feature; callers dispose it
			// through getGeometry() when done.
			tempGeo = src.getGeometry();
			tempFeature = new Feature(names, values, tempGeo);
			features.add(tempFeature);
			src.moveNext();
		}
		return features;
	
	}
	//发送要素到服务端
	protected JSONObject addFeaturesOnService(final String urlDataset,ArrayList<Feature> features,Message message) throws Exception
	{
		// Batch form of addFeatureOnService: it posts the whole list in a single request instead
		// of one request per feature.
		JSONObject object = null;
		if(urlDataset == null || features == null || message == null){
			message.what = Request_Faild;
			message.obj = "IllegalArgument for addFeatureOnserver";
			return null;
		}
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams()
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
		HttpPost post = new HttpPost();
		post.setURI(new URI(urlDataset + "/features.json?returnContent=true"));
		
		JSONObject feaObj = null;
		JSONArray array = new JSONArray();
		
		int featureCount = features.size();
		// Builds one array of all the features, for example three features become
		// [{...},{...},{...}]; an empty list sends "[]".
		for(int i = 0 ;i < featureCount;i++){
			feaObj = new JSONObject(features.get(i).toJson());	
			array.put(feaObj);
		}
		
		StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
		post.setEntity(entity);
		
		HttpResponse response = httpClient.execute(post);
		String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		// Wraps the whole body, so "[21,22]" becomes {"ID":[21,22]}, which commitToWebDataset
		// reads with getJSONArray("ID").
		result = "{\"ID\":" + result + "}";
		result.replaceAll(",", "\",\"");
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode != 200 && statusCode != 201) {
			// The error body is what the wrapper holds under "ID".
			object = new JSONObject(result).getJSONObject("ID");
			String errorMsg = object.getJSONObject("error").getString("errorMsg");
			
			message.what = Request_Faild;
			message.obj = errorMsg;
			return null;
		}
		// A success body that does not form a valid object once wrapped throws JSONException to
		// the caller.
		object = new JSONObject(result);
		return object;
	}
	/**
	 * type selects the body: "DELETE" sends positive IDs, "PUT" sends features carrying those IDs,
	 * and any other value sends "[]". Returns the parsed reply, or null with msg set to
	 * Request_Faild on an error status.
	 */
	protected JSONObject modifyFeatureOnService(String urlServiceDataset, int[] userIDs, ArrayList<Feature> offlineFeatures, Message msg, String type)
										throws Exception
	{	
		JSONObject json = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams()
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
		HttpPost post = new HttpPost();
		post.setURI(new URI(urlServiceDataset + "/features.json?_method="+type));
		
		JSONArray reqJsonArray = new JSONArray();
		JSONObject reqJsonObject = null;
		if(type.equals("DELETE"))
		{
			for(int i = 0;i<userIDs.length;i++)
			{
				// IDs of 0 or below are left out, which drops both the unused slots in updateIDs
				// and rows with no server ID.
				if(userIDs[i]>0){
					reqJsonArray.put(userIDs[i]);
				}
			}
		}
		else if(type.equals("PUT")){
			for(int i = 0;i<userIDs.length;i++){
				if(userIDs[i]>0){
					// Reads offlineFeatures only on the PUT path, so a DELETE call may pass null
					// for it.
					reqJsonObject = new JSONObject(offlineFeatures.get(i).toJson());
					reqJsonObject.put("ID", userIDs[i]);	
					reqJsonArray.put(reqJsonObject);
				}
			}
		}	
		StringEntity entity = new StringEntity(reqJsonArray.toString(), HTTP.UTF_8);
		post.setEntity(entity);
		HttpResponse response = httpClient.execute(post);
		String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode != 200 && statusCode != 201) {
			json = new JSONObject(result);
			String error = json.getJSONObject("error").getString("errorMsg");
			msg.what = Request_Faild;
			msg.obj = error;
			return null;
		}

		// A success body that is not a JSON object throws JSONException to the caller instead of
		// returning null.
		json = new JSONObject(result);
		result = null;
		return json;
	}

    /**
     * 上传当前数据集的信息，即prjcoordsys 和 description
     */
	protected boolean uploadDatasetInformation(String baseUrl,
			DatasetVector serverDataset) {
		// Sends {"description": ..., "prjCoordSys": {"type": ...}} as a PUT to the dataset URL.
		// String.valueOf turns a null description into "null". Returns true whenever both
		// arguments are non-null; the server's answer goes only into the Message created for this
		// call.
		if (baseUrl == null || serverDataset == null)
			return false;
		JSONObject json = null;
		JSONObject descriptionJson = new JSONObject();
		String description = serverDataset.getDescription();

		PrjCoordSys prjCoordSys = serverDataset.getPrjCoordSys();
		// The coordinate system is described only by its type's string form; no other projection
		// detail is sent.
		String prjType = prjCoordSys.getType().toString();
		try {
			descriptionJson.put("description", String.valueOf(description));
			JSONObject prjJson = new JSONObject();
			prjJson.put("type", prjType);
			descriptionJson.put("prjCoordSys", prjJson);
			json = uploadJSONObject(baseUrl, "PUT", new Message(),
					descriptionJson);
			if (json == null) {

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Appends ".json?_method=" plus type to the URL and attaches the JSON body only when one is
	 * given. Returns the parsed reply, or null after an error status (msg set to Request_Faild) or
	 * after an exception, which is stored in msg.obj without changing msg.what.
	 */
	protected JSONObject uploadJSONObject(String url, String type, Message msg,JSONObject requestJsonObject) {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams()
				.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		HttpPost post = new HttpPost();
		try {
			post.setURI(new URI(url + ".json?_method=" + type));
			if(requestJsonObject != null)
					post.setEntity(new StringEntity(requestJsonObject.toString(),HTTP.UTF_8));
			HttpResponse response = httpClient.execute(post);
			String result = EntityUtils.toString(response.getEntity(),
					HTTP.UTF_8);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode != 200 && statusCode != 201) {
				JSONObject object = new JSONObject(result);
				String errorMsg = object.getJSONObject("error").getString(
						"errorMsg");

				msg.what = Request_Faild;
				msg.obj = errorMsg;
				return null;
			}
			JSONObject resultJsonObj = new JSONObject(result);
			return resultJsonObj;

		} catch (Exception e) {
			msg.obj = e;
		}
		return null;
	}
}
