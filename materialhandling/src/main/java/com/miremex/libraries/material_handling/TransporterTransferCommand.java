/*
 * Holds the location a transporter transfers onto, which TransporterSendToCommand gives as a node
 * or a path offset.
 */
package com.miremex.libraries.material_handling;

class TransporterTransferCommand implements ICommand {
	private static final long serialVersionUID = 1L;
	
	final ILocation location;
	
	TransporterTransferCommand(ILocation location) {
		this.location = location;
	}
	
	@Override
	public CommandType getType() {
		return CommandType.TRANSPORTER_TRANSFER;
	}
}
