package com.elvorix.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的HTTP请求: 一个连接, 可设超时, 发送请求体, 读取响应码和响应体.
 * I/O errors are thrown as WrappedIOException.
 */
public class HttpRequest {
    private static final String CHARSET_UTF8 = "UTF-8";

    /** 复制时的缓冲区大小 */
    int bufferSize = 8192;
    /** 已复制的字节或字符数 */
    long transferred;
    /** 每复制一块后调用 */
    Hook progressHook = Hook.NO_OP;

    private final HttpURLConnection connection;

    private HttpRequest(final CharSequence url, final String method) {
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new WrappedIOException(e);
        }
    }

    public static HttpRequest get(final CharSequence url) {
        return new HttpRequest(url, "GET");
    }

    public static HttpRequest post(final CharSequence url) {
        return new HttpRequest(url, "POST");
    }

    /**
     * 返回有效的字符集, 空时为UTF-8
     */
    static String getValidCharset(final String charset) {
        return charset != null && charset.length() > 0 ? charset : CHARSET_UTF8;
    }

    public HttpRequest connectTimeout(final int timeout) {
        connection.setConnectTimeout(timeout);
        return this;
    }

    public HttpRequest readTimeout(final int timeout) {
        connection.setReadTimeout(timeout);
        return this;
    }

    /**
     * 发送请求体
     */
    public HttpRequest send(final byte[] data) {
        try {
            connection.setDoOutput(true);
            final OutputStream output = connection.getOutputStream();
            return (HttpRequest) new StreamCopyTask(this, output, true, new ByteArrayInputStream(data), output).call();
        } catch (IOException e) {
            throw new WrappedIOException(e);
        }
    }

    public int code() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new WrappedIOException(e);
        }
    }

    public boolean ok() {
        return code() == HttpURLConnection.HTTP_OK;
    }

    /**
     * 响应体, 错误响应时读取错误流
     */
    public String body(final String charset) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            copy(output);
            return output.toString(getValidCharset(charset));
        } catch (IOException e) {
            throw new WrappedIOException(e);
        }
    }

    /**
     * 把响应体复制到output
     */
    HttpRequest copy(final OutputStream output) throws IOException {
        InputStream input = code() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) {
            input = new ByteArrayInputStream(new byte[0]);
        }
        return (HttpRequest) new StreamCopyTask(this, input, false, input, output).call();
    }

    HttpRequest copy(final Reader input, final Writer output) throws IOException {
        return (HttpRequest) new CharCopyTask(this, input, false, input, output).call();
    }
}
