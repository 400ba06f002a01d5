package com.milelor.dict.adapter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Header of a dictzip file: a gzip header whose FEXTRA field holds the "RA" subfield (version,
 * chunk length, chunk count, then the compressed size of each chunk).
 */
public class DictZipHeader {
	private static final int FHCRC = 2;
	private static final int FEXTRA = 4;
	private static final int FNAME = 8;
	private static final int FCOMMENT = 16;

	/** Uncompressed length of every chunk but the last */
	public int chunkLength;
	public int chunkCount;
	/** File offset where each chunk's compressed data starts */
	public int[] chunkOffsets;

	/**
	 * Reads the whole header, adding its bytes to crc; throws IOException for a file that is not
	 * gzip or has no RA field.
	 */
	public static void readHeader(DictZipHeader header, InputStream in, CRC32 crc) throws IOException {
		CheckedInputStream is = new CheckedInputStream(in, crc);
		if (readUByte(is) != 0x1f || readUByte(is) != 0x8b || readUByte(is) != 8)
			throw new IOException("Not in gzip format");
		int flags = readUByte(is);
		skip(is, 6); // MTIME, XFL, OS
		if ((flags & FEXTRA) == 0)
			throw new IOException("No dictzip extra field");
		int xlen = readUShort(is);
		int headerLength = 12 + xlen;
		int[] chunkSizes = null;
		while (xlen >= 4) {
			int si1 = readUByte(is);
			int si2 = readUByte(is);
			int len = readUShort(is);
			xlen -= 4 + len;
			if (si1 == 'R' && si2 == 'A' && len >= 6) {
				readUShort(is); // version
				header.chunkLength = readUShort(is);
				header.chunkCount = readUShort(is);
				chunkSizes = new int[header.chunkCount];
				for (int i = 0; i < chunkSizes.length; i++)
					chunkSizes[i] = readUShort(is);
				skip(is, len - 6 - 2 * chunkSizes.length);
			} else {
				skip(is, len);
			}
		}
		skip(is, xlen);
		if (chunkSizes == null)
			throw new IOException("No dictzip RA field");
		if ((flags & FNAME) != 0)
			headerLength += skipString(is);
		if ((flags & FCOMMENT) != 0)
			headerLength += skipString(is);
		if ((flags & FHCRC) != 0) {
			readUShort(is);
			headerLength += 2;
		}
		header.chunkOffsets = new int[chunkSizes.length];
		for (int i = 0, offset = headerLength; i < chunkSizes.length; offset += chunkSizes[i++])
			header.chunkOffsets[i] = offset;
	}

	// returns the bytes skipped, the terminating zero included
	private static int skipString(InputStream is) throws IOException {
		int n = 1;
		while (readUByte(is) != 0)
			n++;
		return n;
	}

	private static void skip(InputStream is, int n) throws IOException {
		while (n-- > 0)
			readUByte(is);
	}

	private static int readUShort(InputStream is) throws IOException {
		return readUByte(is) | (readUByte(is) << 8);
	}

	private static int readUByte(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}
}
