/*
 * Turns a UMD book into the app's stored chapter data, and later hands one chapter's text to the
 * reader as UTF-8 bytes. formatFile runs UmdDecoder over this formatter and writes the resulting
 * catalogue under articleid. It reports status 0 on success, or -1 with a failure message when
 * decoding or writing throws. openbook reads no file; it only reworks the content already held in
 * the chapter it is passed.
 */
package com.dorvalio.readnovel.formatter;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.util.LogUtils;

import java.io.File;
import java.nio.ByteBuffer;

public class UmdFormatter extends AbstractFormatter {
	
	@Override
	public FormatterResult formatFile() {
		FormatterResult result = new FormatterResult();
		
		UmdDecoder decoder = new UmdDecoder();
		try {
			Shubenmulu shubenmulu = decoder.decode(this);
			Util.write(articleid, shubenmulu);
			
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
		// paragraph separators become line breaks
		String chapt_content = chapter.getContent().replace("\u2029", "\r\n").trim();
		// The stored length counts bytes, not characters, so CJK text, which takes three UTF-8
		// bytes per character, gives a len about three times the string length.
		byte[] buffer = chapt_content.getBytes("UTF-8");
		chapter.setLen(buffer.length);
		ByteBuffer curChapterBytes = ByteBuffer.wrap(buffer);
		chapter.setCurChapterBytes(curChapterBytes);
		return chapter;
	}
	
}
