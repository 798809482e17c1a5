/*
 * Plain holder for one navigation row's label, colour, count and type.
 */
package com.prisaza.voicemailplus;

final public class BoxNavEntry {
	public String text;
	public int color;
	public int num;
	public int type;
}
