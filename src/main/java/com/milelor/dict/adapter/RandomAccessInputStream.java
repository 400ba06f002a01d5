package com.milelor.dict.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over a file opened for random access; reading goes on from where seek put it.
 */
public class RandomAccessInputStream extends InputStream {
	private RandomAccessFile file;

	public RandomAccessInputStream(String filename, String mode) throws IOException {
		file = new RandomAccessFile(filename, mode);
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public long getLength() throws IOException {
		return file.length();
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		file.readFully(b, off, len);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
