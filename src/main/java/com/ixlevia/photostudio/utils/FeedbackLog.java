package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.AppContextProvider;

import java.io.File;

/**
 * The log file that goes with a feedback mail.
 */
public class FeedbackLog {

    private static final FeedbackLog instance = new FeedbackLog();

    public static FeedbackLog getInstance() {
        return instance;
    }

    public File getFile() {
        return new File(AppContextProvider.getContext().getExternalFilesDir(null), "feedback_log.txt");
    }
}
