/*
 * Inflates raw deflate data from a dictzip file while keeping a CRC-32 of the bytes it returns.
 * The Inflater is created in nowrap mode, so no zlib header is expected; the header is instead
 * read by readHeader straight from the underlying stream before any inflating. Once a read returns
 * -1, eos makes every later read return -1 too.
 */
package com.milelor.dict.adapter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Read the input of the compressed file
 *
 */
public class DictZipInputStream extends InflaterInputStream 
{
	protected CRC32		crc = new CRC32();
	protected boolean	eos;

	/**
	 * Create a new dictzip input stream.
	 * 
	 * @param in	the stream to read compressed data from.
	 */
	
	public DictZipInputStream(InputStream in)
	throws IOException
	{
		this(in, 512);
	}


	public DictZipInputStream(InputStream in, int size)
	throws IOException
	{
		super(in, new Inflater(true), size);
	}


	@Override
	public void close()
	throws IOException
	{
		inf.end();
		in.close();
		eos = true;
	}


	@Override
	public int read(byte[] b, int off, int len)
	throws IOException
	{
		if (eos)
			return -1;
		int	nCnt = super.read(b, off, len);
		
		if (nCnt == -1)
		{
			eos = true;
		}
		else
		{
			crc.update(b, off, nCnt);
		}
		
		return nCnt;
	}


	public final void readFully(byte[] b)
	throws IOException
	{
		readFully(b, 0, b.length);
	}


	public final void readFully(byte[] b, int off, int len)
	throws IOException
	{
		// The loop is needed because read may return fewer bytes than asked; a -1 before len
		// reaches zero ends in EOFException.
		while (len > 0)
		{
			int	nCnt = read(b, off, len);
			
			if (nCnt < 0)
				throw new EOFException();
			off += nCnt;
			len -= nCnt;
		}
	}


	public DictZipHeader readHeader()
	throws IOException
	{
		DictZipHeader	header = new DictZipHeader();
		
		DictZipHeader.readHeader(header, in, crc);
		// Whatever the header read fed into crc is discarded, so the checksum covers only inflated
		// data.
		crc.reset();
		return header;
	}
}
