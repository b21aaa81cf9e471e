package com.dorvezo;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

class Stop1 extends ActionInvocation {
  public Stop1(Service service) {
    super(service.getAction("Stop"));
    try {
      setInput("InstanceID", new UnsignedIntegerFourBytes(0));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
