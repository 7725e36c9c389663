/*
 * Lets a robot controller take over an agent's position updates. Once setController has supplied
 * one, updatePosition hands the agent to the controller. Otherwise the default delegate update
 * runs.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;

public class RobotItemExtension extends ExtEntityDelegate<ExtEntity> {

   private static final long serialVersionUID = 1L;
   
   @MireMexCustomSerialization
   private transient RobotController_xjal controller;
   
   RobotItemExtension(Agent agent) {
      super(agent);
   }

   public Class<ExtEntity> extClass() {
      return ExtEntity.class;
   }
   
   RobotController_xjal getController() {
      return controller;
   }
   
   void setController(RobotController_xjal controller) {
      this.controller = controller;
   }
   
   @Override
   public void updatePosition() {
      // A null controller means the default update runs instead.
      if(controller != null)
         controller.updateCoordinates(getAgent());
      else super.updatePosition();
   }
}
