/*
 * Builds NO status requests; Info sends type 00 and PCI sends 01 through the protected
 * constructor.
 */
package com.alterel.tm.kdh.impl.hsm.commands;

public abstract class GetStatusCommand extends DefaultCommand {
	
	protected GetStatusCommand(String type) {
		super("NO", type);
	}

	public static class Info extends GetStatusCommand {
		
		public Info() {
			super("00");
		}
		
	}
	
	public static class PCI extends GetStatusCommand {
		
		public PCI() {
			super("01");
		}
		
	}
	
}
