/*
 * Sends a UPnP AVTransport seek to the given position on a service, using jUPnP's Seek callback.
 */
package com.dorvezo.mediaserver;

import android.util.Log;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Seek;

public class SeekAction extends Seek {
	
	@Override
	public void failure(ActionInvocation actioninvocation, UpnpResponse upnpresponse, String s) {
		
		// Failures are only logged; the caller receives no other signal.
		Log.e("Cast2TV-Seek", "Seek Failed");
		
	}
	
	public SeekAction(Service service, String position) {
		super(service, position);
	}
	
}
