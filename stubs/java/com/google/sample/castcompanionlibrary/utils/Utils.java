// Stand-in for the cast companion library's Utils (the library is not served): MediaInfo to a
// Bundle and back, time formatting and the metadata's image URLs.
package com.google.sample.castcompanionlibrary.utils;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts MediaInfo to a Bundle and back, formats times and reads image URLs from the metadata.
 * In this stub, only the content URL, content type, stream type, media type, title and image URLs
 * survive the Bundle round trip; any other metadata field is dropped.
 */
public class Utils {

    private static final String KEY_URL = "movie-urls";
    private static final String KEY_CONTENT_TYPE = "content-type";
    private static final String KEY_STREAM_TYPE = "stream-type";
    private static final String KEY_MEDIA_TYPE = "media-type";
    private static final String KEY_IMAGES = "images";

    private Utils() {
    }

    public static Bundle fromMediaInfo(MediaInfo info) {
        if (info == null) {
            return null;
        }
        Bundle wrapper = new Bundle();
        wrapper.putString(KEY_URL, info.getContentId());
        wrapper.putString(KEY_CONTENT_TYPE, info.getContentType());
        wrapper.putInt(KEY_STREAM_TYPE, info.getStreamType());
        MediaMetadata md = info.getMetadata();
        if (md != null) {
            wrapper.putInt(KEY_MEDIA_TYPE, md.getMediaType());
            wrapper.putString(MediaMetadata.KEY_TITLE, md.getString(MediaMetadata.KEY_TITLE));
            ArrayList<String> urls = new ArrayList<String>();
            for (WebImage img : md.getImages()) {
                urls.add(img.getUrl().toString());
            }
            wrapper.putStringArrayList(KEY_IMAGES, urls);
        }
        return wrapper;
    }

    public static MediaInfo toMediaInfo(Bundle wrapper) {
        if (wrapper == null) {
            return null;
        }
        MediaInfo.Builder builder = new MediaInfo.Builder(wrapper.getString(KEY_URL))
                .setStreamType(wrapper.getInt(KEY_STREAM_TYPE))
                .setContentType(wrapper.getString(KEY_CONTENT_TYPE));
        if (wrapper.containsKey(KEY_MEDIA_TYPE)) {
            MediaMetadata md = new MediaMetadata(wrapper.getInt(KEY_MEDIA_TYPE));
            String title = wrapper.getString(MediaMetadata.KEY_TITLE);
            if (title != null) {
                md.putString(MediaMetadata.KEY_TITLE, title);
            }
            ArrayList<String> urls = wrapper.getStringArrayList(KEY_IMAGES);
            if (urls != null) {
                for (String url : urls) {
                    md.addImage(new WebImage(Uri.parse(url)));
                }
            }
            builder.setMetadata(md);
        }
        return builder.build();
    }

    public static String formatMillis(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String getImageUrl(MediaInfo info, int index) {
        MediaMetadata md = info.getMetadata();
        if (md != null) {
            List<WebImage> images = md.getImages();
            if (images != null && images.size() > index) {
                return images.get(index).getUrl().toString();
            }
        }
        return null;
    }
}
