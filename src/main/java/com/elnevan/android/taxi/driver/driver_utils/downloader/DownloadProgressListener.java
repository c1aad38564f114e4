/*
 * Callbacks that FileDownloader posts to the main looper for progress and failures.
 */
package com.elnevan.android.taxi.driver.driver_utils.downloader;

/**
 * 下载进度回调，在主线程调用
 */
public interface DownloadProgressListener {
	/**已下载的字节数，下载完成时等于文件大小*/
	void onDownloadSize(long currentSize);

	void onDownloadingInterrupted();

	void onDownloadStartError();
}
