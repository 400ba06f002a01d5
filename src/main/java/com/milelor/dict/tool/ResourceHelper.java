package com.milelor.dict.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.milelor.dict.LibraryService;
import com.milelor.dict.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ResourceHelper {
    /**
     * Passed to Context.getDir, so the homepage files live in a directory private to the app.
     */
    private static final String DOC_SUBFOLDER = "doc";
    private static final String BOOKS_SUBFOLDER = "books";
    /**
     * Key under which prepareHomepage stores the version code it last copied files for, in the
     * preferences file named by LibraryService.USER_PREF_FILENAME.
     */
    private static final String VERSION_CODE_TAG = "VersionCode";

    /**
     * Load file contents from application's resources to output file
     *
     * @param ctx               application context
     * @param folder2copy2      a {@code File} object to denote the folder to save the file
     * @param resFid            resource id of {@code ctx}'s resource
     * @param outputFilename    output filename
     */
    public static boolean loadFileFromResource(Context ctx, File folder2copy2, int resFid, String outputFilename) {
        boolean bRet = false;

        // Returns false without copying when an argument is null, the filename is empty, or the
        // folder cannot be created, is not a directory or is not writable; mkdir creates only the
        // last path level, so a missing parent folder also gives false.
        if (ctx != null && folder2copy2 != null && outputFilename != null && outputFilename.length() != 0 // check input args
                && (folder2copy2.exists() || folder2copy2.mkdir()) && folder2copy2.isDirectory() && folder2copy2.canWrite()) {
            // prepare I/O data
            byte[] buf = new byte[4096];
            int read_len = 0;
            // FileOutputStream opens without append, so an existing file of this name is
            // overwritten from the start.
            File file = new File(folder2copy2, outputFilename);
            BufferedInputStream f_in = null;
            BufferedOutputStream f_out = null;

            try {
                f_in = new BufferedInputStream( ctx.getResources().openRawResource(resFid) );
                f_out = new BufferedOutputStream( new FileOutputStream(file) );

                while (true) {
                    // read returns -1 at end of stream, which falls into the break branch; each
                    // positive count writes exactly that many bytes of buf.
                    read_len = f_in.read(buf);

                    if (read_len > 0) {
                        f_out.write(buf, 0, read_len);
                    }
                    else {
                        break;
                    }
                }

                bRet = true;
            }
            catch (Exception e) {
                // Any exception, such as an unknown resource id or a write error, leaves bRet
                // false, and a partly written output file is not removed.
                Log.e(Library.TAG, "Failed to load resource dictionary to " + file.getAbsolutePath());
            }
            finally {
                if (f_in != null) {
                    try {
                        f_in.close();
                    }
                    catch (IOException e) { }
                }

                if (f_out != null) {
                    try {
                        // Buffered bytes reach the file only on flush. A failure here fails the
                        // copy.
                        f_out.flush();
                        f_out.close();
                    }
                    catch (IOException e) { bRet = false; }
                }
            }
        }

        return bRet;
    }

    /**
     * Load dictionaries from application's resources to on-device storage (internal or SDCard)
     *
     * @param ctx               application context
     * @param folder2copy2      a {@code File} object to denote the folder to save the files
     * @param resFids           array of R.raw.id for resource dictionaries
     * @param dictFilenames     array of dictionary filenames
     * @return true if all the files are loaded successfully; false if failed
     */
    public static boolean loadDictFromResource(Context ctx, File folder2copy2, int[] resFids, String[] dictFilenames) {
        boolean bRet = false;

        // The two arrays are paired by index, so unequal lengths return false before anything is
        // copied; two empty arrays return true, since the loop never runs.
        if (ctx != null && folder2copy2 != null && resFids != null && dictFilenames != null && resFids.length == dictFilenames.length) {
            boolean failed = false;

            for (int i = 0 ; i < resFids.length ; i++) {
                // Files copied before the failing entry stay on disk; nothing is rolled back.
                if (!loadFileFromResource(ctx, folder2copy2, resFids[i], dictFilenames[i])) {
                    failed = true;
                    break;
                }
            }

            if (!failed) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Bundled dictionaries are not provided; always returns null.
     * @param ctx   application context
     */
    public static List<String> prepareBundledDict(Context ctx) {
        return null;
    }

    /**
     * Parallel arrays, where homepageUrl[i] is the page for supportedLocaleNames[i]. Both stay
     * null until prepareHomepage succeeds and are set back to null when it fails.
     */
    private String homepageUrl[] = null;
    private String supportedLocaleNames[] = null;

    public ResourceHelper() {
        homepageUrl = null;
        supportedLocaleNames = null;
    }

    public String getHomepageUrl(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Builds a key such as "zh-TW"; with an empty country it becomes "en-", which matches no
        // entry exactly and falls through to the language pass.
        String localeName = language + "-" + country;

        if (supportedLocaleNames != null) {
            // get exactly
            for (int i = 0 ; i < supportedLocaleNames.length ; i++) {
                if (localeName.equals(supportedLocaleNames[i])) {
                    return homepageUrl[i];
                }
            }

            // get partially
            for (int i = 0 ; i < supportedLocaleNames.length ; i++) {
                // Takes the first name beginning with the language, so a "zh-HK" device gets the
                // plain "zh" page, because "zh" comes before "zh-CN" in the list.
                if (supportedLocaleNames[i].startsWith(language)) {
                    return homepageUrl[i];
                }
            }
        }

        // return English homepage use as default
        return (homepageUrl != null && homepageUrl.length > 0) ? homepageUrl[homepageUrl.length - 1] : null;
    }

    /**
     * Returns true once the URLs are set, whether or not files were copied on this call; returns
     * false only when a resource copy fails.
     */
    public boolean prepareHomepage(Context ctx) {
        File folder = ctx.getDir(DOC_SUBFOLDER, Context.MODE_PRIVATE);
        // resFids and filenames are paired by index and must keep the same length and order. The
        // last four entries must be the HTML pages in the order of supportedLocaleNames, because
        // htmlFiles is taken from the tail of filenames.
        int[] resFids = {
                R.drawable.ic_email, R.drawable.logo, R.drawable.ic_menu, R.drawable.sd_card_dict,
                R.drawable.ic_btn_bottom_up, R.drawable.ic_btn_browse, R.drawable.ic_btn_down_up, R.drawable.ic_btn_eraser_up,
                R.drawable.ic_menu_import2, R.drawable.ic_btn_info_up, R.drawable.ic_menu_load, R.drawable.ic_menu_remove,
                R.drawable.ic_menu_scan, R.drawable.ic_btn_top_up, R.drawable.ic_btn_up_up, R.drawable.ic_launcher_lookup,
                R.drawable.ic_lv_back, R.drawable.ic_lv_dictionary, R.drawable.ic_lv_opened_book, R.drawable.ic_menu_save,
                R.drawable.ic_menu_settings,
                R.raw.home_zh, R.raw.home_zh_cn, R.raw.home_zh_tw, R.raw.home
        };
        String[] filenames = {
                "email.png", "logo.png", "menu.png", "sd_card_dict.jpg",
                "ic_btn_bottom_up.png", "ic_btn_browse.png", "ic_btn_down_up.png", "ic_btn_eraser_up.png",
                "ic_menu_import2.png", "ic_btn_info_up.png", "ic_menu_load.png", "ic_menu_remove.png",
                "ic_menu_scan.png", "ic_btn_top_up.png", "ic_btn_up_up.png", "ic_launcher_lookup.png",
                "ic_lv_back.png", "ic_lv_dictionary.png", "ic_lv_opened_book.png", "ic_menu_save.png",
                "ic_menu_settings.png",
                "home_zh.html", "home_zh_cn.html", "home_zh_tw.html", "home.html",
        };
        supportedLocaleNames = new String[] {
                "zh", "zh-CN", "zh-TW", "en"
        };
        homepageUrl = new String[supportedLocaleNames.length];
        File[] htmlFiles = new File[supportedLocaleNames.length];
        // A debuggable build recopies everything on each call, so edited resources show up without
        // a version change.
        boolean isDebuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Fallback version code, kept if the package lookup below fails.
        int versionNow = 1;

        for (int i = homepageUrl.length ; i > 0 ; i--) {
            // With four locales, i runs from 4 down to 1, so htmlFiles[0..3] get
            // filenames[21..24], that is home_zh.html through home.html.
            htmlFiles[homepageUrl.length - i] = new File(folder, filenames[filenames.length - i]);
        }

        SharedPreferences pref = ctx.getSharedPreferences(LibraryService.USER_PREF_FILENAME, Context.MODE_PRIVATE);
        // Defaults to 0 when no version has been stored yet.
        int versionSet = pref.getInt(VERSION_CODE_TAG, 0);

        try {
            versionNow = ctx.getPackageManager().getPackageInfo(
                    ctx.getApplicationInfo().packageName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(Library.TAG, "Unable to get version code!");
        }

        // The new version code is saved before the copy below runs; if the copy fails, the old one
        // is put back so that the next call copies again.
        if (versionSet != versionNow) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt(VERSION_CODE_TAG, versionNow);
            ed.commit();
        }

        // Only the last page, home.html, is checked for existence and readability; the other
        // copied files are not checked.
        if (versionSet != versionNow || isDebuggable || !htmlFiles[htmlFiles.length - 1].exists() || !htmlFiles[htmlFiles.length - 1].canRead()) {
            boolean failed = false;

            // update files
            for (int i = 0 ; i < resFids.length ; i++) {
                if (!loadFileFromResource(ctx, folder, resFids[i], filenames[i])) {
                    failed = true;
                    break;
                }
            }

            if (!failed) {
                // Runs only right after the pages were freshly copied from resources, so
                // placeholders are replaced in unprocessed templates. Calls that skip the copy
                // leave the already processed pages alone.
                updateHtmlContent(ctx, htmlFiles);
            }
            else {
                // no need to continue updating HTML, safely returns
                pref.edit().putInt(VERSION_CODE_TAG, versionSet).commit();
                homepageUrl = null;
                supportedLocaleNames = null;
                return false;
            }
        }

        for (int i = 0 ; i < htmlFiles.length ; i++) {
            // URLs are set even when nothing was copied on this call; they then point at pages
            // left by an earlier call.
            homepageUrl[i] = "file://" + htmlFiles[i].getAbsolutePath();
        }
        return true;
    }

    /**
     * For each page, streams the lines into tmp.html in the same folder with the five %NAME%
     * placeholders replaced, then puts the temp file in place of the original.
     */
    private void updateHtmlContent(Context ctx, File[] htmlFiles) {
        if (htmlFiles != null) {
            int i = 0;
            String versionName;

            try {
                versionName = ctx.getPackageManager().getPackageInfo(
                        ctx.getApplicationInfo().packageName, 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(Library.TAG, "Unable to get version name!");
                // The fallback is HTML markup, so it is inserted as-is into the page where the
                // version would go.
                versionName = "<font color=\"red\">Unknown</font>";
            }

            // Formatted for the default locale with grouping, so a value of 1000 would appear as
            // "1,000" under an English locale.
            NumberFormat fmt = NumberFormat.getNumberInstance();
            String historyMaxEntry = fmt.format(History.MAX_ENTRY);
            String notepadMaxEntry = fmt.format(Notepad.MAX_ENTRY);

            for (i = 0 ; i < htmlFiles.length ; i++) {
                String curLine = null;
                // One temp name is shared by all pages; each page finishes its rename before the
                // next iteration reuses the name.
                File tmp = new File(htmlFiles[i].getParent(), "tmp.html");

                if (tmp.exists()) {
                    // Delete it first before trying to open
                    tmp.delete();
                }

                BufferedReader f_in = null;
                BufferedWriter f_out = null;

                try {
                    f_in = new BufferedReader(new FileReader(htmlFiles[i]));
                    f_out = new BufferedWriter(new FileWriter(tmp));

                    while (true) {
                        // readLine drops line terminators, and each line is written back with
                        // '\n', so CRLF endings become LF and the output always ends with a
                        // newline.
                        curLine = f_in.readLine();

                        if (curLine != null) {
                            if (curLine.contains("%APP_NAME%")) {
                                // String.replace changes every occurrence on the line, not just
                                // the first.
                                curLine = curLine.replace("%APP_NAME%", ctx.getString(R.string.app_name));
                            }

                            if (curLine.contains("%APP_DESC%")) {
                                curLine = curLine.replace("%APP_DESC%", ctx.getString(R.string.app_desc));
                            }

                            if (curLine.contains("%VERSION_DISPLAY%")) {
                                curLine = curLine.replace("%VERSION_DISPLAY%", versionName);
                            }

                            if (curLine.contains("%HISTORY_MAX_ENTRIES%")) {
                                curLine = curLine.replace("%HISTORY_MAX_ENTRIES%", historyMaxEntry);
                            }

                            if (curLine.contains("%NOTEPAD_MAX_ENTRIES%")) {
                                curLine = curLine.replace("%NOTEPAD_MAX_ENTRIES%", notepadMaxEntry);
                            }

                            f_out.write(curLine);
                            f_out.write('\n');
                        }
                        else {
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A partly written page is dropped, and the original stays.
                    tmp.delete();
                }
                finally {
                    if (f_in != null) {
                        try {
                            f_in.close();
                        }
                        catch (IOException e) { }
                    }

                    if (f_out != null) {
                        try {
                            f_out.flush();
                            f_out.close();
                        }
                        catch (IOException e) { }
                    }
                }

                // The original is replaced only if the temp file exists, which it no longer does after
                // an IOException.
                if (tmp.exists()) {
                    // The original is deleted first so that the rename has a free target name.
                    htmlFiles[i].delete();
                    tmp.renameTo(htmlFiles[i]);
                }
            }
        }
    }
}
