/*
 * Routes each arriving agent through an embedded flowchart: agents holding a transporter go
 * through a Release block that frees it, the others bypass it, and both paths leave through one
 * plain transfer block. A freed transporter leaves Release through its wrap-up port and, unless
 * the moving policy keeps it where it is, is sent home or to a chosen destination. One of three
 * movers carries it, chosen by its navigation type and a global setting, and it then ends its
 * wrap-up task in taskEnd. The map agentLocations caches each transporter's target between the
 * location resolvers and the mover and task-end callbacks that clear it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceTaskEnd;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.WrapUpPolicy;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Releases a transporter (worker) to the transporter pool.
 */

public class ReleaseTransporter<T extends Agent> extends MHLBlock_xjal implements ResourceCompatibleBlock  {
// -------------------------------------------------------
// Block parameters
// -------------------------------------------------------

    public DestinationType destinationType;

     /**
      * Decides whether a released transporter moves and where. In every call shown, the argument
      * is the transporter coming out of the Release wrap-up port, not the material agent. The
      * default MP_RETURNS_TO_HOME sends every released transporter back to its home node unless
      * overridden. A null result is reported as an unspecified parameter.
      */
     public TransporterReleaseMovingPolicy movingPolicy(Agent entity){
          return MP_RETURNS_TO_HOME;
      }

     /**
      * Unqualified aliases of the moving policy values, so overrides of movingPolicy can name them
      * without the enum prefix.
      */
     public static final TransporterReleaseMovingPolicy MP_RETURNS_TO_NEAREST_HOME = TransporterReleaseMovingPolicy.MP_RETURNS_TO_NEAREST_HOME;
     public static final TransporterReleaseMovingPolicy MP_RETURNS_TO_HOME = TransporterReleaseMovingPolicy.MP_RETURNS_TO_HOME;
     public static final TransporterReleaseMovingPolicy MP_STAYS_WHERE_IT_IS = TransporterReleaseMovingPolicy.MP_STAYS_WHERE_IT_IS;


     /**
      * Read by resolveWrapUpPolicy only when the moving policy actually moves the transporter. The
      * default RP_IF_NO_OTHER_TASKS maps to WrapUpPolicy.WRAP_UP_IF_NO_TASKS.
      */
     public TransporterReleaseReturnPolicy returnPolicy(Agent transporter){
          return RP_IF_NO_OTHER_TASKS;
      }

     /**
      * Unqualified aliases of the return policy values for use in overrides of returnPolicy.
      */
     public static final TransporterReleaseReturnPolicy RP_EACH_TIME = TransporterReleaseReturnPolicy.RP_EACH_TIME;
     public static final TransporterReleaseReturnPolicy RP_IF_NO_OTHER_TASKS = TransporterReleaseReturnPolicy.RP_IF_NO_OTHER_TASKS;


    /**
     * MP_GO_TO sends the transporter to whatever resolveDestinationLocation builds. The DEST_
     * aliases below pick which destination method that resolver reads.
     */
    public static final TransporterReleaseMovingPolicy MP_GO_TO = TransporterReleaseMovingPolicy.MP_GO_TO;
    public static final ReleaseTransporter.DestinationType DEST_PATH = DestinationType.DEST_PATH;
    public static final ReleaseTransporter.DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
    public static final ReleaseTransporter.DestinationType DEST_NODE = DestinationType.DEST_NODE;
    public static final ReleaseTransporter.DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
    public static final ReleaseTransporter.DestinationType DEST_CONVEYOR = DestinationType.DEST_CONVEYOR;
    public static final ReleaseTransporter.DestinationType DEST_POSITION_ON_CONVEYOR = DestinationType.DEST_POSITION_ON_CONVEYOR;
    public static final ReleaseTransporter.DestinationType DEST_CONVEYOR_STATION = DestinationType.DEST_CONVEYOR_STATION;

    /**
     * Read only when destinationType is DEST_PATH. A null result is reported as an unspecified
     * parameter.
     */
    public Path destinationPath(Agent agent){
          return null;
      }

    /**
     * When this returns false, resolvePathLocation measures the offset back from the path end. For
     * example, a 20 m path with a 5 m offset gives a point 15 m from the start.
     */
    public boolean destinationPathOffsetFromBeginning(Agent agent){
          return true;
      }

    /**
     * Offset along the destination path, in meters. Zero is accepted; a negative value is reported
     * by resolvePathLocation as an error.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
     public double destinationPathOffset(Agent agent){
          return 0;
      }

     /**
      * Converts the meter value of the one-argument overload into the requested units; for
      * example, 1.5 m asked for in centimeters gives 150.
      */
     public final double destinationPathOffset(Agent agent, LengthUnits units) {
     	return METER.convertTo(destinationPathOffset(agent ), units);
     }

     /**
      * Both unit getters report meters, the unit destinationPathOffset(Agent) is written in.
      */
     @MireMexInternalCodegenAPI
     public LengthUnits getUnitsForCodeOf_destinationPathOffset() {
       return METER;
     }

     @MireMexInternalCodegenAPI
     public LengthUnits getUnitsOf_destinationPathOffset() {
       return METER;
     }

    /**
     * Read only for DEST_ATTRACTOR, where it is wrapped in a LocationAttractor. Null is reported
     * as an error.
     */
    public Attractor destinationAttractor(Agent agent){
          return null;
      }

    /**
     * Read only for DEST_NODE, which is the default destinationType. Null is reported as an error.
     */
    public Node destinationNode(Agent agent){
          return null;
      }

    /**
     * Read only for DEST_CONVEYOR. Its offset and the from-beginning flag follow the same rules as
     * the path destination.
     */
    public ConveyorPath destinationConveyor(Agent agent){
          return null;
      }

    /**
     * When this returns false, resolveConveyorLocation subtracts the offset from the conveyor
     * length, measuring from the far end.
     */
    public boolean destinationConveyorOffsetFromBeginning(Agent agent){
          return true;
      }

    /**
     * Offset along the destination conveyor, in meters. resolveConveyorLocation reads it through
     * the unit-converting overload with METER, so the value passes through unchanged.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
     public double destinationConveyorOffset(Agent agent){
          return 0;
      }

     /**
      * Same meter-to-units conversion as destinationPathOffset(Agent, LengthUnits).
      */
     public final double destinationConveyorOffset(Agent agent, LengthUnits units) {
     	return METER.convertTo(destinationConveyorOffset(agent ), units);
     }

