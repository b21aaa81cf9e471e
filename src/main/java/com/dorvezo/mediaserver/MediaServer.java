/*
 * Builds the local UPnP media server: one LocalDevice whose ContentDirectory service is bound from
 * the nested ContentDirectoryService class, with ContentTree filled from the public Movies, Music
 * and Pictures folders during construction. getLDevice creates the device on first call and keeps
 * it in a static field. Browse requests then read only ContentTree. Every item URL is built from
 * getAddress, so the address found at build time is fixed into the content.
 */
package com.dorvezo.mediaserver;

import android.os.Environment;
import android.util.Log;

import com.dorvezo.parser.PublicUriDidlParser;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * The local media server: a UPnP MediaServer device whose ContentDirectory answers from
 * ContentTree, filled from the shared Movies, Music and Pictures folders.
 */
public class MediaServer {

    /**
     * Set by the constructor, so a second construction replaces the device and rebuilds the
     * content.
     */
    private static LocalDevice localDevice;

    private final static String deviceType = "MediaServer";
    private final static int version = 1;
    /**
     * Package-private so HttpService can start the streaming server on the same port that item
     * URLs name.
     */
    final static int port = 8540;

    public MediaServer() throws ValidationException {
        DeviceDetails details = new DeviceDetails("Dorvezo Media Server",
                new ManufacturerDetails("Dorvezo"),
                new ModelDetails("MediaServer", "Media server for the shared media folders", "1"));
        LocalService<ContentDirectoryService> service = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<ContentDirectoryService>(service, ContentDirectoryService.class));
        // nameUUIDFromBytes derives the same UUID from the same fixed string every time, so the
        // device keeps one UDN across restarts.
        localDevice = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes("dorvezo-mediaserver".getBytes()))),
                new UDADeviceType(deviceType, version), details, service);
        createContent();
    }

    public static LocalDevice getLDevice() {
        if (localDevice == null) {
            try {
                // The constructor assigns localDevice itself; if it throws a ValidationException,
                // localDevice stays null and null is returned.
                new MediaServer();
            } catch (ValidationException e) {
                Log.e("MediaServer", "device not valid", e);
            }
        }
        return localDevice;
    }

    /**
     * This device's IPv4 address: the system property dorvezo.address if set, otherwise the
     * first non-loopback IPv4 address of its interfaces.
     */
    public static String getAddressn() {
        String address = System.getProperty("dorvezo.address");
        if (address != null && address.length() > 0) {
            return address;
        }
        try {
            // Interfaces and their addresses are taken in the order the platform lists them; the
            // first non-loopback IPv4 one wins, so an IPv6 address is never returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        return ia.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MediaServer", "no address", e);
        }
        // Fallback when no address is found or enumeration throws; NanoHTTPD then binds to
        // loopback only.
        return "127.0.0.1";
    }

    public static String getAddress() {
        return getAddressn() + ":" + port;
    }

    // A container for each shared media folder and an item for each file in it.
    private static void createContent() {
        // Clearing first keeps nodes from an earlier build out of the map, since ids are reused
        // from the same counters.
        ContentTree.clear();
        ContentNode root = ContentTree.getRootNode();
        String[] folders = {Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES};
        for (int i = 0; i < folders.length; i++) {
            // Folder ids are "1", "2" and "3" for Movies, Music and Pictures; the index i also
            // picks the item class and the fallback MIME type below.
            String cid = "" + (i + 1);
            ContentNode folder = new ContentNode(cid, new StorageFolder(cid, ContentTree.ROOT_ID, folders[i], "Dorvezo", 0, null));
            File[] files = Environment.getExternalStoragePublicDirectory(folders[i]).listFiles();
            int n = 0;
            if (files != null) {
                for (File f : files) {
                    // Subfolders are skipped and not descended into; n counts only files, so item
                    // ids stay dense, for example 1-0, 1-1, 1-2.
                    if (!f.isFile()) {
                        continue;
                    }
                    String id = cid + "-" + n++;
                    String name = f.getName();
                    // The extension is the text after the last dot, lowercased: "Clip.MP4" gives
                    // "mp4". A name with no dot gives "", which has no mapping, so the folder's
                    // wildcard type is used.
                    String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                    String mime = NanoHTTPD.theMimeTypes.get(ext);
                    // the proxy form of the item's URL, which StreamingServer maps back to its file
                    Res res = new Res(MimeType.valueOf(mime != null ? mime : (i == 0 ? "video/*" : i == 1 ? "audio/*" : "image/*")),
                            f.length(), "http://" + getAddress() + "/http://" + getAddress() + "/" + id);
                    Item item;
                    if (i == 0) {
                        item = new VideoItem(id, cid, name, "Dorvezo", res);
                    } else if (i == 1) {
                        item = new MusicTrack(id, cid, name, "Dorvezo", "", "", res);
                    } else {
                        item = new ImageItem(id, cid, name, "Dorvezo", res);
                    }
                    ContentNode node = new ContentNode(id, item, f.getAbsolutePath());
                    folder.addChild(node);
                    ContentTree.addNode(id, node);
                }
            }
            // n equals the number of items added, matching the size of the children list.
            folder.getContainer().setChildCount(n);
            root.addChild(folder);
            ContentTree.addNode(cid, folder);
        }
        // The root's count is the three folders, set after they are added.
        root.getContainer().setChildCount(root.getChildren().size());
    }

    public static class ContentDirectoryService extends AbstractContentDirectoryService {

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            // Ids are looked up directly in ContentTree, so any item or folder id can be browsed,
            // not only the root.
            ContentNode node = ContentTree.getNode(objectID);
            if (node == null) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            try {
                DIDLContent didl = new DIDLContent();
                // An item yields itself whether the flag asks for metadata or for direct children.
                if (node.isItem()) {
                    didl.addItem(node.getItem());
                } else if (browseFlag == BrowseFlag.METADATA) {
                    didl.addContainer(node.getContainer());
                } else {
                    for (ContentNode child : node.getChildren()) {
                        if (child.isItem()) {
                            didl.addItem(child.getItem());
                        } else {
                            didl.addContainer(child.getContainer());
                        }
                    }
                }
                // The count is reported both as the number returned and as the total matches.
                // firstResult, maxResults and the sort criteria are not applied, so the whole
                // child list goes back in one answer.
                long count = didl.getCount();
                return new BrowseResult(new PublicUriDidlParser().generate(didl), count, count);
            } catch (Exception e) {
                // Any failure while building or serializing the DIDL is reported as CANNOT_PROCESS
                // with the exception text.
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }
    }
}
