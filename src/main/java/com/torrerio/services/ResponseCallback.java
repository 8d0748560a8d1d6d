package com.torrerio.services;

/**
 * 服务结果的回调, called on the thread that built the service.
 */
public interface ResponseCallback {
	/**
	 * One method per outcome; every implementation must supply all four.
	 */
	void receiveResponse(FeatureSet featureSet);

	void requestFailed(String errorMsg);

	void requestSuccess();

	void dataServiceFinished(String msg);
}
