// Stand-in for libVLC's Media: a media item read from an open file descriptor. Nothing is decoded.
package org.videolan.libvlc;

import java.io.FileDescriptor;

public class Media {

    final FileDescriptor fd;

    public Media(LibVLC libVlc, FileDescriptor fd) {
        this.fd = fd;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    // No native media is held here, so there is nothing to free.
    public void release() {
    }
}
