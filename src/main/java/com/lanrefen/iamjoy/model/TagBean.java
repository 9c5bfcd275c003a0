/*
 * Parsed tag list reply whose entries are the dao layer's TagContentDB type rather than a separate
 * reply class. Callers check err before using list.
 */
package com.lanrefen.iamjoy.model;

import com.lanrefen.iamjoy.dao.TagContentDB;

import java.util.List;

/**
 * Reply of getTagList: {"err":0,"list":[{"name","uri","position"}]}.
 */
public class TagBean {

    private int err;
    private List<TagContentDB> list;

    public int getErr() {
        return err;
    }

    public List<TagContentDB> getList() {
        return list;
    }
}
