package com.vallenor.mobile.util.image.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Worker threads for image jobs: taskCapacity jobs run at once, the rest wait in order. */
public class ThreadPool {
	private final ThreadPoolExecutor executor;

	public ThreadPool(int taskCapacity) {
		int n = Math.max(1, taskCapacity);
		executor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable run) {
		executor.execute(run);
	}

	/** takes a job out of the queue if it has not started */
	public boolean remove(Runnable run) {
		return executor.remove(run);
	}

	public List<Runnable> waiting() {
		return new ArrayList<Runnable>(executor.getQueue());
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
