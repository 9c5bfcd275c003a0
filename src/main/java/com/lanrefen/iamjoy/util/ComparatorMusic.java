/*
 * Sorts playing items by getIndex in ascending order, returning -1, 0 or 1 by comparison, so no
 * subtraction can overflow.
 */
package com.lanrefen.iamjoy.util;

import com.lanrefen.iamjoy.model.PlayerList;

import java.util.Comparator;

/**
 * Orders a playing list by item index.
 */
public class ComparatorMusic implements Comparator<PlayerList.PlayingItemVO> {

    @Override
    public int compare(PlayerList.PlayingItemVO a, PlayerList.PlayingItemVO b) {
        return a.getIndex() < b.getIndex() ? -1 : (a.getIndex() == b.getIndex() ? 0 : 1);
    }
}
