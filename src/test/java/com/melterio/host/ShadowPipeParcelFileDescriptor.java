package com.melterio.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Android's createPipe gives a pipe: a read waits for data until the write end is closed.
 * Robolectric's gives two ends of a temporary file, where a read that comes before the writer
 * ends early. Under test a pipe here is a named pipe (mkfifo), opened write end first (read-write,
 * so neither open waits) and then unlinked.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(), UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("mkfifo failed for " + fifo);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Read-write so this open does not wait for a reader. With a writer now open, the
        // read-only open below returns at once, and a read waits for data until every write end is
        // closed.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        // Both descriptors stay valid once the name is gone, so no fifo is left in the temporary
        // directory.
        fifo.delete();
        // Read end first and write end second, the order createPipe returns them in.
        return new ParcelFileDescriptor[]{read, write};
    }
}
