/*
 * Owns the dataset collection and hands it a reference to itself.
 */
package com.torrerio.data;

/**
 * 本地数据源
 */
public class Datasource {
	private final Datasets datasets = new Datasets(this);

	public Datasets getDatasets() {
		return datasets;
	}
}
