// Stand-in for the outside library's interface, which no registry serves: this app calls none of
// its members.
package com.genonbeta.android.framework.ui.callback;

public interface SnackbarSupport {
}
