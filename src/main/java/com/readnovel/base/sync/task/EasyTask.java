/*
 * Runs a task in three steps: onPreExecute on the main thread, doInBackground on a shared pool of
 * daemon threads, then onPostExecute, posted back through the task's main-looper Handler. execute
 * moves to the main thread first when it is called elsewhere, so onPreExecute always comes before
 * the background work. Each background job is wrapped in PriorityRunnable, which sets the pool
 * thread's priority for that job only. addTask sends plain Runnables to the same pool, with no
 * main-thread callbacks.
 */
package com.readnovel.base.sync.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Handler;
import android.os.Looper;

import com.readnovel.base.util.LogUtils;

/**
 * 后台任务基类（类似AsyncTask）：onPreExecute在UI线程，doInBackground在线程池，
 * onPostExecute回到UI线程。addTask把普通Runnable放进同一个线程池。
 */
public abstract class EasyTask<Caller, Params, Progress, Result> {

	/**
	 * A cached pool creates threads as needed and reuses idle ones, so many tasks at once mean
	 * many threads; daemon threads do not keep the VM alive.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "EasyTask-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	protected Caller caller;
	private final Handler handler;
	private int threadPriority = Thread.NORM_PRIORITY;

	public EasyTask(Caller caller) {
		this.caller = caller;
		this.handler = new Handler(Looper.getMainLooper());
	}

	public abstract Result doInBackground(Params... params);

	/** UI线程，后台开始之前。 */
	public void onPreExecute() {
	}

	/** UI线程，后台结束之后。 */
	public void onPostExecute(Result result) {
	}

	/** 主线程的Handler，后台线程可以用它把工作交给UI线程。 */
	public Handler getHandler() {
		return handler;
	}

	/** 后台线程的优先级（Thread.MIN_PRIORITY..Thread.MAX_PRIORITY）。 */
	public void setThreadPriority(int priority) {
		this.threadPriority = priority;
	}

	/**
	 * The priority is read when the background runnable is built, so setThreadPriority only takes
	 * effect if it is called before execute. Off the main thread, this returns before onPreExecute
	 * has run.
	 */
	public EasyTask<Caller, Params, Progress, Result> execute(final Params... params) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			onPreExecute();
			POOL.execute(backgroundRunnable(params));
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPreExecute();
					POOL.execute(backgroundRunnable(params));
				}
			});
		}
		return this;
	}

	private Runnable backgroundRunnable(final Params[] params) {
		return new PriorityRunnable(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the error is logged and onPostExecute still runs, with
				// a null result.
				Result r = null;
				try {
					r = doInBackground(params);
				} catch (Throwable e) {
					LogUtils.error(e.getMessage(), e);
				}
				final Result result = r;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}, threadPriority);
	}

	public static void addTask(Runnable runnable) {
		addTask(runnable, Thread.NORM_PRIORITY);
	}

	public static void addTask(Runnable runnable, int priority) {
		POOL.execute(new PriorityRunnable(runnable, priority));
	}

	/** 以给定优先级运行，运行完恢复线程原优先级；异常只记日志，不让线程池线程死掉。 */
	private static final class PriorityRunnable implements Runnable {
		private final Runnable target;
		private final int priority;

		PriorityRunnable(Runnable target, int priority) {
			this.target = target;
			// Clamped because Thread.setPriority rejects values outside MIN..MAX; for example, 20
			// becomes 10.
			this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
		}

		@Override
		public void run() {
			Thread t = Thread.currentThread();
			int old = t.getPriority();
			t.setPriority(priority);
			try {
				target.run();
			} catch (Throwable e) {
				LogUtils.error(e.getMessage(), e);
			} finally {
				// Pool threads are reused, so without this restore one job's priority would carry
				// over to the next job on that thread.
				t.setPriority(old);
			}
		}
	}
}
