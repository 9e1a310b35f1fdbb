package com.privitra;

public interface MergeListener {
    
    /**
     * 合并完成
     * @param path 合并后的文件
     * @param index 编号
     */
    public void onMergeFinished(String path, int index);
    
    /**
     * 合并失败
     * @param path 失败的文件
     */
    public void onMergeError(String path);
    
}
