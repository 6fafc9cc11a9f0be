/*
 * Buffers bytes like BufferedOutputStream and adds writeString, which encodes text with a charset
 * chosen once at construction.
 */
package com.elvorix.download;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * (带编码)句柄
 */
public final class EncodingOutputStream extends BufferedOutputStream {
    final CharsetEncoder encoder;

    /**
     * 构造方法
     */
    public EncodingOutputStream(final OutputStream output, final String charset, final int bufferSize) {
        super(output, bufferSize);

        encoder = Charset.forName(HttpRequest.getValidCharset(charset)).newEncoder();
    }

    /**
     * 写入String
     * @param value String内容
     */
    public EncodingOutputStream writeString(final String value) throws IOException {
        // The encoder returns a buffer whose backing array can be longer than the encoded data, so
        // only bytes up to limit are written.
        ByteBuffer bytes = encoder.encode(CharBuffer.wrap(value));
        super.write(bytes.array(), 0, bytes.limit());
        return this;
    }
}
