/*
 * Holds one media item's image and video URLs.
 */
package com.selnevia.comman;

public class MediaData {
    public String imageUrl;
    public String videoUrl;
}
