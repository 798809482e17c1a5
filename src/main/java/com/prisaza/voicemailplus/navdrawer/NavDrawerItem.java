package com.prisaza.voicemailplus.navdrawer;

public class NavDrawerItem {
    public int id;		// id
	public String label;	// what the user sees
	public int type;	// Type
    public int icon; // Resource #
    public boolean isEnabled; // Flag

    /**
     * Fills this instance and returns it, so creation can be chained. type is left unchanged.
     */
    public NavDrawerItem createItem(int nid, String nlabel, int nicon) {
    	id=nid;
    	label=nlabel;
        icon=nicon;
    	isEnabled=true;
        return this;
    }
}
