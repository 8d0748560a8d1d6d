/*
 * Ordered list of field descriptions, read by position or by a name matched ignoring case.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段信息集合; names are matched ignoring case.
 */
public class FieldInfos {
	private final List<FieldInfo> infos = new ArrayList<FieldInfo>();

	public int add(FieldInfo info) {
		infos.add(info);
		// Returns the new field's index; duplicate names are not checked, and a name lookup
		// returns the first one.
		return infos.size() - 1;
	}

	public FieldInfo get(int index) {
		return infos.get(index);
	}

	/**
	 * @return the field of that name, or null
	 */
	public FieldInfo get(String name) {
		int index = indexOf(name);
		return index < 0 ? null : infos.get(index);
	}

	public int indexOf(String name) {
		for (int i = 0; i < infos.size(); i++) {
			// A null name matches nothing, because equalsIgnoreCase returns false for it.
			if (infos.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public int getCount() {
		return infos.size();
	}

	public void clear() {
		infos.clear();
	}

	/**
	 * Empties the list, just as clear does.
	 */
	public void dispose() {
		infos.clear();
	}
}
