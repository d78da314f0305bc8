// Stands in for the phone's pipe (ParcelFileDescriptor.createPipe): a named pipe made with mkfifo in
// Robolectric's temp directory, whose read waits for the writer as on a phone. Robolectric's own
// pipe is a plain file, whose read ends (-1) wherever the writer has got to.
package tv.cyrodex.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@Implements(ParcelFileDescriptor.class)
public class ShadowPhonePipe extends ShadowParcelFileDescriptor {
	@Implementation
	protected static ParcelFileDescriptor[] createPipe() throws IOException {
		File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("pipes").toFile(),
				UUID.randomUUID().toString());
		try {
			// Needs the mkfifo command; Android's createPipe makes an anonymous pipe with no file.
			if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0)
				throw new IOException("mkfifo failed: " + fifo);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// the write end first: it is opened read-write, which does not wait for a reader
		ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
		return new ParcelFileDescriptor[] {ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), write};
	}
}
