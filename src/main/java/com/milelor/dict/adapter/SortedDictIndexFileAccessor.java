package com.milelor.dict.adapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 一个可以起线程去跑构建“字符串偏移数组”，并且能够高效查找、获取有有序字符串列表的文件存取器
 * 对于比如英文字典词典的构建而言，如果进行二分区域查找优化，时间复杂度为log(n)
 * 
 * Used for accessing index (.idx) or syn file
 *
 */
public abstract class SortedDictIndexFileAccessor {
	/**
	 * Maximum word length.
	 */
	public static final int MAX_WORD_LENGTH = 0x100;
	
	/**
	 * Sparse offset value: one offset is kept for every 32 words.
	 */
	private static final int OFFSET_SPARSE_VALUE = 32;
	
	private File mCacheFolder = null;
	/**
	 * Indicates that how much time to build, save and load word length, one line each:
	 * word-length build time: ...
	 * word-length save time: ...
	 * word-length load time: ...
	 */
	String oftTimeInfo = null;
	
	/** Opened file Filename. */
	protected String filename = null;
	// Word buffer
	protected byte[] wordBuf = null;
	// File access object
	protected RandomAccessInputStream rais = null;
	// Offset of word with sparseOffset values
	protected int[] wordsSparseOffset = null;
	// Array of word length
	protected byte[] wordsLength = null;
	// True indicates that it is building word offset
	protected volatile boolean buildingOffset = false;
	
	// Asynchronous or not when build words' offset
	protected boolean asynBuildOffset = true;
	
	/**
	 * Constructor.
	 */
	public SortedDictIndexFileAccessor(File cacheFolder, boolean asynBuildOffset) {
		mCacheFolder = cacheFolder;
        this.setAsynchronousBuildOffset(asynBuildOffset);
		// Words are read into this shared buffer, so the word length read from the table must not
		// exceed 256 bytes; getWord is synchronized for this reason.
		wordBuf = new byte[MAX_WORD_LENGTH];
	}
	
	public String getFile() {
		return filename;
	}
	
	/**
	 * Get word count.
	 * @return count of words which is currently sorted
	 */
	public int getWordCount() {
        // Returns 0 while a background build is running, because the arrays may not be complete
        // yet.
        return (!buildingOffset && wordsLength != null) ? wordsLength.length : 0;
	}
	
	/**
	 * Set asynchronous build on background for building word offset.
	 * @param asynchronous yes or no
	 */
	public void setAsynchronousBuildOffset(boolean asynchronous) {
		asynBuildOffset = asynchronous;
	}
	
	/**
	 * Get option to build word offset asynchronously as prophase prepare when calling open().
	 * @return yes or no
	 */
	public boolean getAsynchronousBuildOffset() {
		return asynBuildOffset;
	}
	
