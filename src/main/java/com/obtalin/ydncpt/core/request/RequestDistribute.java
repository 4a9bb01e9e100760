/*
 * Runs requests one at a time on a single daemon background thread. startMission records a Command
 * in commands and queues it. The worker skips the Command if it is cancelled; otherwise it
 * dispatches by mission id to a DataProcessing method, and it always removes the Command
 * afterwards. stopAllMission flags every recorded Command, and the callback wrapper built in
 * execute drops any result that arrives after the flag is set.
 */
package com.obtalin.ydncpt.core.request;

import com.obtalin.ydncpt.model.RegisterUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestDistribute {

	/**
	 * Created lazily inside the synchronized getInstance, so two threads can't create two
	 * instances.
	 */
	private static RequestDistribute instance;

	// 任务在一个后台线程上依次执行
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "RequestDistribute");
			// A daemon thread doesn't keep the JVM running after the other threads end.
			thread.setDaemon(true);
			return thread;
		}
	});

	// 排队中和执行中的任务
	private final List<Command> commands = new ArrayList<Command>();

	public static synchronized RequestDistribute getInstance() {
		if (instance == null) {
			instance = new RequestDistribute();
		}
		return instance;
	}

	/*
	 * 开始任务
	 */
	public void startMission(short missionId, Object[] params, RequestCallback callback) {
		final Command command = new Command();
		command.missionId = missionId;
		command.params = params;
		command.callback = callback;
		synchronized (commands) {
			commands.add(command);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!command.isCancel) {
						execute(command);
					}
				} finally {
					synchronized (commands) {
						commands.remove(command);
					}
				}
			}
		});
	}

	/*
	 * 取消所有任务: 排队中的不再执行, 执行中的断开请求, 都不再回调
	 */
	public void stopAllMission() {
		synchronized (commands) {
			for (Command command : commands) {
				command.isCancel = true;
			}
		}
		DataProcessing.cancel();
	}

	private void execute(final Command command) {
		// Each callback checks isCancel at the moment it is called, so a result delivered after
		// stopAllMission never reaches the caller.
		RequestCallback callback = new RequestCallback() {
			@Override
			public void acceptData(short requestType, Object datas) {
				if (!command.isCancel) {
					command.callback.acceptData(requestType, datas);
				}
			}

			@Override
			public void success(short requestType, Object datas) {
				if (!command.isCancel) {
					command.callback.success(requestType, datas);
				}
			}

			@Override
			public void fail(short requestType, Object extraInfos) {
				if (!command.isCancel) {
					command.callback.fail(requestType, extraInfos);
				}
			}
		};
		Object[] p = command.params;
		// params must match the id: startMission(101, new Object[]{a, b}, cb) becomes
		// DataProcessing.login(a, b, wrapped, 101). An id with no case runs nothing and never
		// calls back.
		switch (command.missionId) {
			case 101 :
				DataProcessing.login((String) p[0], (String) p[1], callback, command.missionId);
				break;
			case 102 :
				DataProcessing.register((RegisterUser) p[0], callback, command.missionId);
				break;
			case 104 :
				DataProcessing.pwdUpdate((String) p[0], (String) p[1], (String) p[2], callback, command.missionId);
				break;
			case 106 :
				DataProcessing.codeGet((String) p[0], callback, command.missionId);
				break;
			case 107 :
				DataProcessing.phoneCode((String) p[0], callback, command.missionId);
				break;
			case 108 :
				DataProcessing.retrievePassword((String) p[0], (String) p[1], (String) p[2], callback,
						command.missionId);
				break;
			case 10001 :
				DataProcessing.updateVersion(callback, command.missionId);
				break;
			case 10002 :
				DataProcessing.saveToken((String) p[0], callback, command.missionId);
				break;
			case 10003 :
				DataProcessing.title(callback, command.missionId);
				break;
		}
	}
}
