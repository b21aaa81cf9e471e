/*
 * Marks an id as a video id; all behaviour comes from YouTubeId.
 */
package com.dorvezo;

public class VideoId extends YouTubeId {

    public VideoId(String pId) {
        super(pId);
    }
}
