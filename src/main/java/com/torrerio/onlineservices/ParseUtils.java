/*
 * Converts forward and reverse geocoding JSON responses into GeocodingData objects with nested
 * Address and StreetNumber values. In both methods the root text is parsed outside the try block,
 * so malformed JSON throws JSONException to the caller. A missing or mistyped field inside is
 * caught and printed, and an empty result is returned in its place.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {
	/**
	 * 封装网络返回的数据
	 * 
	 * @param allData 返回的JSON字符串
	 * @return 返回值是一个GeocodingData对象集合对象
	 * @throws JSONException
	 */
	public static List<GeocodingData> AnalyticForwardGeocoding(String allData)
			throws JSONException {
		JSONArray rootArray = new JSONArray(allData);

		if (rootArray != null) {
			try {
				List<GeocodingData> geocodingList = new ArrayList<GeocodingData>();
				// Creates one GeocodingData per array element, in array order, each with its own
				// Address, StreetNumber and Point2D.
				for (int i = 0; i < rootArray.length(); i++) {
					Address address = new Address();
					Point2D location = new Point2D();
					StreetNumber streetNumber = new StreetNumber();
					GeocodingData geocodingData = new GeocodingData();
					JSONObject object = rootArray.getJSONObject(i);
					JSONObject addressObject = object.getJSONObject("address");
					address.setCity(addressObject.getString("city"));
					address.setCityCode(addressObject.getString("cityCode"));
					address.setProvince(addressObject.getString("province"));
					JSONObject streetNumberObject = addressObject
							.getJSONObject("streetNumber");
					streetNumber.setStreet(streetNumberObject
							.getString("street"));
					streetNumber.setDistance(streetNumberObject
							.getString("distance"));
					streetNumber
							.setNumber(streetNumberObject.getString("number"));
					address.setStreetNumber(streetNumber);
					address.setCounty(addressObject.getString("county"));
					address.setCountyCode(addressObject.getString("countyCode"));
					JSONObject locationObject = object.getJSONObject("location");
					location.setX(locationObject.getDouble("x"));
					location.setY(locationObject.getDouble("y"));
					geocodingData.setFormatedAddress(object
							.getString("formatedAddress"));
					geocodingData.setAddress(address);
					geocodingData.setLocation(location);
					// confidence must be a JSON number or a numeric string that getInt accepts;
					// otherwise the element fails.
					geocodingData.setConfidence(object.getInt("confidence"));
					geocodingData.setName(object.getString("name"));
					geocodingList.add(geocodingData);
				}
				return geocodingList;
			} catch (JSONException e) {
				// A single bad element discards the whole list: an array of three whose third
				// element lacks "name" returns an empty list, not the first two.
				e.printStackTrace();
			}
		}
		
		return new ArrayList<GeocodingData>();
	}

	/**
	 * 将请求的数据解析封装成GeocodingData数据
	 * 
	 * @param allData 返回的JSON字符串
	 * @return 解析结果
	 * @throws JSONException
	 */
	public static GeocodingData AnalyticalReverseGeocoding(String allData)
			throws JSONException {
	    // Reads a single object rather than an array and fills in no location or confidence, so
	    // those keep whatever GeocodingData defaults to.
	    JSONObject rootObject = new JSONObject(allData);
		GeocodingData geocodingData = new GeocodingData();
		Address address = new Address();
		StreetNumber streetNumber = new StreetNumber();

		try {
			JSONObject addressObject = rootObject.getJSONObject("address");
			address.setCounty(addressObject.getString("county"));
			address.setCountyCode(addressObject.getString("countyCode"));
			address.setProvince(addressObject.getString("province"));
			JSONObject streetNumberObject = addressObject
					.getJSONObject("streetNumber");
			streetNumber.setStreet(streetNumberObject.getString("street"));
			streetNumber.setDistance(streetNumberObject.getString("distance"));
			streetNumber.setNumber(streetNumberObject.getString("number"));
			address.setStreetNumber(streetNumber);
			address.setCity(addressObject.getString("city"));
			address.setCityCode(addressObject.getString("cityCode"));
			geocodingData
					.setFormatedAddress(rootObject.getString("formatedAddress"));
			geocodingData.setAddress(address);
			geocodingData.setName(rootObject.getString("name"));

			return geocodingData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any missing field yields a fresh empty GeocodingData instead of a partly filled one.
		return new GeocodingData();
	}
}
