// Stand-in for the IM SDK: an image file with its decoded bounds.
package com.netease.nimlib.sdk.msg.attachment;

import android.graphics.BitmapFactory;
import java.io.File;

public class ImageAttachment extends FileAttachment {
    public final int width;
    public final int height;
    /** No thumbnail is made: the thumbnail is the stored file itself. */
    public String thumbPath;

    public ImageAttachment(File file) {
        super(file);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        width = bounds.outWidth;
        height = bounds.outHeight;
    }

    public String getThumbUrl() {
        return url;
    }
}