     @MireMexInternalCodegenAPI
     public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
       return METER;
     }

     @MireMexInternalCodegenAPI
     public LengthUnits getUnitsOf_destinationConveyorOffset() {
       return METER;
     }

    /**
     * Read only for DEST_POSITION_ON_CONVEYOR. Its own conveyor and offset become the target, so
     * no separate offset parameters are used.
     */
    public PositionOnConveyor destinationPositionOnConveyor(Agent agent){
          return null;
      }

    /**
     * Read only for DEST_CONVEYOR_STATION. The target offset is the station's offset minus half
     * its length, on the station's conveyor.
     */
    public ConveyorStation destinationConveyorStation(Agent agent){
          return null;
      }

    /**
     * X, Y and Z are read together for DEST_XYZ and combined into one Point. The defaults put the
     * target at the origin of whichever container resolveXyzLocation picks.
     */
    public double destinationX(Agent agent){
          return 0;
      }

    public double destinationY(Agent agent){
          return 0;
      }

    public double destinationZ(Agent agent){
          return 0;
      }

    /**
     * Chooses which explicit container resolveXyzLocation tries first. True means
     * destinationNetwork is used; false means destinationLevel is used.
     */
    public boolean destinationInNetwork(Agent agent){
          return false;
      }

    /**
     * Used only when destinationInNetwork is true. If it returns null, the point is placed in the
     * agent's own network, level or space instead, in that order.
     */
    public INetwork destinationNetwork(Agent agent){
          return null;
      }

    /**
     * Used only when destinationInNetwork is false. A null result falls back to the agent's own
     * network, level or space.
     */
    public Level destinationLevel(Agent agent){
          return null;
      }

     /**
      * Each constant selects exactly one resolve*Location method in resolveDestinationLocation.
      * The set is consulted only under the MP_GO_TO moving policy.
      */
     public enum DestinationType 
     {
     	DEST_NODE,
     	DEST_ATTRACTOR,
     	DEST_PATH,
     	DEST_CONVEYOR,
     	DEST_POSITION_ON_CONVEYOR,
     	DEST_CONVEYOR_STATION,
     	DEST_XYZ, 
     };

     /**
      * MP_STAYS_WHERE_IT_IS makes isMovingToHome route the transporter straight to taskEnd, and it
      * always wraps up. The two home policies cache their target per transporter. MP_GO_TO
      * recomputes its target on each call.
      */
     public enum TransporterReleaseMovingPolicy {
     	MP_STAYS_WHERE_IT_IS, 
     	MP_RETURNS_TO_HOME, 
     	MP_RETURNS_TO_NEAREST_HOME, 
     	MP_GO_TO  
     };

     /**
      * resolveWrapUpPolicy maps RP_EACH_TIME to WRAP_UP_ALWAYS and RP_IF_NO_OTHER_TASKS to
      * WRAP_UP_IF_NO_TASKS.
      */
     public enum TransporterReleaseReturnPolicy {
     	RP_EACH_TIME, 
     	RP_IF_NO_OTHER_TASKS, 
    };

    /**
     * Built once when the class loads and shared by every instance; getElementDesciptors returns
     * this same map.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ReleaseTransporter.class);

    /**
     * Slot numbering starts at zero for this class. onShapeClick matches shape clicks against the
     * SHAPE_SLOT constants below.
     */
    @MireMexInternalCodegenAPI
    protected static final int BASE_SLOT = 0;

    /**
     * Releases the transporter seized by the agent.
     * @exclude
     */
    public Release<T> release;

    /**
     * Sends a path-guided transporter to its destination over the network.
     * @exclude
     */
    public TransporterSendTo_xjal<Agent> sendTo;

    /**
     * Ends the wrap-up task of the released transporter.
     * @exclude
     */
    public ResourceTaskEnd<Agent> taskEnd;

    /**
     * Passes the transporter that has to move after it is released.
     * @exclude
     */
    public SelectOutput<Agent> isMovingToHome;

    /**
     * Passes the transporter that uses path-guided navigation.
     * @exclude
     */
    public SelectOutput<Agent> selectOutput;

    /**
     * Sends a free space transporter to its destination.
     * @exclude
     */
    public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo;

    /**
     * Passes the transporter to line-guided movement when it is enabled in the settings.
     * @exclude
     */
    public SelectOutput<Agent> selectOutput1;

    /**
     * Sends a line-guided transporter to its destination.
     * @exclude
     */
    public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo;

    /**
     * Passes the agent that has a transporter seized.
     */
    public SelectOutput<T> isTransporterSeized;

    /**
     * The block directly transfers the agent to the output port without any delay
     * @exclude
     */
    public PlainTransfer<Agent> plainTransfer;

    /**
     * The ReleaseTransporter block's incoming port.
     */
    public FlowchartMappedPort in = new FlowchartMappedPort(this);

    /**
     * The ReleaseTransporter block's outgoing port.
     */
    public FlowchartMappedPort out = new FlowchartMappedPort(this);
    /** The label font. */
    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

    /** The counter font. */
    @MireMexInternalCodegenAPI
    protected static final Font counterFont = labelFont;

    /**
     * Of these slots, onShapeClick handles only 4 (counters group), 5 (body), 15 (toggle line) and
     * 17 (click line); every other id goes to the base class.
     */
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_3 = 3;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_5 = 5;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_6 = 6;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_7 = 7;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_8 = 8;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_9 = 9;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_10 = 10;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_11 = 11;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_12 = 12;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_13 = 13;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_14 = 14;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_15 = 15;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_16 = 16;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_17 = 17;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_SLOT_18 = 18;

    /** The in count text. */
    protected ShapeText inCountText;

    /** The out count text. */
    protected ShapeText outCountText;

    /** The counters group. */
    protected ShapeGroup countersGroup;

    /** The body rectangle. */
    protected ShapeRectangle bodyRectangle;

    /** The arrow line. */
    protected ShapePolyLine arrowLine;

    /** The hub oval. */
    protected ShapeOval hubOval;

    /** The left arc. */
    protected ShapeArc leftArc;

    /** The right arc. */
    protected ShapeArc rightArc;

    /** The axle oval. */
    protected ShapeOval axleOval;

    /** The chassis line. */
    protected ShapePolyLine chassisLine;

    /** The left wheel oval. */
    protected ShapeOval leftWheelOval;

    /** The right wheel oval. */
    protected ShapeOval rightWheelOval;

    /** The icon group. */
    protected ShapeGroup iconGroup;

    /** The toggle line. */
    protected ShapePolyLine toggleLine;

    /** The frame line. */
    protected ShapeLine frameLine;

    /** The click line. */
    protected ShapePolyLine clickLine;

    /**
     * a Level that contains all shapes not assigned to other levels
     * @exclude
     */
    protected Level defaultLevel;

    /** The levels of this object. */
    private Level[] levels;
    /**
     * Owner-block lookups, refreshed by refreshOwnerReferences at construction and whenever the
     * owner changes. They are transient and marked for reference-mode custom serialization.
     */
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient SeizeTransporter seizeTransporter;

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient Store store;

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient Retrieve retrieve;

// -------------------------------------------------------
// Agent and collection references
// -------------------------------------------------------

    private LinkedHashMap<Agent, ILocation> agentLocations = new LinkedHashMap<>();

// -------------------------------------------------------
// Events of the ReleaseTransporter block
// -------------------------------------------------------

    /**
     * Called when an agent enters the block.
     * @param agent  agent entering the block
     */
    public void onEnter(T agent){
    }

    /**
     * Called when an agent releases transporter
     * @param agent  agent releasing the transporter
     * @param transporter transporter that was released
     */
    public void onReleaseTransporter(T agent, Agent transporter){
    }

    /**
     * Called when an agent exits the block.
     * @param agent  agent leaving the block
     */
    public void onExit(T agent){
    }

