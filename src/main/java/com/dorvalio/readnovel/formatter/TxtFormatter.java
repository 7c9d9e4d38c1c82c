/*
 * Parses a plain-text book. formatFile reads the whole file and decodeText picks the encoding.
 * split then cuts the text into chapters at title lines, or into parts of at most PART_SIZE
 * characters when there are no titles, and the list is saved with Util.write under articleid.
 * openbook later takes a chapter whose content is already loaded and exposes it as UTF-8 bytes.
 */
package com.dorvalio.readnovel.formatter;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.readnovel.base.util.FileUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TXT 书籍：按“第…章/节/回/卷”等标题行分章，没有标题行时按长度分段。
 * 编码按 BOM 判断，没有 BOM 时能按 UTF-8 解码的用 UTF-8，否则按 GBK。
 */
public class TxtFormatter extends AbstractFormatter {
	/** 没有章节标题时每段的最大字数 */
	private static final int PART_SIZE = 5000;
	/**
	 * MULTILINE makes ^ and $ match at each line. A title must stand alone on its line and may
	 * carry up to 30 more characters after the unit word. A trailing \r is allowed so that CRLF
	 * files match.
	 */
	private static final Pattern CHAPTER_TITLE = Pattern.compile(
			"^[ \\t\\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇][^\\r\\n]{0,30})[ \\t\\u3000]*\\r?$",
			Pattern.MULTILINE);

	@Override
	public FormatterResult formatFile() {
		FormatterResult result = new FormatterResult();
		try {
			// Any read or decode error falls into the catch and becomes status -1.
			String text = decodeText(FileUtils.readBytes(new FileInputStream(bookfile)));
			Util.write(articleid, split(text));
			result.setFormatterStatus(0);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			result.setFormatterStatus(-1);
			result.setFormatterMessage("解析失败");
		}
		return result;
	}

	@Override
	public Chapterinfo openbook(File bookfile, int curChapterId, int jumpLength,
			int emoji, Chapterinfo chapter) throws Exception {
		// Only the chapter's content is used here; the file and the other arguments are not read.
		// Trimming drops the blank lines left around the title match.
		byte[] buffer = chapter.getContent().trim().getBytes("UTF-8");
		chapter.setLen(buffer.length);
		chapter.setCurChapterBytes(ByteBuffer.wrap(buffer));
		return chapter;
	}

	private Shubenmulu split(String text) {
		ArrayList<Chapterinfo> list = new ArrayList<Chapterinfo>();
		Matcher m = CHAPTER_TITLE.matcher(text);
		int start = 0;
		String title = null;
		while (m.find()) {
			// Each match closes the previous chapter, which is the text between the last title's
			// end and this title's start. On the first call title is null, so text before the
			// first title becomes a preface, or is dropped if blank.
			addChapter(list, title, text.substring(start, m.start()));
			title = m.group(1).trim();
			start = m.end();
		}
		if (title != null) {
			// The last title owns everything to the end of the text.
			addChapter(list, title, text.substring(start));
		} else {
			// 没有章节标题：按段落边界切成不超过 PART_SIZE 字的若干段
			int pos = 0;
			while (pos < text.length()) {
				int end = Math.min(pos + PART_SIZE, text.length());
				if (end < text.length()) {
					int nl = text.lastIndexOf('\n', end);
					// A cut moves back to just after a newline only if that newline lies past half
					// of PART_SIZE, so no part shrinks below 2500 characters. Example: 12000
					// characters with a newline at 4800 give a first part from 0 to 4801. If the
					// nearest newline is at 1000, the cut stays at 5000.
					if (nl > pos + PART_SIZE / 2) {
						end = nl + 1;
					}
				}
				// Fallback parts are numbered from the list size, so they read 第1节, 第2节 and so on.
				addChapter(list, "第" + (list.size() + 1) + "节", text.substring(pos, end));
				pos = end;
			}
		}
		Shubenmulu mulu = new Shubenmulu();
		mulu.setMulist(list);
		return mulu;
	}

	/** 标题行之前的文字没有标题时记作“序”，空白的不成章 */
	private static void addChapter(ArrayList<Chapterinfo> list, String title, String content) {
		if (title == null && content.trim().length() == 0) {
			return;
		}
		Chapterinfo chapter = new Chapterinfo();
		// Ids run 1, 2, 3 in list order because they come from the list size.
		chapter.setId(String.valueOf(list.size() + 1));
		chapter.setTitle(title == null ? "序" : title);
		chapter.setContent(content);
		list.add(chapter);
	}

	private static String decodeText(byte[] b) throws Exception {
		// A UTF-8 BOM is checked first, and its three bytes are skipped.
		if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			return new String(b, 3, b.length - 3, "UTF-8");
		}
		if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
			return new String(b, 2, b.length - 2, "UTF-16LE");
		}
		if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
			return new String(b, 2, b.length - 2, "UTF-16BE");
		}
		// REPORT makes invalid UTF-8 throw instead of being replaced, which is what lets the GBK
		// fallback run.
		CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			CharBuffer chars = utf8.decode(ByteBuffer.wrap(b));
			return chars.toString();
		} catch (CharacterCodingException e) {
			return new String(b, "GBK");
		}
	}
}
