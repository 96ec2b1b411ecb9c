/*
 * Posts each message to the handler given at construction, which also serves the ContentObserver's
 * change callbacks, so the toast and afterToast run on that handler's thread in post order.
 */
package org.belrenex.android.toast;

import android.database.ContentObserver;
import android.os.Handler;
import android.widget.Toast;

import org.belrenex.android.VocabApplication;

/**
 * Content observer that shows a failure message as a toast on its handler's thread, then calls
 * afterToast.
 */
public abstract class MessageObserver extends ContentObserver implements MessageListener {
	private final Handler toastHandler;

	public MessageObserver(Handler toastHandler) {
		super(toastHandler);
		this.toastHandler = toastHandler;
	}

	@Override
	public void onMessage(final String message) {
		toastHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VocabApplication.getInstance(), message, Toast.LENGTH_LONG).show();
				afterToast(message);
			}
		});
	}

	/**
	 * Does nothing by default; subclasses override it to act once the toast is shown.
	 */
	protected void afterToast(String message) {
	}
}
