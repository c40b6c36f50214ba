/*
 * Generic response wrapper that carries a List of T as its data, together with a success flag, a
 * status message and a total page count. The page count lives in mTotalPages and is reached
 * through setTotalPage and getTotalPage. Every other accessor only reads or writes its field.
 */
package com.bralavia.clock.model.base;

import java.util.List;

public class BaseModelList<T> {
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
     * 返回数据列表对象
     */
    public List<T> data;

    public int mTotalPages;

    public void setTotalPage(int totalPage) {
        this.mTotalPages = totalPage;
    }

    public int getTotalPage() {
        return mTotalPages;
    }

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

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }


}
