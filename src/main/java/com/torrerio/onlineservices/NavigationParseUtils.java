/*
 * Turns a route-guidance JSON response into a NavigationOnlineData. Only the first element of the
 * root array is read: its pathPoints become one part of a GeoLine, and each pathInfos entry
 * becomes a PathInfo with a junction point, turn direction, length and road name. pathTime and
 * pathLength are stored as strings. Any JSONException, including malformed text or an empty root
 * array, is caught and printed, and an empty NavigationOnlineData is returned instead.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.GeoLine;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析路网引导返回的数据
 */
public class NavigationParseUtils {
	
	public static NavigationOnlineData analyticalNavigationData(String allData)throws JSONException{
		try {
			JSONArray rootArray = new JSONArray(allData);
			NavigationOnlineData navigationData = new NavigationOnlineData();
			List<PathInfo> pathInfoList = new ArrayList<PathInfo>();
			Point2D point = new Point2D();
			Point2Ds pathPoints = new Point2Ds();
			GeoLine route = new GeoLine();
			if(rootArray != null){				
				// Only index 0 is read; for "[]" this throws, and the catch below turns that into
				// an empty result.
				JSONObject object0 = rootArray.getJSONObject(0);
				JSONArray pathPointsArray = object0.getJSONArray("pathPoints");
				
				for (int i = 0; i < pathPointsArray.length(); i++) {
					JSONObject pathPointsObject = pathPointsArray.getJSONObject(i);
					point.setX(pathPointsObject.getDouble("x"));
					point.setY(pathPointsObject.getDouble("y"));
					pathPoints.add(point);
				}
				
				// All path points go into a single part, so the route is one continuous line.
				route.addPart(pathPoints);
				
				JSONArray pathInfos = object0.getJSONArray("pathInfos");
				
				for (int i = 0; i < pathInfos.length(); i++) {
					Point2D junction = new Point2D();
					PathInfo instance = new PathInfo();
					JSONObject pathInfoObject = pathInfos.getJSONObject(i);
					JSONObject junctionObject = pathInfoObject.getJSONObject("junction");
					junction.setX(junctionObject.getDouble("x"));
					junction.setY(junctionObject.getDouble("y"));
					instance.setCorressLocation(junction);
					instance.setNextDirection(pathInfoObject.getInt("dirToSwerve"));
					instance.setLength(pathInfoObject.getDouble("length"));
					instance.setRoadName(pathInfoObject.getString("routeName"));
					// Entries keep the order they have in the pathInfos array.
					pathInfoList.add(instance);
					
				}
				
				navigationData.setRoute(route);
				navigationData.setPathInfos(pathInfoList);
				navigationData.setTime(object0.getString("pathTime"));
				navigationData.setLength(object0.getString("pathLength"));
				
				return navigationData;
					
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new NavigationOnlineData();
	}
}
