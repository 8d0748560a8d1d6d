/*
 * Holds what every dataset shares: the datasource that made it, its name and kind, and a
 * coordinate system object made with the dataset.
 */
package com.torrerio.data;

/**
 * 数据集基类
 */
public abstract class Dataset {
	private final Datasource datasource;
	private final String name;
	private final DatasetType type;
	/**
	 * Each dataset gets its own coordinate system object, and that object always reports longitude
	 * and latitude.
	 */
	private final PrjCoordSys prjCoordSys = new PrjCoordSys();

	/**
	 * Package-private, so datasets are made inside this package, as Datasets.create does.
	 */
	Dataset(Datasource datasource, String name, DatasetType type) {
		this.datasource = datasource;
		this.name = name;
		this.type = type;
	}

	public Datasource getDatasource() {
		return datasource;
	}

	public String getName() {
		return name;
	}

	public DatasetType getType() {
		return type;
	}

	/**
	 * @return null, as no description is kept locally
	 */
	public String getDescription() {
		return null;
	}

	public PrjCoordSys getPrjCoordSys() {
		return prjCoordSys;
	}
}
