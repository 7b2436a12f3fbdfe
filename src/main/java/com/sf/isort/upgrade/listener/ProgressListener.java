package com.sf.isort.upgrade.listener;

public interface ProgressListener {

    // opType: 0 删除, 1 复制, 2 压缩, 3 解压, 4 备份, 99 升级完成
    void onProgress(int opType, String name, long current, long total);
}
