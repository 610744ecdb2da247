// Stand-in for the IM SDK: the file of a message, read from the path given; the server gives the
// stored file its url when the message is sent.
package com.netease.nimlib.sdk.msg.attachment;

import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileAttachment {
    public final String path;
    public final long size;
    public final String md5;
    public String url;

    protected FileAttachment(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            path = file.getPath();
            size = bytes.length;
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toJson(boolean send) {
        return new Gson().toJson(this);
    }
}
