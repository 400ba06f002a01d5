/*
 * Reads a sorted synonym index in which each word is followed by a terminator and a 4-byte
 * big-endian entry. lookup widens a search hit over neighbouring entries that compare equal and
 * returns their entries; list removes adjacent case-insensitive duplicates from the base class
 * result.
 */
package com.milelor.dict.adapter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DictSyn extends SortedDictIndexFileAccessor {

	public static final String FILENAME_SUFFIX = ".syn";


	public DictSyn(File cacheFolder, boolean asynBuildOffset) {
        super(cacheFolder, asynBuildOffset);
    }

	public DictSyn(File cacheFolder, String filePathName, int wordCount) {
        this(cacheFolder, true);
	    if (filePathName != null) {
	    	// Opens with the word count for both counts, as getFiles validates synonym files.
	    	open(filePathName, wordCount, wordCount);
	    }
	}

	public DictSyn(File cacheFolder, File file, int wordCount) {
        this(cacheFolder, true);
	    if (file != null) {
		    open(file, wordCount, wordCount);
	    }
	}

	public int[] lookup(String word) {
		int[] matchWords = null;
		// Returns null while offsets are still being built or when nothing matches.
		if (buildingOffset || (word == null) || (wordsLength == null)) {
			return matchWords;
		}
		int idxSyn = search(word);
		if ((idxSyn == wordsLength.length) || (idxSyn < 0)) {
			return matchWords;
		}
		int i = idxSyn;
		int j = idxSyn;
		String sWord = word.toLowerCase();
		// Widens both ways from the hit: if indexes 4, 5 and 6 compare equal and search returned
		// 5, then i = 4, j becomes 7 after the increment, and three entries are returned.
		for (int k = i - 1; k >= 0; k--) {
			if (compare(sWord, k) != 0)
				break;
			i = k; 
		}
		for (int k = j + 1; k < wordsLength.length; k++) {
			if (compare(sWord, k) != 0)
				break;
			j = k;
		}
		j++;
		matchWords = new int[j - i];
		int p = 0;
		while (p < matchWords.length) {
			matchWords[p] = getWordEntry(i);
			p++; i++;
		}
		return matchWords;
	}

	@Override
	public int list(String prefix, List<String> result, int maxSize) {
		if (super.list(prefix, result, maxSize) > 1) {
			Iterator<String> iter = result.iterator();
			// Safe because the base list reported more than one entry.
			String last = iter.next(); // size > 1
			while (iter.hasNext()) {
				String curr = iter.next();
				// Compares only with the last kept entry, so only adjacent duplicates go; if the
				// list refuses removal, pruning stops.
				if (last.equalsIgnoreCase(curr)) {
					try {
					    iter.remove();
					} catch (Exception e) {
						break;
					}
				} else {
					last = curr;
				}
			}
		}
		return result.size();
	}

	@Override
	public String getFilenameSuffix() {
		return FILENAME_SUFFIX;
	}

	@Override
	protected int getDataSize() {
		return 4;
	}

	@Override
	protected boolean checkFileSize() {
		return false;
	}

	// reads the 4-byte big-endian entry stored after the word and its terminator
	private int getWordEntry(int i) {
		long byteOff = getWordOffset(i);
		// The stored length byte is read unsigned, 0 to 255.
		int size = wordsLength[i] & 0xff;
		try {
			// Skips the word bytes and the one-byte terminator to reach the entry.
			rais.seek(byteOff + size + 1);
			rais.readFully(wordBuf, 0, 4);
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	// A read failure puts -1 into the lookup result.
	    	return -1;
	    }
		return toIntBE(wordBuf, 0);
	}

}
