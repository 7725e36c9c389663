/*
 * Attaches robot-controller state to an agent. While a controller is set and its coordinates are
 * enabled, position updates come from that controller instead of the inherited logic. Destroying
 * an agent that still holds a controller releases the robot and reports a warning.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.markup.Robot;

public class RobotItemExtension extends ExtEntityDelegate<ExtEntity>{

	private static final long serialVersionUID = 1L;
	
	@MireMexCustomSerialization
	private transient RobotController_xjal controller;
	
	private boolean controllerCoordinates;
	
	RobotItemExtension(Agent agent) {
		super(agent);
	}
	
	@Override
	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}

	RobotController_xjal getController()
	{
		return controller;
	}
	
	void setController(RobotController_xjal controller)
	{
		this.controller = controller;
		// Assigning a controller always turns coordinate control off, so a new controller does not
		// drive the position until setControllerCoordinates(true) is called.
		this.controllerCoordinates = false;
	}
	
	void setControllerCoordinates(boolean controlled)
	{
		this.controllerCoordinates = controlled;
	}
	
	boolean isControllerCoordinates() {
		return controllerCoordinates;
	}

	@Override
	public void updatePosition() {
		// Both conditions must hold. With no controller, or with the flag off, the inherited
		// position update runs.
		if(controller != null && controllerCoordinates) {
			controller.updateCoordinates(getAgent());
		}
		else {
			super.updatePosition();
		}
	}
	
	@Override
	public void onDestroy()  
	{
		super.onDestroy();
		
		// an agent destroyed while still holding a robot releases it and reports a warning
		if(!getAgent().getEngine().isStopping() && controller != null) {
			Robot markup = controller.markup;
			controller.release(getAgent());
			markup.getSpace().warning(Messages.Warning.AGENT_HAS_SEIZED_ROBOT_ON_DESTROY.getMessage(), markup.getName(), getAgent().getId());
		}
	}
}
