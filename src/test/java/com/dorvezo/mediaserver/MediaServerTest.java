/*
 * Browses the local media server's ContentDirectory through jUPnP's control point in one
 * Robolectric test. It writes a five-byte clip.mp4 into Movies, constructs MediaServer, binds and
 * starts the UPnP service through Host, and registers the server's local device. The browse helper
 * then checks in turn the root containers, the clip's item, its published URL and the ContentTree
 * mapping, and the public URI type in the raw DIDL. HttpService is then run to check that the URL
 * serves the file whole and by range. Last, an unknown id is checked for a UPnP failure.
 */
package com.dorvezo.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorvezo.Host;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The local media server's ContentDirectory, browsed through jUPnP's control point, and its item URLs. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    @Test
    public void browsesSharedFoldersAsContainersAndFilesAsPublicItems() throws Exception {
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        // Five known bytes let the full read and the range read below be compared exactly.
        Files.write(movie.toPath(), new byte[] {1, 2, 3, 4, 5});
        // The MediaServer constructor runs before getLDevice is called; the instance itself is not
        // kept.
        new MediaServer();
        AndroidUpnpService upnp = Host.bindUpnp();
        // The UPnP stack is started before the device is added to its registry.
        upnp.get().startup();
        // Registering the local device lets the control point invoke actions on it as on any other
        // device.
        upnp.getRegistry().addDevice(MediaServer.getLDevice());
        // The ContentDirectory service is found by its standard type, not by id.
        Service<?, ?> cds = MediaServer.getLDevice().findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));

        // "0" is the root object id; index 1 of browse's result holds the DIDLContent.
        DIDLContent root = (DIDLContent) browse(upnp, cds, "0")[1];
        List<String> titles = new ArrayList<>();
        for (Container c : root.getContainers()) {
            titles.add(c.getTitle());
        }
        // The root holds exactly these three containers in this order and no items, so container 0
        // below is Movies.
        assertEquals(List.of("Movies", "Music", "Pictures"), titles);
        assertEquals(0, root.getItems().size());

        Object[] movies = browse(upnp, cds, root.getContainers().get(0).getId());
        Item item = ((DIDLContent) movies[1]).getItems().get(0);
        assertEquals("clip.mp4", item.getTitle());
        String url = item.getFirstResource().getValue();
        assertEquals("http://127.0.0.1:8540/http://127.0.0.1:8540/" + item.getId(), url);
        // ContentTree maps the item id back to the absolute path of the written file.
        assertEquals(movie.getAbsolutePath(), ContentTree.getNode(item.getId()).getFullPath());
        // The raw Result string from the invocation shows the attributes exactly as sent in the
        // DIDL.
        String didl = ((ActionInvocation<?>) movies[0]).getOutput("Result").getValue().toString();
        assertTrue(didl, didl.contains("sec:URIType=\"public\""));

        // the published URL is served by the streaming server: the file, and a range of it
        ServiceController<HttpService> http = Robolectric.buildService(HttpService.class).create();
        // HttpService is created only for this block and destroyed in finally, which frees port
        // 8540 for later tests.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, c.getInputStream().readAllBytes());
            c = (HttpURLConnection) new URL(url).openConnection();
            // Ranges are inclusive: bytes=1-2 selects indexes 1 and 2 of {1,2,3,4,5}, which are
            // {2,3}.
            c.setRequestProperty("Range", "bytes=1-2");
            assertArrayEquals(new byte[] {2, 3}, c.getInputStream().readAllBytes());
            // 206 confirms a partial response rather than the whole file.
            assertEquals(206, c.getResponseCode());
        } finally {
            http.destroy();
        }

        // an unknown id is refused with UPnP error 701 (no such object)
        assertTrue(String.valueOf(browse(upnp, cds, "none")[1]).contains("701"));
    }

    /** Browses like ServerActivity; gives {invocation, DIDLContent} or {invocation, failure message}. */
    private static Object[] browse(AndroidUpnpService upnp, Service<?, ?> cds, String id) throws Exception {
        // Turns Browse's callbacks into a future. received completes it with the invocation and
        // the content, and failure completes it with the invocation and text such as "701 …".
        // updateStatus is ignored. The 10-second get makes a callback that never arrives fail the
        // test with a TimeoutException.
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        upnp.getControlPoint().execute(new Browse(cds, id, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                result.complete(new Object[] {invocation, didl});
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
                result.complete(new Object[] {invocation, invocation.getFailure().getErrorCode() + " " + msg});
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
