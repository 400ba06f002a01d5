package com.milelor.dict.adapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * It is used to build the word length information of the dictionary's word and cache the results.
 *
 */
public class DictWordLength {
	/** The word length file consists of the magic number (a 4-bytes integer)
	 * followed by one byte per word holding the length of that word
	 **/
	public static final String FILENAME_SUFFIX = ".wl";
	
	// Validate the dictionary's word length information file
	public static boolean _Validate(String dictFile, int iWordCount, int iMagicNumber)
	{
		if (dictFile == null || dictFile.length() == 0)
			return false;
		
		File file = new File(dictFile + FILENAME_SUFFIX);
		
		return _Validate(file, iWordCount, iMagicNumber);
	}

	public static boolean _Validate(File file, int iWordCount, int iMagicNumber)
	{
		// Magic numbers and word counts below 1 are rejected, so a zero magic can never match.
		if (file == null || iWordCount < 1 || iMagicNumber < 1)
			return false;
		
		// Expected size is one length byte per word plus the 4-byte magic header; for 1000 words
		// that is 1004 bytes.
		int iExpectedFileLength = iWordCount + Integer.SIZE / 8;
		if (!file.isFile() || !file.exists() || 
				!file.canRead() || file.length() != iExpectedFileLength)
			return false;
		
		boolean bReturn = false;
		
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
		try
		{
			fis = new FileInputStream(file);
			if (fis != null)
				bis = new BufferedInputStream(fis);
			
			if (bis == null)
				return false;
			
			// Only the header is compared; the per-word bytes are trusted once the file length
			// matches.
			int iFileMagic = _ReadInt(bis);
			if (iFileMagic == iMagicNumber)
			{
				bReturn = true;
			}
		} 
		catch (IOException e) 
		{
		}	
		finally
		{
			if (bis != null)
				try {
					bis.close();
				} catch (Throwable ignore) {}
			if (fis != null)
				try {
					fis.close();
				} catch (Throwable ignore) {}
		}
		
		return bReturn;
	}
	
	//Folder holding the cached word length files
	private File mCacheFolder = null;
	
	//The number of bytes used to separate each word
	final int mNonWordSize;
	
	// Optional input stream used to build word.wl-word length information
	private InputStream is = null;
	
	//statistics
	long loadTime = 0L;
	long saveTime = 0L;
	long buildTime = 0L;

	
	/**
	 * Constructor
	 * @param cacheFolder 缓存文件存放文件夹
	 * @param is dict文件输入流
	 * @param nonWordChars dict字典文件每个单词之间隔开的字符
	 */
	public DictWordLength(File cacheFolder, InputStream is, int nonWordChars)
	{
		mCacheFolder = cacheFolder;
		this.is = is;
		mNonWordSize = nonWordChars;
	}
	
	/**
	 * Get the corresponding cache file corresponding to the original dictionary file
	 * @param wordLengthFile the .wl file beside the dictionary
	 * @return the corresponding cache file
	 */
	private File getCacheFile(File wordLengthFile)
	{
		if (mCacheFolder == null) return null;
		// The cache file keeps the .wl file's name but lives in mCacheFolder.
		return new File(mCacheFolder, wordLengthFile.getName());
	}
	
