/*
 * Destination for any fragment class with optional arguments and accumulated intent flags, opened
 * without transition options.
 */
package com.ralritec.app.ui.common.navigation;

import android.app.Activity;
import android.os.Bundle;

public class SimpleDestination extends Destination {

    private Class fragmentClass;
    private Bundle args;
    private int flags = 0;

    private SimpleDestination(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static SimpleDestination of(Class<?> fragmentClass) {
        return new SimpleDestination(fragmentClass);
    }

    @Override
    public Bundle getArgs() {
        return args;
    }

    @Override
    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public SimpleDestination withArgs(Bundle args) {
        // The first Bundle is kept by reference; later ones are copied into it, later keys
        // overwriting earlier ones.
        if (this.args == null) {
            this.args = args;
        } else {
            this.args.putAll(args);
        }
        return this;
    }

    public SimpleDestination withFlags(int flag) {
        // Flags are ORed, so withFlags(A).withFlags(B) yields A|B; none can be removed.
        this.flags |= flag;
        return this;
    }

    public SimpleDestination withExtra(String name, int value) {
        // The Bundle is created lazily, so args stays null until withArgs or withExtra runs.
        if (this.args == null) {
            this.args = new Bundle();
        }
        this.args.putInt(name, value);
        return this;
    }

    @Override
    public Bundle makeOptions(Activity fromActivity) {
        return null;
    }
}
