package com.dorvezo;

/**
 * Holds a YouTube id; VideoId and PlaylistId tell the kinds apart.
 */
public class YouTubeId {

    public String mId;

    public YouTubeId(String pId) {
        mId = pId;
    }
}
