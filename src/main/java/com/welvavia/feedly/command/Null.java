/*
 * Command subclass that only stores the target string its constructor receives.
 */
package com.welvavia.feedly.command;

public class Null extends Command {
	String target;
	
	public Null(String aTarget) {
		target = aTarget;
	}
}
