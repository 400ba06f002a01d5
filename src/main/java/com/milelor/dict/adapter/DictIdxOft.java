/*
 * Builds, caches and reloads a table of the byte offset at which each entry starts in a dictionary
 * index file, where each entry is a zero-terminated word followed by an 8- or 12-byte data record.
 * The public buildOffset first tries to load a companion file named as the index file plus the
 * suffix. If that yields nothing and a stream was given to the constructor, it scans the stream
 * for terminators and then saves the result as a new companion file. The companion file holds the
 * index file size as a 4-byte big-endian header, then one byte per word giving the word's length,
 * from which offsets are rebuilt by running sums. _Validate checks such a file's size and header
 * without loading it.
 */
package com.milelor.dict.adapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DictIdxOft
{
	/**
	 * Returns false for a null or empty name; otherwise checks the file formed by appending the
	 * suffix.
	 */
	public static boolean _Validate(final String idxFilename, final int wordCount, final int idxFilesize)
	{
		if ((idxFilename == null) || (idxFilename.length() == 0))
		{
			return false;
		}
		final String offsetFilename = idxFilename + DictIdxOft.FILENAME_SUFFIX;
		return DictIdxOft._Validate(new File(offsetFilename), wordCount, idxFilesize);
	}

	public static boolean _Validate(final File offsetFile, final int wordCount, final int idxFilesize)
	{
		// Header plus one byte per word, e.g. 1000 words give an expected length of 1004 bytes.
		final int MAX_OFFSET_SIZE = 4 + wordCount; // included 4-byte of idx-file size

		if ((offsetFile == null) || (wordCount < 1) || (idxFilesize < 1))
		{
			return false;
		}

		if ((!offsetFile.isFile()) || (!offsetFile.exists()) || (!offsetFile.canRead()))
		{
			return false;
		}

		if (offsetFile.length() != MAX_OFFSET_SIZE)
		{
			return false;
		}

		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;

		try
		{
			fileInputStream = new FileInputStream(offsetFile);
			if (fileInputStream != null)
			{
				bufferedInputStream = new BufferedInputStream(fileInputStream);
			}
			if (bufferedInputStream != null)
			{
				// The header must equal the given index size, so a companion file whose header
				// disagrees is rejected.
				final int iOftFileSize = DictIdxOft.readInt(bufferedInputStream);
				if (iOftFileSize == idxFilesize)
				{
					return true;
				}
			}
		}
		catch (final IOException e)
		{
		}
		finally
		{
			if (bufferedInputStream != null)
			{
				try
				{
					bufferedInputStream.close();
				}
				catch (final Throwable t)
				{
				}
			}
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (final Throwable e)
				{
				}
			}
		}

		return false;
	}

	public static final String FILENAME_SUFFIX = ".oft";

	private InputStream is = null;
	/**
	 * Fixes the record size (8 or 12) that all offset arithmetic subtracts, so loading must use
	 * the same setting that was used when the file was saved.
	 */
	final boolean m32BitDataOffset; // true = 32-bit(4GB) data offset, false = 64-bit(4EB = Exabyte)

	public DictIdxOft(final InputStream is, final boolean bDataOffsetSize32bit)
	{
		this.is = is;
		this.m32BitDataOffset = bDataOffsetSize32bit;
	}

	/**
	 * Elapsed milliseconds of the last load, save and scan done by the public buildOffset; they
	 * are only written in this class.
	 */
	long loadTime = 0;
	long saveTime = 0;
	long buildTime = 0;

	/**
	 * Returns one start offset per word, or null for an empty name or when neither loading nor
	 * scanning succeeds; a failed save is ignored.
	 */
	public int[] buildOffset(final String idxFilename, final int wordCount, final int idxFilesize)
	{
		if ((idxFilename == null) || (idxFilename.length() == 0))
		{
			return null;
		}

		int[] wordsIndexOffset = null;

		final String offsetFilename = idxFilename + DictIdxOft.FILENAME_SUFFIX;

		final File file = new File(offsetFilename);
		if ((file != null) && file.isFile() && file.exists() && file.canRead())
		{
			try
			{
				final long start = System.currentTimeMillis();
				wordsIndexOffset = load(file, wordCount, idxFilesize);
				loadTime = System.currentTimeMillis() - start;
			}
			catch (final Throwable e)
			{
			}
		}

		if (wordsIndexOffset == null)
		{
			if (is != null)
			{
				final long start = System.currentTimeMillis();
				wordsIndexOffset = buildOffset(wordCount, idxFilesize);
				buildTime = System.currentTimeMillis() - start;

				if (wordsIndexOffset != null)
				{
					try
					{
						final long start2 = System.currentTimeMillis();
						save(offsetFilename, wordsIndexOffset, wordCount, idxFilesize);
						saveTime = System.currentTimeMillis() - start2;
					}
					catch (final Throwable e)
					{
					}
				}
			}
		}

		return wordsIndexOffset;
	}

	/**
	 * Reads the index stream sequentially from its current position and does not close it.
	 */
	private int[] buildOffset(final int wordCount, final int idxFilesize)
	{
		if (wordCount < 1)
		{
			return null;
		}

		try
		{
			// if data offsets are 32-bit
			final int iDataEntrySize = (m32BitDataOffset) ? 8 : 12;

			final BufferedInputStream bufferedInputStream = new BufferedInputStream(is);

			final int[] wordsIndexOffset = new int[wordCount];

			// The first word always starts at 0, so a one-word index needs no scanning.
			wordsIndexOffset[0] = 0;
			if (wordCount == 1)
			{
				return wordsIndexOffset;
			}

			int count = 1;
			int pos = 0;
			int value;
			long skipped;

			// pos is the position of the byte just read; for example with 32-bit offsets and a
			// first word "ab", bytes 0 and 1 give pos 2, and the terminator at 2 sets pos to 2 + 9
			// = 11, the start of the next word.
			while (pos < idxFilesize)
			{
				value = bufferedInputStream.read();
				if (value == 0)
				{
					pos += (iDataEntrySize + 1);
					wordsIndexOffset[count] = pos;
					count++;

					// Stops once the last word's start is known, without reading that word or its
					// record.
					if (count == wordCount)
					{
						break;
					}

					// The data record is skipped so that zero bytes inside it are not mistaken for
					// terminators.
					skipped = bufferedInputStream.skip(iDataEntrySize);

					// just in case skip is not ok
					if (skipped != iDataEntrySize)
					{
						for (long i = skipped; i < iDataEntrySize; i++)
						{
							// throw away data
							bufferedInputStream.read();
						}
					}
				}
				else
				{
					pos += 1;
				}
			}

			// Fewer terminators than words before idxFilesize bytes means the stream does not
			// match the expected count.
			if (count != wordCount)
			{
				return null;
			}

			return wordsIndexOffset;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Assembles four bytes, most significant first, as writeInt stores them.
	 */
	private static int readInt(final BufferedInputStream bufferedInputStream) throws IOException
	{
		int a;
		int i;
		int value = 0;

		// big-endian 4-byte integer
		for (i = 0; i < 4; i++)
		{
			value <<= 8;
			a = bufferedInputStream.read();
			value |= (a & 0xFF);
		}
		return value;
	}

	private void readOffsetDiff(final BufferedInputStream bufferedInputStream, final int[] array) throws IOException
	{
		// if data offsets are 32-bit
		final int iTotalNumber = array.length;
		final int iDataEntrySize = (m32BitDataOffset) ? 8 : 12;
		final int iIndexOffset = iDataEntrySize + 1;

		int length;
		int value;
		byte[] buffer = new byte[4096];
		int count = 0;
		int i;

		while (count < iTotalNumber)
		{
			// Fills the array with one unsigned byte per word; load has already checked the file
			// length, so exactly wordCount bytes follow the header.
			value = bufferedInputStream.read(buffer);
			if (value == -1)
			{
				break;
			}
			for (i = 0; i < value; i++)
			{
				array[count++] = buffer[i] & 0xFF;
			}
		}

		// Turns stored lengths into start offsets: with 32-bit offsets and lengths 3 and 5, the
		// offsets become 0 and 3 + 9 = 12.
		length = 0;
		for (i = 0; i < array.length; i++)
		{
			value = array[i];
			array[i] = length;
			length += (value + iIndexOffset);
		}
	}

	private int[] load(final File file, final int wordCount, final int idxFilesize)
	{
		final int MAX_OFFSET_SIZE = 4 + wordCount; // included 4-byte of idx-file size
		// A wrong length rules the file out before it is opened.
		if ((file == null) || (file.length() != MAX_OFFSET_SIZE))
		{
			return null;
		}

		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		int[] array = null;

		try
		{
			fileInputStream = new FileInputStream(file);
			if (fileInputStream != null)
			{
				bufferedInputStream = new BufferedInputStream(fileInputStream);
			}
			if (bufferedInputStream != null)
			{
				final int iOftFileSize = DictIdxOft.readInt(bufferedInputStream);
				if (iOftFileSize == idxFilesize)
				{
					array = new int[wordCount];
					// The header must be consumed first so that the next bytes read are the
					// per-word lengths.
					readOffsetDiff(bufferedInputStream, array);
				}
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			array = null;
		}
		finally
		{
			if (bufferedInputStream != null)
			{
				try
				{
					bufferedInputStream.close();
				}
				catch (final Throwable t)
				{
				}
			}
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (final Throwable e)
				{
				}
			}
		}
		return array;
	}

	/**
	 * Writes value big-endian through the caller's 4-byte scratch buffer.
	 */
	private static void writeInt(final BufferedOutputStream bos, final byte[] buffer, final int value)
			throws IOException
	{
		buffer[0] = (byte) ((value >> 24) & 0xFF);
		buffer[1] = (byte) ((value >> 16) & 0xFF);
		buffer[2] = (byte) ((value >> 8) & 0xFF);
		buffer[3] = (byte) (value & 0xFF);
		bos.write(buffer);
	}

	/**
	 * Writes each word's length as offset difference minus record size minus the terminator,
	 * keeping only the low 8 bits.
	 */
	private void writeOffsetDiff(final BufferedOutputStream bos, final int[] array, final int idxFilesize)
			throws IOException
	{
		// if data offsets are 32-bit
		final int iDataEntrySize = (m32BitDataOffset) ? 8 : 12;
		final int iIndexOffset = iDataEntrySize + 1;

		byte[] buffer = new byte[1024];
		int total = array.length;
		int length;
		int i;
		int index = 0;

		while (total > 0)
		{
			// Writes in chunks of up to 1024 bytes; for 2500 words the chunks are 1024, 1024 and
			// 452.
			length = buffer.length;
			if (length > total)
			{
				length = total;
			}
			total -= length;
			// In the final chunk one slot is held back because the last word has no following
			// offset.
			if (total == 0)
			{
				length -= 1;
			}

			i = 0;
			while (i < length)
			{
				buffer[i] = (byte) ((array[index + 1] - array[index] - iIndexOffset) & 0xFF);
				i++;
				index++;
			}

			// the last entry is measured against the end of the idx file
			if (total == 0)
			{
				// The last entry is measured against the end of the index file, which is why
				// idxFilesize is passed in.
				buffer[length++] = (byte) ((idxFilesize - array[index++] - iIndexOffset) & 0xFF);
			}

			bos.write(buffer, 0, length);
		}
	}

	/**
	 * Writes the header and then the lengths, the order that load reads them in; returns false
	 * only on an IOException.
	 */
	private boolean save(final String filename, final int[] array, final int wordCount, final int idxFilesize)
	{
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		final byte buffer[] = new byte[4];

		try
		{
			fileOutputStream = new FileOutputStream(filename);
			if (fileOutputStream != null)
			{
				bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			}

			writeInt(bufferedOutputStream, buffer, idxFilesize);

			writeOffsetDiff(bufferedOutputStream, array, idxFilesize);

			bufferedOutputStream.flush();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (bufferedOutputStream != null)
			{
				try
				{
					bufferedOutputStream.close();
				}
				catch (final Throwable t)
				{
				}
			}
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (final Throwable e)
				{
				}
			}
		}
		return true;
	}
}
