package com.prisaza.voicemailplus.uimenus;

/**
 * One entry of a popup menu; either text holds a string resource id or textstring holds literal
 * text, chosen by the constructor used.
 */
public class PopItem {

	public int text = 0;		// String ID of text to be used
	public int icon = 0;		// ID of icon to be used
	/**
	 * -1 means no action id has been given.
	 */
	public int actionId = -1;	// ID number of item
	public int helptext = 0;
	public boolean click = true;
	public int color = 0;
	public String textstring = null;
	public boolean sticky = false;

	public PopItem(int aId, int txt, int icn, int help){	// constructor
		text = txt;
		icon = icn;
		actionId = aId;
		helptext = help;
	}
	/**
	 * text stays 0 here, which marks textstring as the label source.
	 */
	public PopItem(int aId, String txt, int icn, int help){	// constructor
		textstring = txt;
		icon = icn;
		actionId = aId;
		helptext = help;
	}
}
