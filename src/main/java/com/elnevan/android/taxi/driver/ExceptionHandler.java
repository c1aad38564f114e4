/*
 * Process-wide crash logger. init installs the single instance as the default uncaught-exception
 * handler; each crash is then appended to crash.log in app storage and passed on to the earlier
 * handler.
 */
package com.elnevan.android.taxi.driver;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * 未捕获异常的处理：把异常写入日志文件 crash.log，再交给系统原来的处理器
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static ExceptionHandler instance = new ExceptionHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static ExceptionHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// The earlier handler is captured before it is replaced, so it can still run after
		// logging. init must run before any crash, or context stays null.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ExceptionHandler", "uncaughtException in " + thread.getName(), ex);
		try {
			// Opened in append mode so earlier crashes are kept. Any write failure is swallowed,
			// so chaining still happens.
			PrintStream out = new PrintStream(new FileOutputStream(context.getFileStreamPath("crash.log"), true));
			out.println(System.currentTimeMillis() + " " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
