/*
 * Holds one route analysis result: the route geometry, the per-segment info, and the travel time
 * and length as text. The setters are protected, so only classes in this package or subclasses
 * fill it in; callers read it through the public getters.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.GeoLine;

import java.util.List;

/**
 * 路径分析结果数据类<br>
 */
public class NavigationOnlineData {
	/**
	 * Until set, route and pathInfos are null and time and length are empty strings.
	 */
	private GeoLine route = null;
	private List<PathInfo> pathInfos = null;
	private String time = "";
	private String length = "";
	
	/**
	 * 路径分析方案的几何对象信息
	 * @param g
	 */
	protected void setRoute(GeoLine g){
		route = g;
	}
	public GeoLine getRoute(){
		return route;
	}
	
	/**
	 * 路径规划分段信息
	 * @param pathInfos
	 */
	protected void setPathInfos(List<PathInfo> pathInfos){
		this.pathInfos = pathInfos;
	}
	public List<PathInfo> getPathInfos(){
		return pathInfos;
	}
	
	/**
	 * 路径规划行驶时间
	 * @param time
	 */
	protected void setTime(String time){
		this.time = time;
	}
	public String getTime(){
		return time;
	}
	
	/**
	 * 路径规划路线长度
	 * @param length
	 */
	protected void setLength(String length){
		this.length = length;
	}
	
	public String getLength(){
		return length;
	}
	
}
