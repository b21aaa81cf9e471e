/*
 * Builds MediaRenderer:1 devices whose single service is an AVTransport implemented by this class.
 * Each action the service handles is recorded as text in the static calls list. That list and the
 * static position and metaData are shared by every instance and every test, so tests clear calls
 * and set position themselves. The list is synchronized because actions are added from the threads
 * that run them while tests read it.
 */
package com.dorvezo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

/** Stand-in MediaRenderer:1 for tests; its AVTransport records each action it gets in calls. */
public class Renderer extends AbstractAVTransportService {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** A new renderer (fresh UDN) for the test to add to the registry. */
    @SuppressWarnings("unchecked")
    public static LocalDevice create() throws Exception {
        // The UPnP annotations sit on AbstractAVTransportService, so the service is read from that
        // class. The manager then instantiates Renderer for it and tracks LastChange events with
        // the AVTransport parser.
        LocalService<Renderer> service = new AnnotationLocalServiceBinder().read(AbstractAVTransportService.class);
        service.setManager(new LastChangeAwareServiceManager<Renderer>(service, Renderer.class, new AVTransportLastChangeParser()));
        // Each call draws a random UUID, so renderers added in different tests never share a UDN.
        // "Test Renderer" is the friendly name that CastActivityTest finds in its toast.
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Test Renderer", new ManufacturerDetails("Test"), new ModelDetails("Renderer")), service);
    }

    /** The CurrentURIMetaData of the last SetAVTransportURI. */
    public static volatile String metaData;
    /**
     * The URI is recorded in calls, and the metadata is kept apart in metaData.
     */
    @Override public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) { calls.add("SetAVTransportURI " + uri); metaData = meta; }
    @Override public void play(UnsignedIntegerFourBytes id, String speed) { calls.add("Play"); }
    @Override public void pause(UnsignedIntegerFourBytes id) { calls.add("Pause"); }
    @Override public void stop(UnsignedIntegerFourBytes id) { calls.add("Stop"); }
    /**
     * The unit is dropped and only the target is recorded, for example "Seek 00:01:10".
     */
    @Override public void seek(UnsignedIntegerFourBytes id, String unit, String target) { calls.add("Seek " + target); }
    /** The track's duration and elapsed time that GetPositionInfo reports; 10 minutes long, 40 s in unless a test sets it. */
    public static volatile String[] position = {"00:10:00", "00:00:40"};
    /**
     * position[0] gives the track duration, and position[1] serves as both the relative and the
     * absolute elapsed time; by default that is 00:00:40 of 00:10:00.
     */
    @Override public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) { return new PositionInfo(1, position[0], "", position[1], position[1]); }
    @Override public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) { return new MediaInfo(); }
    @Override public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) { return new TransportInfo(); }
    /**
     * Network is the only storage medium reported.
     */
    @Override public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) { return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK}); }
    @Override public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) { return new TransportSettings(); }
    /**
     * No transport actions are reported as currently available.
     */
    @Override protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) { return new TransportAction[0]; }
    /** Read when a subscription to the service is established: recorded as "Subscribe". */
    @Override public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { calls.add("Subscribe"); return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()}; }
    /**
     * This and the other empty overrides below are not recorded, so they never appear in calls.
     */
    @Override public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String meta) { }
    @Override public void record(UnsignedIntegerFourBytes id) { }
    @Override public void next(UnsignedIntegerFourBytes id) { }
    @Override public void previous(UnsignedIntegerFourBytes id) { }
    @Override public void setPlayMode(UnsignedIntegerFourBytes id, String mode) { }
    @Override public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) { }
}
