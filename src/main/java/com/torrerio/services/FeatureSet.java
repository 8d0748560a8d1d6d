/*
 * Holds an in-memory table of feature records, each a map from field descriptor to value plus an
 * optional geometry, with a cursor index selecting the current record. The typed getters and
 * setters all route through getFieldValue and setFieldValue, which resolve the field name against
 * the shared FieldInfos and act on the record at the cursor. The cursor runs from 0 to the record
 * count, where the count itself means EOF; the move methods shift it and delete removes at it.
 * fromRecordset replaces the fields and records with the contents of a Recordset, while
 * toRecordset walks from the first record to EOF, writing each geometry and non-system field into
 * a Recordset. QueryService's parser fills a set through the package-private Record and addRecord.
 */
package com.torrerio.services;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.Geometry;
import com.torrerio.data.Recordset;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * 数据集要素的记录集
 */

public class FeatureSet {
	
	/**
	 * One row. Values are keyed by FieldInfo objects, so lookups depend on FieldInfo's equals and
	 * hashCode. Hashtable rejects null keys and values with a NullPointerException, so every
	 * stored field must resolve to a FieldInfo and carry a non-null value.
	 */
	static class Record extends Hashtable<FieldInfo,Object>{
		
		private Geometry geometry = null;
		
		public void setGeometry(Geometry geometry){
			this.geometry = geometry;
		}
		
		public Geometry getGeometry() {
			return geometry;
		}
		
		public synchronized boolean equals(Object obj){
			if(obj == null){
				return false;
			}
			if(geometry !=null && ((Record)obj).getGeometry() !=null){
				((Record)obj).getGeometry().equals(geometry);
			}
			
			// The result can be true only when both geometries are null and the field maps are
			// equal. A non-null geometry on either side yields false, and a non-Record argument
			// throws ClassCastException.
			boolean result = (geometry ==null && ((Record)obj).getGeometry() == null);
			
			return result  && super.equals(obj);
		}
	}
	
	private FieldInfos fieldInfos = null;
	
	private LinkedList<Record> records = null;
	
	/**
	 * Set to 0 by the constructor. A current record exists only for 0..size-1, and size means EOF.
	 */
	private int cursor = -1;
	
	/**
	 * 构造FeatureSet
	 * @param fieldInfos 字段信息
	 */
	public FeatureSet(FieldInfos fieldInfos){
		if(fieldInfos !=null){
			this.fieldInfos = fieldInfos;
			records = new LinkedList<FeatureSet.Record>();
			cursor = 0;
		}else{
			throw new IllegalArgumentException("FieldInfos can not be null");
		}
	}
	
	/**
	 * 获得字段信息
	 * @return 字段信息
	 */
	public FieldInfos getFieldInfos() {
		return fieldInfos;
	}
	/**
	 * 获取字段数量
	 * @return
	 */
	public int getFieldCount() {
		return fieldInfos.getCount();
	}

	/**
	 * 判断游标是否在第一条记录
	 * @return
	 */
	public boolean isBOF() {
		// On an empty set the cursor 0 is also the size, so isBOF and isEOF are both true.
		return  cursor == 0;
	}
	/**
	 *  判断游标是否在最后一条记录之后
	 * @return
	 */
	public boolean isEOF() {
		return cursor == records.size();
	}
	
