/*
 * Intent extra keys for passing a contact's name and number between screens.
 */
package com.braledex.dead2me;

public class Constants {
	
	public static final String NAME="name";
	public static final String NUMBER="number";
	
}
