package com.dorvezo;

import android.text.TextUtils;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

class SetAVTransportURI extends ActionInvocation {
  public SetAVTransportURI(Service service, String instanceID, String uri) {
    super(service.getAction("SetAVTransportURI"));
    try {
      setInput("InstanceID", new UnsignedIntegerFourBytes(instanceID));
      setInput("CurrentURI", uri);
      setInput("CurrentURIMetaData", metaData(instanceID, uri));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private String metaData(String instanceId, String uri) {
    // The InstanceID element is the value of an attribute, so it goes in escaped, with the URI
    // escaped once more inside it.
    return "<AVTransportURIMetaData val=\"" + TextUtils.htmlEncode(
        "<InstanceID val=\"" + instanceId + "\">" +
        "     <AVTransportURI val=\"" + TextUtils.htmlEncode(uri) + "\"/>" +
        "   </InstanceID>") + "\"/>";
  }
}
