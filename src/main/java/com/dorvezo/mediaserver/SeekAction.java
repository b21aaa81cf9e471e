package com.dorvezo.mediaserver;

import android.util.Log;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.avtransport.callback.Seek;

public class SeekAction extends Seek {
	
	@Override
	public void failure(ActionInvocation actioninvocation, UpnpResponse upnpresponse, String s) {
		
		Log.e("Cast2TV-Seek", "Seek Failed");
		
	}
	
	public SeekAction(Service service, String position) {
		super(service, position);
	}
	
}
