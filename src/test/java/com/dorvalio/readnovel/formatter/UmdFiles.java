/*
 * Builds a UMD book in memory and writes it to a file. Chapter texts are joined as UTF-16LE, and
 * their byte offsets and length-prefixed titles go into side records. The joined text is cut into
 * blockSize pieces, each deflated separately. Every header chunk written by chunk names the id of
 * the side record that extra writes right after it, and the last chunk holds the total file
 * length.
 */
package com.dorvalio.readnovel.formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;

/** Writes small UMD text books for the tests (layout as UmdDecoder reads it). */
public class UmdFiles {

	/** Paragraphs of a chapter are separated by '\n' in texts and by U+2029 in the file. */
	public static File write(File file, String title, String[] chapterTitles, String[] texts,
			int blockSize) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		ByteBuffer offsets = le(4 * texts.length);
		ByteArrayOutputStream titles = new ByteArrayOutputStream();
		for (int i = 0; i < texts.length; i++) {
			// Offsets are byte positions in the joined UTF-16LE text; for example, chapters "ab"
			// and "c" give 0 and 4.
			offsets.putInt(content.size());
			content.write(texts[i].replace('\n', '\u2029').getBytes("UTF-16LE"));
			byte[] t = chapterTitles[i].getBytes("UTF-16LE");
			// The title length is a single byte, so each chapter title must encode to at most 255
			// bytes.
			titles.write(t.length);
			titles.write(t);
		}
		byte[] text = content.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(le(4).putInt(0xDE9A9B89).array());
		chunk(out, 0x01, new byte[] { 1, 0x12, 0x34 });
		chunk(out, 0x02, title.getBytes("UTF-16LE"));
		chunk(out, 0x0B, le(4).putInt(text.length).array());
		chunk(out, 0x83, le(4).putInt(0x3001).array());
		extra(out, 0x3001, offsets.array());
		chunk(out, 0x84, le(4).putInt(0x3002).array());
		extra(out, 0x3002, titles.toByteArray());
		// Ceiling division: 10 text bytes with blockSize 4 give 3 blocks, covering bytes 0-4, 4-8
		// and 8-10.
		int blocks = (text.length + blockSize - 1) / blockSize;
		ByteBuffer order = le(4 * blocks);
		for (int i = 0; i < blocks; i++) {
			int from = i * blockSize;
			extra(out, 0x4000 + i, deflate(text, from, Math.min(blockSize, text.length - from)));
			order.putInt(0x4000 + i);
		}
		chunk(out, 0x81, le(4).putInt(0x3003).array());
		extra(out, 0x3003, order.array());
		// This chunk is 9 bytes long ('#', id, flag, length, int), so out.size() + 9 is the length
		// of the finished file.
		chunk(out, 0x0C, le(4).putInt(out.size() + 9).array());
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void chunk(ByteArrayOutputStream out, int id, byte[] data) throws Exception {
		out.write('#');
		out.write(le(2).putShort((short) id).array());
		// Layout: '#', a little-endian id, a flag byte set for ids of 0x80 and up, then one length
		// byte that counts these 5 header bytes plus the data.
		out.write(id >= 0x80 ? 1 : 0);
		out.write(5 + data.length);
		out.write(data);
	}

	private static void extra(ByteArrayOutputStream out, int check, byte[] data) throws Exception {
		out.write('$');
		// Side record: '$', the id a header chunk pointed to, then a length that includes the 9
		// header bytes.
		out.write(le(8).putInt(check).putInt(9 + data.length).array());
		out.write(data);
	}

	private static byte[] deflate(byte[] b, int off, int len) {
		Deflater d = new Deflater();
		d.setInput(b, off, len);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Each deflate call fills at most 1024 bytes, so the loop repeats until all input given
		// before finish() has been written out.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return out.toByteArray();
	}
}
