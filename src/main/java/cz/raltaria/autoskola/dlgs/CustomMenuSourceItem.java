package cz.raltaria.autoskola.dlgs;

/**
 * One item handed to CustomMenu.setItems: its title and icon resource.
 */
public class CustomMenuSourceItem {
    public String mName;
    public int mIconID;
}
