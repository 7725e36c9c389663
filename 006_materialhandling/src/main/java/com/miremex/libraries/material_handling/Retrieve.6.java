package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.libraries.processmodeling.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.markup.StorageResourceManagementUnit;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourcePreemptionPolicy;
import com.miremex.libraries.processmodeling.ResourceSelectionMode;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.WrapUpPolicy;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Block whose callbacks feed each item's record (destination, entrance, pool, fleet, cell pointer)
 * into its seize, move, crane and release elements. Most wrappers forward to hooks such as
 * priority, onRemove and the on...Resource, on...Transporter and on...SRM hooks.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {
   private static final boolean DEBUG = false;
   // retrieval state of every agent currently inside the block
   private LinkedHashMap<T, Retrieve<T>.ItemInfo> agentStates = new LinkedHashMap<>();
   public Release<T> release;
   public Seize<T> seize;
   private Level[] levels;

   /**
    * Tagged holder of where an item is sent. Each constructor sets the type plus only its own
    * field, and everything else stays null. DEST_NODE_XYZ is the only type that fills two fields,
    * node and point.
    */
   private static class Destination implements Serializable {
      private DestinationType type;
      private INode node;
      private Attractor attractor;
      private ResourcePool resourcePool;
      private Agent agent;
      private Point point;
      private ConveyorPath conveyorPath;

      Destination(INode destination) {
         this.node = destination;
         this.type = DestinationType.DEST_NODE;
      }

      Destination(Attractor destination) {
         this.attractor = destination;
         this.type = DestinationType.DEST_ATTRACTOR;
      }

      Destination(ResourcePool destination) {
         this.resourcePool = destination;
         this.type = DestinationType.DEST_RESOURCE;
      }

      Destination(Agent destination) {
         this.agent = destination;
         this.type = DestinationType.DEST_AGENT;
      }

      Destination(Point destination) {
         this.point = destination;
         this.type = DestinationType.DEST_XYZ;
      }

      Destination(INode node, Point destination) {
         this.node = node;
         this.point = destination;
         this.type = DestinationType.DEST_NODE_XYZ;
      }

      Destination(ConveyorPath destination) {
         this.conveyorPath = destination;
         this.type = DestinationType.DEST_CONVEYOR;
      }
   }

   private void setDelayDefaults(Delay<T> obj, TableInput _data) {
      obj.type = obj._type_DefaultValue_xjal();
      obj.capacity = obj._capacity_DefaultValue_xjal();
      // With maximumCapacity set, the delay holds any number of agents, so the capacity default
      // above does not limit it.
      obj.maximumCapacity = true;
      obj.entityLocation = obj._entityLocation_DefaultValue_xjal();
      obj.pushProtocol = obj._pushProtocol_DefaultValue_xjal();
      obj.restoreEntityLocationOnExit = obj._restoreEntityLocationOnExit_DefaultValue_xjal();
      obj.forceStatisticsCollection = obj._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void unusedDelayHook(Delay<T> obj, TableInput _data) {
   }

   /**
    * Crane loading delay. Its enter hook reports the end of the crane seize phase and its exit
    * hook the end of loading. delayTime is read in seconds.
    */
   protected Delay<T> instantiate_loadingCrane_xjal() {
      return new Delay<T>(this.getEngine(), this, null) {
         public double delayTime(T who) {
            return Retrieve.this.craneLoadDelayTime(this, who);
         }

         @MireMexInternalCodegenAPI
         public TimeUnits getUnitsForCodeOf_delayTime() {
            return SECOND;
         }

         public void onEnter(T who, double delayTime) {
            Retrieve.this.onCraneSeizeDelayEnd(this, who, delayTime);
         }

         public void onExit(T who) {
            Retrieve.this.onCraneLoadDelayEnd(this, who);
         }
      };
   }

   /**
    * Same as setDelayDefaults, except the agent is not moved back to where it entered when it
    * leaves. It keeps the position it reached during the delay.
    */
   private void setDelayDefaultsNoRestore(Delay<T> obj, TableInput _data) {
      obj.type = obj._type_DefaultValue_xjal();
      obj.capacity = obj._capacity_DefaultValue_xjal();
      obj.maximumCapacity = true;
      obj.entityLocation = obj._entityLocation_DefaultValue_xjal();
      obj.pushProtocol = obj._pushProtocol_DefaultValue_xjal();
      obj.restoreEntityLocationOnExit = false;
      obj.forceStatisticsCollection = obj._forceStatisticsCollection_DefaultValue_xjal();
   }

   @MireMexInternalCodegenAPI
   private void unusedDelayHook2(Delay<T> obj, TableInput _data) {
   }

   private boolean shouldGoHomeAfterRelease(Release<T> release, T agent, Agent resource) {
      return this.afterReleaseGoHome(agent, resource);
   }

   private WrapUpPolicy wrapUpPolicyOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPolicyType(agent, resource);
   }

   private double wrapUpPriorityOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPriority(agent, resource);
   }

   private ResourcePreemptionPolicy wrapUpPreemptionOfRelease(Release<T> release, T agent, Agent resource) {
      return this.wrapUpTaskPreemptionPolicy(agent, resource);
   }

   private void handleReleaseResource(Release<T> release, T agent, Agent resource) {
      this.onReleaseResource(agent, resource);
   }

   private void resetSeizedOnRelease(Release<T> release, T agent) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      // Puts back the speed saved in travelTime when the resource was seized. For example, an item
      // at speed 1 seized by a unit at speed 2 moves at 2 while seized and returns to 1 here.
      agent.setSpeed(this.infoOf(agent).travelTime);
   }

   /**
    * The item's record is dropped first, so the map only holds items still inside the block. The
    * speed saved in RackItemExtension is restored in metres per second before onExit runs.
    */
   private void onPlainTransferExit(PlainTransfer<T> plainTransfer, T agent) {
      this.agentStates.remove(agent);
      agent.setSpeed(RackItemExtension.ext(agent).getSavedSpeed(), MPS);
      this.onExit(agent);
   }

   /**
    * Each of these getters reads its field whatever the destination type is. A field the type does
    * not use comes back as null.
    */
   private INode moveToNode(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.node;
   }

   private Attractor moveToAttractor(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.attractor;
   }

   private ResourcePool moveToPool(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.resourcePool;
   }

   private Agent moveToAgent(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.agent;
   }

   /**
    * Needs a destination that carries a Point; node, attractor, pool, agent and conveyor
    * destinations leave point null.
    */
   private double moveToX(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.x;
   }

   private double moveToY(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.y;
   }

   private double moveToZ(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).destination.point.z;
   }

   private double moveToAux(MoveTo<T> moveTo, T agent) {
      return this.infoOf(agent).waitTime;
   }

   private boolean isMoveToAllowed(MoveTo<T> moveTo, T agent) {
      return true;
   }

   private double moveToDelay(MoveTo<T> moveTo, T agent) {
      return this.getItemSpeed(agent);
   }

   /**
    * With no seized resource, the item moves on its own. Otherwise it is attached to the unit and
    * moved into the unit's network, so it travels together with the unit.
    */
   private void attachToSeizedResource(MoveTo<T> moveTo, T who) {
      Agent resource = ((RackItemExtension) who.ext(RackItemExtension.class)).getSeizedResource();
      if (resource != null) {
         ((ResourceUnitExtension) resource.ext(ResourceUnitExtension.class)).setAttached(who);
         who.setNetwork(resource.getNetwork());
      }
   }

   private void onMoveToRemove(MoveTo<T> moveTo, T who) {
      this.onRemove(who);
   }

   private TransporterFleet seizeFleet(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.infoOf(agent).fleet;
   }

   private double seizeTransporterX(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeTransporterY(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeTransporterZ(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).entrance.z;
   }

   /**
    * The level is taken from the storage of the item's target cell, so cellPointer must be set
    * before the transporter is seized.
    */
   private Level seizeTransporterLevel(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter) {
      return this.infoOf(agent).cellPointer.getStorage().getLevel();
   }

   private double seizeTransporterPriority(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.priority(agent);
   }

   private SeizeTransporter.TransporterTaskPreemptionPolicy seizeTransporterPreemption(SeizeTransporter<T> seizeTransporter, T agent) {
      return this.transporterTaskPreemptionPolicy(agent);
   }

   private boolean transporterChoice(SeizeTransporter<T> seizeTransporter, T agent, Agent transporter, TransporterFleet<?, ?> fleet) {
      return this.transporterChoiceCondition(agent, transporter, fleet);
   }

   private boolean transporterComparisonOf(SeizeTransporter<T> seizeTransporter, Agent agent, Agent agent2, T agent3) {
      return this.transporterComparison(agent, agent2, agent3);
   }

   private double transporterRatingOf(SeizeTransporter<T> seizeTransporter, Agent agent, T agent2) {
      return this.transporterRating(agent, agent2);
   }

   private SeizeTransporter.TransporterTaskPreemptionPolicy seizeAtDowntimePreemption(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2, Downtime downtime) {
      return this.TransporterSeizeAtDowntimePolicy(agent, agent2, downtime);
   }

   private Enter seizeTerminatedEnter(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      return this.TransporterSeizeTerminatedTasksEnter(agent, agent2);
   }

   /**
    * Both links are set before the hook, so onSeizeTransporter can already read the seized
    * transporter from the item.
    */
   private void onSeizeTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      MaterialItemExtension.ext(agent).setOnTransporter(true);
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onSeizeTransporter(agent, agent2);
   }

   /**
    * The on-transporter flag is cleared only after the hook, so TransporterOnTaskTerminated still
    * sees the item as on the transporter.
    */
   private void onTaskTerminatedTransporter(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      this.TransporterOnTaskTerminated(agent, agent2);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
   }

   /**
    * onRemove runs while the item is still flagged as on the transporter; the flag is cleared
    * afterwards.
    */
   private void onSeizeTransporterRemove(SeizeTransporter<T> seizeTransporter, T agent) {
      this.onRemove(agent);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
   }

   /**
    * Expects a seized transporter to be recorded on the item; with none, getLevel fails. The
    * per-level data is updated for the level the transporter is on now. The reserved flag is
    * cleared only when this item's record says the transporter was reserved.
    */
   private void releaseSeizedTransporter(SeizeTransporter<T> seizeTransporter, T agent) {
      Agent transporter = ((RackItemExtension) agent.ext(RackItemExtension.class)).getSeizedResource();
      Level level = transporter.getLevel();
      this.getSettings().getLevelData(level).updateTransporter(transporter);
      if (this.infoOf(agent).isTransporterReserved()) {
         TransporterExtension.ext(transporter).setReserved(false);
      }
   }

   /**
    * Both links are cleared before the hook, so onTaskSuspendedTransporter sees the item as off
    * the transporter.
    */
   private void onTaskSuspendedTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      MaterialItemExtension.ext(agent).setOnTransporter(false);
      this.onTaskSuspendedTransporter(agent, agent2);
   }

   /**
    * Mirrors the suspend handler: the links are restored before onTaskResumedTransporter runs.
    */
   private void onTaskResumedTransporterHandler(SeizeTransporter<T> seizeTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      MaterialItemExtension.ext(agent).setOnTransporter(true);
      this.onTaskResumedTransporter(agent, agent2);
   }

   private Path moveByPath(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathTransporter(agent, agent2);
   }

   private boolean moveByPathOffsetFromBeginning(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathOffsetFromBeginningTransporter(agent, agent2);
   }

   private double moveByPathOffset(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPathOffsetTransporter(agent, agent2, METER);
   }

   private Attractor moveByAttractor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationAttractorTransporter(agent, agent2);
   }

   private Node moveByNode(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationNodeTransporter(agent, agent2);
   }

   private ConveyorPath moveByConveyor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorTransporter(agent, agent2);
   }

   private boolean moveByConveyorOffsetFromBeginning(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorOffsetFromBeginningTransporter(agent, agent2);
   }

   private double moveByConveyorOffset(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorOffsetTransporter(agent, agent2, METER);
   }

   private PositionOnConveyor moveByPositionOnConveyor(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationPositionOnConveyorTransporter(agent, agent2);
   }

   private ConveyorStation moveByConveyorStation(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationConveyorStationTransporter(agent, agent2);
   }

   private boolean moveByChangeOrientation(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.changeOrientation(agent);
   }

   private AgentOrientation moveByOrientation(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.orientation(agent);
   }

   private double moveByX(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationXTransporter(agent, agent2);
   }

   private double moveByY(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationYTransporter(agent, agent2);
   }

   private double moveByZ(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationZTransporter(agent, agent2);
   }

   private boolean moveByInNetwork(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationInNetworkTransporter(agent, agent2);
   }

   private INetwork moveByNetwork(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationNetworkTransporter(agent, agent2);
   }

   private Level moveByLevel(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      return this.destinationLevelTransporter(agent, agent2);
   }

   private double moveByUnloadingTime(MoveByTransporter<T> moveByTransporter, T agent) {
      return this.transporterUnloadingTime(agent, SECOND);
   }

   private ReleaseTransporter.TransporterReleaseMovingPolicy releaseMovingPolicy2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseMovingPolicy(agent);
   }

   private Path releaseDestinationPath2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPath(agent);
   }

   private boolean releaseDestinationPathOffsetFromBeginning2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPathOffsetFromBeginning(agent);
   }

   private double releaseDestinationPathOffset2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPathOffset(agent, METER);
   }

   private Attractor releaseDestinationAttractor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationAttractor(agent);
   }

   private Node releaseDestinationNode2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationNode(agent);
   }

   private ConveyorPath releaseDestinationConveyor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyor(agent);
   }

   private boolean releaseDestinationConveyorOffsetFromBeginning2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorOffsetFromBeginning(agent);
   }

   private double releaseDestinationConveyorOffset2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorOffset(agent, METER);
   }

   private PositionOnConveyor releaseDestinationPositionOnConveyor2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationPositionOnConveyor(agent);
   }

   private ConveyorStation releaseDestinationConveyorStation2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationConveyorStation(agent);
   }

   private double releaseDestinationX2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationX(agent);
   }

   private double releaseDestinationY2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationY(agent);
   }

   private double releaseDestinationZ2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationZ(agent);
   }

   private boolean releaseDestinationInNetwork2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationInNetwork(agent);
   }

   private INetwork releaseDestinationNetwork2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationNetwork(agent);
   }

   private Level releaseDestinationLevel2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseDestinationLevel(agent);
   }

   private ReleaseTransporter.TransporterReleaseReturnPolicy releaseReturnPolicy2(MoveByTransporter<T> moveByTransporter, Agent agent) {
      return this.transporterReleaseReturnPolicy(agent);
   }

   private void onMoveByRemove(MoveByTransporter<T> moveByTransporter, T agent) {
      this.onRemove(agent);
   }

   /**
    * The seized-resource link is cleared before the hook runs.
    */
   private void onReleaseTransporterHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      this.onReleaseTransporter(agent, agent2);
   }

   private void onUnloadingStartHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      this.onUnloadingStart(agent, agent2);
   }

   private void onUnloadingFinishedHandler(MoveByTransporter<T> moveByTransporter, T agent, Agent agent2) {
      this.onUnloadingFinished(agent, agent2);
   }

   /**
    * One alternative with one entry, the item's own pool ({{pool}}), so a single unit from that
    * pool is seized.
    */
   private ResourcePool[][] seizePools(Seize<T> seize, T agent) {
      return new ResourcePool[][]{{this.infoOf(agent).resourcePool}};
   }

   private boolean seizeAlwaysAllowed(Seize<T> seize, T agent, Agent resource) {
      return true;
   }

   /**
    * Resources are called to the item's entrance point. The transporter and crane seizes use the
    * same point.
    */
   private double seizeX(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeY(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeZ(Seize<T> seize, T agent, Agent resource) {
      return this.infoOf(agent).entrance.z;
   }

   private double seizePriority(Seize<T> seize, T agent) {
      return this.priority(agent);
   }

   private boolean seizeMayPreempt(Seize<T> seize, T agent) {
      return this.taskMayPreemptOtherTasks(agent);
   }

   private TaskPreemptionPolicy seizePreemptionPolicy(Seize<T> seize, T agent) {
      return this.resourceTaskPreemptionPolicy(agent);
   }

   private boolean seizeChoiceCondition(Seize<T> seize, T agent, Agent resource, ResourcePool pool) {
      return this.resourceChoiceCondition(agent, resource, pool);
   }

   private ResourceSelectionMode seizeSelectionMode(Seize<T> seize, T agent, ResourcePool pool) {
      return this.resourceSelectionMode(agent, pool);
   }

   private double seizeRating(Seize<T> seize, Agent resource, T agent) {
      return this.resourceRating(resource, agent);
   }

   private boolean seizeComparison(Seize<T> seize, Agent resource1, Agent resource2, T agent) {
      return this.resourceComparison(resource1, resource2, agent);
   }

   /**
    * Units seized here are tied to this block's own release element.
    */
   private Release seizeRelease(Seize<T> seize, T agent, Agent resource) {
      return this.release;
   }

   private void onSeizeResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onSeizeResource(agent, agent2);
      // Save the item's own speed before it takes on the resource's speed. resetSeizedOnRelease
      // restores it from travelTime, so swapping these two lines would save the resource's speed
      // instead.
      this.infoOf(agent).travelTime = agent.getSpeed();
      agent.setSpeed(agent2.getSpeed());
   }

   private void onResourceArrivedHandler(Seize<T> seize, T agent, Agent agent2) {
      this.onResourceArrived(agent, agent2);
   }

   private void onSeizeRemove(Seize<T> seize, T agent) {
      this.onRemove(agent);
   }

   /**
    * Same order as for transporters: the link is cleared before the hook. There is no
    * on-transporter flag for resource units.
    */
   private void onTaskSuspendedResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(null);
      this.onTaskSuspendedResource(agent, agent2);
   }

   private void onTaskResumedResourceHandler(Seize<T> seize, T agent, Agent agent2) {
      RackItemExtension.ext(agent).setSeizedResource(agent2);
      this.onTaskResumedResource(agent, agent2);
   }

   private Crane seizeCrane(SeizeCrane<T> seizeCrane, T agent) {
      return this.getStackerCraneSystem2(agent);
   }

   private double seizeCraneX(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.x;
   }

   private double seizeCraneY(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.y;
   }

   private double seizeCraneZ(SeizeCrane<T> seizeCrane, T agent) {
      return this.infoOf(agent).entrance.z;
   }

   private double seizeCranePriority(SeizeCrane<T> seizeCrane, T agent) {
      return this.priority(agent);
   }

   private double seizeCraneTime(SeizeCrane<T> seizeCrane, Agent agent, Crane crane) {
      return this.getCraneTime(crane);
   }

   private void craneSeizeAttach(SeizeCrane<T> seizeCrane, T agent) {
      this.getSrmUnit(agent);
   }

   private void onSeizeCraneRemove(SeizeCrane<T> seizeCrane, T agent) {
      this.onRemove(agent);
   }

   /**
    * Returns without calling onSeizeSRM, and leaves the seized SRM unit unchanged, when the item
    * has no cell pointer or no stacker crane is found for it.
    */
   private void onSeizeSRMHandler(SeizeCrane<T> seizeCrane, T agent, Crane crane) {
      CellPointer cp = this.infoOf(agent).cellPointer;
      StorageResourceManagementUnit unit = this.getStackerCraneOf(cp);
      if (cp == null || unit == null) {
         return;
      }

      RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
      this.onSeizeSRM(agent, unit, cp.getUnit());
   }

   /**
    * Reads the destination point. The destination must have been built with a Point (DEST_XYZ or
    * DEST_NODE_XYZ); otherwise point is null and this fails.
    */
   private double moveByCraneX(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getX();
   }

   private double moveByCraneY(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getY();
   }

   private double moveByCraneZ(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).destination.point.getZ();
   }

   /**
    * Same level source as for transporters: the storage holding the item's target cell.
    */
   private Level moveByCraneLevel(MoveByCrane<T> moveByCrane, T agent) {
      return this.infoOf(agent).cellPointer.getStorage().getLevel();
   }

   private double moveByCraneTime(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      return this.getCraneTime(crane);
   }

   /**
    * Negative unloading times are clamped to zero. For example, -2 gives 0 and 5 stays 5.
    */
   private double moveByCraneMax(MoveByCrane<T> moveByCrane, T agent) {
      return Math.max(0.0, this.getUnloadingTime(agent));
   }

   private ReleaseCrane.CraneReleaseMovingPolicy moveByCraneReleasePolicy(MoveByCrane<T> moveByCrane, Crane crane) {
      // The cast expects an SRM unit. Any other crane type throws ClassCastException here.
      return this.toCraneReleaseMovingPolicy(this.releaseMovingPolicySRM((StorageResourceManagementUnit)crane));
   }

   private void onMoveByCraneRemove(MoveByCrane<T> moveByCrane, T agent) {
      this.onRemove(agent);
   }

   /**
    * A null crane passes this check, and casting null succeeds. The seized SRM unit is then
    * cleared and onReleaseSRM receives null. Any other crane type that is not an SRM unit stops
    * the run with an error.
    */
   private void onReleaseSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: unsupported crane type");
      } else {
         StorageResourceManagementUnit unit = (StorageResourceManagementUnit)crane;
         RackItemExtension.ext(agent).setSeizedSRMUnit(unit);
         this.onReleaseSRM(agent, unit);
      }
   }

   /**
    * As in onReleaseSRMHandler, a null crane is passed on to the hook unchanged, and only a crane
    * that is not an SRM unit is rejected.
    */
   private void onUnloadingStartSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: illegal type of the rerieval unit");
      } else {
         this.onUnloadingStartSRM(agent, (StorageResourceManagementUnit)crane);
      }
   }

   private void onUnloadingFinishedSRMHandler(MoveByCrane<T> moveByCrane, T agent, Crane crane) {
      if (crane != null && !(crane instanceof StorageResourceManagementUnit)) {
         this.error("Internal error: illegal type of the rerieval unit");
      } else {
         this.onUnloadingFinishedSRM(agent, (StorageResourceManagementUnit)crane);
      }
   }
}
