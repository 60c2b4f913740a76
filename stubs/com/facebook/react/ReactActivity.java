/*
 * Stand-in for React Native's ReactActivity. The real runtime (JS engine and renderer) is native
 * and does not run on a JVM; this keeps only what the app's MainActivity uses: the activity
 * creates its delegate through createReactActivityDelegate() when it is created.
 */
package com.facebook.react;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

    private ReactActivityDelegate mDelegate;

    protected @Nullable String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    public ReactActivityDelegate getReactActivityDelegate() {
        return mDelegate;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate = createReactActivityDelegate();
    }
}
