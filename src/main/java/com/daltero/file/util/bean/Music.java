/*
 * Holds one audio file's name, size in bytes and path, set once in the constructor and only read
 * afterwards; Serializable, so an instance can be written out whole.
 */
package com.daltero.file.util.bean;

import java.io.Serializable;

/**
 * 本地音频：文件名、大小（字节）、路径
 */
public class Music implements Serializable {

    private String name;
    private long size;
    private String path;

    public Music(String name, long size, String path) {
        this.name = name;
        this.size = size;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
