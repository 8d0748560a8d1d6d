/*
 * POI search result: a total hit count beside the array of returned entries.
 */
package com.torrerio.onlineservices;

/**
 * POI查询结果
 */
public class POIQueryResult {
	private int totalHits;
	/**
	 * The array is stored and returned as is, not copied.
	 */
	private POIInfo[] poiInfos;

	public int getTotalHits() {
		return totalHits;
	}

	public void setTotalHits(int totalHits) {
		this.totalHits = totalHits;
	}

	public POIInfo[] getPOIInfos() {
		return poiInfos;
	}

	public void setPOIInfos(POIInfo[] poiInfos) {
		this.poiInfos = poiInfos;
	}
}
