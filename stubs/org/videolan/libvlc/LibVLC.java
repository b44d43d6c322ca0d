// Stand-in for libVLC's LibVLC (org.videolan.libvlc, the API before libvlc 3.x). The native
// library cannot run here, so there is nothing to set up or release; only the called members.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }
}
