/*
 * Reads a dictionary header file made of key=value lines into fields, checks that the required
 * ones are present, and can check that the matching index and data files exist beside it. open()
 * first clears all state with close(), then resolves the path with _ValidateFile (adding the
 * suffix if needed) and calls initialize(), which parses the lines with load() and validates them;
 * on any failure the object is left cleared. The static _ValidateBook methods then check the index
 * file against idxfilesize and look for a non-empty plain or zipped data file. Equality and
 * hashing use the absolute path, while ordering uses the book name.
 */
package com.milelor.dict.adapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Properties;

public class DictIfo implements Comparable<DictIfo>{
	public static final String FILENAME_SUFFIX = ".ifo";
	private String filename = null;
	private String parentFolder = null;
	/**
	 * Base name only, e.g. "/d/Foo.ifo" gives "Foo"; set only by a successful open.
	 */
	private String filenameWithoutSuffixNorPath  = null;

	private  static final String
		BOOKNAME       	= "bookname";
	private  static final String
		VERSION			= "version";
	private  static final String
		SAMETYPESEQUENCE = "sametypesequence";
	private  static final String
		WORDCOUNT      	= "wordcount";
	private  static final String
		IDXFILESIZE     = "idxfilesize";
	private  static final String
		SYNWORDCOUNT    = "synwordcount";
	private  static final String
		IDXOFFSETBITS   = "idxoffsetbits";
	private  static final String
		AUTHOR			= "author";
	private  static final String
		DATE			= "date";
	private  static final String
		DESC			= "description";

	private String bookname = null, sameTypeSeq = null;
	private String author = null, date = null, desc = null;
	private int wordCount = 0, synWordCount = 0, idxFileSize = 0;
	private File resFolder = null;
	/**
	 * Holds 32 or 64 after a successful open and 0 otherwise, since initialize rejects any other
	 * value.
	 */
	private int idxOffsetBits = 0;

	public DictIfo() {
	}

	public DictIfo(File ifoFile) {
		if(ifoFile != null) open(ifoFile);
	}

	public DictIfo(String ifoFile) {
		if(ifoFile != null) open(ifoFile);
	}

	public boolean open(String ifoFile) {
		if(ifoFile == null || ifoFile.length() == 0) {
			close();
			return false;
		}
		return open(new File(ifoFile));
	}

	/**
	 * Calls close() first, so a failed open never leaves fields from an earlier dictionary;
	 * returns true only when initialize accepts the content.
	 */
	public boolean open(File ifoFile) {
		close();
		boolean res = false;
		File f = _ValidateFile(ifoFile, FILENAME_SUFFIX);
		if(f != null) {
			filename = f.getAbsolutePath();
			if(initialize(filename)) {
				parentFolder = f.getParent();
				String name = f.getName();
				// Safe to cut the suffix length here because _ValidateFile only returns a name
				// that ends with the suffix, compared without case, so "FOO.IFO" gives "FOO".
				filenameWithoutSuffixNorPath = name.substring(0,
					name.length()-FILENAME_SUFFIX.length());
				// The "res" folder beside the header is kept only if it exists as a directory;
				// otherwise getResourceFolder returns null.
				resFolder = new File(parentFolder, "res");
				if(!resFolder.exists() || !resFolder.isDirectory()) {
					resFolder = null;
				}
				res = true;
			} else {
				// Keeps getFile null, so equals, hashCode and toString treat the object as
				// unopened.
				filename = null;
			}
		}
		return res;
	}

