/*
 * Wraps a multipart entity so that writeTo sends the unchanged bytes through a counting stream;
 * after each write the listener receives the running total since that writeTo call began.
 */
package cc.catalysts.cp.plugin.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity which reports the running total of bytes written to the given {@link IProgressListener}.
 */
public class CountingMultipartRequestEntity extends HttpEntityWrapper {
	private final IProgressListener listener;

	public CountingMultipartRequestEntity(final MultipartEntity entity, final IProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter for each call, so writing the entity again starts from zero.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	private static final class CountingOutputStream extends FilterOutputStream {
		private final IProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out, final IProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		/**
		 * Overridden because FilterOutputStream would otherwise split the array into single-byte
		 * writes and report once per byte.
		 */
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// Counted only after the underlying write returns, so a failing write is not reported.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
