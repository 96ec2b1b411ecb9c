package org.belrenex.android.facebook;

import com.a.a.a;

/**
 * Abstract, so concrete listeners must supply every method that a.b declares.
 */
public abstract class BaseDialogListener implements a.b {
}
