/*
 * Callback interface with a single no-argument onStop method for implementers.
 */
package com.syvetia.gomel.andy.chat.service;

public interface ServiceStoppedListener {

	void onStop();
	
}
