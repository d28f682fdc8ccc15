// Stand-in for the outside library's base fragment, which no registry serves: all that this app
// calls of it comes from androidx's Fragment.
package com.genonbeta.android.framework.app;

public class Fragment extends androidx.fragment.app.Fragment {
}
