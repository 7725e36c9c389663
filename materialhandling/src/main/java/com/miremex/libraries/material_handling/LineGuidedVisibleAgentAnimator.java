/*
 * Draws small circle markers in a shape group for the agents that a line-guided transporter
 * currently sees. Only visibilities whose route-shape flag equals the flag given at construction
 * are drawn. show() creates the marker list and fills it from the transporter's vision data,
 * update() refreshes it while shown, and hide() or dispose() takes the markers out of the group
 * and drops the list. Markers are reused between updates, added when more are needed and hidden
 * when unused, and setGroup() moves every current marker to the new group.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LineGuidedVisibleAgentAnimator implements ShapeAnimator2 {
   private static final long serialVersionUID = 1L;
   @MireMexCustomSerialization
   private final transient MHLSettings settings;
   @MireMexCustomSerialization
   private final transient Agent agent;
   @MireMexCustomSerialization
   private transient ShapeGroup group;
   /**
    * Null while hidden, so update() does nothing until show() creates the list.
    */
   private List<ShapeOval> ovals;
   private boolean filterFlag;

   LineGuidedVisibleAgentAnimator(MHLSettings settings, Agent agent, boolean filterFlag) {
      this.settings = settings;
      this.agent = agent;
      this.filterFlag = filterFlag;
   }

   Agent getAgent() {
      return this.agent;
   }

   @Override
   public void setGroup(ShapeGroup group) {
      // Returning here avoids removing every marker from a group and then adding it back to the
      // same group.
      if (this.group == group) {
         return;
      }

      if (this.group != null && this.ovals != null) {
         this.ovals.forEach((oval) -> {
            this.group.remove(oval);
         });
      }

      this.group = group;
      if (this.group != null && this.ovals != null) {
         this.ovals.forEach((oval) -> {
            group.add(oval);
         });
      }

   }

   @Override
   public void update() {
      if (this.ovals == null) {
         return;
      }

      // Passing true adds markers created during this update to the group at once, because show()
      // has already attached the earlier ones.
      this.updateAgentVision(this.agent, true);
   }

   private void updateAgentVision(Agent agent, boolean addToGroup) {
      MovingEntityDelegate delegate = MovingEntityDelegate.findDelegate(agent);
      // Without a delegate, or when the motion is not line-guided, the markers keep whatever state
      // the last update gave them.
      if (delegate == null) {
         return;
      }

      TransporterMovementController motion = delegate.getMotion();
      if (motion instanceof LineGuidedTransporterData) {
         this.updateVisionBehavior((LineGuidedTransporterData)motion, addToGroup);
      }

   }

   private void updateVisionBehavior(LineGuidedTransporterData transporterData, boolean addToGroup) {
      Iterator visibilities = transporterData.getVisionInfo().activeVisibilities();
      Iterator filtered = new CollectionHelper.FilteredIterator<>(visibilities, (LineGuidedVisionProcessor.AgentVisibility visibility) -> {
         return visibility.usesRouteShape() == this.filterFlag;
      });

      int index;
      for(index = 0; filtered.hasNext(); ++index) {
         LineGuidedVisionProcessor.AgentVisibility visibility = (LineGuidedVisionProcessor.AgentVisibility)filtered.next();
         Position position = visibility.getAgent().getPosition();
         boolean satisfied = visibility.isVisible();
         boolean highlighted = visibility.isTracked();
         ShapeOval oval;
         // create a new marker when all existing ones are already in use
         if (index == this.ovals.size()) {
            oval = new ShapeOval();
            oval.setRadius(2.0D);
            oval.setLineWidth(1.0D);
            oval.setLineColor(UtilitiesColor.red);
            this.ovals.add(oval);
            if (addToGroup && this.group != null) {
               this.group.add(oval);
            }
         }

         oval = (ShapeOval)this.ovals.get(index);
         oval.setVisible(true);
         // A visible agent gets a lime outline and any other agent a red one; a tracked agent is
         // also filled red, and an untracked one is left unfilled.
         oval.setLineColor(satisfied ? UtilitiesColor.lime : UtilitiesColor.red);
         oval.setFillColor(highlighted ? UtilitiesColor.red : null);
         oval.setPos(position);
      }

      // hide markers left over from earlier updates
      while(index < this.ovals.size()) {
         ((ShapeOval)this.ovals.get(index++)).setVisible(false);
      }

   }

   void show() {
      if (this.ovals != null) {
         return;
      }

      this.ovals = new ArrayList();
      // False here because the loop below adds the whole list; adding during the update as well
      // would put each new marker in the group twice.
      this.updateAgentVision(this.agent, false);
      if (this.group != null) {
         this.ovals.forEach((oval) -> {
            this.group.add(oval);
         });
      }

   }

   void hide() {
      if (this.ovals == null) {
         return;
      }

      if (this.group != null) {
         this.ovals.forEach((oval) -> {
            this.group.remove(oval);
         });
      }

      this.ovals = null;
   }

   void dispose() {
      this.hide();
   }
}
