/*
 * Splits one file into byte ranges and fetches them in parallel with HTTP Range requests, each
 * DownloadThread writing at its own offset into the file that InitThread sized. Ranges and their
 * progress are stored in ThreadDao by url, so download() either reuses stored ranges after a pause
 * or restart, or creates and stores new ones. Threads add to the shared fileInfo.finishedSize
 * under its lock, save progress about once a second, and stop when fileInfo.status turns paused or
 * deleted. When every listed thread has finished its range, checkAllThreadDownloaded removes the
 * range rows and marks the file downloaded.
 */
package com.bralavia.clock.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {

    /**
     * One static pool shared by every task and by DownloadService's probes; a cached pool makes a
     * new thread whenever none is idle, so the three ranges of a file run at the same time.
     */
    public static ExecutorService sExecutorService = Executors.newCachedThreadPool();
    private Context context = null;
    private FileInfo fileInfo = null;
    private ThreadDao threadDao = null;
    private int threadCount = 1;
    private List<DownloadThread> threadList = new ArrayList<DownloadThread>();
    private FileDao fileDao = null;

    public DownloadTask(Context context, FileInfo fileInfo, int threadCount) {
        this.fileInfo = fileInfo;
        this.context = context;
        this.threadCount = threadCount;
        threadDao = new ThreadDao(context);
        fileDao = new FileDao(context);
    }

    public synchronized void download() {
        // A resume lists its threads anew. The lock is held while they are listed, so a range that
        // ends at once waits for the full list.
        threadList.clear();
        List<ThreadInfo> threadInfos = threadDao.getThreadInfos(fileInfo.url);
        // No stored ranges means a first start, so the file row is inserted and fresh ranges are
        // made. Stored rows are reused as they are, and threadCount plays no part then.
        if (threadInfos.size() == 0) {
            fileDao.insertFileInfo(fileInfo);

            // 先拿到线程长度
            int len = fileInfo.size / threadCount;

            for (int i = 0; i < threadCount; i++) {
                // Example: size 1000 and 3 threads give len 333 and ranges 0-332 and 333-665. The
                // last range starts at 666 and has its end set to size, here 1000, so the
                // remainder of the division goes to it.
                ThreadInfo threadInfo = new ThreadInfo(i, fileInfo.url, i * len, (i + 1) * len - 1, 0);
                if (i == threadCount - 1) {
                    threadInfo.end = fileInfo.size;
                }
                // 添加到线程集合中
                threadInfos.add(threadInfo);
                threadDao.insertThreadInfo(threadInfo);
            }
        }

        // Each thread adds its range's stored progress, so the total starts from none.
        fileInfo.finishedSize = 0;
        // 启动线程进行下载
        for (ThreadInfo threadInfo : threadInfos) {
            DownloadThread thread = new DownloadThread(threadInfo);
            sExecutorService.execute(thread);
            threadList.add(thread);
        }

    }

    /**
     * Running threads check the status after each chunk, and STATE_PAUSED or STATE_DELETED makes
     * them stop. STATE_DELETED also deletes both stored records, so a later start begins from zero.
     * A start after a pause runs the stored ranges again.
     */
    public void updateStatus(int status) {
        // Computed before status is overwritten; only a move from paused to downloading starts
        // threads again, so a start while already downloading changes nothing.
        boolean resume = fileInfo.status == FileInfo.STATE_PAUSED && status == FileInfo.STATE_DOWNLOADING;
        fileInfo.status = status;
        if (resume) {
            download();
        }
        // The rows are deleted on the caller's thread; running threads still stop at their next
        // chunk and delete the local file in their finally block.
        if(status == FileInfo.STATE_DELETED){
            fileDao.deleteFileInfo(fileInfo.url);
            threadDao.deleteThreadInfo(fileInfo.url);
        }
    }

    public class DownloadThread extends Thread {

        /**
         * Set only once this range is complete, and read by checkAllThreadDownloaded.
         */
        boolean hasDownloaded = false;

        private ThreadInfo threadInfo = null;

        public DownloadThread(ThreadInfo threadInfo) {
            this.threadInfo = threadInfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(threadInfo.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                // 设置下载位置
                int start = threadInfo.start + threadInfo.finished;
                // Resumes from stored progress: a range 333-665 with 100 bytes done asks for
                // bytes=433-665.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + threadInfo.end);
                // 设置文件写入位置
                File file = new File(DownloadService.DOWNLOAD_DIR, fileInfo.name);
                raf = new RandomAccessFile(file, "rw");
                // Seeks to the same offset the request starts at, so each thread writes only
                // inside its own range of the shared file.
                raf.seek(start);

                synchronized (fileInfo) {
                    // Adds this range's earlier progress once per run, since download() reset the
                    // total to zero before starting the threads.
                    fileInfo.finishedSize += threadInfo.finished;
                }
                Log.i("wd", "conn.getResponseCode(): " + conn.getResponseCode());
                //开始下载
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    // 读取数据
                    inputStream = conn.getInputStream();
                    byte buf[] = new byte[1024];
                    int len = -1;
                    long time = System.currentTimeMillis();
                    Intent intent = new Intent(DownloadService.ACTION_UPDATE);

                    while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
                        // 写入文件
                        raf.write(buf, 0, len);
                        // 把下载进度发送广播
                        synchronized (fileInfo) {
                            fileInfo.finishedSize += len;
                        }
                        threadInfo.finished += len;
                        // Saves and broadcasts at most about once a second, so progress made since
                        // the last save is not stored when the thread stops.
                        if (System.currentTimeMillis() - time > 1000) {
                            time = System.currentTimeMillis();
                            // The same Intent is reused, and putExtra replaces the previous
                            // FileInfo extra each time.
                            intent.putExtra(DownloadService.EXTRA_FILE_INFO, fileInfo);
                            context.sendBroadcast(intent);
                            Log.i("test", "info:" + (fileInfo.finishedSize));
                            threadDao.updateThreadInfo(threadInfo.id, threadInfo.url, threadInfo.finished);
                            fileDao.updateFileInfo(threadInfo.url, fileInfo.finishedSize);
                            DownloadManager.updateProgress(fileInfo);
                        }

                        // 暂停或取消时结束线程，不标记为已下载
                        if (fileInfo.status == FileInfo.STATE_PAUSED || fileInfo.status == FileInfo.STATE_DELETED) {
                            // Returns before hasDownloaded is set, so the range stays incomplete
                            // and its stored progress is where a resume starts; the finally block
                            // still closes everything.
                            return;
                        }
                    }
                    // A stream that ends short of its length is a dropped connection.
                    if (threadInfo.start + threadInfo.finished - start < conn.getContentLength()) {
                        throw new IOException("range ended early");
                    }
                } else if (start < threadInfo.end) {
                    // Any other answer while bytes are left is an error, handled below.
                    throw new IOException("HTTP " + conn.getResponseCode());
                } else {
                    // Nothing was left to fetch, so the range counts as complete without reading
                    // any data.
                    synchronized (fileInfo) {
                        fileInfo.finishedSize += threadInfo.end - threadInfo.start;
                    }
                    // Broadcast at once, without the once-a-second limit used in the read loop.
                    Intent intent = new Intent(DownloadService.ACTION_UPDATE);
                    intent.putExtra(DownloadService.EXTRA_FILE_INFO, fileInfo);
                    context.sendBroadcast(intent);
                    DownloadManager.updateProgress(fileInfo);
                }
                // Reached only after the whole range arrived, or when nothing was left of it.
                hasDownloaded = true;
                // Every thread that finishes runs this check, and the file is completed once no
                // thread in threadList is still unfinished.
                checkAllThreadDownloaded();

            } catch (MalformedURLException e) {
                Log.i("wd", "e 1:" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.i("wd", "e 2:" + e.getMessage());
                e.printStackTrace();
                // A failed range pauses the download, and a later start resumes it from the stored
                // progress.
                if (fileInfo.status == FileInfo.STATE_DOWNLOADING) {
                    fileInfo.status = FileInfo.STATE_PAUSED;
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // 关闭资源
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 取消时删除本地文件
                if(fileInfo.status == FileInfo.STATE_DELETED){
                    File file = new File(DownloadService.DOWNLOAD_DIR, fileInfo.name);
                    if(file.exists()){
                        // Each thread of a cancelled task reaches this, so the first one to get
                        // here removes the file and the rest find it gone.
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the task, the same lock download() holds. The range rows are removed
     * whenever every listed thread is done, even after a cancel. Only a file that is not deleted
     * is marked downloaded, saved with its full size done, and announced with ACTION_FINISHED.
     */
    private synchronized void checkAllThreadDownloaded() {
        boolean alldownloaded = true;
        for (DownloadThread downloadThread : threadList) {
            if (!downloadThread.hasDownloaded) {
                alldownloaded = false;
                break;
            }
        }
        Log.i("wd", "alldownloaded:" + alldownloaded);
        if (alldownloaded) {
            // 删除下载记录
            threadDao.deleteThreadInfo(fileInfo.url);

            if (fileInfo.status != FileInfo.STATE_DELETED) {
                Log.i("wd", "alldownloaded:" + alldownloaded);
                // 发送下载完成广播
                fileInfo.status = FileInfo.STATE_DOWNLOADED;
                Intent intent = new Intent(DownloadService.ACTION_FINISHED);
                intent.putExtra(DownloadService.EXTRA_FILE_INFO, fileInfo);
                // finishedSize is forced to size, so DownloadManager.getProgress returns -1 for
                // this url from now on.
                fileInfo.finishedSize = fileInfo.size;
                fileDao.updateFileInfo(fileInfo.url, fileInfo.size);
                DownloadManager.updateProgress(fileInfo);
                context.sendBroadcast(intent);
            }
        }
    }
}
