/*
 * Adapts the A* search to one train, pruning tracks that train may not use.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;

import java.io.Serializable;
import java.util.function.Predicate;

public class TrainAStarProvider extends AStarProvider implements Serializable {

   Agent train;

   /**
    * @param startNode start node of the graph
    */
   public TrainAStarProvider(Agent train, RailTrackImpl startNode) {
      super(startNode);
      this.train = train;
   }


   @Override
   public boolean skipEdge(Object node, Predicate<Object> finishCondition) {
      RailTrackImpl currentTrack = (RailTrackImpl) node;
      // Skips the node when it is blocked or reserved only by other trains, or when a finish
      // condition is given and rejects it.
      return !currentTrack.isAvailableFor(train) || !(finishCondition == null || finishCondition.test(node));
   }
}
