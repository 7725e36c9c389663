package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.StackerCrane;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.StorageRetrievalSystem;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class Retrieve<T extends Agent> extends MHLBlock_xjal {
    public
    enum TakeAgentFrom {
        TAKE_FROM_CELL,
        TAKE_FROM_AISLE
    }
    
    public RackResourceType resourceType;
    
    public TakeAgentFrom takeAgentFrom;
    public
    enum DestinationType {
        /**
         * Each constant carries its counterpart in MoveTo, MoveByTransporter and SeizeCrane. A
         * null means that block has no equivalent, so the type cannot be used with that resource.
         */
        DEST_NODE(MoveTo.DEST_NODE, MoveByTransporter.DEST_NODE, SeizeCrane.DEST_NODE),
        DEST_ATTRACTOR(MoveTo.DEST_ATTRACTOR, MoveByTransporter.DEST_ATTRACTOR, null),
        DEST_RESOURCE(MoveTo.DEST_RESOURCE, null, null),
        /**
         * An agent, node-plus-XYZ or conveyor-station target is passed to a transporter as a plain
         * XYZ or conveyor position. Only MoveTo keeps the exact kind.
         */
        DEST_AGENT(MoveTo.DEST_AGENT, MoveByTransporter.DEST_XYZ, null),
        DEST_XYZ(MoveTo.DEST_XYZ, MoveByTransporter.DEST_XYZ, null),
        DEST_NODE_XYZ(MoveTo.DEST_NODE_XYZ, MoveByTransporter.DEST_XYZ, null),
        DEST_PATH(null, MoveByTransporter.DEST_PATH, null),
        DEST_CONVEYOR(null, MoveByTransporter.DEST_CONVEYOR, SeizeCrane.DEST_CONVEYOR),
        DEST_POSITION_ON_CONVEYOR(null, MoveByTransporter.DEST_POSITION_ON_CONVEYOR, null),
        DEST_CONVEYOR_STATION(null, MoveByTransporter.DEST_POSITION_ON_CONVEYOR, null);
        
        private final com.miremex.libraries.processmodeling.MoveTo.DestinationType moveToType;
        private final MoveByTransporter.DestinationType moveByTransporterType;
        private final SeizeCrane.DestinationType seizeCraneType;
        private DestinationType(com.miremex.libraries.processmodeling.MoveTo.DestinationType moveToType, MoveByTransporter.DestinationType moveByTransporterType, SeizeCrane.DestinationType seizeCraneType) {
            this.moveToType = moveToType;
            this.moveByTransporterType = moveByTransporterType;
            this.seizeCraneType = seizeCraneType;
        }
        
        MoveTo.DestinationType getMoveToType() {
            return moveToType;
        }
        
        MoveByTransporter.DestinationType getMoveByTransporterType() {
            return moveByTransporterType;
        }
        
        SeizeCrane.DestinationType getSeizeCraneType() {
            return seizeCraneType;
        }
    }
    
    public DestinationType destinationTypeSRM;
    public DestinationType destinationType;
    /**
     * These aliases let block parameters refer to the enum values through the Retrieve class.
     */
    public static final RackResourceType RESOURCE_PML = RackResourceType.RESOURCE_PML;
    public static final RackResourceType RESOURCE_TRANSPORTER = RackResourceType.RESOURCE_TRANSPORTER;
    public static final RackResourceType RESOURCE_SRM = RackResourceType.RESOURCE_SRM;
    public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
    public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;
    public static final DestinationType DEST_AGENT = DestinationType.DEST_AGENT;
    public static final DestinationType DEST_NODE_XYZ = DestinationType.DEST_NODE_XYZ;
    public static final DestinationType DEST_RESOURCE = DestinationType.DEST_RESOURCE;
    public static final DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
    public static final RackResourceType RESOURCE_NONE = RackResourceType.RESOURCE_NONE;
    public static final DestinationType DEST_PATH = DestinationType.DEST_PATH;
    public static final DestinationType DEST_POSITION_ON_CONVEYOR = DestinationType.DEST_POSITION_ON_CONVEYOR;
    public static final DestinationType DEST_CONVEYOR = DestinationType.DEST_CONVEYOR;
    public static final DestinationType DEST_CONVEYOR_STATION = DestinationType.DEST_CONVEYOR_STATION;
    public static final TakeAgentFrom TAKE_FROM_AISLE = TakeAgentFrom.TAKE_FROM_AISLE;
    
    /**
     * Each constructor sets exactly one target field and the matching type, leaving the others
     * null. The only exception is DEST_NODE_XYZ, which sets both node and point.
     */
    private static class Destination implements Serializable {
        private DestinationType type;
        private INode node;
        private Attractor attractor;
        private ResourcePool resourcePool;
        private Agent agent;
        private Point point;
        private ConveyorPath conveyorPath;
        Destination(INode node) {
            this.node = node;
            type = DestinationType.DEST_NODE;
        }
        
        Destination(Attractor attractor) {
            this.attractor = attractor;
            type = DestinationType.DEST_ATTRACTOR;
        }
        
        Destination(ResourcePool resourcePool) {
            this.resourcePool = resourcePool;
            type = DestinationType.DEST_RESOURCE;
        }
        
        Destination(Agent agent) {
            this.agent = agent;
            type = DestinationType.DEST_AGENT;
        }
        
        Destination(Point point) {
            this.point = point;
            type = DestinationType.DEST_XYZ;
        }
        
        Destination(INode node, Point point) {
            this.node = node;
            this.point = point;
            type = DestinationType.DEST_NODE_XYZ;
        }
        
        Destination(ConveyorPath conveyorPath) {
            this.conveyorPath = conveyorPath;
            type = DestinationType.DEST_CONVEYOR;
        }
    }
    private static final boolean debugEnabled = false;
    /**
     * The LinkedHashMap keeps agents in the order their state was added.
     */
    private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<T, AgentState>();
    public Release<T> release;
    public PlainTransfer<T> plainTransfer;
    public MoveTo<T> moveToDest;
    public SeizeTransporter<T> seizeTrans;
    public MoveByTransporter<T> moveToDestT;
    public Seize<T> seize;
    public SeizeCrane<T> seizeCr;
    public MoveByCrane<T> moveToDestC;
    public RackRemoveInternal rackRemoveInternal;
    public SelectOutput<Agent> selectOutput;
    public SelectOutputOut<T> transporterSeize;
    public SelectOutputIn<T> selectOutputIn1;
    public SelectOutputOut<T> craneSeize;
    public SelectOutputOut<T> resourceSeize;
    public SelectOutputOut<T> withoutResource;
    public SelectOutputOut<T> transporterRelease;
    public SelectOutputOut<T> craneRelease;
    public SelectOutputOut<T> resourceRelease;
    public SelectOutputIn<T> selectOutputIn2;
    public RackBayQueue rackBayQueue;
    public Delay<T> WA_1;
    public MoveByTransporter<T> moveToDestTWithoutRelease;
    public SelectOutputOut<T> transporterWithoutRelease;
    public SelectOutputOut<T> transporterAlreadySeized;
    public Delay<T> setTransporter;
    public SelectOutputOut<T> resourceAlreadySeized;
    public Delay<T> setPML;
    public Delay<T> clearPML;
    public Delay<T> loadingCrane;
    private Level[] levels5;
    /**
     * Ports in and out are destroyed first, then the inner blocks, and the superclass last.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        in.onDestroy();
        out.onDestroy();
        release.onDestroy();
        plainTransfer.onDestroy();
        moveToDest.onDestroy();
        seizeTrans.onDestroy();
        moveToDestT.onDestroy();
        seize.onDestroy();
        seizeCr.onDestroy();
        moveToDestC.onDestroy();
        rackRemoveInternal.onDestroy();
        selectOutput.onDestroy();
        transporterSeize.onDestroy();
        selectOutputIn1.onDestroy();
        craneSeize.onDestroy();
        resourceSeize.onDestroy();
        withoutResource.onDestroy();
        transporterRelease.onDestroy();
        craneRelease.onDestroy();
        resourceRelease.onDestroy();
        selectOutputIn2.onDestroy();
        rackBayQueue.onDestroy();
        WA_1.onDestroy();
        moveToDestTWithoutRelease.onDestroy();
        transporterWithoutRelease.onDestroy();
        transporterAlreadySeized.onDestroy();
        setTransporter.onDestroy();
        resourceAlreadySeized.onDestroy();
        setPML.onDestroy();
        clearPML.onDestroy();
        loadingCrane.onDestroy();
        super.onDestroy();
    }
    /**
     * Unlike onDestroy, the superclass finishes before the inner blocks.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        release.doFinish();
        plainTransfer.doFinish();
        moveToDest.doFinish();
        seizeTrans.doFinish();
        moveToDestT.doFinish();
        seize.doFinish();
        seizeCr.doFinish();
        moveToDestC.doFinish();
        rackRemoveInternal.doFinish();
        selectOutput.doFinish();
        transporterSeize.doFinish();
        selectOutputIn1.doFinish();
        craneSeize.doFinish();
        resourceSeize.doFinish();
        withoutResource.doFinish();
        transporterRelease.doFinish();
        craneRelease.doFinish();
        resourceRelease.doFinish();
        selectOutputIn2.doFinish();
        rackBayQueue.doFinish();
        WA_1.doFinish();
        moveToDestTWithoutRelease.doFinish();
        transporterWithoutRelease.doFinish();
        transporterAlreadySeized.doFinish();
        setTransporter.doFinish();
        resourceAlreadySeized.doFinish();
        setPML.doFinish();
        clearPML.doFinish();
        loadingCrane.doFinish();
        
    }//end doFinish
    
    public FlowchartMappedPort in = new FlowchartMappedPort(this);
    public FlowchartMappedPort out = new FlowchartMappedPort(this);
    // Retrieving state kept for one agent
    private class AgentState implements Serializable {
        double waitTime;
        Position entrance;
        Storage storage;
        /**
         * This is captured from the block's resourceType when the state is created, so isSrm and
         * isFreeSpaceTransport keep the agent's original kind even if resourceType changes later.
         * locate itself branches on the block's current resourceType.
         */
        RackResourceType resourceKind = resourceType;
        ResourcePool resourcePool;
        TransporterFleet fleet;
        CellPointer cellPointer = new CellPointer();
        Destination destination;
        double distance;
        boolean autoselected;
        double travelTime;
        final T agent;
        
        AgentState(T agent) {
            this.agent = agent;
        }
        
        /**
         * SRM retrieval gives a distance of 0. Taking from the aisle uses retrievingDuration.
         * Taking from the cell is marked with -1.0 rather than a real distance.
         */
        void computeDistance(T agent) {
            if (isSrm()) {
                distance = 0;
                return;
            }
            if (takeAgentFrom == Retrieve.TAKE_FROM_AISLE) {
                distance = retrievingDuration(agent);
            } else {
                distance = -1.0;
            }
        }
        
        void locate(T agent) {
            if (isSrm()) {
                // The cell is found from all four cell pointer coordinates, but the entrance comes
                // from the slot lookup by unit and bay only. It is then moved onto the cell's own
                // X and Y.
                StorageCell storageCell = cellPointer.getStorage().getCell(cellPointer.getUnit(), cellPointer.getBay(), cellPointer.getLevel(), cellPointer.getDepth());
                entrance = controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
                double shelfHeight = cellPointer.getStorage().getShelfHeight(METER);
                double pixels = cellPointer.getStorage().getSpace().toPixels(shelfHeight, METER);
                // the agent is taken at the bottom of the cell
                double loadHeight = storageCell.getZ() - pixels / 2.0;
                entrance.setLocation(storageCell.getX(), storageCell.getY(), loadHeight);
            } else if(isFreeSpaceTransport()){
                entrance = controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
            } else {
                // For path-based movement the agent leaves through the bay's path exit. A bay with
                // no network exit is reported as an error naming the storage, bay and unit.
                entrance = controllerOf(cellPointer.getStorage()).getPathExitRemove(cellPointer.getUnit(), cellPointer.getBay());
                if(entrance == null) {
                    error(CraneErrorMessage.ErrorMessage.FAILED_TO_RETRIEVE_AGENT_NO_NETWORK.format(agent, cellPointer.getStorage().getName(), cellPointer.getBay(), cellPointer.getUnit()));
                }
            }
            // Destinations are prepared only for no resource, PML and SRM. With a transporter,
            // locate leaves destination unset.
            if (resourceType == RESOURCE_NONE || resourceType == RESOURCE_PML) {
                prepareDestination(agent);
            }
            if (resourceType == RESOURCE_SRM) {
                prepareSrmDestination(agent);
            }
        }

        /**
         * Only StackerCraneSystem is supported. The crane is chosen from the cell pointer's
         * position.
         */
        private void prepareSrmDestination(T agent) {
            StorageRetrievalSystem retrievalSystem = storage.getRetrievalSystem();

            if ( (retrievalSystem instanceof StackerCraneSystem) ) {
                StackerCraneSystem stackerCraneSystem = (StackerCraneSystem)retrievalSystem;
                StackerCrane stackerCrane = stackerCraneSystem.getStackerCrane(MarkupUtils.toCraneIndex(cellPointer));

                if ( stackerCrane == null ) {
                    error(CraneErrorMessage.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_DURING_RETRIEVING.format(
                            stackerCraneSystem.getName(),
                            agent.getName(),
                            agent.getXYZ()));
                }

                StackerCraneSystemController_xjal controller = getSettings().getController(stackerCraneSystem);

                // The message is built before the branches that use it, so stackerCrane must be
                // non-null here. It is shared by every "output station not found" check below.
                String errorMessage = CraneErrorMessage.ErrorMessage.STACKER_CRANE_OUTPUT_STATION_IS_NOT_FOUND.format(
                        stackerCrane.getFullName(),
                        stackerCraneSystem.getFullName());
                if ( isAutoselectOutputStationEnabled() ) {
                    Point ioPoint = new Point();
                    // A null result means the crane has no I/O unit. The switch expression must
                    // cover every StackerCraneIOSystemType constant, or it will not compile.
                    if ( controller.getIOUnit(stackerCrane, false, ioPoint) == null ) {
                        String error = switch (stackerCraneSystem.getInputOutputSystemType()) {
                            case POINT_NODE -> CraneErrorMessage.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_POINT_NODE_DURING_RETRIEVING.format(
                                        stackerCraneSystem.getName(),
                                        stackerCrane.getIndex());
                            case CONVEYOR -> CraneErrorMessage.ErrorMessage.STACKER_CRANE_SYSTEM_COULD_NOT_FIND_A_STACKER_CRANE_IO_CONVEYOR_DURING_RETRIEVING.format(
                                        stackerCraneSystem.getName(),
                                        stackerCrane.getIndex());
                        };
                        error(error);
                    }
                    // With autoselection, an SRM destination is always the crane's I/O point as an
                    // XYZ destination, whatever destinationTypeSRM says.
                    destination = new Destination(ioPoint);
                } else {
                    // Both explicit cases still end at the crane's I/O point. The chosen node or
                    // conveyor is only checked for compatibility with the crane and never stored.
                    switch(destinationTypeSRM) {
                        case DEST_NODE:
                            // A node destination is accepted only when the crane system uses
                            // point-node I/O, the node is a PointNode, and the controller allows
                            // this crane to use it.
                            if ( stackerCraneSystem.getInputOutputSystemType() !=
                                    StackerCraneIOSystemType.POINT_NODE ) {
                                error(errorMessage);
                            }
                            Node node = destinationNodeSRM(agent, stackerCrane);

                            if ( node instanceof PointNode ) {
                                PointNode pointNode = (PointNode)node;
                                if ( !controller.canUseNode(stackerCrane, pointNode, false) ) {
                                    error(errorMessage);
                                }
                                Point ioPoint = new Point();
                                // The return value is not checked here, because canUseNode has
                                // already passed for this crane.
                                controller.getIOUnit(stackerCrane, false, ioPoint);
                                destination = new Destination(ioPoint);
                            } else {
                                error(errorMessage);
                            }
                            break;
                        case DEST_CONVEYOR:
                            // A conveyor destination requires the crane system to use conveyor I/O
                            // and the conveyor to be usable by this crane.
                            if ( stackerCraneSystem.getInputOutputSystemType() !=
                                    StackerCraneIOSystemType.CONVEYOR ) {
                                error(errorMessage);
                            }
                            if ( !controller.canUseConveyor(
                                    stackerCrane,
                                    destinationConveyorSRM(agent, stackerCrane),
                                    false) ) {
                                error(errorMessage);
                            }
                            Point ioPoint = new Point();
                            controller.getIOUnit(stackerCrane, false, ioPoint);
                            destination = new Destination(ioPoint);
                            break;
                        // Only DEST_NODE and DEST_CONVEYOR have a SeizeCrane mapping in
                        // DestinationType. Any other value is reported as an internal error.
                        default:
                            error("Internal error: unsupported SRM destination type");
                            break;
                    }

                }
            } else {
                error("Internal error: unsupported SRM type");
            }
        }

        /**
         * Only the six MoveTo-style destination types are handled. Path and conveyor types fall
         * through to the error.
         */
        private void prepareDestination(T agent) {
            switch(destinationType) {
                case DEST_NODE:
                    INode node = destinationNode(agent);
                    destination = new Destination(node);
                    break;
                case DEST_ATTRACTOR:
                    Attractor attractor = destinationAttractor(agent);
                    destination = new Destination(attractor);
                    break;
                case DEST_RESOURCE:
                    ResourcePool resourcePool = destinationResource(agent);
                    destination = new Destination(resourcePool);
                    break;
                case DEST_AGENT:
                    Agent targetAgent = destinationAgent(agent);
                    destination = new Destination(targetAgent);
                    break;
                case DEST_XYZ:
                    double x = destinationX(agent);
                    double y = destinationY(agent);
                    double z = destinationZ(agent);
                    destination = new Destination(new Point(x, y, z));
                    break;
                case DEST_NODE_XYZ:
                    INode tgtNode = destinationNode(agent);
                    x = destinationX(agent);
                    y = destinationY(agent);
                    z = destinationZ(agent);
                    destination = new Destination(tgtNode, new Point(x, y, z));
                    break;
                default:
                    error("Unsupported destination type");
                    break;
            }
        }

        private boolean isSrm() {
            return resourceKind == Retrieve.RESOURCE_SRM;
        }
        
        /**
         * With a transporter this depends only on the fleet's navigation type, and a missing fleet
         * counts as false. For any other resource it is true exactly when the bay has no path
         * exit.
         */
        private boolean isFreeSpaceTransport() {
            ResourcePool pool = null;
            if (resourceKind == Retrieve.RESOURCE_TRANSPORTER) {
                return fleet != null && fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION;
            } else {
                return getPathExit() == null  ;
            }
        }
        
        /**
         * This is true only for a transporter fleet with path-guided navigation. The local
         * variable stays null for every other resource kind.
         */
        private boolean isPathGuided() {
            TransporterFleet fleet = null;
            if (resourceKind == RESOURCE_TRANSPORTER) {
                fleet = this.fleet;
            }
            return fleet != null && fleet.navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION;
        }
        
        /**
         * This uses the same lookup as the path branch of locate, without the null check.
         */
        private Position getPathExit() {
            return controllerOf(cellPointer.getStorage()).getPathExitRemove(cellPointer.getUnit(), cellPointer.getBay());
        }
        
        /**
         * This uses the same lookup as the free-space branch of locate.
         */
        private Position getSlotEntrance() {
            return controllerOf(cellPointer.getStorage()).getSlotEntranceRemove(cellPointer.getUnit(), cellPointer.getBay());
        }
    }
}
