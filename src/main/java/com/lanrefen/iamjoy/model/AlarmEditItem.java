/*
 * Holds one weekday's display name and whether it is ticked. The name is fixed when the item is
 * built, while setChecked can flip the tick any number of times.
 */
package com.lanrefen.iamjoy.model;

/**
 * One weekday in the alarm editor's day picker.
 */
public class AlarmEditItem {

    private String name;
    private boolean checked;

    public AlarmEditItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
