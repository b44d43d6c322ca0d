/*
 * Collects written bytes in a growing list of byte arrays instead of a single array, so growing
 * never copies earlier data. Writes fill the current array and call a(int) to move on when it is
 * full. b() then joins the arrays into one result sized to the total count f. The writing and
 * reading methods synchronize on the instance because they share c, d, e and f.
 */
package org.apache.a.a.a;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class a_2 extends OutputStream {
    private static final byte[] a = new byte[0];
    // index of the current buffer
    private int c;
    // bytes held in the buffers before the current one
    private int d;
    // buffer currently written to
    private byte[] e;
    // total number of bytes written
    private int f;
    private final List<byte[]> b;
    private boolean g;

    public a_2(int initialSize) {
        super();
        this.b = new ArrayList();
        this.g = true;
        // A negative size is rejected before any array is allocated; zero is accepted and gives an
        // empty first array that the first write replaces.
        if(initialSize < 0) {
            throw new IllegalArgumentException("Negative initial size: " + initialSize);
        }

        synchronized(this) {
            this.a(initialSize);
        }
    }

    public a_2() {
        this(1024);
    }

    // moves to the next buffer, allocating one when none is left
    private void a(int size) {
        // If the list already holds an array after the current one, that array is reused.
        // Otherwise a new one is sized max(twice the current length, size - d): with a current
        // length of 1024 and d of 0, a size of 3000 gives 3000, while a size of 1100 gives 2048.
        if(this.c < this.b.size() - 1) {
            this.d += this.e.length;
            ++this.c;
            this.e = this.b.get(this.c);
        }
        else {
            if(this.e == null) {
                this.d = 0;
            }
            else {
                size = Math.max(this.e.length << 1, size - this.d);
                this.d += this.e.length;
            }

            ++this.c;
            this.e = new byte[size];
            this.b.add(this.e);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        // The last test catches int overflow of offset + length, which would otherwise slip past
        // the upper-bound check.
        if((offset < 0) || (offset > data.length) || (length < 0) || (offset + length > data.length) || (offset + length < 0)) {
            throw new IndexOutOfBoundsException();
        }

        if(length == 0) {
            return;
        }

        synchronized(this) {
            int newCount = this.f + length;
            // position is the write offset inside the current array, because d counts the bytes
            // held in the arrays before it.
            int position = this.f - this.d;
            int remaining = length;
            while(remaining > 0) {
                int part = Math.min(remaining, this.e.length - position);
                // The source index advances by what has already been copied. Example: a 1024 array
                // with f at 1000 and length 100 copies 24 bytes here, then moves to a new 2048
                // array and copies the remaining 76 at position 0.
                System.arraycopy(data, offset + length - remaining, this.e, position, part);
                remaining -= part;
                if(remaining > 0) {
                    this.a(newCount);
                    position = 0;
                }
            }

            this.f = newCount;
        }
    }

    @Override
    public synchronized void write(int value) {
        int position = this.f - this.d;
        // A full current array forces a move to the next one before the byte is stored.
        if(position == this.e.length) {
            this.a(this.f + 1);
            position = 0;
        }

        this.e[position] = ((byte)value);
        ++this.f;
    }

    public synchronized int a() {
        return this.f;
    }

    @Override
    public void close() {
    }

    public synchronized byte[] b() {
        int remaining = this.f;
        // An empty stream returns the shared zero-length array instead of allocating a new one.
        if(remaining == 0) {
            return a_2.a;
        }

        byte[] result = new byte[remaining];
        int position = 0;
        for(byte[] buffer : this.b) {
            // Only f bytes in total are copied, so unused space at the end of the last array is
            // left out.
            int part = Math.min(buffer.length, remaining);
            System.arraycopy(buffer, 0, result, position, part);
            position += part;
            remaining -= part;
            if(remaining == 0) {
                break;
            }
        }

        return result;
    }

    @Override
    @Deprecated
    public String toString() {
        // Decodes with the platform default charset, so the text depends on the device's settings.
        return new String(this.b(), Charset.defaultCharset());
    }
}
