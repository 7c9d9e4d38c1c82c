/*
 * Decodes a UMD text book into a chapter list. decode reads the whole file as little-endian,
 * checks the leading flag, and walks the segments once. During that walk it collects chapter
 * offsets, titles, the block order and the inflated text blocks. It then joins the blocks into one
 * UTF-16LE text and cuts that text at the offsets into chapters. take and inflate turn short or
 * broken data into IOException.
 */
package com.dorvalio.readnovel.formatter;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.readnovel.base.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Inflater;

/**
 * UMD 文本书籍解码。
 * 文件以标识 0xDE9A9B89 开头，其后是一串数据段（小端序）：
 * '#' 功能段：'#', 功能号(2字节), 标志(1字节), 段长(1字节, 含这5字节), 数据；
 * '$' 附加段：'$', 校验号(4字节), 段长(4字节, 含这9字节), 数据。
 * 功能号 0x01 文件类型(1 文本)，0x02 书名，0x03 作者(UTF-16LE)，0x0B 正文字节数；
 * 0x83 之后的附加段是各章在正文中的字节偏移，0x84 之后的附加段是各章标题(长度1字节+UTF-16LE)，
 * 0x81 之后的附加段是正文块的校验号次序，0x82、0x87 之后是封面和分页；
 * 其余附加段是正文块：zlib 压缩的 UTF-16LE 正文，段落以 U+2029 分隔；0x0C 为文件结束。
 */
public class UmdDecoder {
	private static final int UMD_FLAG = 0xDE9A9B89;
	private static final int TYPE_TEXT = 1;

	public Shubenmulu decode(AbstractFormatter formatter) throws Exception {
		ByteBuffer buf = ByteBuffer.wrap(FileUtils.readBytes(new FileInputStream(formatter.getBookfile())));
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// getInt reads little-endian here because the order was set on the line before.
		if (buf.remaining() < 4 || buf.getInt() != UMD_FLAG) {
			throw new IOException("不是UMD文件");
		}

		int[] offsets = null;
		List<String> titles = new ArrayList<String>();
		int[] blockOrder = null;
		List<Integer> blockIds = new ArrayList<Integer>();
		HashMap<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
		// 上一个功能段的功能号，它后面的附加段属于它
		int pending = -1;
		boolean end = false;
		while (!end && buf.hasRemaining()) {
			byte mark = buf.get();
			if (mark == '#') {
				int id = buf.getShort() & 0xFFFF;
				// The flag byte is read and discarded.
				buf.get();
				int len = buf.get() & 0xFF;
				// The length counts the 5-byte header, so a length of 9 leaves 4 data bytes; a
				// length under 5 makes take throw.
				byte[] data = take(buf, len - 5);
				if (id == 0x01 && (data.length < 1 || data[0] != TYPE_TEXT)) {
					throw new IOException("不是UMD文本书籍");
				}
				if (id == 0x0C) {
					end = true;
				}
				// Only these ids claim the next '$' segment. Any other '#' segment clears pending,
				// so a '$' segment after it is read as text.
				pending = (id == 0x81 || id == 0x82 || id == 0x83 || id == 0x84 || id == 0x87) ? id : -1;
			} else if (mark == '$') {
				int check = buf.getInt();
				int len = buf.getInt();
				// The same rule applies with a 9-byte header: a length of 1009 leaves 1000 data
				// bytes.
				byte[] data = take(buf, len - 9);
				ByteBuffer d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (pending == 0x83) {
					// Each offset takes four bytes; a trailing remainder under four bytes is
					// ignored.
					offsets = new int[data.length / 4];
					for (int i = 0; i < offsets.length; i++) {
						offsets[i] = d.getInt();
					}
				} else if (pending == 0x84) {
					while (d.hasRemaining()) {
						int n = d.get() & 0xFF;
						// Each title is a one-byte byte count followed by that many UTF-16LE
						// bytes, so a 3-character title has a count of 6.
						titles.add(new String(take(d, n), "UTF-16LE"));
					}
				} else if (pending == 0x81) {
					blockOrder = new int[data.length / 4];
					for (int i = 0; i < blockOrder.length; i++) {
						blockOrder[i] = d.getInt();
					}
				} else if (pending == -1) {
					// blockIds keeps file order for the case with no order table, while the map
					// finds a block by its check number.
					blockIds.add(check);
					blocks.put(check, inflate(data));
				}
				// Reset after every '$' segment, so a function segment claims only the one segment
				// that follows it.
				pending = -1;
			} else {
				throw new IOException("UMD文件损坏");
			}
		}
		// Chapter offsets and at least one text block are required; titles are optional.
		if (offsets == null || offsets.length == 0 || blocks.isEmpty()) {
			throw new IOException("UMD文件没有正文");
		}

		// 正文块按 0x81 给出的次序拼接，没有次序表时按文件中的次序
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (blockOrder != null) {
			for (int check : blockOrder) {
				byte[] b = blocks.get(check);
				if (b == null) {
					// Every check number in the order table must have a block, otherwise a piece
					// of the text would be missing.
					throw new IOException("UMD文件缺少正文块");
				}
				content.write(b);
			}
		} else {
			for (Integer check : blockIds) {
				content.write(blocks.get(check));
			}
		}
		byte[] text = content.toByteArray();

		Shubenmulu mulu = new Shubenmulu();
		ArrayList<Chapterinfo> list = new ArrayList<Chapterinfo>();
		for (int i = 0; i < offsets.length; i++) {
			int from = offsets[i];
			// Each chapter runs to the next offset, and the last one runs to the end. Example:
			// offsets 0 and 200 with 500 text bytes give chapters of bytes 0 to 200 and 200 to
			// 500.
			int to = i + 1 < offsets.length ? offsets[i + 1] : text.length;
			// Offsets must be ascending and must lie inside the text.
			if (from < 0 || from > to || to > text.length) {
				throw new IOException("UMD章节偏移错误");
			}
			Chapterinfo chapter = new Chapterinfo();
			chapter.setId(String.valueOf(i + 1));
			// A chapter without a title is named 第n章, with n counting from 1.
			chapter.setTitle(i < titles.size() ? titles.get(i) : "第" + (i + 1) + "章");
			chapter.setContent(new String(text, from, to - from, "UTF-16LE"));
			list.add(chapter);
		}
		mulu.setMulist(list);
		return mulu;
	}

	private static byte[] take(ByteBuffer buf, int n) throws IOException {
		// A negative count comes from a declared length smaller than the segment header.
		if (n < 0 || n > buf.remaining()) {
			throw new IOException("UMD文件不完整");
		}
		byte[] b = new byte[n];
		buf.get(b);
		return b;
	}

	private static byte[] inflate(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(b);
				// inflate returns 0 when the stream is cut short or needs a preset dictionary;
				// without this check the loop would never finish.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("UMD正文块不完整");
				}
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
