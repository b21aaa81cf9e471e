/*
 * Prepares the given service's Stop action for invocation with InstanceID 0, ready to be run by a
 * control point.
 */
package com.dorvezo;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

class Stop extends ActionInvocation {
  public Stop(Service service) {
    super(service.getAction("Stop"));
    try {
      setInput("InstanceID", new UnsignedIntegerFourBytes(0));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
