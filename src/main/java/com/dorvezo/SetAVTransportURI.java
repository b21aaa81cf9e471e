package com.dorvezo;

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
    return "<AVTransportURIMetaData val=\"" +
        "<InstanceID val=\"" + instanceId + "\">" +
        "     <AVTransportURI val=\"" + uri + "\"/>" +
        "   </InstanceID>\"/>";
  }
}
