/*
 * Provides static stream helpers: quiet closing, copying bytes or chars through a fixed buffer,
 * reading a stream into a String, and writing bytes or strings to a stream. The copy methods build
 * on each other. The int-returning forms call the long forms, which allocate a 4096-element buffer
 * and hand it to the loops that take a caller buffer. The platform line separator is captured
 * once, when the class loads.
 */
package org.apache.a.a;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class e {
    public static final char a = File.separatorChar;
    public static final String b;

    // platform line separator, captured by printing an empty line
    static {
        org.apache.commons.io.output.StringBuilderWriter buffer = new org.apache.commons.io.output.StringBuilderWriter(4);
        PrintWriter writer = new PrintWriter(buffer);
        writer.println();
        b = buffer.toString();
        writer.close();
    }

    public static void a(InputStream input) {
        e.a(((Closeable) input));
    }

    public static void a(OutputStream output) {
        e.a(((Closeable) output));
    }

    /**
     * Closes while swallowing IOException; a null argument is skipped, and unchecked exceptions
     * from close still propagate.
     */
    public static void a(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            }
            catch(IOException ignored) {
            }
        }
    }

    /**
     * A null array is ignored and each element is closed in turn, so one close that throws
     * IOException does not stop the rest.
     */
    public static void a(Closeable... closeables) {
        if(closeables == null) {
            return;
        }

        Closeable[] items = closeables;
        int length = items.length;
        int index;
        for(index = 0; index < length; ++index) {
            e.a(items[index]);
        }
    }

    @Deprecated
    public static String b(InputStream input) throws IOException {
        return e.a(input, Charset.defaultCharset());
    }

    /**
     * Decoded characters collect in an in-memory writer; the input is read to its end but is not
     * closed here.
     */
    public static String a(InputStream input, Charset charset) throws IOException {
        org.apache.commons.io.output.StringBuilderWriter writer = new org.apache.commons.io.output.StringBuilderWriter();
        e.a(input, writer, charset);
        return writer.toString();
    }

    public static String a(InputStream input, String encoding) throws IOException {
        return e.a(input, org.apache.commons.io.Charsets.toCharset(encoding));
    }

    /**
     * Null data is a no-op rather than an error; the String overload below behaves the same way.
     */
    public static void a(byte[] data, OutputStream output) throws IOException {
        if(data == null) {
            return;
        }

        output.write(data);
    }

    public static void a(String data, OutputStream output, Charset charset) throws IOException {
        if(data == null) {
            return;
        }

        output.write(data.getBytes(org.apache.commons.io.Charsets.toCharset(charset)));
    }

    public static int a(InputStream input, OutputStream output) throws IOException {
        // A count above Integer.MAX_VALUE returns -1 because it cannot fit in an int. A 3 GB copy,
        // for example, still completes but reports -1, and only the long-returning variant gives
        // the real count.
        long count = e.b(input, output);
        if(count > 2147483647) {
            return -1;
        }

        return ((int)count);
    }

    public static long a(InputStream input, OutputStream output, int bufferSize) throws IOException {
        // A fresh buffer of the requested size is allocated on every call.
        return e.a(input, output, new byte[bufferSize]);
    }

    public static long b(InputStream input, OutputStream output) throws IOException {
        return e.a(input, output, 4096);
    }

    public static long a(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        while(true) {
            // The loop ends only when read returns -1; a read of 0 bytes writes nothing and loops
            // again. Neither stream is flushed or closed.
            int read = input.read(buffer);
            if(-1 == read) {
                break;
            }

            output.write(buffer, 0, read);
            count += ((long)read);
        }

        return count;
    }

    /**
     * Bytes are decoded through an InputStreamReader in the given charset, then copied to the
     * writer as characters.
     */
    public static void a(InputStream input, Writer writer, Charset charset) throws IOException {
        e.a(new InputStreamReader(input, org.apache.commons.io.Charsets.toCharset(charset)), writer);
    }

    public static int a(Reader reader, Writer writer) throws IOException {
        long count = e.b(reader, writer);
        // The same overflow rule applies to character counts: more than Integer.MAX_VALUE chars
        // returns -1.
        if(count > 2147483647) {
            return -1;
        }

        return ((int)count);
    }

    public static long b(Reader reader, Writer writer) throws IOException {
        return e.a(reader, writer, new char[4096]);
    }

    public static long a(Reader reader, Writer writer, char[] buffer) throws IOException {
        long count = 0;
        while(true) {
            int read = reader.read(buffer);
            if(-1 == read) {
                break;
            }

            writer.write(buffer, 0, read);
            count += ((long)read);
        }

        return count;
    }
}
