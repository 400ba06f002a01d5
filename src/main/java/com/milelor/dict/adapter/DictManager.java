/*
 * Finds, copies and deletes dictionary books, each made of an info file plus sibling files that
 * share its base name. getFiles builds a fixed table of source and destination File pairs: info,
 * index, optional word-length files, synonym files when the book has synonyms, and plain or
 * compressed data. copyDictionary and deleteDictionary walk that table in steps of two. list and
 * deleteAllDictionaries scan a folder, and optionally its first-level subfolders, through
 * DictFileFilter. deleteFile reports a null or missing file as deleted, which lets absent optional
 * parts pass through the loops.
 */
package com.milelor.dict.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class DictManager {

	// Slots of the file table built by getFiles: even = source file, odd = destination file
	private static final int SRC_IFO_IDX = 0;
	private static final int DST_IFO_IDX = 1;
	private static final int SRC_IDX_IDX = 2;
	private static final int DST_IDX_IDX = 3;
	private static final int SRC_IDX_WL_IDX = 4;
	private static final int DST_IDX_WL_IDX = 5;
	private static final int SRC_SYN_IDX = 6;
	private static final int DST_SYN_IDX = 7;
	private static final int SRC_SYN_WL_IDX = 8;
	private static final int DST_SYN_WL_IDX = 9;
	private static final int SRC_DICT_IDX = 10;
	private static final int DST_DICT_IDX = 11;
	private static final int SRC_DZ_IDX = 12;
	private static final int DST_DZ_IDX = 13;

	/**
	 * The table has LAST_FILE_IDX + 1 = 14 slots, so counting down from it by two visits only
	 * destination slots 13, 11, ..., 1.
	 */
	private static final int LAST_FILE_IDX = DST_DZ_IDX;

	public static List<DictIfo> list(String folder, boolean chk1stLevelSubfolder) {
		if ((folder == null) || (folder.length() == 0)) {
			return null;
		}
		return DictManager.list(new File(folder), chk1stLevelSubfolder);
	}

	/**
	 * Returns null for a null, non-folder or unreadable path and when the scan finds no valid
	 * book. It returns an empty list only when listFiles itself yields null.
	 */
	public static List<DictIfo> list(File folder, boolean chk1stLevelSubfolder) {
		if ((folder == null) || folder.isFile() || !folder.canRead()) {
			return null;
		}
		DictFileFilter filter = new DictFileFilter(true, chk1stLevelSubfolder);
		List<DictIfo> lst = new LinkedList<DictIfo>();
		File[] files = folder.listFiles(filter);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// The shared filter is switched before listing a subfolder; the top-level
					// array is already fetched, so only subfolder listings see the change.
					filter.filterFolder(false);
					lst = listDict(files[i].listFiles(filter), lst);
				} else {
					DictIfo ifo = DictIfo._ValidateBook(files[i]);
					if (null != ifo)
						lst.add(ifo);
				}
			}
			if (lst.size() == 0) {
				lst = null;
			}
		}
		return lst;		
	}

	/**
	 * Clears every destination slot first. It then copies the data file, and copies the info and
	 * index files, which are both required. On failure of either required file, all destination
	 * slots are removed again.
	 */
	public static boolean copyDictionary(File cacheFolder, String dstLibFolder, DictIfo ifo) {
		boolean bRc = false;
		if (dstLibFolder == null) {
			return false;
		}
		File[] files = getFiles(cacheFolder, dstLibFolder, ifo);
		if (files == null) {
			return false;
		}
		// Any destination that cannot be removed aborts the copy before anything is written.
		for (int i = LAST_FILE_IDX; i > 0; i -= 2) {
			if (!deleteFile(files[i])) {
				return false;
			}
		}
		// The compressed data file is preferred over the plain one; when neither exists the copy
		// continues without data.
		if (files[SRC_DZ_IDX].exists()) {
			if (!copyFile(files[SRC_DZ_IDX], files[DST_DZ_IDX])) {
				return false;
			}
		} else if (files[SRC_DICT_IDX].exists()) {
			if (!copyFile(files[SRC_DICT_IDX], files[DST_DICT_IDX])) {
				return false;
			}
		}
		bRc = true;
		if (!copyFile(files[SRC_IFO_IDX], files[DST_IFO_IDX])) {
			bRc = false;
		}
		if (bRc) {
			if (copyFile(files[SRC_IDX_IDX], files[DST_IDX_IDX])) {
				// The word-length slot is null when no valid copy was found, and its copy result
				// is ignored.
				if (null != files[SRC_IDX_WL_IDX])
				    copyFile(files[SRC_IDX_WL_IDX], files[DST_IDX_WL_IDX]);
			} else {
				bRc = false;
			}
		}
		if (bRc) {
			// A book without synonyms leaves these slots null, so copyFile returns false and the
			// method still returns true.
			if (copyFile(files[SRC_SYN_IDX], files[DST_SYN_IDX])) {
				if (null != files[SRC_SYN_WL_IDX])
				    copyFile(files[SRC_SYN_WL_IDX], files[DST_SYN_WL_IDX]);
			}
			return true;
		}
	    // Undoes a partial copy by deleting each destination slot, ignoring failures.
	    for (int i = DST_IFO_IDX; i <= LAST_FILE_IDX; i += 2) {
		    deleteFile(files[i]);
	    }
		return false;
	}

	public static boolean deleteDictionary(File cacheFolder, DictIfo ifo, boolean delContainingFolderOnEmpty) {
		// A null library folder leaves every destination slot null; only source slots are used
		// here.
		File[] files = getFiles(cacheFolder, null, ifo);
		if (files == null) {
			// An invalid book still triggers the empty-folder cleanup, but the result is false.
			if (delContainingFolderOnEmpty) {
				deleteContainingFolderOnEmpty(ifo);
			}
			return false;
		}
		// Deletes source slots 12, 10, ..., 0: data first, info last, stopping at the first
		// failure. A word-length slot may point into the cache folder, so a cached copy is removed
		// too.
		for (int i = SRC_DZ_IDX; i >= 0; i -= 2) {
			if (!deleteFile(files[i])) {
				return false;
			}
		}
	    if (delContainingFolderOnEmpty) {
	    	deleteContainingFolderOnEmpty(ifo);
	    }
		return true;
	}

	/**
	 * Returns true when the book has no parent folder; otherwise false whenever that folder still
	 * holds entries.
	 */
	public static boolean deleteContainingFolderOnEmpty(DictIfo ifo) {
		if (ifo != null) {
			String parentFolder = ifo.getParentFolder();
			if ((null != parentFolder) && (parentFolder.length() != 0)) {
				return deleteEmptyFolder(new File(parentFolder));
			}
		}
		return true;
	}

	public static boolean deleteEmptyFolder(File folder) {
		if ((folder != null) && folder.isDirectory()) {
			String[] moreFiles = folder.list();
			// A null listing is treated like an empty folder, so deletion is still attempted.
			if (moreFiles == null || moreFiles.length == 0) {
				return deleteFile(folder);
			}
		}
		return false;
	}

	/**
	 * Keeps going past failures and returns false if any single deletion failed.
	 */
	public static boolean deleteAllDictionaries(String dstLibFolder, boolean chk1stLevelSubfolder, boolean onEmptyDelContainingFolder) {
		if (dstLibFolder == null) {
			return false;
		}
		DictFileFilter filter = new DictFileFilter(true, true, chk1stLevelSubfolder);
		boolean bRc;
		File root = new File(dstLibFolder);
    	if (!root.isDirectory()) {
    		return false;
    	}
		File[] files = root.listFiles(filter);
		if (files != null) {
			bRc = true;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					filter.filterFolder(false);
					if (!deleteFolderDict(files[i], files[i].listFiles(filter))) {
						bRc = false;
					}
				} else {
					if (!deleteFile(files[i])) {
						bRc = false;
					}
				}
			}
		} else {
			// A folder whose listing comes back null counts as success.
			bRc = true;
		}
		if (onEmptyDelContainingFolder) {
			deleteEmptyFolder(root);
		}
		return bRc;
	}

	public static boolean deleteFile(File file) {
		boolean bRc = true;
		// Missing or null files count as deleted; a SecurityException yields false.
		if ((file != null) && file.exists()) {
			bRc = false;
			try {
				bRc = file.delete();
			} catch (SecurityException e) {
				;
			}
		}
		return bRc;
	}

	public static boolean copyFile(File source, File destination) {
		if (source == null || !source.exists() || destination == null) {
			return false;
		}
		FileInputStream fromFile = null;
		FileOutputStream toFile = null;
		try {
		    // The delete result is ignored; opening the output stream truncates the file anyway.
		    if (destination.exists()) {
		    	destination.delete();
		    }
			fromFile = new FileInputStream(source);
			toFile = new FileOutputStream(destination);
			FileChannel fcIn = fromFile.getChannel();
            FileChannel fcOut = toFile.getChannel();
			// Copies source.length() bytes starting at position 0 through one channel transfer.
			fcIn.transferTo(0, source.length(), fcOut);
		} catch (IOException ex) {
			// drop the partially written destination
			if (toFile != null) {
				try {
					toFile.close();
					// Cleared so the finally block does not close the stream a second time.
					toFile = null;
					destination.delete();
				} catch (Throwable th) {
				}
			}
			ex.printStackTrace();
			return false;
		} finally {
			if (fromFile != null) {
				try {
					fromFile.close();
				} catch (Throwable th) {
				}
				fromFile = null;
			}
			if (toFile != null) {
				try {
					toFile.close();
				} catch (Throwable th) {
				}
				toFile = null;
			}
		}
		return true;
	}

	private static File[] getFiles(File cacheFolder, String dstLibFolder, DictIfo ifo) {
		// Returns null for an invalid book or an info file name without the expected suffix.
		if ((ifo == null) || !DictIfo._ValidateBook(ifo)) {
			return null;
		}
		// Optional parts stay null; with a null library folder every odd slot stays null too.
		File[] files = new File[LAST_FILE_IDX + 1];
		for (int i = 0; i < files.length; i++) {
			files[i] = null;
		}

		files[SRC_IFO_IDX] = new File(ifo.getFile());
		String srcFolder = files[SRC_IFO_IDX].getParent();
		String basename = files[SRC_IFO_IDX].getName();
		if (!basename.endsWith(DictIfo.FILENAME_SUFFIX)) {
			return null;
		}
		// A name such as "book" + DictIfo.FILENAME_SUFFIX leaves base "book", and each sibling
		// name is "book" plus its own suffix.
		basename = basename.substring(0, basename.length() - DictIfo.FILENAME_SUFFIX.length());
		if (dstLibFolder != null)
		    files[DST_IFO_IDX] = new File(dstLibFolder, basename + DictIfo.FILENAME_SUFFIX);

		files[SRC_IDX_IDX] = new File(srcFolder, basename + DictIdx.FILENAME_SUFFIX);
		if (dstLibFolder != null)
		    files[DST_IDX_IDX] = new File(dstLibFolder, basename + DictIdx.FILENAME_SUFFIX);

		// word length file: next to the dictionary, else in the cache folder
		files[SRC_IDX_WL_IDX] = new File(srcFolder, basename + DictIdx.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
		if (dstLibFolder != null)
		    files[DST_IDX_WL_IDX] = new File(dstLibFolder, basename + DictIdx.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
		// The word-length file must validate against the word count and index size. A copy from
		// the cache folder is tried next, and the slot is nulled when neither validates.
		if (!DictWordLength._Validate(files[SRC_IDX_WL_IDX], ifo.getWordCount(), ifo.getIdxFileSize())) {
            if (cacheFolder != null) {
    		    files[SRC_IDX_WL_IDX] = new File(cacheFolder, basename + DictIdx.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
    		    boolean isCache = DictWordLength._Validate(files[SRC_IDX_WL_IDX], ifo.getWordCount(), ifo.getIdxFileSize());
    		    if (!isCache)
    			    files[SRC_IDX_WL_IDX] = null;
            } else {
			    files[SRC_IDX_WL_IDX] = null;
            }
		}

		// Synonym slots are filled only when the book declares synonym words.
		if (ifo.getSynWordCount() > 0) {
		    files[SRC_SYN_IDX] = new File(srcFolder, basename + DictSyn.FILENAME_SUFFIX);
			if (dstLibFolder != null)
		        files[DST_SYN_IDX] = new File(dstLibFolder, basename + DictSyn.FILENAME_SUFFIX);
		    files[SRC_SYN_WL_IDX] = new File(srcFolder, basename + DictSyn.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
			if (dstLibFolder != null)
		        files[DST_SYN_WL_IDX] = new File(dstLibFolder, basename + DictSyn.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
			// The synonym count is passed for both validation arguments.
			if (!DictWordLength._Validate(files[SRC_SYN_WL_IDX], ifo.getSynWordCount(), ifo.getSynWordCount())) {
                if (cacheFolder != null) {
			        files[SRC_SYN_WL_IDX] = new File(cacheFolder, basename + DictSyn.FILENAME_SUFFIX + DictWordLength.FILENAME_SUFFIX);
				    boolean isCache = DictWordLength._Validate(files[SRC_SYN_WL_IDX], ifo.getSynWordCount(), ifo.getSynWordCount());
				    if (!isCache)
					    files[SRC_SYN_WL_IDX] = null;
                } else {
			        files[SRC_SYN_WL_IDX] = null;
                }
			}
		}
	    // Both data paths are always set; callers choose by which file exists.
	    files[SRC_DICT_IDX] = new File(srcFolder, basename + DictDataReader.FILENAME_SUFFIX);	
		if (dstLibFolder != null)
	        files[DST_DICT_IDX] = new File(dstLibFolder, basename + DictDataReader.FILENAME_SUFFIX);	
	    files[SRC_DZ_IDX] = new File(srcFolder, basename + DictZipDataReader.FILENAME_SUFFIX);	
		if (dstLibFolder != null)
		    files[DST_DZ_IDX] = new File(dstLibFolder, basename + DictZipDataReader.FILENAME_SUFFIX);	

		return files;
	}

	/**
	 * Appends to the given list and returns that same list.
	 */
	private static List<DictIfo> listDict(File[] files, List<DictIfo> lst) {
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				DictIfo ifo = DictIfo._ValidateBook(files[i]);
				if (null != ifo)
					lst.add(ifo);
			}
		}
		return lst;
	}

	private static boolean deleteFolderDict(File folder, File[] files) {
		if (folder == null) {
			// A null folder counts as success; the folder itself is removed only once empty.
			return true;
		}
		boolean bRc = true;
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				if (!deleteFile(files[j])) {
					bRc = false;
				}
			}
		}
		deleteEmptyFolder(folder);
		return bRc;
	}

}