// Configuration methods
    @Override
    public void setParametersToDefaultValues() {
        // The base defaults are applied first, then destinationType is reset to DEST_NODE through
        // its default helper.
        super.setParametersToDefaultValues();
        this.destinationType =  _destinationType_DefaultValue_xjal();
    }

    /**
     * Returns true when the name is handled here. With modeCallPLC set, the value goes through
     * set_destinationType so the change callbacks run; otherwise the field is assigned with no
     * callbacks. A value of the wrong type fails the cast with a ClassCastException.
     */
    @Override
    public boolean setParameter(String name, Object value, boolean modeCallPLC) {
        switch(name) {
            case "destinationType":
                if (modeCallPLC) {
                    set_destinationType((ReleaseTransporter.DestinationType)value);
                } else {
                    this.destinationType = (ReleaseTransporter.DestinationType)value;
                }
                return true;    
        }
        // Names not handled here are passed to the base class, which decides the return value.
        return super.setParameter(name, value, modeCallPLC);
        
    }

    /**
     * The stored value is cast without a check to whatever type the caller expects. Unknown names
     * are answered by the base class.
     */
    @Override
    public <T> T getParameter(String name) {
        switch(name) {
            case "destinationType":
                return (T)this.destinationType;    
        }
        return super.getParameter(name);
    }

    /**
     * A static cache shared by all instances and filled on the first call to getParameterNames.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNamesCache = null;

    /**
     * Returns the base class names followed by destinationType. After the first call, the same
     * cached array is returned every time, so any change a caller makes to it would be seen by
     * later callers.
     */
    @Override
    public String[] getParameterNames() {
        String[] result = parameterNamesCache;
        if (result == null) {
            List<String> parameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            parameterNames.add("destinationType");
            result = parameterNames.toArray(new String[parameterNames.size()]);
            parameterNamesCache = result;
        }
        return result;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Embedded blocks are matched to their field names by identity. Any other agent is named by
     * the base class.
     */
    @Override
    public String getNameOf(Agent agent) {
        if (agent == release) {
            return "release";
        }
        if (agent == sendTo) {
            return "sendTo";
        }
        if (agent == taskEnd) {
            return "taskEnd";
        }
        if (agent == isMovingToHome) {
            return "isMovingToHome";
        }
        if (agent == selectOutput) {
            return "selectOutput";
        }
        if (agent == freeSpaceSendTo) {
            return "freeSpaceSendTo";
        }
        if (agent == selectOutput1) {
            return "selectOutput1";
        }
        if (agent == lineGuidedSendTo) {
            return "lineGuidedSendTo";
        }
        if (agent == isTransporterSeized) {
            return "isTransporterSeized";
        }
        if (agent == plainTransfer) {
            return "plainTransfer";
        }
        return super.getNameOf(agent);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public String getNameOf(AgentList<?> list) {
        return super.getNameOf(list);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list) {
        return super.getAnimationSettingsOf(list);
    }
    
// Block parameters setters, getters and default value helpers

    @MireMexInternalCodegenAPI
    public DestinationType _destinationType_DefaultValue_xjal() {
        // DEST_NODE is the value setParametersToDefaultValues installs.
        return DEST_NODE;
    }

    /**
     * If the new value equals the current one, the method returns at once, so
     * onDestinationTypeChanged and onChange run only on a real change.
     */
    public void set_destinationType(ReleaseTransporter.DestinationType value) {
        if (value == destinationType) {
            return;
        }
        // The old value is saved before the field is overwritten, so the callback receives the
        // previous setting.
        DestinationType oldValue = this.destinationType;
        this.destinationType = value;

        // The change hook runs before the general onChange notification.
        onDestinationTypeChanged(oldValue);
        onChange();
    }

    /**
     * Runs the change hook with the current value passed as the old one, letting a subclass
     * reapply its setting without an actual change.
     */
    protected void refreshDestinationType()  {
        onDestinationTypeChanged(this.destinationType);
    }

// Block parameters change notifications processing

    /**
     * Called when {@link #set_destinationType(ReleaseTransporter.DestinationType)} changes the value.
     * 
     * @param oldValue old parameter value
     */
    @MireMexInternalCodegenAPI
    protected void onDestinationTypeChanged(ReleaseTransporter.DestinationType oldValue) {}

// Default expressions for embedded objects and blocks

    protected Release<T> createRelease() {
        // Each override forwards to a private handler of this block and passes the Release itself
        // as the block argument. This ties the Release's pools, wrap-up policy and callbacks to
        // this block's parameters.
        return new Release<T>(getEngine(), this, null) {
            
            @Override
            public ResourcePool[] resources(T agent) {
                return ReleaseTransporter.this.selectResourcePools(this, agent);
            }
            
            @Override
            public boolean movingGoHome(T agent, Agent transporter) {
                return ReleaseTransporter.this.allowMovingGoHome(this, agent, transporter);
            }
            
            @Override
            public WrapUpPolicy wrapUpTaskPolicyType(T agent, Agent worker) {
                return ReleaseTransporter.this.getWrapUpPolicy(this, agent, worker);
            }
            
            @Override
            public void onEnter(T agent) {
                ReleaseTransporter.this.onReleaseEnter(this, agent);
            }
            
            @Override
            public void onReleaseUnit(T agent, Agent transporter) {
                ReleaseTransporter.this.onTransporterReleased(this, agent, transporter);
            }
            
            @Override
            public void onExit(T agent) {
                ReleaseTransporter.this.onReleaseExit(this, agent);
            }
            
            @Override
            public void onWrapUpTerminated(Agent worker, T source) {
                ReleaseTransporter.this.onReleaseWrapUpTerminated(this, worker, source);
            }
        };
    }

    /**
     * SPECIFIED_RESOURCES pairs with the resources() override, which supplies the pool of the
     * agent's own transporter.
     */
    private void configureRelease(Release<T> release, TableInput table) {
        release.releaseMode = Release.SPECIFIED_RESOURCES;
        release.seizeBlocks = release._seizeBlocks_DefaultValue_xjal();
    }

    /**
     * Sets the embedded Release speed to 10 meters per second; taskEnd and isMovingToHome are set
     * the same way.
     */
    @MireMexInternalCodegenAPI
    private void configureReleaseSpeed(Release<T> release, TableInput table) {
        release.setSpeed(10.0, MPS);
    }

    /**
     * A mover for path-guided transporters when the free-space flag is off. Its target comes from
     * resolveRoutedLocation, snapped to the network. While it is inside, the transporter's state
     * is GOING_HOME, and it becomes IDLE on exit. Database logging is off.
     */
    protected TransporterSendTo_xjal<Agent> createSendTo() {
        return new TransporterSendTo_xjal<Agent>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType loggingOperations) {
                return false;
            }
            
            @Override
            public ILocation targetLocation(Agent agent) {
                return ReleaseTransporter.this.resolveSendToLocation(this, agent);
            }
            
            @Override
            public void onEnter(Agent agent) {
                ReleaseTransporter.this.onSendToEnter(this, agent);
            }
            
            @Override
            public void onExit(Agent agent) {
                ReleaseTransporter.this.onSendToExit(this, agent);
            }
        };
    }

    /**
     * Left empty; the mover's behaviour comes entirely from the overrides in createSendTo.
     */
    private void configureSendTo(TransporterSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    @MireMexInternalCodegenAPI
    private void configureSendToExtras(TransporterSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    /**
     * End of the wrap-up task for every route. Leaving or being removed both drop the
     * transporter's cached target, so the next release resolves it again.
     */
    protected ResourceTaskEnd<Agent> createTaskEnd() {
        return new ResourceTaskEnd<Agent>(getEngine(), this, null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType loggingOperations) {
                return false;
            }
            
            @Override
            public void onExit(Agent agent, Agent base) {
                ReleaseTransporter.this.onTaskEndExit(this, agent, base);
            }
            
            @Override
            public void onRemove(Agent agent) {
                ReleaseTransporter.this.onTaskEndRemove(this, agent);
            }
        };
    }

    private void configureTaskEnd(ResourceTaskEnd<Agent> taskEnd, TableInput table) {
        
    }

    @MireMexInternalCodegenAPI
    private void configureTaskEndSpeed(ResourceTaskEnd<Agent> taskEnd, TableInput table) {
        taskEnd.setSpeed(10.0, MPS);
    }

    /**
     * Decides whether a released transporter moves at all. True leads toward the movers; false
     * goes straight to taskEnd.
     */
    protected SelectOutput<Agent> createMovingToHomeSelector() {
        return new SelectOutput<Agent>(getEngine(), this, null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType loggingOperations) {
                return false;
            }
            
            @Override
            public boolean condition(Agent agent) {
                return ReleaseTransporter.this.isMovingAllowed(this, agent);
            }
        };
    }

    /**
     * The condition is applied as a plain true or false test rather than a probability. The same
     * setting is used for the other selectors.
     */
    private void configureMovingToHomeSelector(SelectOutput<Agent> selectOutput, TableInput table) {
        selectOutput.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureMovingToHomeSelectorSpeed(SelectOutput<Agent> selectOutput, TableInput table) {
        selectOutput.setSpeed(10.0, MPS);
    }

    /**
     * True for path-guided transporters, which go on to selectOutput1. Any other navigation type
     * goes to freeSpaceSendTo.
     */
    protected SelectOutput<Agent> createPathGuidedSelector() {
        return new SelectOutput<Agent>(getEngine(), this, null) {
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType loggingOperations) {
                return false;
            }
            
            @Override
            public boolean condition(Agent agent) {
                return ReleaseTransporter.this.isPathGuided(this, agent);
            }
        };
    }

    private void configurePathGuidedSelector(SelectOutput<Agent> selectOutput, TableInput table) {
        selectOutput.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configurePathGuidedSelectorExtras(SelectOutput<Agent> selectOutput, TableInput table) {
        
    }

    /**
     * A mover for transporters that are not path-guided. Its target comes from
     * resolveMovingLocation with no network snapping. State is GOING_HOME on entry and IDLE on
     * exit.
     */
    protected FreeSpaceSendTo_xjal<Agent> createFreeSpaceSendTo() {
        return new FreeSpaceSendTo_xjal<Agent>(getEngine(), this, null) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType loggingOperations) {
                return false;
            }
            
            @Override
            public ILocation targetLocation(Agent agent) {
                return ReleaseTransporter.this.resolveFreeSpaceLocation(this, agent);
            }
            
            @Override
            public void onEnter(Agent agent) {
                ReleaseTransporter.this.onFreeSpaceEnter(this, agent);
            }
            
            @Override
            public void onExit(Agent agent) {
                ReleaseTransporter.this.onFreeSpaceExit(this, agent);
            }
        };
    }

    private void configureFreeSpaceSendTo(FreeSpaceSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    @MireMexInternalCodegenAPI
    private void configureFreeSpaceSendToExtras(FreeSpaceSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    /**
     * Reads one global setting, so every transporter gets the same answer. True routes to
     * lineGuidedSendTo; false routes to sendTo.
     */
    protected SelectOutput<Agent> createFreeSpaceSelector() {
        return new SelectOutput<Agent>(getEngine(), this, null) {
            @Override
            public boolean condition(Agent agent) {
                return ReleaseTransporter.this.isFreeSpaceEnabled(this, agent);
            }
        };
    }

    private void configureFreeSpaceSelector(SelectOutput<Agent> selectOutput, TableInput table) {
        selectOutput.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureFreeSpaceSelectorExtras(SelectOutput<Agent> selectOutput, TableInput table) {
        
    }

    /**
     * A line-guided mover whose target is snapped to the network like sendTo's. When the target is
     * reached, a rotation stored on a node target is applied to the transporter.
     */
    protected LineGuidedSendTo_xjal<Agent> createLineGuidedSendTo() {
        return new LineGuidedSendTo_xjal<Agent>(getEngine(), this, null) {
            @Override
            public ILocation targetLocation(Agent agent) {
                return ReleaseTransporter.this.resolveLineGuidedLocation(this, agent);
            }
            
            @Override
            public void onEnter(Agent agent) {
                ReleaseTransporter.this.onLineGuidedEnter(this, agent);
            }
            
            @Override
            public void onExit(Agent agent) {
                ReleaseTransporter.this.onLineGuidedExit(this, agent);
            }
            
            @Override
            public void onTargetReach(Agent agent) {
                ReleaseTransporter.this.onLineGuidedTargetReach(this, agent);
            }
        };
    }

    private void configureLineGuidedSendTo(LineGuidedSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    @MireMexInternalCodegenAPI
    private void configureLineGuidedSendToExtras(LineGuidedSendTo_xjal<Agent> sendTo, TableInput table) {
        
    }

    /**
     * Entry gate of the block. Agents with a transporter go to release.in; those without go
     * straight to plainTransfer, and onExitFalse still raises the user callbacks for them.
     */
    protected SelectOutput<T> createTransporterSeizedSelector() {
        return new SelectOutput<T>(getEngine(), this, null) {
            
            @Override
            public boolean condition(T agent) {
                return ReleaseTransporter.this.hasAssignedTransporter(this, agent);
            }
            
            @Override
            public void onExitFalse(T agent) {
                ReleaseTransporter.this.onTransporterSeizedFalse(this, agent);
            }
        };
    }

    private void configureTransporterSeizedSelector(SelectOutput<T> freeTransporters, TableInput table) {
        freeTransporters.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void configureTransporterSeizedSelectorExtras(SelectOutput<T> freeTransporters, TableInput table) {
        
    }

    /**
     * Merges release.out with the gate's false branch. Its out port is mapped to this block's out
     * port.
     */
    protected PlainTransfer<Agent> createPlainTransfer() {
        return new PlainTransfer<Agent>(getEngine(), this, null);
    }

    private void configurePlainTransfer(PlainTransfer<Agent> plainTransfer, TableInput table) {
        
    }

    @MireMexInternalCodegenAPI
    private void configurePlainTransferExtras(PlainTransfer<Agent> plainTransfer, TableInput table) {
        
    }

    /**
     * Builds a one-element array holding the pool of the agent's transporter. The entry would be
     * null without a transporter, but the gate sends only agents that have one into Release.
     */
    private ResourcePool[] selectResourcePools(Release<T> block, T agent) {
        return new ResourcePool[]{getTransporterResourcePool(agent)};
    }

    /**
     * The Release block is always told not to send the unit home itself; any trip is made by the
     * blocks wired after its wrapUp port.
     */
    private boolean allowMovingGoHome(Release<T> block, T agent, Agent worker) {
        return false;
    }

    /**
     * The policy is chosen from the worker's settings: movingPolicy and returnPolicy are called
     * with the worker, not the material agent.
     */
    private WrapUpPolicy getWrapUpPolicy(Release<T> block, T agent, Agent worker) {
        return resolveWrapUpPolicy(worker);
    }

    /**
     * The transporter is marked IDLE as soon as the material agent enters Release, before the user
     * onEnter runs. getTransporter is non-null here because of the entry gate.
     */
    private void onReleaseEnter(Release<T> block, T agent) {
        TransporterExtension.ext(MaterialItemExtension.ext(agent).getTransporter())
                .setState(TransporterState.IDLE);
        onEnter(agent);
    }

    /**
     * Forwards to the public callback with the agent and the unit that Release reports as freed.
     */
    private void onTransporterReleased(Release<T> block, T agent, Agent transporter) {
        onReleaseTransporter(agent, transporter);
    }

    /**
     * The Release exit is the only path on which onExit is raised for agents that held a
     * transporter.
     */
    private void onReleaseExit(Release<T> block, T agent) {
        onExit(agent);
    }

    /**
     * When the wrap-up is terminated, the worker leaves the mover it is in (its trip home ends
     * where it is) and is put back to IDLE, because none of the mover exit handlers will run for it.
     */
    private void onReleaseWrapUpTerminated(Release<T> block, Agent agent, T source) {
        // A null block is passed on to the movers. remove also drops the cached target, but only
        // if one of the movers held the worker.
        remove(agent, null);
        TransporterExtension.ext(agent).setState(TransporterState.IDLE);
    }

    /**
     * Uses resolveRoutedLocation, so the target is snapped to the transporter's network.
     */
    private ILocation resolveSendToLocation(TransporterSendTo_xjal<Agent> block, Agent agent) {
        return resolveRoutedLocation(agent);
    }

    /**
     * GOING_HOME lasts from entering the mover until onSendToExit resets the state to IDLE.
     */
    private void onSendToEnter(TransporterSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.GOING_HOME);
    }

    private void onSendToExit(TransporterSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.IDLE);
    }

    /**
     * The worker's cached target is dropped, so a later release with a home policy computes a new
     * target.
     */
    private void onTaskEndExit(ResourceTaskEnd<Agent> block, Agent agent, Agent base) {
        agentLocations.remove(agent);
    }

    /**
     * Removal from taskEnd clears the cache exactly as a normal exit does, so no stale target is
     * left behind.
     */
    private void onTaskEndRemove(ResourceTaskEnd<Agent> block, Agent agent) {
        agentLocations.remove(agent);
    }

    /**
     * The agent here is the transporter from the wrap-up port. Any policy other than
     * MP_STAYS_WHERE_IT_IS, including null, counts as moving.
     */
    private boolean isMovingAllowed(SelectOutput<Agent> block, Agent agent) {
        return movingPolicy(agent) !=  MP_STAYS_WHERE_IT_IS;
    }

    /**
     * Only PATH_GUIDED_NAVIGATION returns true; every other navigation type takes the free-space
     * mover.
     */
    private boolean isPathGuided(SelectOutput<Agent> block, Agent agent) {
        return TransporterExtension.ext(agent).getNavigationType()
                   ==  TransporterNavigationType.PATH_GUIDED_NAVIGATION;
    }

    /**
     * No network snapping is done here, unlike the routed resolvers; the result of
     * resolveMovingLocation is used as is.
     */
    private ILocation resolveFreeSpaceLocation(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
        return resolveDefaultLocation(agent);
    }

    private void onFreeSpaceEnter(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.GOING_HOME);
    }

    private void onFreeSpaceExit(FreeSpaceSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.IDLE);
    }

    /**
     * The per-transporter arguments are ignored; the answer is the same static setting for
     * everyone.
     */
    private boolean isFreeSpaceEnabled(SelectOutput<Agent> block, Agent agent) {
        return MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED;
    }

    /**
     * Line-guided targets are snapped the same way as sendTo targets.
     */
    private ILocation resolveLineGuidedLocation(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
        return resolveRoutedLocation(agent);
    }

    private void onLineGuidedEnter(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.GOING_HOME);
    }

    private void onLineGuidedExit(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
        TransporterExtension.ext(agent).setState(TransporterState.IDLE);
    }

    /**
     * The cache entry is removed first, so it is cleared even when no rotation is applied.
     */
    private void onLineGuidedTargetReach(LineGuidedSendTo_xjal<Agent> block, Agent agent) {
        ILocation targetLocation = agentLocations.remove(agent);
        if (targetLocation != null) {
            // A rotation is applied only when the target is a LocationNode whose point is a
            // Position with a rotation that is not NaN. NaN is treated as no rotation set.
            if (targetLocation  instanceof  LocationNode) {
                Point p = ((LocationNode)targetLocation).getPoint();
                if (p instanceof Position) {
                    if (!Double.isNaN(((Position)p).rotation)) {
                        agent.setRotation(((Position)p).rotation);
                    }
                }
            }
        }
    }

    /**
     * The gate's condition: true whenever the material item extension reports a transporter.
     */
    private boolean hasAssignedTransporter(SelectOutput<T> block, T agent) {
        return MaterialItemExtension.ext(agent).getTransporter() != null;
    }

    /**
     * Agents without a transporter still get onEnter followed by onExit, in that order, but never
     * onReleaseTransporter.
     */
    private void onTransporterSeizedFalse(SelectOutput<T> block, T agent) {
        onEnter(agent);
        onExit(agent);
    }

    /**
     * Picks the target for the current moving policy. The two home policies store their result
     * with computeIfAbsent, so the first call computes it and later calls return the stored value
     * until a callback removes it. MP_GO_TO is recomputed on every call.
     */
    private ILocation resolveMovingLocation(Agent agent) {
        TransporterReleaseMovingPolicy movingPolicy = movingPolicy(agent);
        if (movingPolicy == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("movingPolicy"));
        }
        
        switch (movingPolicy) {
            case MP_RETURNS_TO_HOME: {
                // The current home node is read from the transporter's node occupancy, with no
                // reassignment.
                return agentLocations.computeIfAbsent(agent, (Agent transporter)->{
                    return resolveCurrentPosition(transporter);
                });
            }
            case MP_RETURNS_TO_NEAREST_HOME:  {
                // resolveCurrentLocation may move the home occupancy to a nearer node. Because of
                // the cache, this happens at most once until the entry is cleared.
                return agentLocations.computeIfAbsent(agent, (Agent transporter)->{
                    return resolveCurrentLocation(transporter);
                });
            }
            case MP_GO_TO:  {
                return resolveDestinationLocation(agent);
            }
        }
        // Reached for MP_STAYS_WHERE_IT_IS, which isMovingToHome keeps away from every mover that
        // resolves targets.
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("moving policy"));
    }

    /**
     * Maps the worker's moving and return policies to a Release wrap-up policy.
     */
    private WrapUpPolicy resolveWrapUpPolicy(Agent agent) {
        TransporterReleaseMovingPolicy movingPolicy = movingPolicy(agent);
        if (movingPolicy == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("movingPolicy"));
        }
        
        // With the defaults, MP_RETURNS_TO_HOME and RP_IF_NO_OTHER_TASKS, the result is
        // WRAP_UP_IF_NO_TASKS. MP_STAYS_WHERE_IT_IS always gives WRAP_UP_ALWAYS, and the return
        // policy is not read.
        switch (movingPolicy) {
            case MP_STAYS_WHERE_IT_IS: {
                return WrapUpPolicy.WRAP_UP_ALWAYS;
            }
            case MP_GO_TO:
            case MP_RETURNS_TO_NEAREST_HOME:
            case MP_RETURNS_TO_HOME:  {
                TransporterReleaseReturnPolicy returnPolicy = returnPolicy(agent);
                if (returnPolicy == null) {
                    error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("returnPolicy"));
                }
                
                // RP_EACH_TIME wraps up on every release; RP_IF_NO_OTHER_TASKS wraps up only when
                // no other task is waiting, per the WrapUpPolicy name.
                switch (returnPolicy) {
                    case RP_EACH_TIME: {
                        return WrapUpPolicy.WRAP_UP_ALWAYS;
                    }
                    case RP_IF_NO_OTHER_TASKS:  {
                        return WrapUpPolicy.WRAP_UP_IF_NO_TASKS;
                    }
                }
                
                throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("return policy"));
            }
        }
        
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("moving policy"));
    }

    private ResourcePool getTransporterResourcePool(Agent agent) {
        Agent transporter = MaterialItemExtension.ext(agent).getTransporter();
        // Returns null when the agent has no transporter. Otherwise it returns the pool recorded
        // on the transporter's resource unit extension.
        return transporter == null ? null : transporter.ext(ResourceUnitExtension.class).resourcePool();
    }

    /**
     * Returns a text representation of this object.
     *
     * @return a text representation of this object.
    */
    @Override
    public String toString()
    {
         // The result is the full name followed by "In:" and "Out:" lines with the port counts;
         // for example, counts of 3 and 2 produce "  In: 3" and "  Out: 2" on separate lines.
         return new StringBuilder()
                    .append(getFullName())
                    .append(": ReleaseTransporter\n")
                    .append("  In: ").append(in.count()).append("\n")
                    .append("  Out: ").append(out.count()).append("\n")
                    .toString();
    }

    // Moves the transporter's home to the nearest one if that is closer than its current home
    private ILocation resolveCurrentLocation(Agent agent) {
        TransporterExtension transporter = TransporterExtension.ext(agent);
        NodeOccupancy currentNode = transporter.getNodeOccupancy();
        Point position = agent.getPosition();
        // Asks the fleet for the home target nearest the current position. If it returns null, the
        // current home is kept.
        NodeOccupancy targetNode = transporter.getFleet().findHomeTarget(position);
        // The underlying nodes are compared, so a target on the node the transporter already
        // occupies is not reattached.
        if (targetNode != null && currentNode.getNode().getNode() != targetNode.getNode().getNode()) {
            double currentDistance = position.distance(currentNode.getNode().getPoint());
            double targetDistance = position.distance(targetNode.getNode().getPoint());
            // Only a strictly shorter distance switches the home. For example, 12 m to the current
            // home and 5 m to the target detaches and reattaches; equal distances keep the current
            // home.
            if (targetDistance < currentDistance) {
                currentNode.detach();
                targetNode.attach(agent);
            }
        }
        // The occupancy is read again so the returned node reflects any reattachment done above.
        return transporter.getNodeOccupancy().getNode();
    }

    private ILocation resolveDestinationLocation(Agent agent) {
        if (destinationType == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationType"));
        }
        
        // Each destination type has its own resolver, and each of those reports a missing
        // parameter.
        switch (destinationType) {
            case DEST_NODE: {
                return resolveNodeLocation(agent);
            }
            
            case DEST_ATTRACTOR: {
                return resolveAttractorLocation(agent);
            }
            
            case DEST_PATH: {
                return resolvePathLocation(agent);
            }
            
            case DEST_CONVEYOR: {
                return resolveConveyorLocation(agent);
            }
            
            case DEST_POSITION_ON_CONVEYOR: {
                return resolvePositionOnConveyorLocation(agent);
            }
            
            case DEST_CONVEYOR_STATION: {
                return resolveConveyorStationLocation(agent);
            }
            
            case DEST_XYZ: {
                return resolveXyzLocation(agent);
            }
        }
        
        throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
    }

    /**
     * Returns the home node from the current occupancy without looking for a nearer one, unlike
     * resolveCurrentLocation.
     */
    private ILocation resolveCurrentPosition(Agent agent) {
        return TransporterExtension.ext(agent).getNodeOccupancy().getNode();
    }

    private ILocation resolvePathLocation(Agent agent) {
        Path path = destinationPath(agent);
        if (path == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationPath"));
        }
        
        // Zero is accepted; only negative offsets are reported.
        double offset = destinationPathOffset(agent);
        if (offset < 0) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("destinationPathOffset", 0));
        }
        
        // The offset is converted into a distance from the start. For example, a 20 m path with a
        // 5 m offset from the end gives 15.
        if (!destinationPathOffsetFromBeginning(agent)) {
            offset = path.length(METER) - offset;
        }
        
        // The third argument is left null.
        return new LocationPathOffset(path, offset, null);
    }

    /**
     * Wraps the chosen attractor in a LocationAttractor; a null attractor is reported as an
     * unspecified parameter.
     */
    private ILocation resolveAttractorLocation(Agent agent) {
        Attractor attractor = destinationAttractor(agent);
        if (attractor == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAttractor"));
        }
        return new LocationAttractor(attractor);
    }

    /**
     * Wraps the chosen node in a LocationNode, the location type whose point
     * onLineGuidedTargetReach checks for a rotation.
     */
    private ILocation resolveNodeLocation(Agent agent) {
        Node node = destinationNode(agent);
        if (node == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationNode"));
        }
        return new LocationNode(node);
    }

    /**
     * Container precedence: the explicit network or level chosen by destinationInNetwork comes
     * first, then the agent's own network, then its level, then its space.
     */
    private ILocation resolveXyzLocation(Agent agent) {
        double x = destinationX(agent);
        double y = destinationY(agent);
        double z = destinationZ(agent);
        Point pos = new Point(x, y, z);
        // When destinationInNetwork is true but destinationNetwork is null, destinationLevel is
        // not tried; the code falls through to the agent's own containers.
        if (destinationInNetwork(agent)) {
            INetwork network = destinationNetwork(agent);
            if (network != null) {
                return new LocationXYZ(network, pos);
            }
        }
        else {
            Level level = destinationLevel(agent);
            if (level != null) {
                return new LocationXYZ(level, pos);
            }
        }
        
        // Reached when the chosen explicit container is null. The agent's current network is
        // preferred over its level and its space.
        if (agent.getNetwork() != null) {
            return new LocationXYZ(agent.getNetwork(), pos);
        }
        if (agent.getLevel() != null) {
            return new LocationXYZ(agent.getLevel(), pos);
        }
        return new LocationXYZ(agent.getSpace(), pos);
    }

    private ILocation resolveConveyorLocation(Agent agent) {
        ConveyorPath conveyor = destinationConveyor(agent);
        if (conveyor == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyor"));
        }
        
        // Read through the METER overload so the offset and conveyor.length(METER) share units.
        double offset = destinationConveyorOffset(agent, METER);
        if (offset < 0) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("destinationConveyorOffset", 0));
        }
        
        // For example, a 30 m conveyor with an 8 m offset from the end gives 22 m from the start.
        if (!destinationConveyorOffsetFromBeginning(agent)) {
            offset = conveyor.length(METER) - offset;
        }
        
        return new LocationConveyorOffset(conveyor, offset);
    }

    private ILocation resolvePositionOnConveyorLocation(Agent agent) {
        PositionOnConveyor positionOnConveyor = destinationPositionOnConveyor(agent);
        if (positionOnConveyor == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationPositionOnConveyor"));
        }
        // The offset comes from the position itself, in meters, with no direction flag applied.
        double offset = positionOnConveyor.getOffset(METER);
        return new LocationConveyorOffset(positionOnConveyor.getConveyor(), offset);
    }

    private ILocation resolveConveyorStationLocation(Agent agent) {
        ConveyorStation station = destinationConveyorStation(agent);
        if (station == null) {
            error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyorStation"));
        }
        // For example, a station at offset 10 m with length 4 m gives a target at 8 m on its
        // conveyor.
        double offset = station.getOffset(METER) - station.getLength(METER) * 0.5;
        return new LocationConveyorOffset(station.getConveyor(), offset);
    }

    /**
     * The free-space mover's target: the moving-policy location with no snapping.
     */
    private ILocation resolveDefaultLocation(Agent agent) {
        return resolveMovingLocation(agent);
    }

    /**
     * Resolves the policy target, then snaps it onto the transporter's network.
     */
    private ILocation resolveRoutedLocation(Agent agent) {
        Network network = (Network) agent.getNetwork();
        ILocation originLocation = resolveMovingLocation(agent);
        // If snapping fails, an error names the transporter's current location and the target. A
        // null current location is passed as null in the message.
        ILocation snappedLocation = MarkupUtils.snapToNetwork(network, originLocation, true);
        if (snappedLocation == null) {
            ILocation currentLocation = TransporterExtension.ext(agent).getCurrentLocation();
            error(MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getFormattedText(currentLocation == null ? null : currentLocation.toUserFriendlyString(), originLocation.toUserFriendlyString()));
        }
        return snappedLocation;
    }

    /**
     * Removes the agent from the blocks that move it
     *
     * @param agent  
     *         the agent to remove
     * @param block  
     *         the block passed on to the embedded blocks
     * @return the passed agent, or null if the agent isn't found
     */
    public Agent remove(Agent agent, FlowchartBlock block){
        // The && chain stops at the first mover that returns the agent, trying sendTo, then
        // freeSpaceSendTo, then lineGuidedSendTo. If none holds the agent, null is returned and
        // the cache is left untouched.
        if (sendTo.remove(agent, block) == null && freeSpaceSendTo.remove(agent, block) == null
                && lineGuidedSendTo.remove(agent, block) == null) {
            return null;
        }
        // The cached target is dropped so a later release computes it anew.
        agentLocations.remove(agent);
        return agent;
    }

    @MireMexInternalAPI
    public InPort getInPort(Port<?, ?> outPort){
        // When the port is known to plainTransfer, the request is answered by isTransporterSeized
        // using the out port of its true branch. Otherwise null is returned.
        if (plainTransfer.getInPort(outPort) != null) {
            return isTransporterSeized.getInPort((Port) isTransporterSeized.outputT.out);
        }
        return null;
    }

    /**
     * @return true if this block has a shape defined in its presentation group, false otherwise
     * @category Container
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    /**
     * @return true if the shape of the embedded agent is visible, false otherwise
     * @category Container
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent p_embedded_agent){
        return super.isEmbeddedAgentPresentationVisible(p_embedded_agent);
    }

// Default attribute methods for shapes

    /** The Constant arrowXs. */
    @MireMexInternalCodegenAPI
    protected static final double[] arrowXs() {
        // Vertices of a three-point open arrow relative to the shape origin; the Ys and Zs arrays
        // below use the same point count.
        return new double[]{0, 4, 8};
    }

    /** The Constant arrowYs. */
    @MireMexInternalCodegenAPI
    protected static final double[] arrowYs() {
        return new double[]{0, 4, 0};
    }

    /** The Constant arrowZs. */
    @MireMexInternalCodegenAPI
    protected static final double[] arrowZs() {
        return new double[]{0, 0, 0};
    }

    /** The Constant chassisXs. */
    @MireMexInternalCodegenAPI
    protected static final double[] chassisXs() {
        return new double[]{0, 0, 10, 10};
    }

    /** The Constant chassisYs. */
    @MireMexInternalCodegenAPI
    protected static final double[] chassisYs() {
        return new double[]{0, 4, 4, 0};
    }

    /** The Constant chassisZs. */
    @MireMexInternalCodegenAPI
    protected static final double[] chassisZs() {
        return new double[]{0, 0, 0, 0};
    }

    /** The Constant clickXs. */
    @MireMexInternalCodegenAPI
    protected static final double[] clickXs() {
        return new double[]{0, 10, 10};
    }

    /** The Constant clickYs. */
    @MireMexInternalCodegenAPI
    protected static final double[] clickYs() {
        return new double[]{0, 10, 0};
    }

    /** The Constant clickZs. */
    @MireMexInternalCodegenAPI
    protected static final double[] clickZs() {
        return new double[]{0, 0, 0};
    }

    /** The Constant frameXs. */
    @MireMexInternalCodegenAPI
    protected static final double[] frameXs() {
        // A five-point outline 38 by 28 with one corner cut between (38,8) and (30,0). It is drawn
        // as the clickLine shape.
        return new double[]{0, 0, 38, 38, 30};
    }

    /** The Constant frameYs. */
    @MireMexInternalCodegenAPI
    protected static final double[] frameYs() {
        return new double[]{0, 28, 28, 8, 0};
    }

    /** The Constant frameZs. */
    @MireMexInternalCodegenAPI
    protected static final double[] frameZs() {
        return new double[]{0, 0, 0, 0, 0};
    }

    /**
     * Adds the level elements to the default level.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // The default level gets no extra elements here; the shapes are handed to the presentation
        // and icon groups in doCreate.
        defaultLevel.addAll(new LevelElement[0]);
    }

    /** Shape onClick methods. */

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int shapeId, int level, double x, double y) {
        switch(shapeId){
            // Clicking the counters hides them, the toggle line flips their visibility, and the
            // body and click line return true. The returned value passes straight back through
            // each shape's onClick.
            case SHAPE_SLOT_4:
            {
                ShapeGroup group_4 = countersGroup;
                setCountersVisible(false);
                return false;
            }
            case SHAPE_SLOT_5:
            {
                ShapeRectangle rectangle_5 = bodyRectangle;
                return true;
            }
            case SHAPE_SLOT_15:
            {
                ShapePolyLine line_15 = toggleLine;
                if (!isCountersVisible()) {
                    setCountersVisible(true);
                }
                else {
                    setCountersVisible(false);
                }
                return false;
            }
            case SHAPE_SLOT_17:
            {
                ShapePolyLine line_17 = clickLine;
                return true;
            }
        }
        
        return super.onShapeClick(shapeId, level, x, y);
    }

    /** Dynamic property evaluation. */

    @MireMexInternalCodegenAPI
    private void updateInCountText(ShapeText shape) {
        // The in count sits at x 41, right of the 40-wide body, and the out count at x -1,
        // right-aligned to its left.
        shape.setX(41.0);
        
        shape.setY(0.0);
        
        shape.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateOutCountText(ShapeText shape) {
        shape.setX(-1.0);
        
        shape.setY(0.0);
        
        shape.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(ShapeGroup shape) {
        shape.setVisible(isCountersVisible()
            );
    }

    /**
     * The body fill follows ShapeColors.statusColor, driven by whether the gate's in port count is
     * positive.
     */
    @MireMexInternalCodegenAPI
    private void updateBodyColor(ShapeRectangle shape) {
        shape.setFillColor(ShapeColors
            .statusColor(isTransporterSeized.in.count() > 0)
            );
    }

    @MireMexInternalCodegenAPI
    private void updateToggleLineColor(ShapePolyLine shape) {
        shape.setFillColor(ShapeColors
            .highlightColor
            );
    }

    @MireMexInternalCodegenAPI
    private void updateFrameLineColor(ShapeLine shape) {
        shape.setColor(UtilitiesColor
            .white
            );
    }

    /** Overridden getLevels() methods.*/

    @Override    
    public Level[] getLevels() {
        // The levels array is built in createLevels; this returns null until then.
        return levels;
        
    }

    /** Method createShapes(). */
    @MireMexInternalCodegenAPI
    private void createShapes() {
        // Each dynamic shape runs its update method before the superclass update, so freshly set
        // values are in place when the base update runs.
        inCountText = new ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateInCountText(this);
                super.updateDynamicProperties();
            }
        };
        
        outCountText = new ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", counterFont, ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateOutCountText(this);
                super.updateDynamicProperties();
            }
        };
        
        // A 40 by 30 body at (180,-465) whose clicks go to slot 5.
        bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 180.0, -465.0, 0.0, 0.0, null, UtilitiesColor.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateBodyColor(this);
                super.updateDynamicProperties();
            }
        
            @MireMexInternalCodegenAPI
            public boolean onClick(double p_x, double p_y) {
                return ReleaseTransporter.this.onShapeClick(SHAPE_SLOT_5, 0, p_x, p_y);
            }
        };
        
        // The icon parts have no dynamic properties. createShapeGroups places them in iconGroup at
        // (195,-446).
        arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 6, 5.0, 0.0, null, UtilitiesColor.white, 3, arrowXs(), arrowYs(), arrowZs(), true, 10.0, 1.0, LINE_STYLE_SOLID);
        
        hubOval = new ShapeOval(SHAPE_DRAW_2D, true, -5.0, -9.0, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
        
        leftArc = new ShapeArc(SHAPE_DRAW_2D, true, -5.0, -9.0, 0.0, 0.0, UtilitiesColor.white, null, 5.0, 5.0, 10.0, 0, Math.PI, Math.PI/2, 2.0, LINE_STYLE_SOLID);
        
        rightArc = new ShapeArc(SHAPE_DRAW_2D, true, -5.0, -9.0, 0.0, 0.0, UtilitiesColor.white, null, 8.0, 8.0, 10.0, 0, Math.PI, Math.PI/2, 2.0, LINE_STYLE_SOLID);
        
        axleOval = new ShapeOval(SHAPE_DRAW_2D, true, 3.0, 2.0, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
        
        chassisLine = new ShapePolyLine(SHAPE_DRAW_2D, true, -5.0, -6.0, 0.0, UtilitiesColor.white, null, 4, chassisXs(), chassisYs(), chassisZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
        
        leftWheelOval = new ShapeOval(SHAPE_DRAW_2D, true, -3.0, 2.0, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
        
        rightWheelOval = new ShapeOval(SHAPE_DRAW_2D, true, 14.0, -4.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0, LINE_STYLE_SOLID);
        
        // The triangle just right of the body; clicks go to slot 15 to toggle the counters.
        toggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 210.0, -465.0, 0.0, null, UtilitiesColor.purple, 3, clickXs(), clickYs(), clickZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateToggleLineColor(this);
                super.updateDynamicProperties();
            }
        
            @MireMexInternalCodegenAPI
            public boolean onClick(double p_x, double p_y) {
                return ReleaseTransporter.this.onShapeClick(SHAPE_SLOT_15, 0, p_x, p_y);
            }
        };
        
        frameLine = new ShapeLine(SHAPE_DRAW_2D, true, 210.0, -465.0, 0.0, UtilitiesColor.white, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateFrameLineColor(this);
                super.updateDynamicProperties();
            }
        
        };
        
        clickLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 181.0, -464.0, 0.0, null, null, 5, frameXs(), frameYs(), frameZs(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
        
            @MireMexInternalCodegenAPI
            public boolean onClick(double p_x, double p_y) {
                return ReleaseTransporter.this.onShapeClick(SHAPE_SLOT_17, 0, p_x, p_y);
            }
        };
        
    }

    /** Method createShapeGroups(). */
    @MireMexInternalCodegenAPI
    private void createShapeGroups() {
        // Groups the two count texts; their visibility is re-read from isCountersVisible on every
        // update. Clicks go to slot 4.
        countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 180.0, -450.0, 0.0, 0.0, new Object[]{inCountText, outCountText}) {
            @Override
            public void updateDynamicProperties() {
                ReleaseTransporter.this.updateCountersVisibility(this);
                super.updateDynamicProperties();
            }
        
            @MireMexInternalCodegenAPI
            public boolean onClick(double p_x, double p_y) {
                return ReleaseTransporter.this.onShapeClick(SHAPE_SLOT_4, 0, p_x, p_y);
            }
        };
        
        iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 195.0, -446.0, 0.0, 0.0, new Object[]{arrowLine, hubOval, leftArc, rightArc, axleOval, chassisLine, leftWheelOval, rightWheelOval});
        
    }

    @MireMexInternalCodegenAPI
    private void afterCreate() {
    }

    /** Method createLevels(). */
    private void createLevels() {
        // The default level is appended after the levels of the base class.
        defaultLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
        levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{defaultLevel});
        
        // The shapes are created here, at construction, so createShapeGroups in doCreate can group
        // them later.
        createShapes();
    }