	/**
	 *  获取记录数
	 * @return
	 */
	public int getFeatureCount() {
		return records.size();
	}
	/**
	 * Rejects null and any record equal to one already held. contains scans the list with
	 * Record.equals, so each add costs one pass over the records, and a record with a geometry
	 * never matches as a duplicate.
	 */
	boolean addRecord(Record record){
		if(record != null){
			if(!records.contains(record)){
				records.add(record);
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除所有记录
	 * @return
	 */
	public boolean deleteAll() {
		// The cursor is not reset, so callers should move it before reading again.
		records.clear();
		return true;
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public Object getFieldValue( String fieldName ){
		// getCurrentRecord throws IndexOutOfBoundsException before the name is checked. An unknown
		// name, or a field absent from the current record, raises IllegalArgumentException.
		FieldInfo info = getFieldInfo(fieldName);
		Record current = this.getCurrentRecord(); 
		if( info != null && current.containsKey(info)){
			return current.get(info);
		}else{
			throw new IllegalArgumentException("Current record has no field named " + fieldName);
		}
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public int getInt32( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		// The parser in QueryService stores "" for empty values, and this turns that into 0. A
		// stored Integer 42 goes through its string form "42" and comes back as 42.
		if(value.toString().equals("")){
			return 0;
		}
		if( value instanceof java.lang.Integer ){
			return Integer.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int32 Type");
		}	
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public long getInt64( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return 0;
		}
		
		if( value instanceof java.lang.Long ){
			return Long.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int64 Type");
		}	
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public short getInt16( String fieldName ){
		
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return 0;
		}
		if( value instanceof java.lang.Short ){
			return Short.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int16 Type");
		}	
	}
	
	
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public Date getDateTime( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			// An empty value yields the current time rather than a stored date.
			return new Date();
		}
		if( value instanceof java.util.Date ){
			return (Date)value;
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Date Type");
		}
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public float getSingle( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return 0;
		}
		
		if( value instanceof java.lang.Float){
			return Float.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not single Type");
		}
	}
	
	/**
	 * @return 几何对象
	 */
	public Geometry getGeometry(){
		return this.getCurrentRecord().getGeometry();
	}
	
	/**
	 * 移到第一条记录
	 * @return
	 */
	public boolean moveFirst() {
		this.cursor = 0;
		// Always returns true, even on an empty set.
		return this.cursor == 0;
	}
	/**
	 * 移到最后一条记录
	 * @return
	 */
	public boolean moveLast() {
		// On an empty set this sets the cursor to -1, where getCurrentRecord throws and isEOF is
		// false.
		this.cursor = records.size() - 1;
		return this.cursor == records.size() - 1;
	}
	/**
	 * 下一条记录
	 * @return
	 */
	public boolean moveNext() {
		// Can advance to size (EOF) but no further. With 2 records, 0→1 and 1→2 return true, then
		// 2 returns false.
		if(this.cursor < records.size()){
			this.cursor++;
			return true;
		}else {
			return false;
		}
		
	}
	/**
	 *  上一条记录
	 * @return
	 */
	public boolean movePrev() {
		if(this.cursor -1 >= 0){
			this.cursor --;
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setFieldValue( String fieldName, Object value ){
		// The current record is fetched first, so an out-of-range cursor throws before an unknown
		// name can return false.
		Record record = this.getCurrentRecord();
		FieldInfo info = getFieldInfo(fieldName);
		if( info == null ){
			return false;
		}
		// For a field type not listed below, clazz stays FeatureSet.class, so an ordinary value
		// fails the class check and throws.
		Class<?> clazz = this.getClass();
		
		if( info.getType() == FieldType.BOOLEAN ){
			clazz =  java.lang.Boolean.class;
		}else if( info.getType() == FieldType.BYTE ){
			clazz =  Byte.class;
		}else if( info.getType() == FieldType.CHAR ){
			clazz =  java.lang.Character.class;
		}else if( info.getType() == FieldType.DATETIME ){
			clazz = java.util.Date.class;
		}else if( info.getType() == FieldType.DOUBLE ){
			clazz =  java.lang.Double.class;
		}else if( info.getType() == FieldType.INT16 ){
			clazz =  java.lang.Short.class;
		}else if( info.getType() == FieldType.INT32 ){
			clazz =  java.lang.Integer.class;
		}else if( info.getType() == FieldType.INT64 ){
			clazz =   java.lang.Long.class;
		}else if( info.getType() == FieldType.SINGLE ){
			clazz =   java.lang.Float.class;
		}else if( info.getType() == FieldType.TEXT ){
			clazz =   java.lang.String.class;
		}
		
		if( value == null ){
			throw new NullPointerException("Filed value is null");
		}else if( value.getClass().equals(clazz) ){
			record.put(info, value);
			return true;
		}else{
			throw new IllegalArgumentException("Field named " + fieldName + " is not "+info.getType().toString());
		}	
		
		
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setDateTime( String fieldName, Date value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setInt16( String fieldName, short value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setInt32( String fieldName, int value ){
		return this.setFieldValue(fieldName, value);
	}

	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setInt64( String fieldName, long value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setSingle( String fieldName, float value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public boolean getBoolean( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return false;
		}
		
		if( value instanceof java.lang.Boolean ){
			return Boolean.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int64 Type");
		}
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public byte getByte( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return 0;
		}
		
		if( value instanceof java.lang.Byte ){
			return Byte.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int64 Type");
		}
	}
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public double getDouble( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		if(value.toString().equals("")){
			return 0;
		}

		if( value instanceof java.lang.Double ){
			return Double.valueOf(value.toString());
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not Int64 Type");
		}
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setBoolean( String fieldName, boolean value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setByte( String fieldName, byte value ){
		return this.setFieldValue(fieldName, value);
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setDouble( String fieldName, double value ){
		return this.setFieldValue(fieldName, value);
	}

	
	/**
	 * 删除当前记录
	 * @return
	 */
	public boolean delete() {
		// After a removal the cursor keeps its index, so the following record becomes current.
		// Deleting the last record leaves the cursor at size, which is EOF.
		if(this.cursor < 0 || this.cursor >= records.size()){
			return false;
		}else{
			return records.remove(cursor) != null;
		}
	}
	/**
	 *  判断记录集是否只读
	 * @return
	 */
	public boolean isReadOnly() {
		return false;
	}
	
	
	/**
	 * 获得指定字段值
	 * @param fieldName 字段名称
	 * @return 指定字段名称的值
	 */
	public String getString( String fieldName ){
		Object value = this.getFieldValue(fieldName);
		// There is no empty-string shortcut here; a stored "" is a String and is returned as is.
		if( value instanceof java.lang.String ){
			return value.toString();
		}else{
			throw new IllegalArgumentException("Field Named "+ fieldName +" is not TEXT Type");
		}
	}
	
	/**
	 * 获得当前记录的SMID字段值
	 * @return SMID字段值
	 */
	public int getID(){
		return this.getInt32("SMID");
	}
	
	/**
	 * 设置指定字段值
	 * @param fieldName 字段名
	 * @param value 字段值
	 * @return 是否操作成功
	 */
	public boolean setString( String fieldName, String value ){
		return this.setFieldValue(fieldName, value);
	}
	
	
	private FieldInfo getFieldInfo( String fieldName ){
		return this.fieldInfos.get(fieldName);
	}
	
	private Record getCurrentRecord(){
		// Shared by every read and write of field values and geometry.
		if(this.cursor >= 0 && this.cursor < records.size() ){
			return records.get(cursor);
		}else{
			throw new IndexOutOfBoundsException("Current cusor is out of bounds");
		}
	}
	
	/**
	 * dispose function.
	 */
	public void dispose(){
		// Disposes each record's geometry and the shared FieldInfos. The records list itself is
		// kept.
		if(records == null){
			return;
		}
		
		int count = records.size();
		Record rd = null;
		Geometry geo = null;
		for(int i = 0 ; i < count; i++){
			rd = records.get(i);
			geo = rd.geometry;
			if (geo != null)
				geo.dispose();
		}
		
		if(fieldInfos != null){
			fieldInfos.dispose();
		}
	}
	
	 /**
	  * FeatureSet转换为Recordset
	  * @param rs
	  * @return
	  */
	 public boolean toRecordset(Recordset rs){
		 if(rs == null){
			 throw new IllegalStateException("Argument \"recordset\" is null");
			}
		 
		// success holds the outcome of the last write and decides whether the loop aborts.
		boolean success = false;
		String fieldName = "";
		// A recordset reopened below is disposed here before returning.
		Recordset original = rs;
		
		// Restarts at the first record, and the loop runs until EOF. The FeatureSet cursor is left
		// at EOF afterwards.
		moveFirst();
		while (!isEOF() ){
			Geometry geometry = getGeometry();
			int id = this.getInt32("SmID");
			// A positive id that the recordset finds is edited in place, and any other id appends
			// a new row. For example, id 12 that is found has its geometry replaced, while id 0
			// adds a row.
			if(id > 0){
				if(!rs.seekID(id)){
					success = rs.addNew(geometry);
				}else {
					rs.edit();
					success = rs.setGeometry(geometry);
				}
			}else{
				success = rs.addNew(geometry);
			}
			
			// The geometry row is committed before the field values are written in their own edit
			// and update steps.
			rs.update();
			// The disposed object is the one held by the current record, since getGeometry returns
			// the record's geometry.
			if (geometry != null)
				geometry.dispose();
			geometry = null;
			if (!success) {
			    if (rs != original)
			     rs.dispose();
			    return false;
			}
			for (int i = 0; i < getFieldCount(); i++){
			fieldName = getFieldInfos().get(i).getName();
			   // System fields are skipped. A field missing from the target is added to the
			   // dataset, and the recordset is reopened so it sees the new column.
			   if (!getFieldInfos().get(i).isSystemField()){
			    if (rs.getFieldInfos().indexOf(fieldName) == -1){
			     DatasetVector dv = rs.getDataset();
			     dv.getFieldInfos().add(getFieldInfo(fieldName));
			     rs.dispose();
			     // The reopened recordset replaces the local reference only; the caller's object
			     // was disposed above, and this one is disposed on return.
			     rs = dv.getRecordset(false, CursorType.DYNAMIC);
			     // This positions on the last row, which is the row just written when that row was
			     // appended.
			     rs.moveLast();
			    }
			    rs.edit();
			    success = rs.setFieldValue(fieldName,getFieldValue(fieldName));
			    if (!success) {
			     if (rs != original)
			      rs.dispose();
			     return false;
			    }
			    rs.update();
			   }
			  }
			  moveNext();
			 }
			 if (rs != original)
			  rs.dispose();
			 return true; 
		  }
	 /**
	  *  Recordset转换为FeatureSet
	  * @param rs
	  * @return
	  */
	public boolean fromRecordset(Recordset rs) {
		// rs must be non-null, since this first call dereferences it. The else branch is reached
		// only if fieldInfos is null, which the constructor prevents, so a completed call returns
		// true.
		rs.getRecordCount();
		if (fieldInfos != null) {
			fieldInfos.clear();
			if (!records.isEmpty()) {
				records.clear();
			}
			FieldInfos fieldinfo = rs.getFieldInfos();
			for(int i=0;i<fieldinfo.getCount();i++){
				// Each field is copied into a new FieldInfo, and the copies become the keys of the
				// new records.
				FieldInfo info = new FieldInfo(fieldinfo.get(i));
				fieldInfos.add(info);
			}
			
			// The FeatureSet cursor is not moved; only the source recordset is walked.
			rs.moveFirst();
			while(!rs.isEOF()){
				FeatureSet.Record record = new Record();
				
				record.setGeometry(rs.getGeometry());
				for(int i=0;i<fieldInfos.getCount();i++){
					record.put(fieldInfos.get(i), rs.getFieldValue(fieldInfos.get(i).getName()));
				}
			
				records.add(record);
				
				rs.moveNext();
			}
			return true;
		} else {
			return false;
		}
	}
	
}
