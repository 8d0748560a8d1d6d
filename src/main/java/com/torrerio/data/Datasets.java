package com.torrerio.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据源中的数据集集合
 */
public class Datasets {
	private final Datasource datasource;
	/**
	 * Keeps datasets in creation order; names match exactly, case included.
	 */
	private final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

	Datasets(Datasource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return the dataset of that name, or null
	 */
	public Dataset get(String name) {
		return datasets.get(name);
	}

	/**
	 * Creates a vector dataset holding the SmID and SmUserID fields; one of the same name is
	 * replaced.
	 */
	public DatasetVector create(String name, DatasetType type) {
		// An existing dataset of this name is dropped from the map, not emptied.
		DatasetVector dataset = new DatasetVector(datasource, name, type);
		datasets.put(name, dataset);
		return dataset;
	}
}
