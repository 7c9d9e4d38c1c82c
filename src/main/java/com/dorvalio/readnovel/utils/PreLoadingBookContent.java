/*
 * Downloads a run of chapters that follow a given one, using the table of contents already saved
 * for the book. It picks the chapter ids from the stored catalog and hands them all to a single
 * GetTextRunnable, which fetches and caches them. The work runs on a background task or directly
 * on the caller's thread.
 */
package com.dorvalio.readnovel.utils;

import android.app.Activity;
import android.os.Handler;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.threads.GetTextRunnable;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.StringUtils;

import java.util.ArrayList;

/**
 * 预加载（下载）书籍章节内容
 */
public class PreLoadingBookContent {

	/**
	 * 按已存目录，加载 lastChapterId 之后的 size 章（lastChapterId 为空时从第一章起），每章缓存为文件；
	 * 书有下载记录时 GetTextRunnable 随之更新进度。
	 *
	 * @param handler 交给 GetTextRunnable（整本下载时为 null）
	 * @param async true 在后台线程里加载，false 在调用者的线程里加载完再返回
	 */
	public static void loadChapters(Handler handler, String articleId, String lastChapterId,
			Activity act, boolean async, int size) {
		Shubenmulu mulu = Util.read(articleId);
		// No saved catalog, or a size of zero or less, means there is nothing to load.
		if (mulu == null || mulu.getMulist() == null || size <= 0) {
			return;
		}
		ArrayList<Chapterinfo> list = mulu.getMulist();
		int from = 0;
		if (StringUtils.isNotBlank(lastChapterId)) {
			for (int i = 0; i < list.size(); i++) {
				if (lastChapterId.equals(list.get(i).getId())) {
					// When lastChapterId is not in the catalog, from stays 0 and loading starts at
					// the first chapter.
					from = i + 1;
					break;
				}
			}
		}
		// For example, 50 chapters with the last read chapter at index 47 and size 5 give from 48
		// and to 50, so two chapters load. If the last read chapter is the final one, from becomes
		// 50 and nothing loads.
		int to = Math.min(list.size(), from + size);
		if (from >= to) {
			return;
		}
		String[] textIds = new String[to - from];
		for (int i = from; i < to; i++) {
			textIds[i - from] = list.get(i).getId();
		}
		// The first id and the first chapter's VIP flag start the runnable, and the full id array
		// is passed as the batch.
		GetTextRunnable runnable = new GetTextRunnable(articleId, textIds[0], 0,
				list.get(from).getIs_vip(), act, handler, false, null, null, textIds);
		if (async) {
			EasyTask.addTask(runnable);
		} else {
			runnable.run();
		}
	}
}
