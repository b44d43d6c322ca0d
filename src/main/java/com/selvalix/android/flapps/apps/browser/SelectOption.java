/*
 * Holds one parsed entry of an HTML select list: its type code, label, index and disabled flag.
 * The constructor sets them once, and they are read only through the getters.
 */
package com.selvalix.android.flapps.apps.browser;

/**
 * One entry of an HTML select element: type 0 is a group header, 1 an option inside a group and
 * 2 an option outside one. Group headers carry the index -1.
 */
public class SelectOption {

    private int type;
    private String label;
    private int index;
    private boolean disabled;

    /**
     * Values are stored as given; nothing checks that type is 0..2 or that a header has index -1.
     */
    public SelectOption(int type, String label, int index, boolean disabled) {
        this.type = type;
        this.label = label;
        this.index = index;
        this.disabled = disabled;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
