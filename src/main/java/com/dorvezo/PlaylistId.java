/*
 * Marks a YouTubeId as a playlist id, passing the string straight through.
 */
package com.dorvezo;

public class PlaylistId extends YouTubeId {

  public PlaylistId(String pId) {
    super(pId);
  }

}
