/*
 * Downloads one URL to saveDir/fileName over HttpURLConnection on the calling thread, blocking
 * until it is done, and reports each step to a DownloadProgressListener through posts to the main
 * looper. The response must be HTTP 200 with a positive Content-Length, otherwise
 * onDownloadStartError fires. Bytes are then copied in 8 KB chunks, with one progress post per
 * chunk, until the stream ends or exit is called from another thread.
 */
package com.elnevan.android.taxi.driver.driver_utils.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnevan.android.taxi.driver.driver_utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在调用者的线程下载，进度回调在主线程进行；threadNum 为1时单线程下载
 */
public class FileDownloader {

	private String url;
	private File saveFile;
	/**
	 * Holds the Content-Length of the last download call: 0 before any call, and -1 when the
	 * server sends none.
	 */
	private int fileSize = 0;
	/**
	 * volatile so that an exit call from another thread is seen by the copy loop.
	 */
	private volatile boolean exit = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public FileDownloader(Context context, String url, File saveDir, String fileName, int threadNum) {
		this.url = url;
		this.saveFile = new File(saveDir, fileName);
	}

	public int getFileSize() {
		return fileSize;
	}

	public void exit() {
		exit = true;
	}

	/**
	 * 下载文件（阻塞），进度和结果通过 listener 通知
	 */
	public void download(final DownloadProgressListener listener) {
		InputStream in;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Utils.serverUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			fileSize = conn.getContentLength();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || fileSize <= 0) {
				throw new Exception("HTTP " + conn.getResponseCode() + ", size " + fileSize);
			}
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			post(new Runnable() {
				public void run() {
					listener.onDownloadStartError();
				}
			});
			return;
		}
		long size = 0;
		try {
			OutputStream out = new FileOutputStream(saveFile);
			byte[] buffer = new byte[8192];
			int n;
			while (!exit && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				size += n;
				// The Runnable needs a final copy, so each post reports the running total at that
				// moment.
				final long currentSize = size;
				post(new Runnable() {
					public void run() {
						listener.onDownloadSize(currentSize);
					}
				});
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A short or failed transfer reports an interruption unless exit stopped it, so a
		// cancelled download gets no final callback.
		if (size != fileSize && !exit) {
			post(new Runnable() {
				public void run() {
					listener.onDownloadingInterrupted();
				}
			});
		}
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}
}
