/*
 * Wraps the stream passed to writeTo in a counting filter, so every byte the multipart body writes
 * adds to a running total that is pushed to the listener after each write.
 */
package com.welretec.android.queue;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart form entity that reports the bytes written so far to its KSUploadListener.
 */
public class KSUploadEntity extends MultipartEntity {
	private final KSUploadListener listener;

	public KSUploadEntity(HttpMultipartMode mode, KSUploadListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Forwards the whole range in one call instead of FilterOutputStream's
				// byte-by-byte default. For writes of 4096 then 100 bytes, the listener sees 4096,
				// then 4196.
				out.write(b, off, len);
				transferred += len;
				listener.updateTransferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.updateTransferred(++transferred);
			}
		});
	}
}
