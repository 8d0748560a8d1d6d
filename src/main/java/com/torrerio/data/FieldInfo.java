/*
 * Describes one field by name, caption and type; a new FieldInfo has an empty name and type TEXT.
 */
package com.torrerio.data;

/**
 * 字段信息
 */
public class FieldInfo {
	private String name = "";
	private String caption = "";
	private FieldType type = FieldType.TEXT;

	public FieldInfo() {
	}

	/**
	 * Copies all three properties, but the copy is a different key in row maps, so values stored
	 * under the original are not found through it.
	 */
	public FieldInfo(FieldInfo other) {
		this.name = other.name;
		this.caption = other.caption;
		this.type = other.type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * System fields are the ones whose names start with "Sm", in any case.
	 */
	public boolean isSystemField() {
		// "smArea" counts as a system field; a name shorter than two characters never does.
		return name.regionMatches(true, 0, "Sm", 0, 2);
	}
}
