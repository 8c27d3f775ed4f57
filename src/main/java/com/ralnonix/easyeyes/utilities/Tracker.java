package com.ralnonix.easyeyes.utilities;

import android.content.Context;

/**
 * Keeps the one tracker of the process and the source it was given. There is no analytics server.
 */
public class Tracker {

    public enum Source {
        APP
    }

    private static Tracker instance;

    private Source source;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Tracker();
        }
    }

    public static Tracker getInstance() {
        return instance;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
