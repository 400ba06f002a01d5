/*
 * Builds HTML fragments for dictionary entries by appending to a StringBuilder the caller
 * supplies, and returns that same builder so calls can be chained. renderContent walks an entry's
 * type characters alongside its text items and picks a rendering for each item. Resource lists
 * become image, audio, video or link markup, but only for readable files that lie inside the
 * entry's resource folder. renderSynonym turns a word list into links that call TwinkleDict.lookup
 * in the page script.
 */
package com.milelor.dict;

import android.text.TextUtils;
import android.util.Log;

import com.milelor.dict.adapter.DictDataParser;
import com.milelor.dict.tool.XmlRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class HtmlRenderer {
	public static final String TAG="HtmlRenderer";

	/**
	 * Output depends on the list size. With two or more synonyms, each goes in an li of a ul that
	 * follows a br. With one, it sits inline after a non-breaking space, and a br follows it. An
	 * empty list yields "[attr]&nbsp;<br/>". attr is appended as given.
	 */
	public static StringBuilder renderSynonym(StringBuilder html, List<String> synonyms, String attr){
		html.append('[').append(attr).append(']');

		if(synonyms.size()>1){
			html.append("<br/><ul>");
		}else{
			html.append("&nbsp;");
		}

		for(String s:synonyms){
			if(synonyms.size()>1){
				html.append("<li>");
			}

			// The word is quoted for the script string, the javascript: URL and the attribute.
			html.append("<a href=\"javascript:TwinkleDict.lookup('")
			.append(TextUtils.htmlEncode(s.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25")))
			.append("');\">")
			.append(TextUtils.htmlEncode(s))
			.append("</a>");

			if(synonyms.size()>1){
				html.append("</li>");
			}
		}
		if(synonyms.size()>1){
			html.append("</ul>");
		}else{
			html.append("<br/>");
		}

		return html;
	}

	/**
	 * The iterator advances once per character of typeSeq, so text must hold at least that many
	 * entries, or next() throws NoSuchElementException. A br goes between items but not before the
	 * first one.
	 */
	public static StringBuilder renderContent(StringBuilder html, DictDataParser.Content content){
		Iterator<String> it=content.text.iterator();
		String dataTypes=content.typeSeq.toString();
		String data;
		for(int i=0; i<dataTypes.length(); i++){
			if(i>0){
				html.append("<br/>");
			}
			
			data=it.next();
			char dataType=dataTypes.charAt(i);
			switch(dataType){
			case DictDataParser.Content.TEXT_MEANING_TYPE:
				// Text data. Organize line breaks.
				html.append(TextUtils.htmlEncode(data).replace("\n", "<br />"));
				break;
			case DictDataParser.Content.HTML_CODE_TYPE:
				// List of HTML tags. <br /> is already handled.
				html.append(data);
				break;
			case DictDataParser.Content.RESOURCE_FILE_LIST_TYPE:
				// Resource Data.
				addResource2html(html, content.resFolder, data);
				break;
			case DictDataParser.Content.ENGLISH_PHONETIC_TYPE:
			case DictDataParser.Content.ZH_YINBIAO_JP_KANA_TYPE:
				html.append("[<font color=\"red\">").append(TextUtils.htmlEncode(data)).append("</font>]");
				break;
			case DictDataParser.Content.KINGSOFT_POWER_WORD_DATA_TYPE:
				procXml(html, data);
				break;
			default:
				// Other text data types are wrapped in pre without escaping. Any non-text type
				// gets an inline error marker instead of failing.
				if(DictDataParser.Content.isTextDataType(dataType)){
					html.append("<pre>").append(data).append("</pre>");
				}else{
					html.append("<font color=\"red\"><em>!!! Error !!! Unknown data type: ").append(dataType).append("!</em></font>");
				}
				break;
			}
		}
		return html;
	}

	/**
	 * When xml2html returns null, nothing is appended.
	 */
	private static StringBuilder procXml(StringBuilder sb, String xml){
		xml = XmlRenderer.xml2html(xml);
		if(xml!=null){
			sb.append(xml);
		}

		return sb;
	}

	/**
	 * Returns true once at least one resource is emitted. A null folder returns false and appends
	 * nothing. Each line has the form "prefix:filename". A line shorter than four characters is
	 * taken whole as its prefix, so it fails the prefix check and is skipped.
	 */
	private static boolean addResource2html(StringBuilder html, File resFolder, String data){
		if(resFolder==null) return false;

		boolean added=false;
		StringTokenizer st=new StringTokenizer(data, "\n", false);

		String line, filename;
		File file;
		String type;
		String filePath;
		while(st.hasMoreTokens()){
			line=st.nextToken();

			// Sample line: img:478512655.jpg
			type=line.length()<4 ? line : line.substring(0, 4);
			if (!(type.equals("img:") || type.equals("snd:") || type.equals("vdo:") || type.equals("att:"))){
				// Bad line filter
				Log.w(TAG, "Unknown resource data "+line);
				continue;
			}

			// Get file name
			filename=line.substring(4);

			// check file existance and folder
			file=new File(resFolder, filename);
			// The file must exist, be readable and be a regular file, and its canonical path must
			// lie under resFolder. For example, "img:../x.jpg" resolves outside the folder and is
			// skipped without a log entry.
			if(!(file.exists() && file.canRead() && file.isFile()) || !isInsideFolder(resFolder, file)) {
				// Bad file filter
				continue;
			}

			filePath=file.getAbsolutePath();

			// Build html resource record
			added=true;
			html.append("<p>");
			// The first letter of the prefix picks the markup. "att:" falls through to a plain
			// file link.
			if(type.charAt(0)=='i'){
				// Add Image
				html.append("<img alt=\"").append(filename).append("\" src=\"file://").append(filePath).append("\" />");
			}else if(type.charAt(0)=='s'){
				// Build audio tag
				addAudio2Html(html, filePath, filename);
			}else if(type.charAt(0)=='v'){
				// Build video tag
				addVideo2Html(html, filePath, filename);
			}else{
				html.append("<a href=\"file://").append(filePath).append("\">").append(filename).append("</a>");
			}

			html.append("</p>");
		}

		return added;
	}
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. A trailing
	 * separator is ensured on the base path, so with base "/res" the path "/resX/f" fails, because
	 * the prefix tested is "/res/". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file){
		try{
			String base=folder.getCanonicalPath();
			String path=file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base+File.separator);
		}catch(IOException e){
			return false;
		}
	}
	/**
	 * The extension after the last dot is lowercased, so "Clip.MP4" gives video/mp4. Because
	 * dotPos must be above 0, a name like ".mp4" counts as having no extension. Always returns
	 * true.
	 */
	private static boolean addVideo2Html(StringBuilder html, String filePath, String filename){
		// Common video types: MP4, WebM, Ogg
		String type=null;
		int dotPos=filename.lastIndexOf('.');
		if(dotPos>0){
			type=filename.substring(dotPos+1).toLowerCase();
			if(type.equals("mp4")) type="mp4";
			else if(type.equals("ogg")) type="ogg";
			else if(type.equals("webm")) type="webm";
			else type=null;
		}else{
			// Without an extension the file is shown as a link.
			type=null;
		}

		if(type!=null) {
			html.append("<video width=\"320\" height=\"240\" controls=\"controls\"><source type=\"video/").append(type)
					.append("\" src=\"file://").append(filePath).append("\" />")
					.append("No video player for ").append(filename)
					.append("</video>");
		}else{
			html.append("<a href=\"file://").append(filePath).append("\">").append(filename).append("</a>");
		}

		return true;
	}
	/**
	 * "mp3" maps to the MIME subtype "mpeg", so "a.mp3" gives audio/mpeg. Unknown extensions fall
	 * back to a link.
	 */
	private static boolean addAudio2Html(StringBuilder html, String filePath, String filename){
		// Common audio types: MP3/MPEG, Wav and OGG.
		String type=null;
		int dotPos=filename.lastIndexOf('.');
		if(dotPos>0){
			type=filename.substring(dotPos+1).toLowerCase();
			if(type.equals("mp3")) type="mpeg";
			else if(type.equals("ogg")) type="ogg";
			else if(type.equals("wav")) type="wav";
			else type=null;
		}else{
			// Without an extension the file is shown as a link.
			type=null;
		}

		if(type!=null) {
			html.append("<audio controls=\"controls\"><source type=\"audio/").append(type)
					.append("\" src=\"file://").append(filePath).append("\" />")
					.append("No audio player for ").append(filename)
					.append("</audio>");
		}else{
			html.append("<a href=\"file://").append(filePath).append("\">").append(filename).append("</a>");
		}

		return true;
	}
}
