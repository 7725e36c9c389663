package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.LinkToAgentStandardImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.BridgeDirection;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.CraneProgram;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.OverheadCraneBridgeState;
import com.miremex.engine.markup.OverheadCraneMovementMode;
import com.miremex.engine.markup.material_handling.IOverheadCraneDescriptor;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <h2>Overhead crane descriptor</h2>
 * <p>
 * You can use OverheadCraneDescriptor to define behavior of the overhead cranes on your facility.
 * </p>
 *
 * @param <T> agent that uses overhead cranes.
 */
public class OverheadCraneDescriptor<T extends Agent> extends Agent implements IOverheadCraneDescriptor<T> {

    /**
     * Overhead crane movement mode
     */
    public OverheadCraneMovementMode movementMode;
    /**
     * Enable bridge/trolley/hoist acceleration
     */
    public boolean accelerationEnabled;
    /**
     * Cached names of the parameters: the super class' parameter names supplemented with the parameters
     * added in this class.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNamesCache;
    @MireMexCustomSerialization
    private transient OverheadCraneMultiController_xjal controller;
    @MireMexCustomSerialization
    private transient OverheadCrane markup;
    private double statisticsStartTime;
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(
            OverheadCraneDescriptor.class);
    /**
     * Root element for scale transformations. (MireMex-defined variable)
     */
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10);
    @MireMexInternalCodegenAPI
    protected static final int VERSION_ID = 0;
    /**
     * The origin viewArea of this active object (MireMex-defined variable)
     */
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000, 600.0);
    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
    @MireMexInternalCodegenAPI
    protected static final int GROUP_INDEX_ONE = 1;
    @MireMexInternalCodegenAPI
    protected static final int GROUP_INDEX_TWO = 2;
    protected ShapeText renameNote;
    protected Level mainLevel;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;
    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _connections_commonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
            false, UtilitiesColor.black, 1.0, OverheadCraneDescriptor.LINE_STYLE_SOLID, OverheadCraneDescriptor.ARROW_NONE, 0);
    public LinkToAgentCollection<Agent, Agent> connections = new LinkToAgentStandardImpl<Agent, Agent>(this, _connections_commonAnimationSettings_xjal);

    //////////////////////////////////////////
    //     Built-in Parameters support      //
    //////////////////////////////////////////

    /**
     * Returns the default value of movementMode.
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public OverheadCraneMovementMode _movementMode_DefaultValue_xjal() {
        return OVERHEAD_CRANE_MOVEMENT_STEP_BY_STEP;
    }

    /**
     * Sets the movementMode of this OverheadCraneDescriptor element
     */
    public void set_movementMode(OverheadCraneMovementMode _movementMode_xjal) {
        if (_movementMode_xjal == this.movementMode)
            return;
        OverheadCraneMovementMode oldValue = this.movementMode;
        this.movementMode = _movementMode_xjal;
        onMovementModeChanged(oldValue);
        onChange();
    }

    /**
     * Fires change notification for movementMode event
     */
    protected void fireMovementModeChanged() {
        onMovementModeChanged(movementMode);
    }

    /**
     * Fires when movementMode is changed
     *
     * @param _movementMode_old - previous value
     * @generated
     */
    @MireMexInternalCodegenAPI
    protected void onMovementModeChanged(OverheadCraneMovementMode _movementMode_old) {}

    /**
     * Returns current speed of the bridge in m/s
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double bridgeSpeed(T agent, boolean loaded) {
        return 0.5;
    }

    /**
     * Returns current speed of the crane bridge (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#bridgeSpeed}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double bridgeSpeed(T agent, boolean loaded, SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(bridgeSpeed(agent, loaded), units);
    }

    /**
     * Returns the units of the crane bridge speed used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_bridgeSpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns the units of the crane bridge speed. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_bridgeSpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns current speed of the trolley of overhead crane
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double trolleySpeed(T agent, boolean loaded) {
        return 0.3;
    }

    /**
     * Returns current speed of the trolley of overhead crane (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#trolleySpeed}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double trolleySpeed(T agent, boolean loaded, SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(trolleySpeed(agent, loaded), units);
    }

    /**
     * Returns the units of the trolley speed used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_trolleySpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns the units of the trolley speed. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_trolleySpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns current speed of the hoist trolley of overhead crane
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double hoistSpeed(T agent, boolean loaded) {
        return 0.1;
    }

    /**
     * Returns current speed of the hoist trolley of an overhead crane (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#hoistSpeed}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double hoistSpeed(T agent, boolean loaded, SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(hoistSpeed(agent, loaded), units);
    }

    /**
     * Returns the units of the hoist speed used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_hoistSpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns the units of the hoist speed. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_hoistSpeed() {
        return SpeedUnits.MPS;
    }

    /**
     * Returns the default value of accelerationEnabled.
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public boolean _accelerationEnabled_DefaultValue_xjal() {
        return false;
    }

    /**
     * Sets the accelerationEnabled of this OverheadCraneDescriptor element
     */
    public void set_accelerationEnabled(boolean _accelerationEnabled_xjal) {
        if (_accelerationEnabled_xjal == this.accelerationEnabled)
            return;
        boolean oldValue = this.accelerationEnabled;
        this.accelerationEnabled = _accelerationEnabled_xjal;
        onAccelerationEnabledChanged(oldValue);
        onChange();
    }

    /**
     * Fires change notification for accelerationEnabled event
     */
    protected void fireAccelerationEnabledChanged() {
        onAccelerationEnabledChanged(accelerationEnabled);
    }

    /**
     * Fires when accelerationEnabled is changed
     *
     * @param _accelerationEnabled_old - previous value
     * @generated
     */
    @MireMexInternalCodegenAPI
    protected void onAccelerationEnabledChanged(boolean _accelerationEnabled_old) {}

    /**
     * Returns current acceleration of the bridge in m/s^2
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
    public double bridgeAcceleration(T agent, boolean loaded) {
        return 0.3;
    }

    /**
     * Returns current acceleration of the crane bridge (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#bridgeAcceleration}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double bridgeAcceleration(T agent, boolean loaded, AccelerationUnits units) {
        return AccelerationUnits.MPS_SQ.convertTo(bridgeAcceleration(agent, loaded), units);
    }

    /**
     * Returns the units of the crane bridge acceleration used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsForCodeOf_bridgeAcceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns the units of the crane bridge acceleration. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsOf_bridgeAcceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns current deceleration of the bridge  in m/s^2
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
    public double bridgeDeceleration(T agent, boolean loaded) {
        return 0.3;
    }

    /**
     * Returns current deceleration of a crane bridge (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#bridgeDeceleration}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double bridgeDeceleration(T agent, boolean loaded, AccelerationUnits units) {
        return AccelerationUnits.MPS_SQ.convertTo(bridgeDeceleration(agent, loaded), units);
    }

    /**
     * Returns the units of the crane bridge deceleration used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsForCodeOf_bridgeDeceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns the units of the crane bridge deceleration. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsOf_bridgeDeceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns current acceleration of the trolley of overhead crane in m/s^2
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
    public double trolleyAcceleration(T agent, boolean loaded) {
        return 0.3;
    }

    /**
     * Returns current acceleration of the trolley of overhead crane (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#trolleyAcceleration}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double trolleyAcceleration(T agent, boolean loaded, AccelerationUnits units) {
        return AccelerationUnits.MPS_SQ.convertTo(trolleyAcceleration(agent, loaded), units);
    }

    /**
     * Returns the units of the trolley acceleration used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsForCodeOf_trolleyAcceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns the units of the trolley acceleration. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsOf_trolleyAcceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns current deceleration of the trolley of overhead crane in m/s^2
     * <br>
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     * @see MireMexCustomProposalType
     * @generated
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
    public double trolleyDeceleration(T agent, boolean loaded) {
        return 0.3;
    }

    /**
     * Returns current deceleration of the trolley of overhead crane (MireMex-defined function)<br>
     * Equivalent: {@link OverheadCraneDescriptor#trolleyDeceleration}
     *
     * @param agent  agent
     * @param loaded whether the crane is loaded with an agent or not
     */
    public final double trolleyDeceleration(T agent, boolean loaded, AccelerationUnits units) {
        return AccelerationUnits.MPS_SQ.convertTo(trolleyDeceleration(agent, loaded), units);
    }

    /**
     * Returns the units of the trolley deceleration used in the code. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsForCodeOf_trolleyDeceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    /**
     * Returns the units of the trolley deceleration. (MireMex-defined function)<br>
     *
     * @generated
     */
    @MireMexInternalCodegenAPI
    public AccelerationUnits getUnitsOf_trolleyDeceleration() {
        return AccelerationUnits.MPS_SQ;
    }

    //////////// Crane callbacks ////////////

    /**
     * Called to notify about bridge failure.
     *
     * @param bridge failed bridge.
     * @generated
     */
    public void onFailed(OverheadCraneBridge bridge) {
    }

    /**
     * Called to notify about bridge repair.
     *
     * @param bridge repaired bridge.
     * @generated
     */
    public void onRepaired(OverheadCraneBridge bridge) {
    }

    /**
     * Called when a bridge starts the loading process.
     *
     * @param bridge bridge that loads an agent
     * @param agent  agent being loaded
     * @generated
     */
    public void onLoading(OverheadCraneBridge bridge, T agent) {
    }

    /**
     * Called when a bridge starts the unloading process.
     *
     * @param bridge bridge that holds an agent
     * @param agent  agent that supposed to be released
     * @generated
     */
    public void onUnloading(OverheadCraneBridge bridge, T agent) {
    }

    /**
     * Called when a bridge reaches the targetPoint.
     *
     * @param bridge bridge that reached the targetPoint
     * @generated
     */
    public void onTargetReached(OverheadCraneBridge bridge) {
    }

    /**
     * Called when a bridge finishes its movement.
     *
     * @param bridge bridge that finished its move
     * @generated
     */
    public void onBridgeMovementFinished(OverheadCraneBridge bridge) {
    }

    /**
     * Called when bridge state has changed.
     *
     * @param agent
     * @param bridge
     * @param prevState bridge state
     * @generated
     */
    public void onBridgeStateChange(T agent, OverheadCraneBridge bridge, OverheadCraneBridgeState prevState) {
    }

    /**
     * Called when a bridge seizes an agent.
     *
     * @param bridge bridge which seized certain agent.
     * @param agent  agent
     */
    public void onSeize(OverheadCraneBridge bridge, T agent) {
    }

    /**
     * Called when a bridge releases the agent.
     *
     * @param bridge bridge which released agent.
     * @param agent  agent that was carried by the bridge
     */
    public void onRelease(OverheadCraneBridge bridge, T agent) {
    }

    /**
     * Initializes the descriptor with default values
     */
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        movementMode = _movementMode_DefaultValue_xjal();
        accelerationEnabled = _accelerationEnabled_DefaultValue_xjal();
    }

    @SuppressWarnings("unchecked")
    public boolean setParameter(String _name, Object _value, boolean _useSetters) {
        switch (_name.hashCode()) {
            case -895959310:
                if (_name.equals("movementMode")) {
                    if (_useSetters) {
                        set_movementMode((OverheadCraneMovementMode) _value);
                    } else {
                        movementMode = (OverheadCraneMovementMode) _value;
                    }
                    return true;
                }
                break;
            case -513360223:
                if (_name.equals("accelerationEnabled")) {
                    if (_useSetters) {
                        set_accelerationEnabled((Boolean) _value);
                    } else {
                        accelerationEnabled = (Boolean) _value;
                    }
                    return true;
                }
                break;
        }
        return super.setParameter(_name, _value, _useSetters);
    }

    public <T> T getParameter(String _name) {
        switch (_name.hashCode()) {
            case -895959310:
                if (_name.equals("movementMode")) {
                    return (T) movementMode;
                }
                break;
            case -513360223:
                if (_name.equals("accelerationEnabled")) {
                    return (T) (Object) accelerationEnabled;
                }
                break;
        }
        return super.getParameter(_name);
    }

    /**
     * Returns array of the strings representing names of all the
     * element parameters
     *
     * @return names of agent parameters
     */
    public String[] getParameterNames() {
        if (parameterNamesCache != null) {
            return parameterNamesCache;
        } else {
            List<String> ourParameterNamesList = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            ourParameterNamesList.add("movementMode");
            ourParameterNamesList.add("accelerationEnabled");
            parameterNamesCache = ourParameterNamesList.toArray(new String[ourParameterNamesList.size()]);
            return parameterNamesCache;
        }
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Root element for scale transformations. (MireMex-defined function)
     */
    public Scale getScale() {
        return scale;
    }

    void setController(OverheadCraneMultiController_xjal controller) {
        this.controller = controller;
    }

    /**
     * Resets statistics of cranes in this descriptor.
     *
     * @see #resetStats(OverheadCraneBridge)
     */
    public void resetStats() {
        statisticsStartTime = time(SECOND);
        if (controller != null)
            controller.resetStats();
    }

    //////////// Crane API ////////////

    /**
     * Checks if a bridge is ready.
     * Returns true if there is no controller yet.
     *
     * @param bridge bridge
     * @return true if the bridge is ready
     */
    public boolean isReady(OverheadCraneBridge bridge) {
        return controller == null ? true : controller.isReady(bridge);
    }

    /**
     * Returns utilization of the cranes.
     *
     * @return utilization, 0 if there is no controller yet
     * @see #getUtilization(OverheadCraneBridge)
     */
    public double getUtilization() {
        return controller == null ? 0.0 : controller.getUtilization();
    }

    /**
     * Returns point of the crane hook.
     */
    public Point getCurrentHookPosition(OverheadCraneBridge bridge) {
        if (controller == null)
            return null;
        Point res = controller.getCurrentHookPosition(bridge);
        // rescale from the controller's scale to the markup space scale
        double k = controller.markup.getSpace().toPixels(1, METER) / controller.getScale().toPixels(1, METER);
        res.x *= k;
        res.y *= k;
        res.z *= k;
        return res;
    }

    /**
     * Sets mode of movement for cranes.
     *
     * @see #getMovementMode()
     */
    public void setMovementMode(OverheadCraneMovementMode movementMode) {
        set_movementMode(movementMode);
    }

    /**
     * Returns mode of movement for cranes.
     *
     * @see #setMovementMode(OverheadCraneMovementMode)
     */
    public OverheadCraneMovementMode getMovementMode() {
        return movementMode;
    }

    /**
     * Checks if acceleration is enabled for moving cranes.
     *
     * @see #setAccelerationEnabled(boolean)
     */
    public boolean isAccelerationEnabled() {
        return accelerationEnabled;
    }

    /**
     * Sets is acceleration is enabled for moving cranes.
     *
     * @param accelerationEnabledFlag
     * @see #isAccelerationEnabled()
     */
    public void setAccelerationEnabled(boolean accelerationEnabledFlag) {
        set_accelerationEnabled(accelerationEnabledFlag);
    }

    public void setMarkup(AbstractMarkup markup) {
        this.markup = (OverheadCrane) markup;
    }

    /**
     * Returns a markup object.
     */
    public AbstractMarkup getMarkup() {
        return markup;
    }

    void ensureControllerCreated() {
        if (controller == null) {
            if (markup == null) {
                error("Internal error: markup is not ready yet!");
            }
            AgentUtils.getStartupConf(this).getMarkupActivator().activate(markup);
        }
    }

    /**
     * Returns time when statistics collection started.
     *
     * @see #resetStats()
     */
    public double getStatisticsStartTime() {
        return statisticsStartTime;
    }

    /**
     * Returns a position of the crane hook
     *
     * @return new position
     */
    public Position getAbsoluteHookPosition(OverheadCraneBridge bridge) {
        if (controller == null)
            return null;
        return controller.getHookPosition(bridge);
    }

    /**
     * Makes a failed bridge operational again.
     */
    public void repair(OverheadCraneBridge bridge) {
        if (controller != null)
            controller.repair(bridge);
    }

    /**
     * Puts a bridge into failed state.
     *
     * @see #repair(OverheadCraneBridge)
     */
    public void fail(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        if (controller != null)
            controller.fail(bridge);
    }

    /**
     * Checks if a bridge is in a failed state.
     */
    public boolean isFailed(OverheadCraneBridge bridge) {
        return controller == null ? false : controller.isFailed(bridge);
    }

    /**
     * Resets statistics of crane bridge.
     *
     * @see #resetStats()
     */
    public void resetStats(OverheadCraneBridge bridge) {
        statisticsStartTime = time(SECOND);
        if (controller != null)
            controller.resetStats(bridge);
    }

    /**
     * Returns the utilization of the bridge.
     *
     * @return utilization of the bridge, 0 if there is no controller yet.
     * @see #getUtilization()
     */
    public double getUtilization(OverheadCraneBridge bridge) {
        return controller == null ? 0.0 : controller.getUtilization(bridge);
    }

    /**
     * Checks if the bridge holds any agent.
     *
     * @param bridge bridge
     * @return true if the bridge is loaded.
     */
    public boolean isLoaded(OverheadCraneBridge bridge) {
        return controller == null ? false : controller.isLoaded(bridge);
    }

    /**
     * Moves the bridge to given position.
     *
     * @param bridge        bridge to move
     * @param currentPos    position
     * @param trolleyOffset offset of trolley component
     * @param forced        flag passed to the controller
     */
    public void moveBridge(OverheadCraneBridge bridge, Point currentPos, double trolleyOffset, boolean forced) {
        ensureControllerCreated();
        if (controller != null) {

            controller.moveBridge(bridge, currentPos, trolleyOffset, forced);
        }
    }

    /**
     * Validates the initial position for a bridge
     * if the controller exists, otherwise does nothing.
     * <p>
     * Used for checking correctness of parking positions.
     *
     * @param bridge        bridge
     * @param trolleyOffset offset of trolley component
     */
    public void validateInitialPosition(OverheadCraneBridge bridge, double trolleyOffset) {
        if (controller == null)
            return;
        if (!MarkupUtils.isWithinBridgeSpan(markup, bridge.getIndex(), trolleyOffset))
            error(MaterialHandlingMessages.ErrorMessage.OVERHEAD_BRIDGE_INVALID_PARKING_POSITION.getFormattedText(bridge.getFullName()));
    }

    /**
     * Returns the current state of crane bridge
     *
     * @return state of bridge
     */
    public OverheadCraneBridgeState getState(OverheadCraneBridge bridge) {
        if (controller != null)
            return controller.getBridgeState(bridge);
        return OverheadCraneBridgeState.IDLE;
    }

    /**
     * Returns the agent that was seized by the crane bridge. Can be null.
     *
     * @param bridge bridge
     * @return agent seized by crane
     */
    public Agent getAgent(OverheadCraneBridge bridge) {
        if (controller != null)
            return controller.getSeizer(bridge);
        return null;
    }

    /**
     * Returns targetPoint of the bridge.
     *
     * @param bridge bridge
     * @return point which the bridge is heading to.
     */
    public Point getTargetPoint(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        return controller.getBridgeTargetPoint(bridge);
    }

    /**
     * Returns the priority of the bridge.
     *
     * @param bridge bridge this method is called from
     * @return priority
     * @generated
     */
    public double getPriority(OverheadCraneBridge bridge) {
        return controller != null ? controller.getBridgePriority(bridge) : 0.0;
    }

    /**
     * Returns direction of the bridge.
     *
     * @param bridge bridge this method is called from
     * @return direction
     * @generated
     * @see BridgeDirection
     */
    public BridgeDirection getDirection(OverheadCraneBridge bridge) {
        return controller != null ? controller.getBridgeDirection(bridge) : BridgeDirection.NONE;
    }

    /**
     * Returns distance from the bridge to provided point.
     *
     * @param bridge bridge
     * @param point  point to go to
     * @param units  measurement units
     * @return distance to the point
     */
    public double getBridgeDistanceTo(OverheadCraneBridge bridge, Point point, LengthUnits units) {
        ensureControllerCreated();
        return controller.getBridgeDistanceTo(bridge, point, units);
    }

    /**
     * Returns a queue of the crane.
     *
     * @return
     */
    public List<Agent> getQueue(Crane crane) {
        if (controller != null)
            return controller.getQueue(crane);
        return Collections.emptyList();
    }

    /**
     * Returns current position of the bridge component used to move crane
     * along the bridge span.
     *
     * @param bridge bridge
     * @param units  length units
     * @return position of this bridge component
     */
    public double getCurrentBridgeOffset(OverheadCraneBridge bridge, LengthUnits units) {
        if (controller != null) {
            double offsetMeters = controller.getBridgeOffsetMeters(bridge);
            return METER.convertTo(offsetMeters, units);
        } else
            return bridge.getInitialBridgeOffset(units);
    }

    /**
     * Returns current position of the bridge component used to move
     * trolley along the bridge
     *
     * @param bridge bridge
     * @param units  length units
     * @return position of this bridge component
     */
    public double getCurrentTrolleyOffset(OverheadCraneBridge bridge, LengthUnits units) {
        if (controller != null) {
            double offsetMeters = controller.getTrolleyOffsetMeters(bridge);
            return METER.convertTo(offsetMeters, units);
        } else
            return bridge.getInitialTrolleyOffset(units);
    }

    /**
     * Returns current position of the bridge component used to move
     * hook along z-axis
     *
     * @param bridge bridge
     * @param units  length units
     * @return position of this bridge component
     */
    public double getCurrentHookOffset(OverheadCraneBridge bridge, LengthUnits units) {
        if (controller != null) {
            double offsetMeters = controller.getHookOffsetMeters(bridge);
            return METER.convertTo(offsetMeters, units);
        } else
            return bridge.getInitialHookOffset(units);
    }

    /**
     * Attaches agent animation to the bridge.
     *
     * @param bridge bridge
     * @param agent  agent
     */
    public void attachAgentAnimation(OverheadCraneBridge bridge, T agent) {
        ensureControllerCreated();
        controller.attachAgent(bridge, agent, true);
    }

    /**
     * Detaches agent animation from the bridge.
     *
     * @param bridge bridge
     */
    public void detachAgentAnimation(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        controller.detachAgent(bridge, true);
    }

    /**
     * Returns a position of the bridge hook.
     *
     * @param bridge bridge
     * @return position
     */
    public Position getHookPosition(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        return controller.getHookPosition(bridge);
    }

    /**
     * Returns a position of the bridge.
     *
     * @param bridge bridge
     * @return position
     */
    public Position getBridgePosition(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        return controller.getBridgePosition(bridge);
    }

    /**
     * Returns a position of the trolley.
     *
     * @param bridge bridge
     * @return position
     */
    public Position getTrolleyPosition(OverheadCraneBridge bridge) {
        ensureControllerCreated();
        return controller.getTrolleyPosition(bridge);
    }

    /**
     * Checks that the bridge can reach the specified target point.
     *
     * @param bridge crane bridge
     * @param target target point
     * @return true if the target point is accessible for the bridge.
     */
    public boolean canArriveAt(OverheadCraneBridge bridge, Point target) {
        ensureControllerCreated();
        return controller.isAccessible(bridge, target);
    }

    /**
     * Returns list of agents known to the controller.
     *
     * @return agents, empty list if there is no controller yet
     */
    public List<Agent> getAgents() {
        return controller == null ? Collections.emptyList() : controller.getMovingAgents();
    }

    /**
     * Returns agents queued in crane.
     *
     * @see #getAgents()
     */
    public List<Agent> getAgentsInQueue() {
        return controller == null ? Collections.emptyList() : controller.getQueue((Crane) markup);
    }

    /**
     * Returns bridges on the route of the given bridge to the point.
     *
     * @param bridge bridge
     * @param to     target point
     * @return list of bridges on the route to "to" point.
     * @see #getBridgeDistanceTo(OverheadCraneBridge, Point, LengthUnits)
     */
    public List<OverheadCraneBridge> getBridgesOnRouteTo(OverheadCraneBridge bridge, Point to) {
        ensureControllerCreated();
        return controller.getBridgesOnRouteTo(bridge, to);
    }

    /**
     * Makes the bridge execute the given program.
     *
     * @param program crane program
     * @see #getBridgeProgram(OverheadCraneBridge)
     */
    public void moveBridgeByProgram(OverheadCraneBridge bridge, CraneProgram program) {
        ensureControllerCreated();
        if (controller != null)
            controller.moveBridgeByProgram(bridge, program);
    }

    /**
     * Returns current program of the bridge.
     * Returns empty program if there is no controller yet.
     *
     * @param bridge bridge
     * @return bridge program
     * @see #moveBridgeByProgram(OverheadCraneBridge, CraneProgram)
     */
    public CraneProgram getBridgeProgram(OverheadCraneBridge bridge) {
        return controller == null ? new CraneProgram() : controller.getBridgeProgram(bridge);
    }

    /**
     * Returns total travelling time of the bridge.
     *
     * @param bridge bridge
     * @param units
     * @return time spent travelling by the bridge.
     */
    public double totalTravellingTime(OverheadCraneBridge bridge, TimeUnits units) {
        return controller == null ? 0.0 : controller.totalTimeTravelling(bridge, units);
    }

    public double totalTimeInConflicts(OverheadCraneBridge bridge, TimeUnits units) {
        return controller == null ? 0.0 : controller.totalTimeSlaved(bridge, units);
    }

    /**
     * Returns total time passed by the crane bridge in given state.
     *
     * @param bridge bridge
     * @param state  bridge state
     * @param units
     * @return total time spent in given state by the bridge.
     */
    public double timeInState(OverheadCraneBridge bridge, OverheadCraneBridgeState state, TimeUnits units) {
        if (controller != null)
            return controller.totalTimeInState(bridge, state, units);
        else if (state == OverheadCraneBridgeState.IDLE) {
            double idleDuration = time(SECOND) - statisticsStartTime;
            return SECOND.convertTo(idleDuration, units);
        } else
            return 0.0;
    }

    /**
     * Returns average cycle time of the bridge.
     *
     * @param bridge bridge
     * @param units
     * @return average cycle time of the bridge.
     */
    public double averageCycleTime(OverheadCraneBridge bridge, TimeUnits units) {
        if (controller == null)
            return 0.0;
        return controller.averageTimeCycle(bridge, units);
    }

    /**
     * Returns total distance travelled by the bridge.
     *
     * @param bridge bridge
     * @param units
     * @return distance travelled by the bridge.
     */
    public double totalTravelledDistance(OverheadCraneBridge bridge, LengthUnits units) {
        return controller == null ? 0.0 : controller.totalDistanceTravelled(bridge, units);
    }

    public double totalTransportationDistance(OverheadCraneBridge bridge, LengthUnits units) {
        return controller == null ? 0.0 : controller.totalDistanceTransportation(bridge, units);
    }

    /**
     * Returns total distance travelled by the bridge in slaved states.
     *
     * @param bridge bridge
     * @param units
     * @return distance travelled in slaved states by bridge.
     */
    public double totalDistanceInConflict(OverheadCraneBridge bridge, LengthUnits units) {
        return controller == null ? 0.0 : controller.totalDistanceSlave(bridge, units);
    }

    /**
     * Returns how many agents were handled by this bridge.
     *
     * @param bridge bridge
     * @return number of agents this bridge handled.
     */
    public int numberOfAgentsHandled(OverheadCraneBridge bridge) {
        return controller != null ? controller.getNumberOfAgentsHandled(bridge) : 0;
    }

    /**
     * Returns how many conflicts this bridge got into.
     *
     * @param bridge bridge
     * @return number of conflicts bridge got into
     */
    public int numberOfConflicts(OverheadCraneBridge bridge) {
        return controller != null ? controller.getNumberOfConflicts(bridge) : 0;
    }

    /**
     * Returns the number of view areas of this agent.
     *
     * @param _list a list to be filled with view areas of this agent. May be null.
     * @return number of viewareas of this ActiveObject
     */
    @MireMexInternalCodegenAPI
    public int getViewAreas(Map<String, ViewArea> _list) {
        if (_list != null) {
            _list.put("_origin_VA", _origin_VA);
        }
        int _count = 1;
        _count += super.getViewAreas(_list);
        return _count;
    }

    /**
     * Returns whether the top level group of the agent is defined and is set visible.
     *
     * @return whether presentation is defined and visible
     * @generated
     */
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    /**
     * Returns whether the presentation of the embedded agent is visible or not for other agents.
     *
     * @param agent the embedded agent to check
     * @return true if the presentation of the agent is really visible
     * for all other agents, false otherwise
     * @generated
     */
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    private void addNoteToLevel() {
        mainLevel.addAll(new LevelElement[]{renameNote});
    }

    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createRenameNote() {
        renameNote = new ShapeText(SHAPE_DRAW_2D, false, 70.0, 90.0, 0.0, 0.0, UtilitiesColor.black,
                "if you are going to rename this\nmethods, then fix strings in \nOverheadCraneParameterHelper", labelFont,
                ALIGNMENT_LEFT);
        renameNote.setVisible(false);
    }

    @MireMexInternalCodegenAPI
    private void initOptionalShapes() {
    }

    @MireMexInternalCodegenAPI
    private void finishInitialization() {
    }

    private void createLevels() {
        mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level[]{mainLevel};
        createRenameNote();
    }

    /**
     * Returns pure presentation group, which may be added to top level groups of other agents.
     *
     * @return pure presentation group
     * @generated
     */
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    /**
     * Returns the shape, which describes agent's facet, animation and other
     * agent's properties.
     *
     * @return the element model representation
     * @generated
     */
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    public OverheadCraneDescriptor(Engine _engine_xjal, Agent _root_xjal, AgentList<? extends OverheadCraneDescriptor> _collection_xjal) {
        super(_engine_xjal, _root_xjal, (AgentList) _collection_xjal);
        initStructure();
    }

    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwner();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initStructure();
    }

    @MireMexInternalCodegenAPI
    private void initStructure() {
        createLevels();
        initOwner();
    }

    @MireMexInternalCodegenAPI
    private void initOwner() {
    }

    /**
     * Default constructor.
     */
    public OverheadCraneDescriptor() {
    }

    public OverheadCraneDescriptor(OverheadCraneMovementMode movementMode,
                                   boolean accelerationEnabled) {
        markParametersAreSet();
        this.movementMode = movementMode;
        this.accelerationEnabled = accelerationEnabled;
    }

    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        resetStatisticsStartTime();
        initOptionalShapes();
        addNoteToLevel();
        mainLevel.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0,
                new Object[]{mainLevel});
        modelElementsGroup = new ShapeModelElementsGroup(this,
                (ModelElementDescriptor[]) getElementProperty(
                        "com.miremex.libraries.material_handling.OverheadCraneDescriptor.icon",
                        "modelElementDescriptors"), new Object[]{});
        modelElementsGroup.setIconOffsets(0.0, 0.0);
        setupInitialConditions_xjal(OverheadCraneDescriptor.class);
        finishInitialization();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        resetStatisticsStartTime();
    }

    @MireMexInternalCodegenAPI
    private void resetStatisticsStartTime() {
        statisticsStartTime = time(SECOND);
    }

    /**
     * Returns agent's private structure for internal usage in .jal code.
     *
     * @generated
     */
    public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
        return connections;
    }

    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean isModel, LinkToAgentAnimator animator) {
        super.drawLinksToAgents(isModel, animator);
        if (isModel) {
            animator.drawLink((Agent) this, this.connections, true, true);
        }
    }

    public AgentList<? extends OverheadCraneDescriptor> getPopulation() {
        return (AgentList<? extends OverheadCraneDescriptor>) super.getPopulation();
    }

    public List<? extends OverheadCraneDescriptor> agentsInRange(double distance) {
        return (List<? extends OverheadCraneDescriptor>) super.agentsInRange(distance);
    }

    /**
     * Returns true, if a field with name contained in the {@code LoggingType}
     * parameter passed to the method is to be stored in database,
     * otherwise returns false.
     *
     * @param forType a type passed to the method
     * @return whether this kind of field should be logged
     */
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(final LoggingType forType) {
        return false;
    }

}
