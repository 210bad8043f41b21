/*
 * Stand-in for SDL's Java host activity, which no registry serves. It holds only what
 * MainActivity uses: it loads each library that getLibraries() names with System.loadLibrary,
 * sets mBrokenLibraries when one fails, and keeps mSingleton as the current instance while it
 * exists. It draws nothing and starts no SDL thread.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("SDL", "can't load native libraries", e);
            mBrokenLibraries = true;
        }
        mSingleton = this;
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }
}
