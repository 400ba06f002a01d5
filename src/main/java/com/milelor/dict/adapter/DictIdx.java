package com.milelor.dict.adapter;

import java.io.File;
import java.io.IOException;

/**
 * Accessor from idx (index file of the StarDict dictionary).
 */

public class DictIdx extends SortedDictIndexFileAccessor {


    /* Constants */

    public static final String FILENAME_SUFFIX = ".idx";


    /* Vars */

    /** Is data offset 32-bit size */
    final boolean m32BitDataOffset;


    /* Methods - constructor */

    /**
     * Constructs an *.idx reader.
     *
     * @param cacheFolder            the folder where the cache file is to be written and read from<br>
     * @param bBuildCacheFileAtOnce  true to build the word offsets asynchronously<br>
     * @param bDataOffsetSize32Bits  is data offset 32-bit size
     */
    public DictIdx(File cacheFolder, boolean bBuildCacheFileAtOnce, boolean bDataOffsetSize32Bits) {
        super(cacheFolder, bBuildCacheFileAtOnce);
        m32BitDataOffset = bDataOffsetSize32Bits;
    }

    /**
     * Constructs an *.idx reader, and open an *.idx file by path
     *
     * @param cacheFolder            the folder where the cache file is to be written and read from<br>
     * @param filename               the given *.idx file's path<br>
     * @param wordCount              number of word
     * @param indexFileSize          index file's size
     * @param bDataOffsetSize32Bits  is data offset 32-bit size
     */
    public DictIdx(File cacheFolder, String filename,
                   int wordCount,
                   int indexFileSize,
                   boolean bDataOffsetSize32Bits) {
        this(cacheFolder, true, bDataOffsetSize32Bits);
        if (filename != null) { open(filename, wordCount, indexFileSize); }
    }

    /**
     * Constructs an *.idx reader, and open an *.idx file by file
     *
     * @param cacheFolder   the folder where the cache file is to be written and read from<br>
     * @param file          the given *.idx file<br>
     * @param wordCount     number of word
     * @param indexFileSize index file's size
     * @param bDataOffsetSize32Bits is data offset 32-bit size
     */
    public DictIdx(File cacheFolder, File file,
                   int wordCount,
                   int indexFileSize,
                   boolean bDataOffsetSize32Bits) {
        this(cacheFolder, true, bDataOffsetSize32Bits);
        if (file != null) { open(file, wordCount, indexFileSize); }
    }


    /* Implementation */

    @Override
    public String getFilenameSuffix() {
        return FILENAME_SUFFIX;
    }

    @Override
    protected int getDataSize() {
        // Each index record ends with offset plus size after the word. A 4-byte offset gives 4+4=8
        // bytes, and an 8-byte offset gives 8+4=12.
        return m32BitDataOffset ? 8 : 12 ;
    }

    @Override
    protected boolean checkFileSize() {
        return true;
    }


    /* Methods */

    /** Looks up the data entry of the specified word.
     *  @param word         the specified word
     *  @param outWordEntry not null to receive the word's data offset and size, or null
     *  @return true if the word is found, or false if not found or if not opened yet
     *          or if word is null <br> */
    public boolean lookup(String word, DataEntry outWordEntry) {
        boolean ok = false;

        // Lookups are refused while offsets are still being built or before a file is opened.
        if (buildingOffset || word == null || wordsLength == null) {
            return ok;
        }

        int idx = search(word);
        // An index equal to the word count means not found, so no record is read for it.
        if (idx == wordsLength.length || idx < 0) {
            return ok;
        }

        // With no entry to fill, finding the word is enough. Otherwise the result depends on
        // reading the record.
        ok = (outWordEntry == null) || getWordEntry(idx, outWordEntry);

        return ok;
    }

    /**
     * Immediately returns data offset and data size for the given word index
     * 
     * @param idx the given word index
     * @param outWordEntry receives data offset and data size
     * @return            true for success<br>
     */
    private boolean getWordEntry(int idx, DataEntry outWordEntry) {
        boolean ok = false;

        try {
            // Skip current word
            int i = getWordOffset(idx) + (wordsLength[idx] & 0x0ff) + 1;

            // Read data offset and size
            rais.seek(i);
            rais.readFully(wordBuf, 0, m32BitDataOffset ? 8 : 12);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
            return ok;
        }

        if (m32BitDataOffset) {
            // A 32-bit offset is read unsigned into a long, so files beyond 2 GB still get a
            // positive offset.
            outWordEntry.offset = toUIntBE(wordBuf, 0);
            outWordEntry.size   = toIntBE(wordBuf, 4);
        } else {
            outWordEntry.offset = toLongBE(wordBuf, 0);
            outWordEntry.size   = toIntBE(wordBuf, 8);
        }

        return true;
    }



    /* Objs */

    /** Stores the word data entry */
    public static class DataEntry {
        /** The offset of the data file */
        public long offset;
        /** The size of the data file */
        public int  size;
    }


}
