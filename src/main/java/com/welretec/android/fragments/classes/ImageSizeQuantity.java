/*
 * Plain holder for an image name and four size strings, each read and written through its own
 * getter and setter with no checks or conversion.
 */
package com.welretec.android.fragments.classes;

class ImageSizeQuantity {
    private String ImageName;
    /**
     * All five fields stay null until their setter is called.
     */
    private String Size_4x,Size_5x,Size_8x10,Size_4x4;

    public String getImageName() {
        return ImageName;
    }

    public void setImageName(String imageName) {
        ImageName = imageName;
    }

    public String getSize_4x() {
        return Size_4x;
    }

    public void setSize_4x(String size_4x) {
        Size_4x = size_4x;
    }

    public String getSize_5x() {
        return Size_5x;
    }

    public void setSize_5x(String size_5x) {
        Size_5x = size_5x;
    }

    public String getSize_8x10() {
        return Size_8x10;
    }

    public void setSize_8x10(String size_8x10) {
        Size_8x10 = size_8x10;
    }
    public String getSize_4x4() {
        return Size_4x4;
    }

    public void setSize_4x4(String size_4x4) {
        this.Size_4x4 = size_4x4;
    }
}
