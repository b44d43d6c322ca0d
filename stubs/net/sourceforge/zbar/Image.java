// Stand-in for ZBar's Image: a camera frame to scan. Only the grey format Y800 is read (the first
// width*height bytes are the luminance plane, as at the start of an NV21 preview frame).
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format)) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
