/*
 * Gives random access to the uncompressed bytes of a dictzip dictionary file. open checks the
 * path, opens a random-access stream and reads the dictzip header through a DictZipInputStream.
 * readData maps an uncompressed offset to a chunk, seeks to that chunk's compressed start and
 * inflates from there. getContent hands those bytes to a parser built from the type sequence.
 * close clears every field, so after a failed open the reader stays unusable until a later open
 * succeeds.
 */
package com.milelor.dict.adapter;

import java.io.File;
import java.io.IOException;

/**
 * Read dictionary data files using dictzip
 *
 */
public class DictZipDataReader 
{
	public static final String FILENAME_SUFFIX = ".dict.dz";
	
	private String filename = null;
	private DictZipHeader dzHeader = null;
	
	private RandomAccessInputStream rais = null;
	
	private DictDataParser parser = null;
	
	public DictZipDataReader()
	{
	}
	
	public DictZipDataReader(File file, String typeSequence)
	{
		if (file != null)
		{
			open(file, typeSequence);
		}
	}
	
	public DictZipDataReader(String dzPath, String typeSequence)
	{
		if (dzPath != null)
			open(dzPath, typeSequence);
	}
	
	public String getFile()
	{
		return filename;
	}
	
	public boolean open(String dzPath, String typeSequence)
	{
		if (dzPath == null || dzPath.length() == 0)
		{
			close();
			return false;
		}
		
		return open(new File(dzPath), typeSequence);
	}	
	
	public boolean open(File file, String typeSequence)
	{
		// Releasing any previously opened file first means a failed open leaves no stale header,
		// stream or parser behind.
		close();
		
		file = DictIfo._ValidateFile(file, FILENAME_SUFFIX);
		if (file == null)
		{
			return false;
		}
		else
		{
			filename = file.getAbsolutePath();
			
			// filename is set before initialize so it names the opened file, and it is cleared
			// again here if the header cannot be read.
			if (initialize(filename) == false)
			{
				filename = null;
				return false;
			}
			else
			{
				parser = new DictDataParser(typeSequence);
				
				if (parser == null)
				{
					close();
					return false;
				}
			}
			
			return true;
		}
	}
	
	public void close()
	{
		dzHeader = null;
		if (rais != null) try 
		{
			rais.close();
		} 
		catch (Throwable ignore) 
		{
		}
		rais = null;
		filename = null;
		
		parser = null;
	}
	
	//Read data from data file
	public synchronized DictDataParser.Content getContent(final long offset, final int size) 
	{
		byte[] buf = readData(offset, size);

		if (buf == null)
		{
			//Data could not be read, return null
			return null;
		}
		else
		{
			// The parser is reset after each parse so the same instance can be reused for the next
			// entry.
			DictDataParser.Content cnt = parser.getContent(buf, 0, buf.length);
			parser.reset();
			
			return cnt;
		}
	}
	
	/** Reads nBytes uncompressed bytes starting at the uncompressed offset nOffUnc.
	 *
	 * @return the uncompressed bytes, or null on error
	 */
	public byte[] readData(long nOffUnc, int nBytes) 
	{
		if (rais == null || nOffUnc < 0 || nBytes < 1)
			return null;
		
		// Example: with a chunk length of 1000 and nOffUnc 2500, idxChunk is 2 and nOffset is 500,
		// so reading starts at the compressed start of chunk 2 and the first 500 inflated bytes
		// are discarded.
		long idxChunkLong = nOffUnc / dzHeader.chunkLength;
		long nOffsetLong = nOffUnc % dzHeader.chunkLength;
		
		if (idxChunkLong > Integer.MAX_VALUE || nOffsetLong > Integer.MAX_VALUE)
		{
			System.err.printf("!!!Error!!! DictZipDataReader:readData(%ld, %d): startPos (long) is greater than Integer.MAX_VALUE!", nOffUnc, nBytes);
			return null;
		}
		
		int idxChunk = (int) idxChunkLong;
		int nOffset = (int) nOffsetLong;
		
		if (idxChunk >= dzHeader.chunkCount)
		{
			return null;
		}
					
		int nChunkOffset = dzHeader.chunkOffsets[idxChunk];
		byte[] buf = null;
		
		try 
		{
			//read from the file
			DictZipInputStream dzis = new DictZipInputStream(rais);
			// Each call wraps the shared stream in a fresh DictZipInputStream, so inflation begins
			// at the chunk boundary with no state from earlier reads.
			rais.seek(nChunkOffset);

			if (nOffset > 0) 
			{
				//skip some data
				byte[] tmpBuf = new byte[4096];
				
				// Skipping has to inflate and discard bytes, at most 4096 per pass, because a
				// position inside a chunk has no direct compressed counterpart.
				while (nOffset > 0) 
				{
					int n2Read = (nOffset < tmpBuf.length ? nOffset : tmpBuf.length);
					dzis.readFully(tmpBuf, 0, n2Read);
					nOffset -= n2Read;
				}
			}
			
			buf = new byte[nBytes];
			// readFully throws EOFException if the data ends before nBytes, and the catch turns
			// that into a null result.
			dzis.readFully(buf);
		} 
		catch (IOException e) 
		{
			System.err.println(e);
			buf = null;
		}
			
		return buf;
	}

	@Override
	protected void finalize() 
	{
		this.close();
	}
	
	private boolean initialize(String filename) 
	{
		try 
		{
			// The header is read through a temporary inflating wrapper, and on any failure close
			// resets all fields.
			rais = new RandomAccessInputStream(filename, "r");
			if (rais == null)
				return false;

			DictZipInputStream dzis = new DictZipInputStream(rais);
			if (dzis != null)
				dzHeader = dzis.readHeader();
		} 
		catch (IOException e) 
		{
			this.close();
			return false;
		}

		if (dzHeader == null)
		{
			this.close();
			return false;
		}
		
		return true;
	}		
	
}
