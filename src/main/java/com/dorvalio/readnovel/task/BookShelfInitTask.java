/*
 * Loads a BookShelfFragment's last-read list and shelf list from local databases for the current
 * user, and starts the background work that keeps them current. When no user is logged in, the uid
 * "-1" is used. doInBackground also queues an update check, may trigger an update according to the
 * stored update mode, and queues a one-time shelf sync unless the app type is "single". It then
 * starts one thread that fetches missing book details from the server and another that polls the
 * shared download table until the fragment's finish flag is set. View changes are posted to the
 * handler, and the progress dialog opened in onPreExecute is closed in onPostExecute.
 */
package com.dorvalio.readnovel.task;

import android.app.ProgressDialog;
import android.os.Message;
import android.os.SystemClock;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.HCData;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.dorvalio.readnovel.threads.CheckUpdateBookRunnable;
import com.dorvalio.readnovel.threads.SyncBFBookRunnable;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.activitys.BookApp;
import com.xs.cn.http.DownFile;
import com.xs.cn.http.HttpImpl;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 书架界面初始化Task...
 */
public class BookShelfInitTask extends
        EasyTask<BookShelfFragment, Void, Void, Void> {

    private ProgressDialog pd;

    public BookShelfInitTask(BookShelfFragment caller) {
        super(caller);
    }

    /**
     * Copies only non-empty title, author and image URL from worker onto owner, so a partial
     * server reply never blanks fields already shown; if either argument is null, nothing happens.
     */
    synchronized public static void updateData(BFBook worker, BFBook owner) {
        if (worker != null && owner != null) {
            if (worker.getTitle() != null && !"".equals(worker.getTitle())) {
                owner.setTitle(worker.getTitle());
            }
            if (worker.getAuthor() != null && !"".equals(worker.getAuthor())) {
                owner.setAuthor(worker.getAuthor());
            }
            if (worker.getImageUrl() != null
                    && !"".equals(worker.getImageUrl())) {
                owner.setImageUrl(worker.getImageUrl());
            }
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // Placeholder uid used in queries when no usable user is logged in.
        String uid = "-1";
        // Every later step needs the Activity, so a detached fragment ends the task here.
        if (this.caller.getActivity() == null) {
            return null;
        }
        try {
            User user = UserHelper.getInstance().getUser();
            if (user != null && user.getUid() != null
                    && !"".equals(user.getUid().trim())) {
                uid = user.getUid();
            }

            // A new LastReadTable is opened on every run, and its query result replaces the
            // fragment's cleared list.
            this.caller.setTb(new LastReadTable(this.caller.getActivity()));
            this.caller.getTb().open();
            this.caller.getRdlist().clear();
            this.caller.setRdlist(this.caller.getTb().queryAllLastBook(
                    this.caller.getRdlist(), uid));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opened outside any try, so a failure here leaves doInBackground before the threads below
        // are started.
        this.caller.setDbAdapter(new DBAdapter(this.caller.getActivity()));
        this.caller.getDbAdapter().open();
        EasyTask.addTask(new CheckUpdateBookRunnable(this.caller.getActivity()));
        /*
         * 判断是否要更新数据
         */
        try {
            // Modes 0 and 1 update only on a full start and then clear that flag. Modes 2 and 3
            // update once getNowTime(1) or getNowTime(7) reaches the stored time. An unparsable
            // stored time is caught and skips the update.
            switch (LocalStore.getUpdate(this.caller.getActivity())) {
            case 0: // 启动更新
            case 1: // 每次更新
                /*
                 * 完整启动时进行检查更新操作
                 */
                if (LocalStore.getIsFullStart(this.caller.getActivity())) {
                    this.caller.doUpdata();
                    LocalStore.setIsFullStart(this.caller.getActivity(), false);
                }
                break;
            case 2: // 每天更新
                if (this.caller.getNowTime(1) >= Integer.parseInt(LocalStore
                        .getUptime(this.caller.getActivity()))) {
                    this.caller.doUpdata();
                }
                break;
            case 3: // 每周更新
                if (this.caller.getNowTime(7) >= Integer.parseInt(LocalStore
                        .getUptime(this.caller.getActivity()))) {
                    this.caller.doUpdata();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before the polling thread below starts, since that thread loops only while
        // isFinish() is false.
        this.caller.setFinish(false);

        try {
            // BookApp.isInit is set only after a sync is queued, so with no user logged in a later
            // run tries again.
            if (!BookApp.isInit
                    && !"single".equals(this.caller.getActivity()
                            .getResources().getString(R.string.apptype))) {// 单机版的app不去执行初始化动作
                User user = UserHelper.getInstance().getUser();
                if (user != null) {
                    EasyTask.addTask(new SyncBFBookRunnable(this.caller
                            .getActivity(), user.getUid(), user.getToken(),
                            this.caller.getHandler(), true));
                    BookApp.isInit = true;
                }
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage(), e);
        }
        this.caller.getDbAdapter().open();
        try {
            User user = UserHelper.getInstance().getUser();
            if (user != null && user.getUid() != null) {
                uid = user.getUid();
            } else {
                uid = "-1";
            }
            // Replaces the shelf list and total count for that uid; the adapter refresh is posted
            // to the handler rather than run here.
            this.caller.setList(this.caller.getDbAdapter().queryMyBFData(
                    this.caller.getList(), uid));
            this.caller.setTotalCount((int) this.caller.getDbAdapter()
                    .queryMyBFCount(uid));

            this.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (BookShelfInitTask.this.caller != null) {
                        if (BookShelfInitTask.this.caller.getAdapt() != null) {
                            BookShelfInitTask.this.caller.getAdapt()
                                    .notifyDataSetChanged();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Background fill of book details. A book is skipped when it already has a title, author
        // and image URL and the cover file exists. Every book is skipped once the Activity is
        // gone, because && binds tighter than ||. Local imports are skipped too. Otherwise the
        // server entry for the articleid updates the database and the in-memory book. A failure on
        // one book is logged and the loop goes on.
        new Thread() {
            public void run() {
                for (int i = 0; i < BookShelfInitTask.this.caller.getList()
                        .size(); i++) {
                    BFBook book = BookShelfInitTask.this.caller.getList()
                            .get(i);
                    if (book.getTitle() != null
                            && book.getAuthor() != null
                            && book.getImageUrl() != null
                            && Util.isFileExistInSdcard(book.getImageUrl())
                            || BookShelfInitTask.this.caller.getActivity() == null) {
                        continue;
                    }
                    if ("localimport".equals(book.getSource())) {
                        continue;
                    }
                    try {
                        BFBook temp = HttpImpl.parseJson(HttpImpl.checkBFBook(
                                BookShelfInitTask.this.caller.getActivity(),
                                book.getArticleid()));
                        BookShelfInitTask.this.caller.getDbAdapter().updateBF(
                                temp, book.getArticleid(),
                                BookShelfInitTask.this.caller.getActivity());
                        updateData(temp, book);
                    } catch (Exception e) {
                        LogUtils.error(e.getMessage(), e);
                    }
                }

                // One refresh after the whole loop, not one per book.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (BookShelfInitTask.this.caller != null) {
                            if (BookShelfInitTask.this.caller.getAdapt() != null) {
                                BookShelfInitTask.this.caller.getAdapt()
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }.start();

        /*
         * 设置适配器
         */
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookShelfInitTask.this.caller.setAdapter();
            }
        });

        // Runs every 250 ms until the fragment's finish flag is set. Downloads with isOK 1 move
        // into HCData.downOK (key → file location). Those with -1 are dropped and reported as
        // message 18 with the book title. All others stay for the next pass. Message 17 is sent
        // after every pass that found pending downloads.
        new Thread() {
            public void run() {
                while (!BookShelfInitTask.this.caller.isFinish()) {
                    Hashtable<String, DownFile> temphash = HCData.downingBook;
                    if (temphash != null && HCData.downingBook.size() > 0) {
                        ArrayList<String> temparray = new ArrayList<String>();
                        // Iterates a copy of the keys and removes finished ones only after the
                        // loop, so the table is not changed while its keys are being walked.
                        for (String tempkey : new ArrayList<String>(temphash.keySet())) {
                            DownFile temp = temphash.get(tempkey);
                            if (temp.isOK == 1) {
                                // 下载完成
                                HCData.downOK.put(tempkey, temp.filelocation);
                                temparray.add(tempkey);
                                LogUtils.info("下载完成");
                            } else if (temp.isOK == -1) {
                                temparray.add(tempkey);
                                Message msg = new Message();
                                msg.what = 18;
                                msg.obj = temp.title;
                                BookShelfInitTask.this.caller.getHandler()
                                        .sendMessage(msg);
                            }
                        }
                        for (String remove : temparray) {
                            temphash.remove(remove);
                        }
                        temparray.clear();
                        BookShelfInitTask.this.caller.getHandler()
                                .sendEmptyMessage(17);
                    }
                    SystemClock.sleep(250);
                }
            }
        }.start();
        // Returns while both threads keep running; they outlive this task.
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        try {
            // Runs on the result step after both threads have been started, so it refreshes only
            // what the synchronous queries loaded.
            if (this.caller != null && this.caller.getAdapt() != null) {
                this.caller.getAdapt().notifyDataSetChanged();
            }
            if (this.pd != null) {
                this.pd.cancel();
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage(), e);
        }
    }

    @Override
    public void onPreExecute() {
        // pd stays null when the fragment is detached, which is why onPostExecute checks it.
        if (this.caller.getActivity() != null) {
            this.pd = ViewUtils.progressLoading(this.caller.getActivity());
        }
    }

}
