// Stand-in for the IM SDK: what a voice recorder reports.
package com.netease.nimlib.sdk.media.record;

import java.io.File;

public interface IAudioRecordCallback {
    void onRecordReady();

    void onRecordStart(File file, RecordType type);

    void onRecordSuccess(File file, long duration, RecordType type);

    void onRecordFail();

    void onRecordCancel();

    void onRecordReachedMaxTime(int maxTime);
}