	public void close() {
		filenameWithoutSuffixNorPath = filename = parentFolder = null;
		bookname = sameTypeSeq = null;
		author = date = desc = null;
		wordCount = synWordCount = idxFileSize = idxOffsetBits = 0;
		resFolder = null;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(obj instanceof DictIfo) {
			// Equality is by absolute path only, and an unopened instance never compares equal to
			// anything.
			String path = ((DictIfo)obj).getFile();
			if(path == null || filename == null) return false;
			return filename.equals(path);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return filename == null ? 0 : filename.hashCode();
	}

	/**
	 * Compares the counts, index size, book name and base name but not the folder, so two copies
	 * of one dictionary in different folders count as identical. bookname is non-null whenever
	 * filename is set, because initialize rejects a blank book name.
	 */
	public boolean isIdentical(DictIfo ifo) {
		if(ifo == null || ifo.filename == null || filename == null) {
			return false;
		}
		if(wordCount != ifo.wordCount || idxFileSize != ifo.idxFileSize
			|| !(bookname.equals(ifo.bookname))
			|| synWordCount != ifo.synWordCount) {
			return false;
		}
		return filenameWithoutSuffixNorPath.equals(ifo.filenameWithoutSuffixNorPath);
	}

	public String getFile() {
		return filename;
	}

	public String getFilenameWithoutSuffix() {
		String s = null;
		// Gives the full path minus the suffix, e.g. "/d/foo.ifo" gives "/d/foo"; _ValidateBook
		// appends the index and data suffixes to this.
		if(filename != null && filename.toLowerCase().endsWith(FILENAME_SUFFIX)) {
			s = filename.substring(0,
				filename.length()-FILENAME_SUFFIX.length());
			if(s == null || s.length() == 0) s = null;
		}
		return s;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public File getResourceFolder() {
		return resFolder;
	}

	public String getFilenameWithoutSuffixNorPath() {
		return filenameWithoutSuffixNorPath;
	}

	public String getBookname() {
		return bookname;
	}

	public int getWordCount() {
		return wordCount;
	}

	public int getSynWordCount() {
		return synWordCount;
	}

	public int getIdxFileSize() {
		return idxFileSize;
	}

	/* 32 or 64 */
	public int getIdxOffsetBits() {
		return idxOffsetBits;
	}

	public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	public String getDesc() {
		return desc;
	}

	public String getSameTypeSeq() {
		return sameTypeSeq;
	}

	@Override
	public String toString() {
		// Numbers are grouped by the default locale, e.g. 12345 may print as "12,345"; optional
		// fields appear only when present.
		NumberFormat df = NumberFormat.getNumberInstance();
		df.setGroupingUsed(true);
		df.setParseIntegerOnly(true);
		StringBuilder sb = new StringBuilder(256);
		if(filename == null) {
			sb.append("\n<(N/A)>\n");
		} else {
			sb.append("\n<<").append(bookname).append(">>");
			if(desc != null) {
				sb.append('\n').append(DESC).append(": ").append(desc);
			}
			sb.append('\n').append(WORDCOUNT).append(": ").append(df.format(wordCount));
			if(synWordCount > 0) {
				sb.append('\n').append(SYNWORDCOUNT).append(": ").append(df.format(synWordCount));
			}
			sb.append('\n').append(IDXFILESIZE).append(": ").append(df.format(idxFileSize)).append(" bytes.");
			if(idxOffsetBits == 64) {
				sb.append("\n").append(IDXOFFSETBITS).append(": 64 (version=3.0.0)");
			}
			if(sameTypeSeq != null) {
				sb.append('\n').append(SAMETYPESEQUENCE).append(": ").append(sameTypeSeq);
			}
			if(author != null) {
				sb.append('\n').append(AUTHOR).append(": ").append(author);
			}
			if(date != null) {
				sb.append('\n').append(DATE).append(": ").append(date);
			}
			sb.append('\n').append("filename").append(": ").append(filename);
		}
		return sb.toString();
	}

	private boolean initialize(String ifoFile) {
		Properties prop = load(ifoFile);
		if(prop == null) return false;
		boolean bValid = false;
		bookname = getString(prop, BOOKNAME);
		String version = getString(prop, VERSION);
		sameTypeSeq = getString(prop, SAMETYPESEQUENCE);
		wordCount = getInt(prop, WORDCOUNT);
		idxFileSize = getInt(prop, IDXFILESIZE);
		synWordCount = getInt(prop, SYNWORDCOUNT);
		// Version 2.4.2 always means 32-bit offsets. For 3.0.0, a missing or unparsable
		// idxoffsetbits means 32, 32 or 64 is kept, and any other value becomes 0. Any other
		// version also gives 0, and 0 fails the check below.
		if("2.4.2".equals(version)) {
			idxOffsetBits = 32;
		} else if("3.0.0".equals(version)) {
			idxOffsetBits = getInt(prop, IDXOFFSETBITS);
			if(idxOffsetBits == 0) {
				idxOffsetBits = 32;
			} else if(!(idxOffsetBits == 32 || idxOffsetBits == 64)) {
				idxOffsetBits = 0;
			}
		} else {
			idxOffsetBits = 0;
		}
		// Requires a non-blank book name, a positive index size and word count, and a supported
		// offset width; synwordcount may be 0.
		bValid = (bookname != null && bookname.length() > 0
			&& idxFileSize > 0 && wordCount > 0 && idxOffsetBits != 0);
		if(bValid) {
			// Optional fields are read only after validation, so a rejected file leaves them null.
			author = getString(prop, AUTHOR);
			date = getString(prop, DATE);
			desc = getString(prop, DESC);
			return true;
		} else {
			close();
			return false;
		}
	}

	/**
	 * A value that is blank after trimming becomes null, so callers need only test for null.
	 */
	private String getString(Properties prop, String key) {
		String s = prop.getProperty(key);
		if(s != null) {
			s = s.trim();
			if(s.length() == 0) s = null;
		}
		return s;
	}

	private int getInt(Properties prop, String key) {
		String s = prop.getProperty(key);
		return s == null ? 0 : toInt(s.trim());
	}

	/**
	 * Input that is not a valid int gives 0, e.g. "12k" or "99999999999", which then fails the
	 * positive wordcount and idxfilesize checks.
	 */
	private int toInt(String s) {
		int x = 0;
		if(s == null || s.length() <= 0) return x;
		try {
			x = Integer.parseInt(s);
		} catch(NumberFormatException e) {
			x = 0;
		}
		return x;
	}

	/**
	 * Splits at the first '=', so values may themselves contain '='. Keys are trimmed and
	 * lowercased, while values stay untrimmed until getString or getInt. Lines with no '=' or a
	 * leading '=' are skipped, as are empty values, and a repeated key keeps its last value.
	 */
	private void load(Properties prop, BufferedReader br) throws IOException {
		int nEqual;
		String ln, tag, value;
		while((ln = br.readLine()) != null) {
			nEqual = ln.indexOf('=');
			if(nEqual < 1) continue;
			tag = ln.substring(0, nEqual).trim().toLowerCase();
			value = ln.substring(nEqual+1);
			if(tag == null || tag.length() == 0
				|| value == null || value.length() == 0) continue;
			prop.setProperty(tag, value);
		}
	}

	/**
	 * Reads the file as UTF-8; on an I/O error it returns null and clears the object through
	 * close().
	 */
	private Properties load(String ifoFile) {
		if(ifoFile == null || ifoFile.length() == 0) return null;
		Properties prop = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		prop = new Properties();
		try {
			fis = new FileInputStream(ifoFile);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			load(prop, br);
		} catch(IOException e) {
			prop = null;
			close();
		} finally {
			// Each reader is closed on its own and any failure is swallowed, so one failing close
			// still lets the others run.
			if(br != null) { 
				try {br.close();} catch(Throwable t) {}
				br = null;
			}
			if(isr != null) {
				try {isr.close();} catch(Throwable t) {}
				isr = null;
			}
			if(fis != null) {
				try {fis.close();} catch(Throwable t) {}
				fis = null;
			}
		}
		return prop;
	}

	public static DictIfo _ValidateBook(String ifoFile) {
		if(ifoFile == null || ifoFile.length() == 0) return null;
		return _ValidateBook(new File(ifoFile));
	}

	public static DictIfo _ValidateBook(File ifoFile) {
		File f = _ValidateFile(ifoFile, FILENAME_SUFFIX);
		if(f == null) return null;
		DictIfo di = new DictIfo(f);
		if(!_ValidateBook(di)) {
			di = null;
		}
		return di;
	}

	/**
	 * The index file must exist with exactly idxFileSize bytes; then either the plain or the
	 * zipped data file must be readable and non-empty.
	 */
	public static boolean _ValidateBook(DictIfo di) {
		if(di == null || di.getWordCount() < 1) return false;
		boolean bValid = false;
		String filenameWithoutSuffix = di.getFilenameWithoutSuffix();
		if(filenameWithoutSuffix == null
				|| !_ValidateFile(filenameWithoutSuffix, DictIdx.FILENAME_SUFFIX, di.getIdxFileSize())) {
			return false;
		}
		if(_ValidateFile(filenameWithoutSuffix, DictDataReader.FILENAME_SUFFIX, 0)) {
			bValid = true;
		} else if(_ValidateFile(filenameWithoutSuffix, DictZipDataReader.FILENAME_SUFFIX, 0)) {
			bValid = true;
		}
		return bValid;
	}

	/**
	 * With a positive expected size the length must match exactly, e.g. 1000 expected against 999
	 * on disk gives false; otherwise any non-empty readable file passes.
	 */
	public static boolean _ValidateFile(String filenameWithoutSuffix
			, String filenameSuffix, int nExpectedFileSize) {
		if(filenameWithoutSuffix == null || filenameWithoutSuffix.length() == 0
			|| filenameSuffix == null || filenameSuffix.length() == 0) {
			return false;
		}
		String f = filenameWithoutSuffix + filenameSuffix;
		File file = new File(f);
		if(!file.exists() || !file.isFile() || !file.canRead()) {
			return false;
		}
		if(nExpectedFileSize > 0) {
			return (file.length() == nExpectedFileSize);
		}
		return (file.length() > 0);
	}

	/**
	 * When the name does not end with the suffix (compared without case), or is only the suffix,
	 * the lowercased name gets the suffix appended, e.g. "Foo" becomes "foo.ifo". The result must
	 * be a readable existing file, or null is returned.
	 */
	public static File _ValidateFile(File f, String suffix) {
		if(f == null || suffix == null || suffix.length() == 0) return null;
		String name = f.getName().toLowerCase();
		if(name.length() == 0) {
			f = null;
		} else {
			if(!(name.length()>suffix.length() && name.endsWith(suffix))) {
				name += suffix;
				f = new File(f.getParent(), name);
			}
			if(!f.isFile() || !f.exists() || !f.canRead()) {
				f = null;
			}
		}
		return f;
	}

	@Override
	public int compareTo(DictIfo other) {
		if(other == null) return +1;
		String title = other.getBookname();
		if(title != null && title.length() > 0
			&& bookname != null && bookname.length() > 0) {
			return bookname.compareToIgnoreCase(title);
		}
		title = other.getFile();
		if(title != null && title.length() > 0
			&& filename != null && filename.length() > 0) {
			return filename.compareToIgnoreCase(title);
		}
		return +1;
	}
}
