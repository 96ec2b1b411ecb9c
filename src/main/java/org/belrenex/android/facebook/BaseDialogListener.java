package org.belrenex.android.facebook;

import com.facebook.android.Facebook;

/**
 * Abstract, so concrete listeners must supply every method that Facebook.DialogListener
 * declares.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
}
