/*
 * Tests browsing in ServerActivity, opened on a UDN given as the "device" extra. The first test
 * uses the app's own media server, whose content comes from ContentTree, with 30 folders added
 * under node "1" so the list can scroll. It then checks that a recreated activity keeps the opened
 * container and that back restores each parent at its old position. The second test browses a
 * server added to the registry that uses MediaServer's ContentDirectoryService, and checks its
 * title and root listing.
 */
package com.dorvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvezo.mediaserver.ContentNode;
import com.dorvezo.mediaserver.ContentTree;
import com.dorvezo.mediaserver.MediaServer;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.StorageFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /**
     * The controller is returned instead of the activity so that a test can recreate it.
     */
    private static ActivityController<ServerActivity> open(String udn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class).putExtra("device", udn);
        return Robolectric.buildActivity(ServerActivity.class, intent).setup();
    }

    private static String title(ListView list, int position) {
        return ((DIDLObject) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void browsesLocalServerAndBackRestoresPosition() {
        Host.launch();
        // Node "1" is what the first root entry, "Movies", opens.
        ContentNode movies = ContentTree.getNode("1");
        int before = movies.getChildren().size();
        // Thirty folders give enough rows to scroll beyond position 5.
        for (int i = 0; i < 30; i++) {
            String id = "1-f" + i;
            // Each folder has parent "1", creator "Dorvezo", no children and no storage size.
            ContentNode folder = new ContentNode(id, new StorageFolder(id, "1", "folder" + i, "Dorvezo", 0, null));
            movies.addChild(folder);
            ContentTree.addNode(id, folder);
        }
        try {
            ActivityController<ServerActivity> controller = open(MediaServer.getLDevice().getIdentity().getUdn().toString());
            ListView root = controller.get().getListView();
            // The root of the local server lists three entries.
            assertTrue(Host.idle(() -> root.getCount() == 3));
            assertEquals("Movies", title(root, 0));

            // Opening a container lists its children, also once the activity is recreated (rotation).
            controller.get().onListItemClick(root, null, 0, 0);
            assertTrue(Host.idle(() -> root.getCount() == before + 30));
            // Recreating the activity, as a rotation does, must keep the opened container listed.
            ServerActivity activity = controller.recreate().get();
            ListView list = activity.getListView();
            assertTrue(Host.idle(() -> list.getCount() == before + 30));
            list.setSelectionFromTop(10, 0);
            // The selection only takes effect after layout, so the test waits for it.
            assertTrue(Host.idle(() -> list.getFirstVisiblePosition() > 5));
            int first = list.getFirstVisiblePosition();
            // The test expects this entry to be empty, so the list should clear and show the empty
            // view's searching text.
            activity.onListItemClick(list, null, 10, 0);
            assertTrue(Host.idle(() -> list.getCount() == 0));
            assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
            assertEquals("No Items Found. Searching...", ((TextView) list.getEmptyView()).getText().toString());

            // Back lists the parent again at the position it had.
            activity.onBackPressed();
            // Back must restore the parent with both its count and its first visible row.
            assertTrue(Host.idle(() -> list.getCount() == before + 30 && list.getFirstVisiblePosition() == first));
            activity.onBackPressed();
            assertTrue(Host.idle(() -> list.getCount() == 3));
            // The third back press leaves the root and finishes the activity.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        } finally {
            // Removes the added folders from node "1" so that later tests see the children it had
            // before.
            movies.getChildren().subList(before, before + 30).clear();
        }
    }

    @Test
    public void browsesRegistryServer() throws Exception {
        Host.launch();
        // The app's own ContentDirectoryService class, which DefaultServiceManager instantiates,
        // backs the second server.
        LocalService<MediaServer.ContentDirectoryService> service =
                new AnnotationLocalServiceBinder().read(MediaServer.ContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<>(service, MediaServer.ContentDirectoryService.class));
        // The action bar title is expected to be this friendly name, "Other Server".
        LocalDevice other = new LocalDevice(new DeviceIdentity(new UDN("other-server")),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("Other Server"), service);
        CastActivity.upnps.getupnpservice().getRegistry().addDevice(other);

        ServerActivity activity = open(other.getIdentity().getUdn().toString()).get();
        assertEquals("Other Server", activity.getActionBar().getTitle().toString());
        // The same root of three entries is listed through the registry device as for the local
        // server.
        assertTrue(Host.idle(() -> activity.getListView().getCount() == 3));
    }
}