	/**
	 * 获取字典中每个单词的单词长度信息列表
	 * @param dictFile dict字典路径
	 * @param iWordCount 字典中的单词个数
	 * @param iMagicNumber 适配器的编号
	 * @return 字典中每个单词的单词长度信息列表
	 */
	public byte[] buildWordLength(String dictFile, int iWordCount, int iMagicNumber) 
	{
		// Get the word length information of a dictionary
		if (dictFile == null || dictFile.length() == 0)
			return null;
			
		File buildWordLengthFile = new File(dictFile + FILENAME_SUFFIX);
		File cacheFile = getCacheFile(buildWordLengthFile);
		
		byte[] r = null;
		
		// The cache copy is tried first; any failure falls through to the .wl file next to the
		// dictionary, then to building from the stream.
		if (cacheFile != null && cacheFile.isFile() && cacheFile.exists() && cacheFile.canRead()) try
		{
			/// Try to read from cache file
			long t = System.currentTimeMillis();
			r = load(cacheFile, iWordCount, iMagicNumber);
			loadTime = System.currentTimeMillis() - t;
		}
		catch(Throwable e)
		{
			//do nothing here, will try alternative method
		}
		
		if (r == null && buildWordLengthFile != null && buildWordLengthFile.isFile() && buildWordLengthFile.exists() && buildWordLengthFile.canRead()) try
		{
			/// Try to load from Word. Wl file corresponding to the original dictionary file
			long t = System.currentTimeMillis();
			r = load(buildWordLengthFile, iWordCount, iMagicNumber);
			loadTime = System.currentTimeMillis() - t;
		}
		catch(Throwable e){
			//do nothing here, will try alternative method
		}
		
		if (r == null && this.is != null) //Attempt to build word length
		{
			long t = System.currentTimeMillis();
			r = buildWordLength(iWordCount, iMagicNumber);
			buildTime = System.currentTimeMillis() - t;
			
			if (r != null)
			{
				//try to save
				try 
				{
					t = System.currentTimeMillis();
					// A freshly built table goes to the cache folder when one is set, otherwise
					// beside the dictionary; a failed save still returns the built table.
					save((cacheFile != null) ? cacheFile : buildWordLengthFile, r, iWordCount, iMagicNumber);
					saveTime = System.currentTimeMillis() - t;
				} 
				catch (Throwable e)
				{
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Build word length information by stream processing
	 * @param iWordCount 字典中的单词个数
	 * @param iMagicNumber The serial number of the adapter
	 * @return word length information
	 */
	private byte[] buildWordLength(int iWordCount, int iMagicNumber) 
	{
		if (iWordCount < 1)
			return null;
		
		byte[] r = null;
		
		byte[] buf = new byte[4096];
		try 
		{
			BufferedInputStream bis = new BufferedInputStream(is);
			r = new byte[iWordCount];
			int iCurrent = 0;
			int iCurrentWordLength = 0;
			// Reading stops once iWordCount lengths are filled, even if the stream has more data.
			while (iCurrent < iWordCount) 
			{
				int iBytesCount = bis.read(buf, 0, buf.length);
				if (iBytesCount < 0)
					break;
				
				for (int j = 0; j < iBytesCount && iCurrent < iWordCount; j++)
				{
					if (buf[j] == 0) //counter the length of a single word
					{
						// A word's length is kept in one byte, so lengths of 256 or more wrap; 300
						// is stored as 44.
						r[iCurrent++] = (byte) (iCurrentWordLength & 0xFF);
						iCurrentWordLength = 0;
						
						// After a zero terminator, mNonWordSize further bytes are passed over; the
						// loop's own j++ steps past the terminator itself.
						j += mNonWordSize; //skip the non-word bytes following the terminator
						if (j >= iBytesCount)
						{
							// When the skip runs past the end of this buffer, the rest is dropped
							// straight from the stream; with 4096 bytes read, j = 4097 means 2
							// more bytes.
							int iExpectedSkipped = j - iBytesCount + 1;
							long iSkipped = bis.skip(iExpectedSkipped);
							if (iSkipped != iExpectedSkipped)
							{
								// skip may return fewer bytes than asked, so the remainder is
								// consumed one byte at a time.
								for (long l = iSkipped; l < iExpectedSkipped; l++)
									bis.read();
							}
						}
						
					}
					else
						iCurrentWordLength++;
				}
			}
			
			// A stream that ends before every word is seen gives null rather than a partly filled
			// array.
			if (iCurrent != iWordCount)
				//error in reading all words
				r = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			r = null;
		}
		
		return r;
	}

	private static int _ReadInt(BufferedInputStream bis) throws IOException
	{
		int n = 0;
		
		for (int i = 0; i < Integer.SIZE/8; i++)
		{
			// Bytes are assembled big-endian, matching _WriteInt; at end of stream read() gives
			// -1, which the mask turns into 0xFF.
			n = (n << 8) | (bis.read() & 0xFF);
		}
		
		return n;
	}
	
	private static byte[] load(File file, int iWordCount, int iMagicNumber) 
	{
		int iExpectedLength = iWordCount + (Integer.SIZE/8);
		
		// A file whose length does not equal word count plus 4 is never opened.
		if (file == null || file.length() != iExpectedLength)
			return null;
		
		FileInputStream fis = null;
		byte[] r = null;
		BufferedInputStream bis = null;
		
		try 
		{
			fis = new FileInputStream(file);
			if (fis != null)
				bis = new BufferedInputStream(fis);
			
			if (bis != null && (_ReadInt(bis) == iMagicNumber) )
			{
				r = new byte[iWordCount];
				// A single read may return fewer than r.length bytes; the exact length check above
				// is what makes a short file unlikely.
				bis.read(r, 0, r.length);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			r = null;
		}
		finally
		{
			if (bis != null)
				try {
					bis.close();
				} catch (Throwable ignore) {}
			if (fis != null)
				try {
					fis.close();
				} catch (Throwable ignore) {}
		}
		
		return r;
	}

	private static void _WriteInt(BufferedOutputStream bos, byte[] buf, int n) throws IOException
	{
		buf[0] = (byte) ((n >> 24) & 0xFF);
		buf[1] = (byte) ((n >> 16) & 0xFF);
		buf[2] = (byte) ((n >> 8) & 0xFF);
		buf[3] = (byte) ((n) & 0xFF);
		
		bos.write(buf);
	}
	
	private static boolean save(File file, byte[] wordsLength, int iWordCount, int iMagicNumber)
	{
		boolean bReturn = false;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		byte[] buf = new byte[Integer.SIZE/8];
		
		try 
		{
			fos = new FileOutputStream(file);
			if (fos != null)
				bos = new BufferedOutputStream(fos);
			
			// The magic is written before the lengths so the layout matches what load and
			// _Validate expect.
			_WriteInt(bos, buf, iMagicNumber);
			bos.write(wordsLength, 0, wordsLength.length);
			bos.flush();
			
			bReturn = true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			bReturn = false;
		}
		finally
		{
			if (bos != null)
				try {
					bos.close();
				} catch (Throwable ignore) {}
			if (fos != null)
				try {
					fos.close();
				} catch (Throwable ignore) {}
		}
		
		return bReturn;
	}
}
