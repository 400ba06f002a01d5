package com.milelor.dict.adapter;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds one opened book; an open book needs ifo, idx and one of the dict or dict.dz readers, and
 * syn is optional. Fields that change on open and close are guarded by rwLock.
 */
public class Dictionary {
	/**
	 * 合并两个以小写英文字符为key，进行升序排序好的List<String>(简单实现，如有相同key，只保留其中一个)
	 * @param sortedList1
	 * @param sortedList2
	 * @return 合并后的List<String>
	 */
	public static List<String> mergeSortedList(List<String> sortedList1, List<String> sortedList2) {
		// An empty or null list returns the other argument itself, so the caller may get back
		// either input or null when both are empty.
		if (sortedList1 == null || sortedList1.size() == 0)
			return sortedList2;
		
		if (sortedList2 == null || sortedList2.size() == 0)
			return sortedList1;
		
		// The longer list becomes the target and is changed in place; the shorter one is only
		// read.
		if (sortedList1.size() < sortedList2.size()) {
			// reduce cycle times on the first loop
			List<String> tmp = sortedList1;
			sortedList1 = sortedList2;
			sortedList2 = tmp;
		}
		
		ListIterator<String> iter1 = sortedList1.listIterator();
		Iterator<String> iter2 = sortedList2.iterator();
		String str1 = iter1.next();
		String str2 = iter2.next();
		// Keys are compared lowercased, so "Apple" and "apple" count as equal and only the entry
		// already in the target list is kept.
		String s1 = str1.toLowerCase();
		String s2 = str2.toLowerCase();
		for (;;){
			// rc == 0 drops str2 as a duplicate and falls through to advance iter2 only.
			int rc = s1.compareTo(s2);
			
			if (rc < 0) {
				if (iter1.hasNext()) {
					// 完全后置
					s1 = iter1.next().toLowerCase();
					continue;
				}
				else { 
					// 以新排序元素为单位，拷贝剩余元素
					sortedList1.add(str2);
					while (iter2.hasNext())
						sortedList1.add(iter2.next());
					
					break;
				}
			}
			else if (rc > 0) {
				// 前置当前元素
				iter1.previous();
				iter1.add(str2);
				// Example: target [b, d], current entry d, str2 "c": previous() passes d, add puts
				// c before d, next() returns d again.
				iter1.next();
			}

			if (!iter2.hasNext()) 
				break;
			
			str2 = iter2.next();
			s2 = str2.toLowerCase();
		}

		return sortedList1;
	}
	
	private File mCacheFolder = null;
	private ReadWriteLock rwLock = null;
	
	// The following fields MUST be protected by locks
	private DictIfo ifo = null;
	private DictIdx idx = null;
	private DictSyn syn = null;
	private DictDataReader dictReader = null;
	private DictZipDataReader dzReader = null;
	// End MUST
	
	private boolean asynBuildOffset = true;
		
	/**
	 * cacheFolder is passed on to the idx and syn accessors for their cached word-length tables.
	 */
	public Dictionary(File cacheFolder) {
		this.mCacheFolder = cacheFolder;
		rwLock = new ReentrantReadWriteLock();
	}

	/**
	 * Open a book.
	 * If the back-end thread to load offset is working, wait until it ends.
	 * So it's a long blocking method.
	 * If it's UI thread to calling this method, please notice ANR.
	 * @param ifoFilename
	 * 			file name of book's ifo file
	 * @return true or false
	 */
	public boolean open(String ifoFilename) {
		boolean bRc = false;
		
		if (ifoFilename == null || ifoFilename.length() == 0)
			close();
		else
			bRc = open(new File(ifoFilename));
		
		return bRc;
	}
	
	/**
	 * Open a book.
	 * If the back-end thread to load offset is working, wait until it ends.
	 * So it's a long blocking method.
	 * If it's UI thread to calling this method, please notice ANR.
	 * @param ifo
	 * 			book information
	 * @return true or false
	 */
	public boolean open(DictIfo ifo) {
		boolean bRc = false;
		
		if (ifo == null)
			close();
		else
			bRc = open(ifo.getFile());
		
		return bRc;
	}
	
