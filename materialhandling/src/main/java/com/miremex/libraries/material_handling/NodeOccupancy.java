/*
 * Records which single agent holds a location node and keeps that agent's transporter extension
 * pointing back at this occupancy.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * This class is used to represent node's occupancy by agent.
 */
class NodeOccupancy implements Serializable {
   private static final long serialVersionUID = 1L;

   private final LocationNode node;

   @MireMexCustomSerialization
   private transient Agent agent;

   NodeOccupancy(LocationNode node) {
      this.node = node;
   }

   LocationNode getNode() {
      return node;
   }

   /**
    * Attaching to an occupied node throws, as does detaching from a free one, so attach and detach
    * must alternate.
    */
   void attach(Agent agent) {
      if (this.agent != null) {
         throw new RuntimeException();
      }
      TransporterExtension.ext(agent).setNodeOccupancy(this);
      this.agent = agent;
   }

   void detach() {
      if (agent == null) {
         throw new RuntimeException();
      }
      TransporterExtension.ext(agent).setNodeOccupancy(null);
      agent = null;
   }

   /**
    * The node is free exactly when no agent is attached.
    */
   boolean isFree() {
      if (agent == null) {
         return true;
      }
      return false;
   }
}