// embedded object groups

    /**
      * Returns the top-level presentation group.
      * @exclude 
      */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
        
    }

    /**
      * Returns the model elements group.
      * @exclude 
      */
    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
        
    }

    /**
     * @exclude
     */
    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> agent) {
        // Ports are matched to their names by identity; other ports are named by the base class.
        if (agent == in) {
            return "in";
        }
        if (agent == out) {
            return "out";
        }
        return super.getNameOf(agent);
    }

    /**
     * Builds the embedded blocks, levels and shapes at once through initializeElements.
     */
    public ReleaseTransporter(Engine engine, Agent owner, AgentList<? extends ReleaseTransporter> population) {
        super(engine, owner, population);
        initializeElements();
        
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        refreshOwnerReferences();
    }

    /**
     * Rebuilds the embedded blocks, levels and owner references after the base structure is
     * instantiated.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        
        /** initializes embedded blocks, levels and owner references */
        initializeElements();
    }

// Initialization methods for embedded objects and owner references

    @MireMexInternalCodegenAPI
    private void initializeElements() {
        // Every embedded block is created before doCreate, because the configure calls and port
        // wiring there need all ten objects.
        this.release = createRelease(); // initializes embedded object
        this.sendTo = createSendTo(); // initializes embedded object
        this.taskEnd = createTaskEnd(); // initializes embedded object
        this.isMovingToHome = createMovingToHomeSelector(); // initializes embedded object
        this.selectOutput = createPathGuidedSelector(); // initializes embedded object
        this.freeSpaceSendTo = createFreeSpaceSendTo(); // initializes embedded object
        this.selectOutput1 = createFreeSpaceSelector(); // initializes embedded object
        this.lineGuidedSendTo = createLineGuidedSendTo(); // initializes embedded object
        this.isTransporterSeized = createTransporterSeizedSelector(); // initializes embedded object
        this.plainTransfer = createPlainTransfer(); // initializes embedded object
        createLevels();
        // Owner references are refreshed last, after the embedded blocks and shapes exist.
        refreshOwnerReferences();
    }

    @MireMexInternalCodegenAPI
    private void refreshOwnerReferences() {
        // Each lookup may return null when no matching owner is found.
        this.seizeTransporter = get_SeizeTransporter();
        this.store = get_Store();
        this.retrieve = get_Retrieve();
    }

    /**
     * Does not call initializeElements; that happens in instantiateBaseStructure_xjal.
     */
    public ReleaseTransporter() {
        super();
    }

    /**
     * Marks the parameters as set, then stores the given destination type without the change
     * callbacks.
     */
    public ReleaseTransporter(DestinationType destinationType) {
        markParametersAreSet();
        this.destinationType = destinationType;
    }

    /**
     * @exclude
     */
    @MireMexInternalCodegenAPI
    private void preCreate() {
    }

    /**
     * @exclude
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Creation order: base create, plain variables, shape groups, levels and presentation,
        // icon, then each embedded block configured and created, then port wiring and initial
        // conditions.
        super.doCreate();
        preCreate();
        initPlainVariables();
        
        // Groups must be built before the icon initialization below, which takes countersGroup and
        // iconGroup.
        createShapeGroups();
        addLevelElements();
        defaultLevel.initialize();
        presentation.initialize_xjal(false, false, new Object[]{defaultLevel});
        
        preCreate();
        
        // The icon gets the counters group, body, icon group, toggle line, frame and click line,
        // offset by (180,-460).
        icon.initialize_xjal((ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.ReleaseTransporter.icon", "modelElementDescriptors"), true, true, new Object[]{countersGroup, bodyRectangle, iconGroup, toggleLine, frameLine, clickLine});
        icon.setIconOffsets(
            180.0,-460.0);
            
        /** 
          * Initialization of embedded objects
          */
        
        configureRelease(release, null); // configures properties of embedded object
        // Each embedded block is configured before its createAsEmbedded call, so its settings are
        // in place when it is created.
        configureReleaseSpeed(release, null); // configures properties of embedded object
        
        release.createAsEmbedded();
        configureSendTo(sendTo, null); // configures properties of embedded object
        configureSendToExtras(sendTo, null); // configures properties of embedded object
        
        sendTo.createAsEmbedded();
        configureTaskEnd(taskEnd, null); // configures properties of embedded object
        configureTaskEndSpeed(taskEnd, null); // configures properties of embedded object
        
        taskEnd.createAsEmbedded();
        configureMovingToHomeSelector(isMovingToHome, null); // configures properties of embedded object
        configureMovingToHomeSelectorSpeed(isMovingToHome, null); // configures properties of embedded object
        
        isMovingToHome.createAsEmbedded();
        configurePathGuidedSelector(selectOutput, null); // configures properties of embedded object
        configurePathGuidedSelectorExtras(selectOutput, null); // configures properties of embedded object
        
        selectOutput.createAsEmbedded();
        configureFreeSpaceSendTo(freeSpaceSendTo, null); // configures properties of embedded object
        configureFreeSpaceSendToExtras(freeSpaceSendTo, null); // configures properties of embedded object
        
        freeSpaceSendTo.createAsEmbedded();
        configureFreeSpaceSelector(selectOutput1, null); // configures properties of embedded object
        configureFreeSpaceSelectorExtras(selectOutput1, null); // configures properties of embedded object
        
        selectOutput1.createAsEmbedded();
        configureLineGuidedSendTo(lineGuidedSendTo, null); // configures properties of embedded object
        configureLineGuidedSendToExtras(lineGuidedSendTo, null); // configures properties of embedded object
        
        lineGuidedSendTo.createAsEmbedded();
        configureTransporterSeizedSelector(isTransporterSeized, null); // configures properties of embedded object
        configureTransporterSeizedSelectorExtras(isTransporterSeized, null); // configures properties of embedded object
        
        isTransporterSeized.createAsEmbedded();
        configurePlainTransfer(plainTransfer, null); // configures properties of embedded object
        configurePlainTransferExtras(plainTransfer, null); // configures properties of embedded object
        
        plainTransfer.createAsEmbedded();
        
        // connects internal ports and maps the block's ports
        
        taskEnd.in.connect(sendTo.out);
        // Wiring of the transporter's route: Release wrap-up goes to isMovingToHome. Its false
        // branch goes to taskEnd and its true branch to selectOutput. selectOutput's false branch
        // goes to freeSpaceSendTo; its true branch goes to selectOutput1, which sends true to
        // lineGuidedSendTo and false to sendTo. All three movers end in taskEnd.
        isMovingToHome.in.connect((Port) release.wrapUp);
        isMovingToHome.outF.connect((Port) taskEnd.in);
        selectOutput.in.connect((Port) isMovingToHome.outT);
        selectOutput.outF.connect(freeSpaceSendTo.in);
        freeSpaceSendTo.out.connect((Port) taskEnd.in);
        sendTo.in.connect((Port) selectOutput1.outF);
        selectOutput1.in.connect((Port) selectOutput.outT);
        lineGuidedSendTo.out.connect((Port) taskEnd.in);
        selectOutput1.outT.connect(lineGuidedSendTo.in);
        // This block's in port is mapped to the entry gate, and its out port is mapped to
        // plainTransfer.
        in.map((Port) isTransporterSeized.in);
        isTransporterSeized.outT.connect((Port) release.in);
        release.out.connect((Port) plainTransfer.in);
        // Both Release output and the no-transporter branch join at plainTransfer, so every agent
        // leaves through the same port.
        isTransporterSeized.outF.connect((Port) plainTransfer.in);
        out.map((Port) plainTransfer.out);
        
        // Initial conditions are set only after every port is connected.
        setupInitialConditions_xjal(ReleaseTransporter.class);
        
        afterCreate();
        
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        
        // The embedded blocks start in the order in which they were created.
        this.release.startAsEmbedded();
        this.sendTo.startAsEmbedded();
        this.taskEnd.startAsEmbedded();
        this.isMovingToHome.startAsEmbedded();
        this.selectOutput.startAsEmbedded();
        this.freeSpaceSendTo.startAsEmbedded();
        this.selectOutput1.startAsEmbedded();
        this.lineGuidedSendTo.startAsEmbedded();
        this.isTransporterSeized.startAsEmbedded();
        this.plainTransfer.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    /**
     * Only the direct owner is checked.
     */
    public SeizeTransporter get_SeizeTransporter() {
        Agent owner = getOwner();
        if (owner instanceof SeizeTransporter) {
            return (SeizeTransporter)owner;
        }
        return null;
    }

    /**
     * Checks the direct owner first, then asks an owning SeizeTransporter for its own
     * MoveByTransporter.
     */
    public MoveByTransporter get_MoveByTransporter() {
        Agent owner = getOwner();
        if (owner instanceof MoveByTransporter) {
            return (MoveByTransporter)owner;
        }
        SeizeTransporter seizeTransporter = get_SeizeTransporter();
        if (seizeTransporter != null) {
            MoveByTransporter moveByTransporter = seizeTransporter.get_MoveByTransporter();
            if (moveByTransporter != null)
                return moveByTransporter;
        }
        return null;
    }

    /**
     * Search order: the direct owner, then the owning SeizeTransporter's store, then the
     * MoveByTransporter's store. Returns null if none is found.
     */
    public Store get_Store() {
        Agent owner = getOwner();
        if (owner instanceof Store) {
            return (Store)owner;
        }
        SeizeTransporter seizeTransporter = get_SeizeTransporter();
        if (seizeTransporter != null) {
            Store store = seizeTransporter.get_Store();
            if (store != null)
                return store;
        }
        MoveByTransporter moveByTransporter = get_MoveByTransporter();
        if (moveByTransporter != null) {
            Store store = moveByTransporter.get_Store();
            if (store != null)
                return store;
        }
        return null;
    }

    /**
     * Unlike get_Store, the direct owner is not checked; only the SeizeTransporter and
     * MoveByTransporter chains are searched.
     */
    public Retrieve get_Retrieve() {
        SeizeTransporter seizeTransporter = get_SeizeTransporter();
        if (seizeTransporter != null) {
            Retrieve retrieve = seizeTransporter.get_Retrieve();
            if (retrieve != null)
                return retrieve;
        }
        MoveByTransporter moveByTransporter = get_MoveByTransporter();
        if (moveByTransporter != null) {
            Retrieve retrieve = moveByTransporter.get_Retrieve();
            if (retrieve != null)
                return retrieve;
        }
        return null;
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // The base class list is extended, or a new LinkedList is used when the base class returns
        // null.
        List<Object> embeddedObjects = super.getEmbeddedObjects();
        if (embeddedObjects == null) {
            embeddedObjects = new LinkedList<Object>();
        }
        embeddedObjects.add(release);
        embeddedObjects.add(sendTo);
        embeddedObjects.add(taskEnd);
        embeddedObjects.add(isMovingToHome);
        embeddedObjects.add(selectOutput);
        embeddedObjects.add(freeSpaceSendTo);
        embeddedObjects.add(selectOutput1);
        embeddedObjects.add(lineGuidedSendTo);
        embeddedObjects.add(isTransporterSeized);
        embeddedObjects.add(plainTransfer);
        return embeddedObjects;
    }

    /**
     * Returns the collection of agents of this class.
     */
    @Override
    public AgentList<? extends ReleaseTransporter> getPopulation() {
        // Unchecked narrowing of the base population to this class.
        return (AgentList<? extends ReleaseTransporter>) super.getPopulation();
    }

    /**
     * Returns the agents of this class within the given distance from this agent.
     */
    @Override
    public List<? extends ReleaseTransporter> agentsInRange(double range) {
        return (List<? extends ReleaseTransporter>) super.agentsInRange(range);
    }


    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingOperations) {
        // Database logging is off for the block itself, as it is for most embedded blocks.
        return false;
    }

    /**
     * Destructor to call on destroy for all top-level elements of this agent
     * @exclude
     */
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        /** destroys the block's ports */
        this.in.onDestroy();
        // Ports are destroyed first, then the embedded blocks, and the base class last.
        this.out.onDestroy();
        
        /** calls onDestroy for all embedded objects of this agent */
        release.onDestroy();
        sendTo.onDestroy();
        taskEnd.onDestroy();
        isMovingToHome.onDestroy();
        selectOutput.onDestroy();
        freeSpaceSendTo.onDestroy();
        selectOutput1.onDestroy();
        lineGuidedSendTo.onDestroy();
        isTransporterSeized.onDestroy();
        plainTransfer.onDestroy();
        super.onDestroy();
    }

    /**
     * Finishes this block and its embedded objects.
     * @exclude
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        // Unlike onDestroy, the base class finishes first and the embedded blocks after it.
        super.doFinish();
        release.doFinish();
        sendTo.doFinish();
        taskEnd.doFinish();
        isMovingToHome.doFinish();
        selectOutput.doFinish();
        freeSpaceSendTo.doFinish();
        selectOutput1.doFinish();
        lineGuidedSendTo.doFinish();
        isTransporterSeized.doFinish();
        plainTransfer.doFinish();
    }
}
