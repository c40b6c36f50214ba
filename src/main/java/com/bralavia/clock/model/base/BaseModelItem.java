/*
 * Generic response wrapper that pairs a success flag and a status message with one data object of
 * type T and a total page count. The fields are public and can also be reached through getters and
 * setters that only read or write them.
 */
package com.bralavia.clock.model.base;

public class BaseModelItem<T> {

    public int total_pages;

    public int getTotal_pages() {
        return total_pages;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    /**
     * 返回结果状态
     * {true-成功,false-失败}
     */
    public boolean result;
    /**
     * 对result的描述
     * 失败显示错误信息或正常返回描述信息
     */
    public String statusmsg;
    /**
     * 接口返回的数据对象
     */
    public T data;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getStatusmsg() {
        return statusmsg;
    }

    public void setStatusmsg(String statusmsg) {
        this.statusmsg = statusmsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }


}
