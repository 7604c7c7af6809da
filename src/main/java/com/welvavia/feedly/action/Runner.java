package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;

/**
 * Runs actions on the UI thread and remembers the last one, so a result that arrives later (a
 * sign-in that had to happen first) can run it again.
 */
public class Runner {
	private final Main fMain;
	private Action fLastAction;

	public Runner(Main main) {
		fMain = main;
	}

	public void execute(final Action a) {
		// Every action is remembered, not only those needing a sign-in; a later result reruns the
		// latest one.
		fLastAction = a;
		fMain.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				a.run(fMain);
			}
		});
	}

	public Action lastAction() {
		return fLastAction;
	}
}