	/**
	 * Wait for or check whether the back-end thread is building word offset.
	 * @param wait
	 * 			true for waiting until the back-end thread finishes building word offset; or else to check.
	 * @return true or false
	 */
	public boolean isBuildingOffset(boolean wait) {
		if (wait) {
			// Waits with no timeout; an interrupt is swallowed and waiting continues.
			while (buildingOffset) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		return buildingOffset;
	}
	
	/**
	 * Open file.
	 *
	 * @param filename
	 *			file name
	 * @param wordCount
	 *			the amount of to be built word list
     * @param filesize
     *          单词文件的总大小
	 * @return a value that indicates whether file loading is successful.
	 */
	public boolean open(String filename, int wordCount, int filesize) {
		boolean bRc = false;
		
		if (filename == null || filename.length() == 0) {
			// Close all
			close();
			bRc = false;
		}
		else {
			// Open it
			bRc = open(new File(filename), wordCount, filesize);
		}
		
		return bRc;
	}
	
	/**
	 * Open file.
	 * 
	 * @param file
	 *			file
	 * @param wordCount
	 *			the amount of to be built word list
     * @param filesize
     *          单词文件的总大小
	 * @return a value that indicates whether file loading is successful.
	 */
	public boolean open(File file, int wordCount, int filesize) {
		boolean bRc = false;
		
		// Close all
		close();

		// Pre-validate
		if (wordCount < 1 || (checkFileSize() && filesize < 1))
			return false;

		// Validate filename/filesize
		File file1 = DictIfo._ValidateFile(file, getFilenameSuffix());
		if (file1 == null || (checkFileSize() && file1.length() != filesize))
			return bRc;

		filename = file1.getAbsolutePath();
		// 构建字符串偏移表
		if (initialize(filename, wordCount, filesize))
			bRc = true;
		else
			filename = null;

		return bRc;
	}
	
	/**
	 * Close.
	 */
	public void close() {
		// close() waits for the builder first so that it never clears the arrays the builder is
		// still filling.
		isBuildingOffset(true);
		
		filename = null;
		wordsLength = null;
		wordsSparseOffset = null;
		if (rais != null) {
			try {
				rais.close();
			} catch (Throwable e) {
			}
			rais = null;
		}
	}
	
	@Override
	protected void finalize() {
		close();
		wordBuf = null;
	}
	
	/**
	 * List words.
	 * @param prefix
	 * @param lst
	 * @return the amount of words in list
	 */
	public int list(String prefix, List<String> lst, int maxCount) {
		int count = 0;
		
		if (lst == null)
			return count;
		
		lst.clear();
		if (buildingOffset || wordsLength == null || prefix == null)
			return count;
		
		// A negative maxCount means "stop at the first match", so it is treated as 1.
		if (maxCount < 0) 
			maxCount = 1;
		
		int idx = search(prefix);
		if (idx == wordsLength.length) {
			;	// It's the biggest one
		}
		else {
			if (idx < 0)
				idx = (0 - idx) % wordsLength.length;

			String word;
			for (int i = 0; i < maxCount && idx < wordsLength.length; ++i, ++idx) { 
				word = getWord(idx);
				if (word == null)
					break;
				lst.add(word);
			}
		}
		
		return lst.size();
	}
	
	/**
	 * Get filename suffix.
	 * @return filename suffix
	 */
	public abstract String getFilenameSuffix();

	/**
	 * Initialize.
	 * @param filename
	 *			file name
	 * @param wordCount
	 *			the amount of to be built word list
     * @param filesize
     *          单词文件的总大小
	 * @return true or false
	 */
	private boolean initialize(String filename, int wordCount, int filesize) {
		boolean bRc = false;
		
		try {
			rais = new RandomAccessInputStream(filename, "r");
		} catch (IOException e) {
			close();
			return bRc;
		}
		if (rais == null)
			return bRc;
		
		Thread builder = new Thread(new OffsetBuilder(filename, rais, wordCount, filesize));
		buildingOffset = true;
		
		if (asynBuildOffset) {
			builder.start();
			bRc = true;
		} else {
			// Runs the builder on this thread; success then depends on whether the word lengths
			// were built.
			builder.run();
			bRc = (wordsLength != null);
		}
		
		return bRc;
	}

	/**
	 * Convert byte array to unsigned 32bit integer in Big Endian order.
	 * @param buf
	 * @param offset
	 * @return long value
	 */
	protected static long toUIntBE(byte[] buf, int offset) {
		long n = 0;
		for (int i = 0; i < 4; ++i, ++offset) {
			n <<= 8;
			// Masking with 0xFF keeps sign extension of the byte out of the result; example bytes
			// FF FF FF FF give 4294967295.
			n |= (buf[offset] & 0xFF);
		}
		return n;
	}

	/**
	 * Convert byte array to signed 32bit integer in Big Endian order.
	 * @param buf
	 * @param offset
	 * @return offset
	 */
	protected static int toIntBE(byte[] buf, int offset) {
		int n = 0;
		for (int i = 0; i < 4; ++i, ++offset) {
			n <<= 8;
			// In int the fourth shift can set the sign bit; bytes 80 00 00 00 give -2147483648.
			n |= (buf[offset] & 0xFF);
		}
		return n;
	}

	/**
	 * Convert byte array to signed 64bit integer in Big Endian order.
	 * @param buf
	 * @param offset
	 * @return long value
	 */
	protected static long toLongBE(byte[] buf, int offset) {
		long l = 0;
		for (int i = 0; i < 8; ++i, ++offset) {
			l <<= 8;
			l |= (buf[offset] & 0xFF);
		}
		return l;
	}

	/**
	 * @param word
	 * 			word to be searched
	 *
	 * @return 如果在单词列表中，返回的是对应的列表中的index索引；
	 * 否则若单词排在单词列表中某些单词中间且有前缀匹配，返回的是负数，绝对值是最匹配单词的索引，负数的意义在于说明它不存在于列表中
	 * 若单词排在单词列表开头之前，返回的是-wordsLength.length
	 * 若单词排在单词列表末尾之后或没有前缀匹配，返回的是wordsLength.length
	 */
	protected int search(String word) {
		if (word == null || word.length() == 0)
			return wordsLength.length;
		
		// Matching ignores case, as compare() and countMatchedChar() do.
		String s = word.toLowerCase();

		int nIdx = -1;
		// 下限
		int nMin = 0;
		// 上限
		int nMax = wordsLength.length;
		int nRc = -1;
		// 对有序字符串数组进行二分法搜索
		while (nMin < nMax) {
			nIdx = (nMin + nMax) / 2;
			nRc = compare(s, nIdx);
			if (nRc == 0)
				return nIdx;
			else if (nRc > 0)
				nMin = nIdx + 1;
			else // nRc < 0
				nMax = nIdx;
		}

		// No entry sorts before the word, so it is reported as coming before the first entry.
		if (nMin == 0) {
			// indicate that no one less
			nIdx = -wordsLength.length;
			return nIdx;
		}
		else if (nMin == wordsLength.length) {
			// indicate that no one bigger
			nIdx = wordsLength.length;
			return nIdx;
		}
		
		// Search the near one to find the biggest-matched word
		int nMatched = countMatchedChar(s, nMin);
		int nMatched2 = countMatchedChar(s, nMin - 1);
		// On a tie the earlier entry is chosen, with its own count of matched characters.
		if (nMatched2 >= nMatched) {
			--nMin;
			nMatched = nMatched2;
		}
		if (nMatched > 0) {
			// indicate the biggest-matched word
			if (nMin > 0)
				nIdx = 0 - nMin;
			else
				// indicate the first word
				nIdx = -wordsLength.length;
		} else {
			// indicate that no one matched
			nIdx = wordsLength.length;
		}
		
		return nIdx;
	}
	
	/*
	 * @param wordInLowerCase
	 * 			word to compare with (in lower case)
	 * @param nIdx 索引于单词长度数组的索引
	 *
	 * @return 0 if word1 is the same with word2, a positive integer if word1 is
	 * 			right after word2 in dictionary, or a negative integer.
	 */
	protected int compare(String wordInLowerCase, int nIdx) {
		int nRc = 1;
		String word = getWord(nIdx);
		if (word != null)
			nRc = wordInLowerCase.compareTo(word.toLowerCase());
		return nRc;
	}
	
	/**
	 * Get word by index.
	 * @param idx
	 * @return word
	 */
	protected synchronized String getWord(int idx) {
		// A length byte is unsigned, 0–255, and must fit wordBuf.
		int len = wordsLength[idx] & 0xFF;
		try {
			rais.seek(getWordOffset(idx));
			rais.readFully(wordBuf, 0, len);
			return new String(wordBuf, 0, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Get word offset.
	 * @param idx
	 * @return offset
	 */
	protected int getWordOffset(int idx) {
		int idxOffset = idx / OFFSET_SPARSE_VALUE;
		int more = idx % OFFSET_SPARSE_VALUE;
		// Each entry is the word, a terminating byte, then getDataSize() data bytes.
		int skippedSize = this.getDataSize() + 1;
		int offset;
		
		// Past the halfway point of a block it walks backward from the next block's start.
		// Example: idx 40 begins at block 1's stored offset and adds the lengths of words 32–39
		// plus 8 × skippedSize.
		if (more > OFFSET_SPARSE_VALUE / 2) {
			++idxOffset;
			// The last block has no next anchor, so it walks forward from its own start.
			if (idxOffset < wordsSparseOffset.length) {
				offset = wordsSparseOffset[idxOffset];
				more = OFFSET_SPARSE_VALUE - more;
				for (int i = 0; i < more; ++i)
					offset -= wordsLength[idx++] & 0xFF;
				offset -= skippedSize * more;
			} else {
				offset = wordsSparseOffset[idxOffset - 1];
				for (int i = 0; i < more; ++i)
					offset += wordsLength[--idx] & 0xFF;
				offset += skippedSize * more;
			}
		} else {
			offset = wordsSparseOffset[idxOffset];
			for (int i = 0; i < more; ++i)
				offset += wordsLength[--idx] & 0xFF;
			offset += skippedSize * more;
		}

		return offset;
	}
	
	/**
	 * Count the matched characters.
	 * @param wordInLowerCase
	 * 			word to be compared with
	 * @param idx
	 * @return the number of matched characters
	 */
	private int countMatchedChar(String wordInLowerCase, int idx) {
		int nRc = 0;
		String word = getWord(idx);
		if (word != null) {
			word = word.toLowerCase();
			int len = wordInLowerCase.length();
			if (len > word.length())
				len = word.length();
			for (nRc = 0; nRc < len && wordInLowerCase.charAt(nRc) == word.charAt(nRc); ++nRc)
				;
		}
		return nRc;
	}
	
	/**
	 * Whether the size in header of .idx/.syn must be the same with file size,
	 * subclass know whether to check.
	 * @return true or false
	 */
	protected abstract boolean checkFileSize();
	
	/**
	 * Get the size of data field for every entry in .idx/.syn.
	 * @return data size
	 */
	protected abstract int getDataSize();
	
	/**
	 * OffsetBuilder is used for loading or building word length and offset.
	 * It is a private inner class of SortedDictIndexFileAccessor.
	 */
	private class OffsetBuilder implements Runnable {
		private InputStream is = null;
		private int wordCount = 0;
		private int filesize = 0;
		private String filename = null;

		OffsetBuilder(String filename, InputStream is, int wordCount, int filesize) {
			this.filename = filename;
		    this.is = is;
		    this.wordCount = wordCount;
		    this.filesize = filesize;
		}
		
		@Override
		public void run() {
			DictWordLength wordLength = new DictWordLength(mCacheFolder, is, getDataSize());
			if (wordLength != null) {
				wordsLength = wordLength.buildWordLength(filename, wordCount, filesize);

				// Indicates that how much time to build, save and load cache offset table
				oftTimeInfo = new StringBuffer(256).append("word-length build time: ").append(wordLength.buildTime)
					.append('\n').append("word-length save time: ").append(wordLength.saveTime)
					.append('\n').append("word-length load time: ").append(wordLength.loadTime)
					.append('\n').toString();
				
				wordsSparseOffset = buildSparseOffset();
			}
			
			// On failure flag is cleared before close(), because close() waits on the flag and
			// would otherwise wait for itself.
			if (wordsSparseOffset == null) {
				// close() waits until building ends, so clear the flag first
				buildingOffset = false;
				close();
			}

			buildingOffset = false;
		}
		
		/**
		 * Build offset of words with sparse offset value.
		 * @return array of sparse offset
		 */
		private int[] buildSparseOffset() {
			int[] wordsSparseIndexOffset = null;
			
			if (wordsLength == null)
				return wordsSparseIndexOffset;
			
			int skippedBytes = getDataSize() + 1; // 用于skip字符串结束符和偏移表的偏移字节大小
			// One anchor is kept per full block of 32 plus anchor 0. Example: 70 words give 3
			// anchors, for words 0, 32 and 64.
			int offsetArrayLen = (wordsLength.length / OFFSET_SPARSE_VALUE) + 1; // 数组长度，必须算到0
			wordsSparseIndexOffset = new int[offsetArrayLen];
			int offset = 0;
			int i = 0;
			wordsSparseIndexOffset[0] = 0;
			for (int idx = 1; idx < offsetArrayLen; ++idx) {
				for (int j = 0; j < OFFSET_SPARSE_VALUE; ++j) // 每32个单词组成一个区域
					offset += wordsLength[i++] & 0xFF;
				offset += skippedBytes * OFFSET_SPARSE_VALUE; // 因为每个字符串后面都有结束符‘\0’和偏移数据，所以要算到skipped偏移中
				wordsSparseIndexOffset[idx] = offset;
			}
			
			return wordsSparseIndexOffset;
		}
	}
}