	/**
	 * Open a book.
	 * If the back-end thread to load offset is working, wait until it ends.
	 * So it's a long blocking method.
	 * If it's UI thread to calling this method, please notice ANR.
	 * @param ifoFile
	 * 			ifo file
	 * @return true or false
	 */
	public boolean open(File ifoFile) {
		boolean bRc = false;
		
		// close() takes the write lock itself, so it runs before this method takes it; another
		// thread can slip in between.
		close();
		
		Lock wLock = rwLock.writeLock();
		wLock.lock();
		
		// Create DictIfo and initialize it
		DictIfo ifo = new DictIfo();
		// Each failure path must release the write lock before returning, because it is never
		// released in a finally block.
		if (ifo == null || !ifo.open(ifoFile) || !DictIfo._ValidateBook(ifo)){
			wLock.unlock();
			return bRc;
		}
		
		// ifo is published before idx is opened, so hasOpened() can report true while the rest of
		// the book is still loading.
		this.ifo = ifo;	// Reference assignment is an atom operation
		
		// Fetch book filename, including directory
		String bookFilename = ifo.getFilenameWithoutSuffix();
	
		// Open idx
		idx = new DictIdx(mCacheFolder, asynBuildOffset, ifo.getIdxOffsetBits() == 32);
		if (idx == null || 
			!idx.open(bookFilename + DictIdx.FILENAME_SUFFIX, ifo.getWordCount(), ifo.getIdxFileSize())) {
			// close() takes the write lock again here while it is already held; this works only
			// because the lock is reentrant.
			close();
			wLock.unlock();
			return bRc;
		}
		
		// Open dict or dict.dz
		String sameTypeSeq = ifo.getSameTypeSeq();
		// A plain .dict file is preferred; otherwise .dict.dz is used.
		if (DictIfo._ValidateFile(bookFilename, DictDataReader.FILENAME_SUFFIX, 0)) {
			dictReader = new DictDataReader();
			if (dictReader == null ||
				!dictReader.open(bookFilename + DictDataReader.FILENAME_SUFFIX, sameTypeSeq)) {
				close();
				wLock.unlock();
				return bRc;
			}
		} else {
			dzReader = new DictZipDataReader();
			if (dzReader == null ||
				!dzReader.open(bookFilename + DictZipDataReader.FILENAME_SUFFIX, sameTypeSeq)) {
				close();
				wLock.unlock();
				return bRc;
			}
		}
		
		// Open syn
		int synWordCount = ifo.getSynWordCount();
		// A syn file that fails to open is dropped, and the book still opens without synonyms.
		if (synWordCount > 0) {
			syn = new DictSyn(mCacheFolder, asynBuildOffset);
			if (syn != null &&
				!syn.open(bookFilename + DictSyn.FILENAME_SUFFIX, synWordCount, synWordCount)) {
				// Ignore
				syn.close();
				syn = null;
			}
		}
		
		wLock.unlock();
		
		bRc = true;
		
		return bRc;
	}
	
	/**
	 * Close book.
	 * If the back-end thread to load offset is working, it will block until it ends.
	 * So the operation may be a long time blocking method.
	 * If it's UI thread to calling this method, please notice ANR.
	 */
	public void close() {
		Lock wLock = rwLock.writeLock();
		wLock.lock();
		
		if (ifo != null) {
			ifo.close();
			ifo = null;
		}
		if (idx != null) {
			idx.close();
			idx = null;
		}
		if (syn != null) {
			syn.close();
			syn = null;
		}
		if (dictReader != null) {
			dictReader.close();
			dictReader = null;
		}
		if (dzReader != null) {
			dzReader.close();
			dzReader = null;
		}
		
		wLock.unlock();
	}
	
	/**
	 * With wait true this polls every 100 ms until both offset builders finish, but it stops at
	 * once if no book is open.
	 */
	public boolean isReady(boolean wait) {
		boolean bRc = false;
		
		while (true) {
			Lock rLock = rwLock.readLock();
			rLock.lock();
			
			// Without a book nothing can become ready, so waiting is turned off and false is
			// returned.
			if (ifo == null || idx == null) {
				wait = false;
			} else if (syn == null) {
				if (!idx.isBuildingOffset(false))
					bRc = true;
			} else if (!idx.isBuildingOffset(false) &&
				!syn.isBuildingOffset(false)) {
				bRc = true;
			}
			
			rLock.unlock();
			
			if (!wait || bRc)
				break;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the wait, and the thread keeps its interrupted state.
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		return bRc;
	}

	public boolean hasOpened() {
		boolean bRc = false;
		Lock rLock = rwLock.readLock();
		rLock.lock();
		bRc = this.ifo == null ? false : true;
		rLock.unlock();
		return bRc;
	}
	
	public boolean isIdenticalBook(DictIfo ifo) {
		boolean bRc = false;
		
		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null && this.ifo != null)
			bRc = this.ifo.isIdentical(ifo);
		rLock.unlock();
		
		return bRc;
	}
	
