package com.bralavia.clock.download;

/**
 * 断点信息: one thread's byte range of a url and the bytes it has finished.
 */
public class ThreadInfo {
    public int id;
    public String url;
    public int start;
    public int end;
    public int finished;

    public ThreadInfo() {
    }

    public ThreadInfo(int id, String url, int start, int end, int finished) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }
}
