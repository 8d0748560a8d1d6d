package com.torrerio.onlineservices;

/**
 * POI查询条件参数.
 */
public class POIQueryParameter {


	private String keywords;
	/**
	 * Defaults: city 北京市, 10 results per page, page 0.
	 */
	private String city = "北京市";;
	private int pageSize = 10;
	private int pageNumber = 0;
	private CoordinateType coordinateType = CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE;
	/**
	 * Must be set before query, which throws IllegalStateException when it is empty.
	 */
	private String key;

	
	/**
	 * 获取请求请求秘钥
	 * @return 秘钥
	 */
	String getKey() {
		return key;
	}

	/**
	 * 设置请求请求秘钥
	 * @param key 秘钥
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取查询关键字
	 * @return 关键字
	 */
	public String getKeywords() {
		return keywords;
	}
	
	/**
	 * 设置查询关键字
	 * @param keywords(例如:故宫)
	 */
	public void setKeywords(String keywords) {
         this.keywords = keywords;
	}
	
	/**
	 * 获取查询城市
	 * @return 城市
	 */
	public String getCity() {
		return city;
	}
	
	/**
	 * 设置查询城市
	 * @param city 城市名称
	 */
	public void setCity(String city) {
        this.city = city;
	}
	
	/**
	 * 获取返回结果数据
	 * @return 返回范围
	 */
	public int getPageSize() {
		return pageSize;
	}
	
	/**
	 * 设置返回结果数据
	 * @param pageSize 返回结果数据范围
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/*
	 * 查询结果中的含有的页数
	 */
	public int getPageNumber() {
		return pageNumber;
	}
	
    /**
	 * 设置查询结果中的含有的页数
	 * @param pageNumber 页数
	 */
	public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
	}

	/**
	 * 获取查询数据的返回类型
	 * 
	 * @return 查询数据的返回类型
	 */
	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	/**
	 * 设置查询数据的返回坐标类型
	 * 
	 * @param coordinateType 坐标类型
	 */
	public void setCoordinateType(CoordinateType coordinateType) {
	    this.coordinateType = coordinateType;
	}
}
