package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvezo.mediaserver.SeekAction;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Test
    public void actionsReachRendererTransport() throws Exception {
        AndroidUpnpService upnp = Host.bindUpnp();
        upnp.get().startup();
        LocalDevice renderer = Renderer.create();
        upnp.getRegistry().addDevice(renderer);
        Service service = renderer.findService(new UDAServiceType("AVTransport"));
        ControlPoint cp = upnp.getControlPoint();
        Renderer.calls.clear();

        ActionInvocation set = new SetAVTransportURI(service, "0", "http://127.0.0.1:8540/1-0");
        assertEquals("0", set.getInput("InstanceID").toString());
        new ActionCallback.Default(set, cp).run();
        new ActionCallback.Default(new Stop1(service), cp).run();
        cp.execute(new SeekAction(service, "00:01:10")).get();
        sc subscription = new sc(service, 600);
        cp.execute(subscription);
        assertTrue(Host.idle(() -> Renderer.calls.contains("Subscribe")));
        assertNotNull(subscription.getSubscription());
        assertEquals("SetAVTransportURI http://127.0.0.1:8540/1-0", Renderer.calls.get(0));
        assertEquals("Stop", Renderer.calls.get(1));
        assertEquals("Seek 00:01:10", Renderer.calls.get(2));
    }
}
