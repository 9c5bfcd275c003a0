/** Stand-in for the robot vendor's library: the tag types that getTagList asks for. */
package com.unisound.unikar.karlibrary.model;

public enum AlbumTagEnum {
    BANNER("banner"), CATEGORY("category"), ALBUM("album");

    private final String name;

    AlbumTagEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
