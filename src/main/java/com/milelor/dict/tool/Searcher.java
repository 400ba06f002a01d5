/*
 * Runs word searches across a list of library book entries, using only books marked in use whose
 * dictionary is ready. list merges each dictionary's sorted candidate words; when more than one
 * dictionary contributed, it trims the merged list so it starts at the word's case-insensitive
 * position and holds at most max entries. lookup gathers the content and synonyms for one word
 * from each such book into Reference objects. The book list is set by a constructor or setBooks
 * and is held by reference, not copied.
 */
package com.milelor.dict.tool;

import com.milelor.dict.adapter.DictDataParser;
import com.milelor.dict.adapter.Dictionary;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class Searcher {
    /**
     * May be null, in which case list and lookup both return null.
     */
    private List<Library.BookEntry> books;

    /**
     * One lookup result: the book's name with its content and synonyms. Either content or synonyms
     * may be null, but not both.
     */
    public static class Reference {
        public String book;
        public DictDataParser.Content content;
        public List<String> synonyms;

        public Reference(String book, DictDataParser.Content content, List<String> synonyms) {
            this.book = book;
            this.content = content;
            this.synonyms = synonyms;
        }
    }

    public Searcher() {
        setBooks(null);
    }

    public Searcher(List<Library.BookEntry> books) {
        setBooks(books);
    }

    public void setBooks(List<Library.BookEntry> books) {
        this.books = books;
    }

    public List<String> list(String word, int max) {
        if (books != null) {
            int cnt = 0;
            List<String> ret = null;

            for (Library.BookEntry book: books) {
                // Books that are not in use, have no dictionary, or are not ready are skipped.
                if (book.using && book.dict != null && book.dict.isReady(false)) {
                    cnt++;
                    ret = Dictionary.mergeSortedList(ret, book.dict.list(word, max));
                }
            }

            // A single contributing book's list is returned as that book gave it; only merged
            // lists are trimmed by findBestMatch. When no book contributed, ret stays null.
            if (cnt > 1) {
                ret = findBestMatch(word, ret, max);
            }

            return ret;
        }
        else {
            return null;
        }
    }

    public List<Reference> lookup(String word) {
        if (books == null) {
            return null;
        }

        List<Reference> ret = null;

        // Adds one Reference per matching book, in book-list order; ret stays null if no book
        // matched.
        for (Library.BookEntry book: books) {
            if (book.using && book.dict != null && book.dict.isReady(false)) {
                DictDataParser.Content entry = book.dict.lookup(word);
                List<String> syns = book.dict.getSynonym(word);

                if (entry != null || syns != null) {
                    Reference entryToAdd = new Reference(book.dict.getBookname(), entry, syns);

                    if (ret == null) {
                        ret = new LinkedList<Reference>();
                    }

                    ret.add(entryToAdd);
                }
            }
        }

        return ret;
    }

    private List<String> findBestMatch(String word, List<String> result, int max) {
        if (result == null) {
            return null;
        }

        // The comparator lower-cases both sides, so the search is valid only if the merged list is
        // sorted case-insensitively.
        int pos = Collections.binarySearch(
                result, word, new Comparator<String>(){
                    @Override
                    public int compare(String src, String dst) {
                        return src.toLowerCase().compareTo(dst.toLowerCase());
                    }
                }
        );

        if (pos < 0) {
            // A miss gives -(insertion point) - 1, so -3 becomes 2, the index where word would be
            // inserted.
            pos = -pos - 1;
        }

        if (pos > 0) {
            // Drops every entry before that position. For example, with [apple, bat, cat] and "b",
            // pos is 1 and only apple is removed.
            for (int i = 0 ; i < pos ; i++) {
                result.remove(0);
            }
        }

        if (result.size() > max) {
            // The cast requires the merged list to be a LinkedList; removeLast then cuts the tail
            // down to max entries.
            LinkedList<String> tmp = (LinkedList<String>)result;

            for (int i = 0, cnt = result.size() - max ; i < cnt ; i++) {
                tmp.removeLast();
            }
        }

        return result;
    }
}
