// Stand-in for the embedded browser's media bridge (not part of this program): the request
// headers it would hold; nothing here fills them, so they stay null.
package org.chromium.media;

import java.util.HashMap;

public class MediaPlayerBridge {

    public static HashMap<String, String> headers;
}
