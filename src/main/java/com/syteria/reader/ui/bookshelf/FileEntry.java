/*
 * Holds an entry's name, path and size, each set only by the constructor.
 */
package com.syteria.reader.ui.bookshelf;

public  class FileEntry{
    private  String name;
    private  String path;
    private  long size;


    public FileEntry(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }
}
