package com.milelor.dict.adapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for *.dict (data file of the StarDict dictionary).<br><br>
 *
 * If the data is compressed(*.dict.dz), please unzip it first.
 * <br><br>
 *
 * The data doesn't include the type sequence info, thus the type sequence can't be
 * retrieved from it and has to be taken from the dictionary's *.ifo.<br><br>
 *
 * If the wrong specification was used, the parser will output wrong data.
 * (unless it's exactly the same for both wrong and correct type sequences)
 * <br><br>
 *
 * A data type char represents a kind of data, and its relevant data
 * will be stored in a String as a part of the returned Content.<br>
 * Without a type sequence, each entry starts with its type char in the stored data.<br>
 * If an entry's size is unable to be determined, a string entry ends with a '\0'.
 * <br><br>
 *
 * If a type char is uppercase, it represents binary data, and else it
 * represents a string ended with '\0'.
 * <br><br>
 *
 * The binary data starts with the size of 4 bytes, followed by the data. If the
 * data size is 0, there is only the size without remaining data.
 */
public class DictDataParser {

    /**
     * Content, the returned data of {@link DictDataParser}<br><br>
     */
    public static class Content {

        /** Undefined/unknown type */
        public static final char UNDEFINED_TYPE = '0';

        /** Text-meaning type */
        public static final char TEXT_MEANING_TYPE = 'm';

        /** Pango text-markup type */
        public static final char PANGO_TEXT_MARKUP_TYPE = 'g';

        /** Text-meaning type, for Non-English languages */
        public static final char LOCALE_TEXT_MEANING_TYPE = 'l';

        /** Text-meaning type, powerword of "kingsoft" */
        public static final char KINGSOFT_POWER_WORD_DATA_TYPE = 'k';

        /** XDXF-markup type */
        public static final char XDXF_MARKUP_TYPE = 'x';

        /** Text-meaning type, phonetic-symbol of English */
        public static final char ENGLISH_PHONETIC_TYPE = 't';

        /** Text-meaning type, word net data */
        public static final char WORD_NET_DATA_TYPE = 'n';

        /** Resource file list type */
        public static final char RESOURCE_FILE_LIST_TYPE = 'r';

        /** MediaWiki-markup type */
        public static final char MEDIA_WIKI_MARKUP_TYPE = 'w';

        /** Html-markup type, html code */
        public static final char HTML_CODE_TYPE = 'h';

        /** Text-meaning type, Chinese YinBiao or Japanese KANA */
        public static final char ZH_YINBIAO_JP_KANA_TYPE = 'y';

        /** Experimental(test) type */
        public static final char EXPERIMENTAL_TYPE = 'X';


        /** Data text list */
        public List<String> text = null;

        /** Data type sequence */
        public StringBuilder typeSeq = null;

        /** The resource files' root folder */
        public File resFolder;


        /** If the data type char is a lower case, it's a string, or a upper case, it's a binary.
         *  @return true if the type char is lower text type <br> */
        public static boolean isTextDataType(char type) {
            return Character.isLowerCase(type);
        }

        /** If the data type char is a lower case, it's a string, or a upper case, it's a binary.
         *  @return true if the type char is a upper binary type <br> */
        public static boolean isBinaryDataType(char type) {
            return Character.isUpperCase(type);
        }

        /** Adds a pair of data type and data text in order if the text is neither null nor empty. */
        public void add(char type, String str) {
            if (str != null && str.length() != 0) {
                if (text  == null) text  = new LinkedList<String>();
                text.add(str);

                if (typeSeq == null) typeSeq = new StringBuilder(5);
                typeSeq.append(type);
            }
        }

        /** Checks if the returned data has no text. */
        public boolean isEmpty() {
            return (text == null);
        }

        /** Gets the text count of the returned data. */
        public int countData() {
            return text.size();
        }

        /** Gets the type of the specified index of the returned data,
         *  default is an undefined type.<br> */
        public char getDataType(int index) {
            if (index < text.size()) {
                return typeSeq.charAt(index);
            } else {
                return UNDEFINED_TYPE;
            }
        }

        /** Gets the text of the specified index of the returned data,
         *  or null if the index is out of range.<br> */
        public Object getData(int index) {
            if (index < text.size()) {
                return text.get(index);
            } else {
                return null;
            }
        }

    }// C Content


    /* Vars */

    /** Type sequence of the dict's description */
    private String typeSeq = null;

    /** Current byte array to be parsed from */
    private byte[] data;

    /** Current offset of the data to be parsed from */
    private int offset;


    /* Methods - constructors */

    /** Constructs with the full type sequence in the dict's description,
     *  as the data doesn't store the info of type sequence.
     *  @param typeSequence e.g. "tm" <br> */
    public DictDataParser(String typeSequence) {
        typeSeq = typeSequence;
    }


    /* Methods */

    /** Gets the type sequence of this parser, it won't be changed after initialization.
     *  @return the full type sequence <br> */
    public String getTypeSeq() {
        return typeSeq;
    }

    /** Resets the data to be parsed from and the position of the offset,
     *  which will be automatically set while calling parsing methods. */
    public void reset() {
        data   = null;
        offset = 0;
    }

    /** Gets the returned data from some data's first text item to its last,
     *  e.g. get a dict word t_text and m_text.
     *  @return data, includes all kinds of text data in the data,
     *          or null if there is no valid data <br> */
    public Content getContent(byte[] dat) {
        return getContent(dat, 0, dat.length);
    }

    /** Gets the returned data from some data's first text item to its last,
     *  e.g. get a dict word t_text and m_text.
     *  @param dat   the data
     *  @param start the start index of the dat to be parsed from
     *  @param len   the length of the dat to be parsed
     *  @return data, includes all kinds of text data in the data,
     *          or null if there is no valid data <br> */
    public Content getContent(byte[] dat, int start, int len) {
        Content ct = (Content)getData(dat, start, len, Content.UNDEFINED_TYPE);
        if (ct == null || ct.text == null || ct.text.size() == 0) ct = null;
        return ct;
    }


    /** Gets the string of the specified text type from the data.
     *  @param dat   the data
     *  @param start the start index of the dat to be parsed from
     *  @param len   the length of the dat to be parsed
     *  @param specifiedType the specified text type to be parsed
     *  @return the string, or null if the type isn't a text type or isn't found <br> */
    public String getString(byte[] dat, int start, int len, char specifiedType) {
        return Content.isTextDataType(specifiedType)
                ? (String)getData(dat, start, len, specifiedType)
                : null;
    }

    /** Gets the binary data of the specified binary type from the data.
     *  @param dat   the data
     *  @param start the start index of the dat to be parsed from
     *  @param len   the length of the dat to be parsed
     *  @param specifiedType the specified binary type to be parsed
     *  @return the binary data, or null if the type isn't a binary type or isn't found <br> */
    public byte[] getBinary(byte[] dat, int start, int len, char specifiedType) {
        return Content.isBinaryDataType(specifiedType)
                ? (byte[])getData(dat, start, len, specifiedType)
                : null;
    }

    /** Gets the returned data or the data of the specified type from the beginning of the data.
     *  @param dat   the data
     *  @param start the start index of the dat to be parsed from
     *  @param len   the length of the dat to be parsed
     *  @param specifiedType the specified type to be parsed, or {@link Content#UNDEFINED_TYPE}
     *         for a Content of all text data,
     *         usage: e.g. getData(data, 0, data.length, Content.TEXT_MEANING_TYPE) <br> */
    public Object getData(byte[] dat, int start, int len, char specifiedType) {
        Object result = null;

        this.data = dat;
        this.offset = start;
        // end is an exclusive bound taken from start, so parsing stops at start + len even when
        // dat holds more bytes after the entry.
        final int end = len + offset;
        Content content = null;
        int i = 0;  // index of the type sequence
        char type = 0; int dataSize = -1;

        while (offset < end) {
            // Without a type sequence, each entry starts with its type char
            if (typeSeq == null || typeSeq.length() == 0) {
                // With no type sequence, each entry begins with its own type byte, and offset
                // moves past it before the payload is read.
                type = (char)data[offset++];
            } else {
                // The type sequence is used up
                if (i == typeSeq.length()) {
                    // Once the sequence is used up, trailing bytes are ignored. A Content gathered
                    // so far is returned, but a specific type that was not reached yields null.
                    return (specifiedType == Content.UNDEFINED_TYPE) ? result : null;
                }
                type = typeSeq.charAt(i);  // Get type
                i++;
                if (i == typeSeq.length()) {
                    // Only the last type in the sequence gets an explicit size, taken from the
                    // bytes left. For example, with "tm" and 20 bytes where 't' used 6, 'm' gets
                    // 14. Earlier entries keep dataSize -1, so they need a terminator or a size
                    // prefix.
                    dataSize = end - offset;  // The last entry takes the remaining bytes
                }
            }

            // Data size will be -1 if the entry size is unable to be determined,
            // then a string ends with \0 and a binary starts with its 4-byte size.
            // Add data for all types, or skip data of unspecified types,
            // or return data of the specified type.

            switch (type) {
            // The experimental type is binary, so it is never added to a Content. It is skipped
            // unless it was asked for by name.
            case Content.EXPERIMENTAL_TYPE:
                if (specifiedType == Content.UNDEFINED_TYPE) {
                    skipBinary(dataSize);
                } else if (type == specifiedType) {
                    return readBinary(dataSize);
                } else {
                    skipBinary(dataSize);
                }
                break;

            // Cases of the known text types
            case Content.PANGO_TEXT_MARKUP_TYPE:
            case Content.HTML_CODE_TYPE:
            case Content.KINGSOFT_POWER_WORD_DATA_TYPE:
            case Content.TEXT_MEANING_TYPE:
            case Content.WORD_NET_DATA_TYPE:
            case Content.RESOURCE_FILE_LIST_TYPE:
            case Content.ENGLISH_PHONETIC_TYPE:
            case Content.MEDIA_WIKI_MARKUP_TYPE:
            case Content.XDXF_MARKUP_TYPE:
            case Content.ZH_YINBIAO_JP_KANA_TYPE:
                // The Content is created lazily, so data with no text entries leaves result null.
                // getContent then turns that into null.
                if (specifiedType == Content.UNDEFINED_TYPE) {  // Add to content
                    if (result == null) {
                        if (content == null) {
                            content = new Content();
                        }
                        result = content;
                    }
                    // An empty string is read but Content.add drops it, so typeSeq and text stay
                    // the same length.
                    content.add(type, readString(dataSize));
                } else if (type == specifiedType) {
                    return readString(dataSize);
                } else {
                    skipString(dataSize);
                }
                break;

            // Even when asked for directly, this type gives null while still counting as found, so
            // the loop stops at once.
            case Content.LOCALE_TEXT_MEANING_TYPE:  // TODO implement this type,
                if (type == specifiedType) {  // now return null
                    return null;
                } else {
                    skipString(dataSize);
                }
                break;

            default:
                // Unlisted lowercase types are treated as text and unlisted uppercase types as
                // binary. Any other char, such as a digit or a NUL byte, stops the parse with
                // null.
                if (Content.isTextDataType(type)) {
                    if (specifiedType == Content.UNDEFINED_TYPE) {
                        if (result == null) {
                            if (content == null) { content = new Content(); }
                            result = content;
                        }
                        content.add(type, readString(dataSize));
                    } else if (type == specifiedType) {
                        return readString(dataSize);
                    } else {
                        skipString(dataSize);
                    }
                } else if (Content.isBinaryDataType(type)) {
                    if (specifiedType == Content.UNDEFINED_TYPE) {  // TODO implement this type
                        skipBinary(dataSize);
                    } else if (type == specifiedType) {
                        return readBinary(dataSize);
                    } else {
                        skipBinary(dataSize);
                    }
                } else {  // An invalid type ends the parsing
                    return null;
                }
                break;
            }
        }

        // Return data for the specified type
        return (specifiedType == Content.UNDEFINED_TYPE) ? result : null;
    }


    /* Methods - Data reading helpers */

    private int readInt() {
        // The four bytes are read big-endian. For example, 00 00 01 02 gives 258. The caller must
        // make sure four bytes remain, or the read throws ArrayIndexOutOfBoundsException.
        int k = 0;
        for (int i = 0; i < 4; i++) {
            k <<= 8;
            k |= data[offset] & 0x0ff;
            offset++;
        }
        return k;
    }

    private void skipString(int size) {
        if (size < 0) {
            // A NUL-terminated scan has no bound. Without a terminator it runs past end and throws
            // ArrayIndexOutOfBoundsException at the array's end.
            while (data[offset] != 0) {
                offset++;
            }
            // This steps over the terminating NUL itself.
            offset++;
        } else {
            offset += size;
        }
    }

    private String readString(int size) {
        String content = null;
        int strNdx = offset;
        int strEndSize;

        // When the size is unknown, the string runs up to the next NUL. strEndSize adds 1 so
        // offset also skips that terminator.
        if (size < 0) {
            size = 0;
            int i = strNdx;
            // The string will be ended with \0 if its size is unknown
            while (data[i] != 0) {
                size++;
                i++;
            }
            strEndSize = 1;
        } else {
            strEndSize = 0;
        }

        // For an empty string, offset only moves past the NUL when the size was unknown; with size
        // 0 there were no bytes to move past.
        if (size == 0) {  // Consider empty string
            content = "";
            offset += strEndSize;
        } else {
            try {
                content = new String(data, strNdx, size, "UTF-8");
            } catch (UnsupportedEncodingException e) { }
            finally {
                // offset moves forward in finally, so it advances even if decoding fails and
                // content stays null.
                offset += size + strEndSize;
            }
        }
        return content;
    }

    /** Binary of unknown size is stored with its size (4 bytes) before its data. */
    private byte[] readBinary(int size) {
        byte[] dat = null;

        // The size is read from the data if it's unknown
        int itmSize = size;
        if (itmSize < 0) {
            // A size prefix is read only if four bytes remain, otherwise -1 marks the entry as
            // unreadable.
            itmSize = (data.length - offset >= 4) ? readInt() : -1;
        }

        // A size beyond the remaining data ends the parsing
        if (itmSize < 0 || itmSize > data.length - offset) {
            // A bad or overlong size moves offset to the array's end, so the caller's loop stops
            // instead of reading garbage. This bound is the whole array, not end.
            offset = data.length;
            return null;
        }

        // And if the entry size is 0, it will only store an int of the length 0
        if (itmSize == 0) {
            dat = new byte[0];
        } else {
            dat = new byte[itmSize];
            System.arraycopy(data, offset, dat, 0, itmSize);
            offset += itmSize;
        }
        return dat;
    }

    private void skipBinary(int size) {
        int itmSize = size;
        if (itmSize < 0) {
            itmSize = (data.length - offset >= 4) ? readInt() : -1;
        }

        // This uses the same bounds rule as readBinary. A size that cannot be read moves offset to
        // the array's end, which ends parsing.
        if (itmSize < 0 || itmSize > data.length - offset) {
            offset = data.length;
        } else {
            offset += itmSize;
        }
    }


}
