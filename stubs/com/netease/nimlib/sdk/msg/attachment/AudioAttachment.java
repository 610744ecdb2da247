// Stand-in for the IM SDK: a voice file with its duration in milliseconds.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

public class AudioAttachment extends FileAttachment {
    public final long duration;

    public AudioAttachment(File file, long duration) {
        super(file);
        this.duration = duration;
    }

    public String getPathForSave() {
        return path;
    }
}
