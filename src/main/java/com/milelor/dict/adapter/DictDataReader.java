package com.milelor.dict.adapter;

import java.io.File;
import java.io.IOException;

/**
 * *.dict / data file reader
 */

public class DictDataReader {


    /* Constants */

    public static final String FILENAME_SUFFIX = ".dict";


    /* Vars */

    /** Max data offset */
    private long max = 0;

    /** The currently opened file */
    private String filename = null;

    /** The file reader */
    private RandomAccessInputStream rais = null;

    /** The data parser */
    private DictDataParser parser = null;


    /* Methods - constructor */

    /**
     * Constructs without opening a file.
     */
    public DictDataReader() {
    }

    /** Opens the specified file (must end with {@link #FILENAME_SUFFIX})
     *  if not null.
     *  @param filename the dict file's path, or null<br> */
    public DictDataReader(String filename, String typeSequence) {
        if (filename != null) {
            open(filename, typeSequence);
        }
    }

    /** Opens the specified file if not null.
     *  @param f the dict file, or null<br> */
    public DictDataReader(File f, String typeSequence) {
        if (f != null) {
            open(f, typeSequence);
        }
    }


    /* Methods - file */

    /** Gets the currently opened file path or null if no file is opened. */
    public String getFile() {
        return filename;
    }
    
    /**
     * Opens the dict file of the specified path.
     * @param dictPath the dict file's path
     * @return true if the file is opened successfully
     */
    public boolean open(String dictPath, String typeSequence) {
        if (dictPath == null || dictPath.length() == 0) {
            close();
            return false;
        }
        return open(new File(dictPath), typeSequence);
    }

    /** Opens the specified dict file if it's ended with {@link #FILENAME_SUFFIX}.
     *  The old opened file is closed first.
     *  @param f the dict file<br> */
    public boolean open(File f, String typeSequence) {
        close();  // Close the old opened file first

        boolean success = false;

        File dictFile = DictIfo._ValidateFile(f, FILENAME_SUFFIX);

        if (dictFile != null) {
            filename = dictFile.getAbsolutePath();

            if (initialize(filename)) {
                parser = new DictDataParser(typeSequence);
                // A constructor never returns null, so this is always true once initialize has
                // succeeded.
                success = (parser != null);
                if (!success) { close(); }
            } else {  // Open file failed, this dict can't be used
                // Only filename needs clearing here, because initialize already called close on an
                // IOException.
                filename = null;
            }
        }

        return success;
    }

    /** Closes the currently opened file. */
    public void close() {
        max = 0;
        if (rais != null) {
            try {
                rais.close();
            } catch (Throwable ex) { }
            rais = null;
        }
        filename = null;
        parser = null;
    }

    /**
     * Gets the data parser of the opened file.
     * @return the parser, or null if no file is opened
     */
    public DictDataParser getDataParser() {
        return parser;
    }


    /* Methods */

    /**
     * Gets the dict word text info or html code info or resource file list around.
     * @param offset the offset of the data, see {@link DictIdx.DataEntry#offset}
     * @param size   the size of the data, see {@link DictIdx.DataEntry#size}
     * @return content, or null if failed to get the data <br>
     */
    public DictDataParser.Content getContent(long offset, int size) {
        byte[] rawData = readData(offset, size);

        DictDataParser.Content res;
        if (rawData == null) {
            res = null;
        } else {
            // This parses exactly size bytes from index 0. readData has already checked that they
            // lie inside the file.
            res = parser.getContent(rawData, 0, size);
            // getData keeps the array and offset as fields. Resetting releases the buffer and
            // leaves no stale position for the next call.
            parser.reset();  // Reset the offset to make the parser to parse the data from the beginning
        }

        return res;
    }


    /**
     * Gets the dict word data (no parsing) as byte array around.
     * Use {@link DictDataParser#getData(byte[], int, int, char)} to get readable info
     * @param offset the offset of the data, see {@link DictIdx.DataEntry#offset}
     * @param size   the size of the data, see {@link DictIdx.DataEntry#size}
     * @return byte[], or null if failed to get the data <br>
     */
    public byte[] readData(long offset, int size) {
        if (rais == null
                || offset < 0 || size < 1
                || (offset + size > max)) {
            return null;
        }

        byte[] rawData;
        try {
            rais.seek(offset);
            rawData = new byte[size];
            // A single read may return fewer bytes than asked for. Its count is not checked, so a
            // short read leaves trailing zero bytes in rawData.
            rais.read(rawData);
        } catch (Throwable th) {
            // Any failure, including a runtime exception, becomes a null return after printing to
            // stderr.
            System.err.println(th);
            rawData = null;
        }

        return rawData;
    }


    /* Methods */

    /**
     * Make sure close() is called before the object is to be garbage collected
     */
    @Override
    protected void finalize() {
        close();
    }

    /** Initializes the dict data file reader.
     *  @return true if the file is opened successfully,
     *          or false if failed */
    private boolean initialize(String filename) {
        boolean success = false;

        try {
            // On success rais is never null. The file length is kept once and used to bound every
            // later readData call.
            rais = new RandomAccessInputStream(filename, "r");
            if (rais != null) {
                max = rais.getLength();
                success = true;
            }
        } catch (IOException ie) { close(); }

        return success;
    }


}
