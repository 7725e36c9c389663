/*
 * Draws a selection overlay around one pedestrian agent: an oval around the owner, a dotted line
 * to its navigation target and, for groups of two or more, a dashed bounding rectangle plus one
 * dotted formation line per non-leader member. selectAgent registers this animator with the host
 * that the settings return for the chosen agent. setGroup builds the shapes and attaches them to a
 * drawing group. update then reshapes them from the owner's PedExtension; the geometry always
 * follows the owner, not the selected agent. dispose deselects and detaches the shapes.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.libraries.modules.core.Animator;

import java.io.Serializable;
import java.util.Iterator;

public class PedSelectedAgentAnimator implements Animator, Serializable {
   private static final long serialVersionUID = 1L;
   @MireMexCustomSerialization
   private final transient PedSettings settings;
   @MireMexCustomSerialization
   private final transient Agent owner;
   @MireMexCustomSerialization
   private transient Agent selectedAgent;
   @MireMexCustomSerialization
   private transient ShapeGroup group;
   /**
    * Container for every overlay shape; it stays null until setGroup receives a non-null group,
    * and update does nothing while it is null.
    */
   private ShapeGroup shapeGroup;
   private ShapeOval oval;
   private ShapeLine targetLine;
   private ShapeRectangle groupRectangle;
   private ShapeGroup formationLines;

   PedSelectedAgentAnimator(PedSettings settings, Agent owner) {
      this.settings = settings;
      this.owner = owner;
   }

   /**
    * Selecting the agent that is already selected does nothing; passing null only unregisters from
    * the previous agent's host.
    */
   void selectAgent(Agent agent) {
      if (this.selectedAgent != agent) {
         if (this.selectedAgent != null && this.group != null) {
            // Looks up the host from the previous agent before selectedAgent is overwritten; removal is
            // attempted only while a group is set.
            this.settings.getAnimatorHost(this.selectedAgent).removeAnimator(this);
         }

         this.selectedAgent = agent;
         if (this.selectedAgent != null) {
            this.settings.getAnimatorHost(agent).addAnimator(this);
         }

      }
   }

   /**
    * Each non-null group gets freshly built shapes, so shapes made for an earlier group are
    * dropped rather than moved.
    */
   public void setGroup(ShapeGroup newGroup) {
      if (this.group != newGroup) {
         if (this.group != null && this.shapeGroup != null) {
            this.group.remove(this.shapeGroup);
         }

         this.group = newGroup;
         if (this.group != null) {
            this.createShapes();
            this.group.add(this.shapeGroup);
         }

      }
   }

   /**
    * Does nothing until setGroup has built the shapes, and also when the owner has no
    * PedExtension.
    */
   public void update() {
      if (this.shapeGroup != null) {
         PedExtension ext = PedExtension.findExtension(this.owner);
         if (ext != null) {
            this.updateOval(ext);
            this.updateTargetLine(ext);
            this.updateGroupRectangle(ext);
         }
      }
   }

   private void createShapes() {
      this.oval = new ShapeOval();
      this.targetLine = new ShapeLine();
      this.targetLine.setColor(ColorConstants.RED);
      this.targetLine.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
      this.targetLine.setVisible(false);
      this.groupRectangle = new ShapeRectangle();
      this.groupRectangle.setLineStyle(Presentable.LINE_STYLE_DASHED);
      this.groupRectangle.setVisible(false);
      this.formationLines = new ShapeGroup(this.group.getPresentable());
      this.shapeGroup = new ShapeGroup(this.group.getPresentable(), Presentable.SHAPE_DRAW_2D, true, 0.0D, 0.0D, 0.0D, 0.0D);
      this.shapeGroup.add(this.oval);
      this.shapeGroup.add(this.targetLine);
      this.shapeGroup.add(this.groupRectangle);
      this.shapeGroup.add(this.formationLines);
   }

   private void updateOval(PedExtension ext) {
      this.oval.setPos(this.owner.getXYZ());
      this.oval.setLineColor(this.owner.getColor());
      // The radius is twice the scaled diameter, so a diameter of 0.5 gives an oval of radius 1.0.
      this.oval.setRadius(ext.getScaledDiameter() * 2.0D);
   }

   private void updateTargetLine(PedExtension ext) {
      Point targetPoint = this.findTargetPoint(ext);
      if (targetPoint == null) {
         this.targetLine.setVisible(false);
      } else {
         Point agentPoint = this.owner.getXYZ();
         this.targetLine.setVisible(true);
         this.targetLine.setPos(agentPoint);
         // Only the end's x and y are set; the start is the owner's full position.
         this.targetLine.setEndX(targetPoint.x);
         this.targetLine.setEndY(targetPoint.y);
      }
   }

   /**
    * Returns null when there is no extension or no navigation target, which makes updateTargetLine
    * hide the line.
    */
   private Point findTargetPoint(PedExtension ext) {
      if (ext == null) {
         return null;
      } else {
         PedAreaPlacement target = ext.getNavigationTarget();
         return target == null ? null : target.getCenter();
      }
   }

   private void updateGroupRectangle(PedExtension ext) {
      PedGroup agentGroup = ext.getGroup();
      // A missing group or a group of one hides the rectangle and clears the formation lines in
      // the else branch.
      if (agentGroup != null && agentGroup.size() >= 2) {
         double minX = Double.POSITIVE_INFINITY;
         double minY = Double.POSITIVE_INFINITY;
         double maxX = Double.NEGATIVE_INFINITY;
         double maxY = Double.NEGATIVE_INFINITY;
         Agent leader = agentGroup.getLeader();
         // Counts non-leader members and is their slot in formationLines; the leader gets no line.
         int idx = 0;
         Iterator iterator = agentGroup.iterator();

         while(iterator.hasNext()) {
            Agent member = (Agent)iterator.next();
            minX = Math.min(minX, member.getX());
            minY = Math.min(minY, member.getY());
            maxX = Math.max(maxX, member.getX());
            maxY = Math.max(maxY, member.getY());
            if (member != leader) {
               // reuse an existing formation line where possible
               ShapeLine line = null;
               // Lines are appended one slot at a time, so the size equals idx exactly when this
               // member has no line yet; otherwise the existing line is reused and restyled below.
               if (this.formationLines.size() == idx) {
                  line = new ShapeLine();
                  line.setLineStyle(Presentable.LINE_STYLE_DOTTED);
                  this.formationLines.add(line);
               } else {
                  line = (ShapeLine)this.formationLines.get(idx);
               }

               PedAreaPlacement target = agentGroup.getPedFormation().findTarget(member);
               line.setColor(member.getColor());
               line.setPos(member.getXYZ());
               line.setEndX(target.getCenter().x);
               line.setEndY(target.getCenter().y);
               ++idx;
            }
         }

         // drop lines left over from a larger group
         for(int i = this.formationLines.size() - 1; i >= idx; --i) {
            this.formationLines.remove(this.formationLines.get(i));
         }

         // Pads the members' bounding box by one scaled diameter on each side; members spanning x
         // from 2 to 5 with a diameter of 0.5 give x 1.5 and width 4.0.
         double e = ext.getScaledDiameter();
         double minX2 = minX - e;
         double minY2 = minY - e;
         double maxX2 = maxX + e;
         double maxY2 = maxY + e;
         this.groupRectangle.setPos(minX2, minY2);
         this.groupRectangle.setWidth(maxX2 - minX2);
         this.groupRectangle.setHeight(maxY2 - minY2);
         // The dashed rectangle takes the leader's colour, while each formation line takes its
         // member's colour.
         this.groupRectangle.setLineColor(leader.getColor());
         this.groupRectangle.setVisible(true);
      } else {
         this.groupRectangle.setVisible(false);
         this.formationLines.clear();
      }

   }

   /**
    * Unregisters from the host only while a group is set, because selectAgent checks the group
    * before removing. The group field stays set after the shapes are taken out of it.
    */
   void dispose() {
      this.selectAgent(null);
      if (this.group != null && this.shapeGroup != null) {
         this.group.remove(this.shapeGroup);
      }

   }
}
