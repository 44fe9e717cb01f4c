package com.torrovel.cc100;

/**
 * Resource ids the views read under their own names.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Index 0: label text; index 3: text appearance (see res/values/attrs.xml). */
        public static final int[] CheckView = R.styleable.CheckView;
    }
}