	public String getBookname() {
		String bookname = null;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			bookname = ifo.getBookname();
		rLock.unlock();
		
		return bookname;
	}
	
	public int getWordCount() {
		int nRc = 0;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			nRc = ifo.getWordCount();
		rLock.unlock();
		
		return nRc;
	}
	
	public int getSynWordCount() {
		int nRc = 0;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			nRc = ifo.getSynWordCount();
		rLock.unlock();
		
		return nRc;
	}

	public String getAuthor() {
		String author = null;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			author = ifo.getAuthor();
		rLock.unlock();
		
		return author;
	}
	
	public String getDesc() {
		String desc = null;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			desc = ifo.getDesc();
		rLock.unlock();
		
		return desc;
	}
	
	public String getDate() {
		String date = null;

		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (ifo != null)
			date = ifo.getDate();
		rLock.unlock();
		
		return date;
	}
	
	public List<String> getSynonym(String word) {
		List<String> synonyms = null;
		int[] synIndex = null;
		
		Lock rLock = rwLock.readLock();
		rLock.lock();
		if (syn != null) 
			synIndex = syn.lookup(word);
		if (synIndex != null && idx != null) {
			synonyms = new LinkedList<String>();
			for (int i = 0; i < synIndex.length; ++i) {
				String synWord = idx.getWord(synIndex[i]);
				if (synWord != null)
					synonyms.add(synWord);
			}
			if (synonyms.size() == 0)
				synonyms = null;
		}
		rLock.unlock();
		
		return synonyms;
	}
	
	public DictDataParser.Content lookup(String word) {
		DictDataParser.Content content = null;
		
		Lock rLock = rwLock.readLock();
		rLock.lock();
		
		boolean found = false;
		// Each lookup fills its own entry, as many threads can hold the read lock at once.
		DictIdx.DataEntry dataEntry = new DictIdx.DataEntry();
		if (idx != null)
			found = idx.lookup(word, dataEntry);
		if (found) {
			long startPos = dataEntry.offset;
			if (dzReader != null) {
				// The readers are locked per call because seeking and reading are stateful and
				// many threads can hold the read lock.
				synchronized (dzReader) {
					content = dzReader.getContent(startPos, dataEntry.size);
					if (content != null) content.resFolder = ifo.getResourceFolder();
				}
			} else {
				synchronized (dictReader) {
					content = dictReader.getContent(startPos, dataEntry.size);
					if (content != null) content.resFolder = ifo.getResourceFolder();
				}
			}
		}
		
		rLock.unlock();
		
		return content;
	}
	
	/**
	 * List words in book, including the same assistant words.
	 * The returned words are upper and lower cases.
	 * @param prefix
	 * @param maxCount 可传-1，表示找到任意前缀的单词就停掉搜索
	 * @return
	 */
	public List<String> list(String prefix, int maxCount) {
		List<String> lst = new LinkedList<String>();
		List<String> synonyms = null;
		
		Lock rLock = rwLock.readLock();
		rLock.lock();
		// list idx
		if (idx != null)
			idx.list(prefix, lst, maxCount);
		// list syn
		if (syn != null) {
			synonyms = new LinkedList<String>();
			if (syn.list(prefix, synonyms, maxCount) < 1)
				synonyms = null;
		}
		rLock.unlock();
		
		// merge idx and syn
		lst = mergeSortedList(lst, synonyms);
		
		// An empty result is reported as null, never as an empty list.
		if (lst == null || lst.isEmpty())
			lst = null;
		
		return lst;
	}
	
	/**
	 * Reads idx and syn without the lock; true selects idx and false selects syn.
	 */
	public String getOftTimeInfo(boolean idxOrSyn) {
		String info = null;
		if (idxOrSyn) {
			if (idx != null)
				info = idx.oftTimeInfo;
		}
		else {
			if (syn != null)
				info = syn.oftTimeInfo;
		}
		
		return info;
	}
	
	/**
	 * Takes effect at the next open(); books already opened keep their mode.
	 */
	public void setAsynchronousBuildOffset(boolean asynchronous) {
		asynBuildOffset = asynchronous;
	}
	
	public boolean getAsynchronousBuildOffset() {
		return asynBuildOffset;
	}
	
}
