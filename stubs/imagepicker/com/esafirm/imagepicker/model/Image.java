// Small stand-in for the esafirm image picker (com.esafirm.imagepicker), which no registry here
// serves. Written from the calls the app makes; only those members, doing plain work.
package com.esafirm.imagepicker.model;

/**
 * A picked image (or video): the path of a file the app can read and upload.
 */
public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
