// Stand-in for mediarouter-v7's MediaRouter (not served); only the RouteInfo type is used, and
// no route is ever found.
package android.support.v7.media;

public final class MediaRouter {

    private MediaRouter() {
    }

    public static final class RouteInfo {

        private RouteInfo() {
        }
    }
}
