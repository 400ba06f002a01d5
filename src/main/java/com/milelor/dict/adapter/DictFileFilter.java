package com.milelor.dict.adapter;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter of dictionary files by their suffixes, and of folders.
 */
public class DictFileFilter implements FileFilter {

    /** Filter for folders, if true shows subfolders when listing files */
    private boolean subfolder = false;


    /** Filter for ifo files */
    private boolean ifo = true;

    /** Filter for idx files */
    private boolean idx = false;

    /** Filter for syn files */
    private boolean syn = false;

    /** Filter for word list (*.wl) files */
    private boolean oft = false;

    /** Filter for dict files */
    private boolean dict = false;

    /** Filter for dict.dz files */
    private boolean dz = false;


    /* Methods */

    /** Constructs with all dict types except ifo off. */
    public DictFileFilter(boolean showIfo, boolean showFolder) {
        // This turns on only ifo files, plus folders if showFolder is true.
        this(showIfo, false, false, false, false, false, showFolder);
    }

    /** Constructs with all dict types except ifo showing or not showing. */
    public DictFileFilter(boolean showIfo, boolean showOthers, boolean showFolder) {
        // One flag controls every non-ifo suffix together: idx, syn, wl, dict and dict.dz.
        this(showIfo, showOthers, showOthers, showOthers, showOthers, showOthers, showFolder);
    }

    /** Constructs with each dict type showing or not showing. */
    public DictFileFilter(boolean showIfo, boolean showIdx, boolean showSyn, boolean showOft,
                          boolean showDict, boolean showDictDz,
                          boolean showFolder) {
        ifo = showIfo;
        idx = showIdx;
        syn = showSyn;
        oft = showOft;
        dict = showDict;
        dz = showDictDz;
        subfolder = showFolder;
    }

    /** Sets whether the dict file type is accepted.
     *  @param show if true shows this kind of files in listing */
    public void filterIfo(boolean show) { ifo = show; }
    public void filterIdx(boolean show) { idx = show; }
    public void filterSyn(boolean show) { syn = show; }
    public void filterOft(boolean show) { oft = show; }
    public void filterDict(boolean show) { dict = show; }
    public void filterDz(boolean show) { dz = show; }

    /** Sets whether subfolders are accepted. */
    public void filterFolder(boolean show) { subfolder = show; }

    public boolean showIfo() { return ifo; }
    public boolean showIdx() { return idx; }
    public boolean showSyn() { return syn; }
    public boolean showOft() { return oft; }
    public boolean showDict() { return dict; }
    public boolean showDz() { return dz; }

    public boolean showFolder() { return subfolder; }


    /* Implementation */

    @Override
    public boolean accept(File file) {
        // Unreadable entries are always rejected, even folders when subfolders are enabled.
        if (!file.canRead()) {
            return false;
        }

        // Folders are accepted only if subfolders are shown
        if (file.isDirectory()) {
            return subfolder;
        } else if (file.isFile()) {
            boolean accepted = false;

            // The name is lowercased so suffix matching ignores case. For example, "A.IFO" matches
            // ".ifo".
            String name = file.getName().toLowerCase();

            // A ".dict.dz" name does not end with ".dict", so the dict and dz flags stay separate.
            if ((ifo && name.endsWith(DictIfo.FILENAME_SUFFIX)) ||
                    (idx && name.endsWith(DictIdx.FILENAME_SUFFIX)) ||
                    (syn && name.endsWith(DictSyn.FILENAME_SUFFIX)) ||
                    (oft && name.endsWith(DictWordLength.FILENAME_SUFFIX)) ||
                    (dict && name.endsWith(DictDataReader.FILENAME_SUFFIX)) ||
                    (dz && name.endsWith(DictZipDataReader.FILENAME_SUFFIX))) {
                accepted = true;
            }

            return accepted;
        } else {
            // Entries that are neither folders nor regular files are rejected.
            return false;
        }
    }


}
