/*
 * FileEntry that also keeps its child entries in insertion order; addChild appends an entry and
 * getChildCount reports how many there are.
 */
package com.syteria.reader.ui.bookshelf;

import java.util.LinkedList;
import java.util.List;

public class FolderEntry  extends FileEntry{
   private List<FileEntry> children =  new LinkedList<FileEntry>();


    public FolderEntry(String name, String path, long size) {
        super(name, path, size);
    }

    public void addChild(FileEntry entry){
        children.add(entry);
    }

    public int getChildCount(){
        return  children.size();
    }


}
