package com.lanrefen.iamjoy.dao;

/**
 * A banner, album or category tile: parsed from the getTagList reply ({"name","uri","position"})
 * and cached locally with its type (AlbumTagEnum name) and parentName.
 */
public class TagContentDB {

    private String name;
    private String uri;
    private int position;
    private String type;
    private String parentName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
