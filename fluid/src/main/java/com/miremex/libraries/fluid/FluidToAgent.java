/*
 * Turns a continuous fluid inflow into discrete agents. Fluid entering the in port accumulates in
 * a LinearIntegrator. Each time a unit is complete, one agent is injected into an embedded Source
 * with MANUAL arrivals, whose output is mapped to the out port. In agent-per-amount mode a unit is
 * fluidInAgent() cubic meters, and the ready timeout is scheduled for when the stored amount
 * reaches that capacity. In agent-per-batch mode a change of incoming batch closes the unit
 * instead. pushBatch queues each unit's amount and batch, newAgent reads the oldest queued entry
 * when the source builds an agent, onExit removes it, and a storage tank and the flowchart icon
 * read the same amount, batch and color.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.StorageTankDataSource;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Source;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A block that collects incoming fluid and creates agents from it via an embedded source.<br>
 * <br>
 * The block can operate in two modes:
 * <ul>
 * <li>In the "Agent per amount" mode an agent is created each time the amount returned by
 * {@link #fluidInAgent()} has been collected.</li>
 * <li>In the "Agent per batch" mode an agent is created each time the batch of the incoming fluid changes.</li>
 * </ul>
 */
public class FluidToAgent<T extends Agent> extends com.miremex.libraries.fluid.FluidBlock implements StorageTankDataSource {

    /**
     * Whether an agent is created per fixed amount of fluid (otherwise one agent is created per batch).
     * @see FluidToAgent#set_agentPerAmount(boolean)
     */
    public boolean agentPerAmount;

    /**
     * The way FluidToAgent initializes its agents locations
     * @see FluidToAgent#set_locationType(com.miremex.libraries.processmodeling.InitialLocationType)
     */
    public com.miremex.libraries.processmodeling.InitialLocationType locationType;

    /**
     * Passed to the embedded source as its locationXYZInNetwork parameter.
     * @see FluidToAgent#set_locationXYZInNetwork(boolean)
     */
    public boolean locationXYZInNetwork;

    /**
     * Storage tank that uses this block as its data source.
     *
     * @see FluidToAgent#set_storageTank(com.miremex.engine.markup.StorageTank)
     */
    public com.miremex.engine.markup.StorageTank storageTank;

    /**
     * Whether the flowchart icon shows the color of the current batch.
     *
     * @see FluidToAgent#set_showBatchesInFlowchart(boolean)
     */
    public boolean showBatchesInFlowchart;

    /**
     * Passed to the embedded source as its addToCustomPopulation parameter.
     *
     * @see FluidToAgent#set_addToCustomPopulation(boolean)
     */
    public boolean addToCustomPopulation;

    /**
     * Static, so it is shared by every FluidToAgent instance; it stays null until the first
     * getParameterNames call fills it.
     */
    @MireMexInternalCodegenAPI private static String[] parameterNamesCache = null;

    /**
     * Aliases of the InitialLocationType values, usable here and in subclasses without the enum
     * prefix; locationType holds one of them and is forwarded unchanged to the embedded source.
     */
    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_XYZ = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_XYZ;

    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_NOT_SPECIFIED = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_NOT_SPECIFIED;

    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_NODE = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_NODE;

    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_ATTRACTOR = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_ATTRACTOR;

    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_LATLON = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_LATLON;

    public static final com.miremex.libraries.processmodeling.InitialLocationType LOCATION_GEO_PLACE = com.miremex.libraries.processmodeling.InitialLocationType.LOCATION_GEO_PLACE;

    /**
     * Default read by setParametersToDefaultValues, so a block with default parameters starts in
     * agent-per-amount mode.
     */
    @MireMexInternalCodegenAPI
    public boolean _agentPerAmount_DefaultValue_xjal() { return true; }

    /**
     * Returns at once when the value is unchanged, so onAgentPerAmountChanged and onChange run
     * only on a real change; the hook receives the previous value while the field already holds
     * the new one. The mode is read again at every ready event, flush and batch change.
     */
    public void set_agentPerAmount(boolean _agentPerAmount) { if (_agentPerAmount == agentPerAmount) return; boolean __oldValue = agentPerAmount; agentPerAmount = _agentPerAmount;onAgentPerAmountChanged(__oldValue);onChange();}

    /**
     * Amount of fluid collected into one agent in the "Agent per amount" mode, in cubic meters.
     *
     * @return value of fluidInAgent based on current engine state
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.CUBIC_METER)
public double fluidInAgent() {
        // Read by updateAgentCapacity at startup and again after every pushed unit in
        // agent-per-amount mode, so an override may return a different size for each agent; it
        // must pass the positive and not-tiny checks there. With 100 and a steady 2 m3/s inflow,
        // an agent is produced every 50 seconds.
        return 100.0;
    }

    public final double fluidInAgent(AmountUnits units) { return CUBIC_METER.convertTo(fluidInAgent(), units); }

    /**
     * Both unit getters report cubic meters, the unit fluidInAgent() is written in;
     * getAmountUnits2 and resolveAmountType take their unit from here, so the displayed amounts
     * and the accepted amount type follow it.
     */
    @MireMexInternalCodegenAPI
    public AmountUnits getUnitsForCodeOf_fluidInAgent() { return CUBIC_METER; }

    @MireMexInternalCodegenAPI
    public AmountUnits getUnitsOf_fluidInAgent() { return CUBIC_METER; }

    /**
     * This function is called each time an agent is created by the source. Override this to create a custom agent.
     *
     * @param batch the batch of fluid that will be moved to the agent
     * @param amount the amount of fluid transferred to the agent
     * @return the new agent
     */
    public Agent newAgent(Object batch, double amount) { return new Agent(); }

    /**
     * Default read by setParametersToDefaultValues; with LOCATION_NOT_SPECIFIED none of the
     * location callbacks below are selected by the block itself.
     */
    @MireMexInternalCodegenAPI
    public com.miremex.libraries.processmodeling.InitialLocationType _locationType_DefaultValue_xjal() { return LOCATION_NOT_SPECIFIED; }

    /**
     * Same pattern as the other setters: no-op on an equal value, otherwise the hook pushes the
     * new type into the embedded source and onChange follows.
     */
    public void set_locationType(com.miremex.libraries.processmodeling.InitialLocationType _locationType) { if (_locationType == locationType) return; com.miremex.libraries.processmodeling.InitialLocationType __oldValue = locationType; locationType = _locationType;onLocationTypeChanged(__oldValue);onChange();}

    /**
     * Override this to provide custom x-coordinate of the agent to enter the system, in model units.
     *
     * @param agent reference to the agent whose coordinate is being computed
     * @return the value of locationX
     */
    public double locationX(T agent) {
        // Default for all three coordinate callbacks; the embedded source's locationX override
        // reaches this method through getSourceLocationX, passing the agent it is placing.
        return 0;
    }

    /**
     * Override this to provide custom y-coordinate of the agent to enter the system, in model units.
     *
     * @param agent reference to the agent whose coordinate is being computed
     * @return the value of locationY
     */
    public double locationY(T agent) {
        return 0;
    }

    /**
     * Override this to provide custom z-coordinate of the agent entering the system, in model units.
     *
     * @param agent reference to the agent whose coordinate is being computed
     * @return the value of locationZ
     */
    public double locationZ(T agent) {
        return 0;
    }

    /**
     * Override this to provide custom latitude of the agent to enter the system, in degrees.
     *
     * @param agent reference to the agent whose coordinate is being computed
     * @return the value of locationLatitude
     */
    public double locationLatitude(T agent) {
        // Latitude and longitude defaults are 0; like the coordinates, they are handed to the
        // source unchanged through getSourceLatitude and getSourceLongitude.
        return 0;
    }

    /**
     * Override this to provide custom longitude of the agent to enter the system, in degrees.
     *
     * @param agent reference to the agent whose coordinate is being computed
     * @return the value of locationLongitude
     */
    public double locationLongitude(T agent) {
        return 0;
    }

    /**
     * Override this to provide the name of the geographic place where to put the agent entering the system.
     *
     * @param agent reference to the agent
     * @return the name of the place
     */
    public String locationGeoPlaceName(T agent) {
        // The null default is returned as is to the embedded source through getSourceGeoPlaceName.
        return null;
    }

    @MireMexInternalCodegenAPI
    public boolean _locationXYZInNetwork_DefaultValue_xjal() { return false; }

    /**
     * Changes are forwarded to the source by onLocationXYZInNetworkChanged; equal values return
     * early without calling onChange.
     */
    public void set_locationXYZInNetwork(boolean _locationXYZInNetwork) { if (_locationXYZInNetwork == locationXYZInNetwork) return; boolean __oldValue = locationXYZInNetwork; locationXYZInNetwork = _locationXYZInNetwork;onLocationXYZInNetworkChanged(__oldValue);onChange();}

    /**
     * Override this to provide custom network to which the agent entering the system must get attached.
     *
     * @param agent reference to the agent
     * @return the network to which the agent will be moved upon entering the system
     */
    public INetwork locationNetwork(T agent) {
        // Network, node and attractor defaults are null and reach the source through
        // getSourceNetwork, getSourceNode and getSourceAttractor unchanged.
        return null;
    }

    /**
     * Override this to provide custom node at which the agent enters the system.
     *
     * @param agent reference to the agent
     * @return the node at which the agent will be placed upon entering the system
     */
    public INode locationNode(T agent) {
        return null;
    }

    /**
     * Override this to provide custom attractor at which the agent enters the system.
     *
     * @param agent reference to the agent
     * @return the attractor at which the agent will be placed upon entering the system
     */
    public Attractor locationAttractor(T agent) {
        return null;
    }

    /**
     * Override this to provide a custom speed of the agent, in meters per second.
     *
     * @param agent reference to the agent
     * @return initial speed of the agent
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
public double speed(T agent) {
        // The per-agent speed the source receives through getSourceSpeed; configureSourceSpeed
        // also sets the source's own speed to the same 10 m/s at creation, so the two match unless
        // this method is overridden.
        return 10.0;
    }

    /**
     * Converts the meters-per-second value of speed(agent) into the requested units.
     */
    public final double speed(T agent, SpeedUnits units) { return MPS.convertTo(speed(agent), units); }

    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_speed() { return MPS; }

    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_speed() { return MPS; }

    @MireMexInternalCodegenAPI
    public com.miremex.engine.markup.StorageTank _storageTank_DefaultValue_xjal() { return null; }

    /**
     * The hook registers this block as the data source of the newly set tank; setting null
     * registers nothing.
     */
    public void set_storageTank(com.miremex.engine.markup.StorageTank _storageTank) { if (_storageTank == storageTank) return; com.miremex.engine.markup.StorageTank __oldValue = storageTank; storageTank = _storageTank;onStorageTankChanged(__oldValue);onChange();}

    @MireMexInternalCodegenAPI
    public boolean _showBatchesInFlowchart_DefaultValue_xjal() { return true; }

    /**
     * Only updateBatchBar reads this flag, so a change shows on the next redraw of the icon; the
     * hook itself does nothing.
     */
    public void set_showBatchesInFlowchart(boolean _showBatchesInFlowchart) { if (_showBatchesInFlowchart == showBatchesInFlowchart) return; boolean __oldValue = showBatchesInFlowchart; showBatchesInFlowchart = _showBatchesInFlowchart;onShowBatchesInFlowchartChanged(__oldValue);onChange();}

    @MireMexInternalCodegenAPI
    public boolean _addToCustomPopulation_DefaultValue_xjal() { return false; }

    /**
     * The hook copies the current value into the embedded source's addToCustomPopulation.
     */
    public void set_addToCustomPopulation(boolean _addToCustomPopulation) { if (_addToCustomPopulation == addToCustomPopulation) return; boolean __oldValue = addToCustomPopulation; addToCustomPopulation = _addToCustomPopulation;onAddToCustomPopulationChanged(__oldValue);onChange();}

    /**
     * Returns the agent population used if the parameter #addToCustomPopulation is set to
     * <i>true</i>.<p> By default returns <code>null</code>.</p>
     *
     * @param agent reference to the agent
     * @return value of population based on current engine state
     */
    public AgentList population(T agent) {
        // Called by the source through getSourcePopulation for each agent; the null default is
        // returned unchanged.
        return null;
    }

    /**
     * Override this to provide a custom behavior when an agent exits the block
     *
     * @param agent reference to the agent exiting the block
     * @param amount the amount of fluid in the agent exiting the block
     * @param batch the batch of the fluid in the agent exiting the block
     */
    public void onExit(T agent, double amount, Object batch) {
    }

    /**
     * Will be called each time the incoming fluid rate changes.<br>
     * Override this function to act when the rate of the fluid changes, e.g. to update some variables, send messages or
     * apply restrictions to other blocks.
     *
     * @param rate new rate that came to this block
     */
    public void onRateChange(double rate) {
    }
    /**
     * Set by createRates from addNotConnectedConstraint(in), cleared by preInitialize, and printed
     * by constraintsToString only while non-null.
     */
    private com.miremex.libraries.fluid.RateConstraint constraint;

    @Override
    public void setParametersToDefaultValues() {
        // The fields are assigned directly, so no change hooks run and the embedded source is not
        // touched here; configureSource later copies locationType, locationXYZInNetwork and
        // addToCustomPopulation into it during doCreate.
        super.setParametersToDefaultValues();
        agentPerAmount = _agentPerAmount_DefaultValue_xjal();
        locationType = _locationType_DefaultValue_xjal();
        locationXYZInNetwork = _locationXYZInNetwork_DefaultValue_xjal();
        storageTank = _storageTank_DefaultValue_xjal();
        showBatchesInFlowchart = _showBatchesInFlowchart_DefaultValue_xjal();
        addToCustomPopulation = _addToCustomPopulation_DefaultValue_xjal();
    }

    @Override

    public boolean setParameter(String parameterName, Object value, boolean onStartup) {
        // With onStartup true the setter runs, firing the change hook and onChange only when the
        // value differs; otherwise the field is written silently and the source is not updated.
        // Boolean cases unbox the Object, so a null or non-Boolean value throws; unknown names go
        // to the superclass and its result is returned.
        switch (parameterName) {
                case "agentPerAmount" :

                    if  (onStartup) set_agentPerAmount((boolean) value);
                    else agentPerAmount = (boolean) value;

                    return true;
                case "locationType" :

                    if  (onStartup) set_locationType((com.miremex.libraries.processmodeling.InitialLocationType) value);
                    else locationType = (com.miremex.libraries.processmodeling.InitialLocationType) value;

                    return true;
                case "locationXYZInNetwork" :

                    if  (onStartup) set_locationXYZInNetwork((boolean) value);
                    else locationXYZInNetwork = (boolean) value;

                    return true;
                case "storageTank" :

                    if  (onStartup) set_storageTank((com.miremex.engine.markup.StorageTank) value);
                    else storageTank = (com.miremex.engine.markup.StorageTank) value;

                    return true;
                case "showBatchesInFlowchart" :

                    if  (onStartup) set_showBatchesInFlowchart((boolean) value);
                    else showBatchesInFlowchart = (boolean) value;

                    return true;
                case "addToCustomPopulation" :

                    if  (onStartup) set_addToCustomPopulation((boolean) value);
                    else addToCustomPopulation = (boolean) value;

                    return true;
                default: return super.setParameter(parameterName, value, onStartup);
        }
    }


    @Override
    @SuppressWarnings("unchecked")

    public <T> T getParameter(String parameterName) {
        // The method's own type parameter T shadows the class's agent type T; boolean fields are
        // boxed before the unchecked cast, and unknown names are answered by the superclass.
        switch (parameterName) {
                case "agentPerAmount" :
                    return (T) (Boolean) agentPerAmount;
                case "locationType" :
                    return (T) locationType;
                case "locationXYZInNetwork" :
                    return (T) (Boolean) locationXYZInNetwork;
                case "storageTank" :
                    return (T) storageTank;
                case "showBatchesInFlowchart" :
                    return (T) (Boolean) showBatchesInFlowchart;
                case "addToCustomPopulation" :
                    return (T) (Boolean) addToCustomPopulation;
                default: return (T) super.getParameter(parameterName);
        }
    }

    @Override
    public String[] getParameterNames() {
        // The first call copies the superclass names and appends this block's six, so with two
        // inherited names the array has eight entries, inherited ones first. Later calls return
        // the same cached array to every caller.
        String[] array = parameterNamesCache;
        if (array == null) {
            List<String> list = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
            list.add("agentPerAmount");
            list.add("locationType");
            list.add("locationXYZInNetwork");
            list.add("storageTank");
            list.add("showBatchesInFlowchart");
            list.add("addToCustomPopulation");
            array = list.toArray(new String[list.size()]);
            parameterNamesCache = array;
        }
        return array;
    }

    /**
     * Empty; the mode is read directly by the ready action, flush, setBatchInfo, updateReadyEvent
     * and the presentation, so no extra work is done on a change.
     */
    @MireMexInternalCodegenAPI
    protected void onAgentPerAmountChanged(boolean agentPerAmount) {
    }

    @MireMexInternalCodegenAPI
    protected void onLocationTypeChanged(com.miremex.libraries.processmodeling.InitialLocationType locationType) {
        // The parameter carries the old value; the source receives the current field, so its
        // location type follows every change made through set_locationType. setupLevels calls this
        // hook once to push the initial value.
        source.set_locationType(this.locationType);
    }

    @MireMexInternalCodegenAPI
    protected void onLocationXYZInNetworkChanged(boolean locationXYZInNetwork) {
        // Same pattern: the old value is ignored and the source gets the current field;
        // setupPresentation calls it with the initial value.
        source.set_locationXYZInNetwork(this.locationXYZInNetwork);
    }

    @MireMexInternalCodegenAPI
    protected void onStorageTankChanged(com.miremex.engine.markup.StorageTank storageTank) {

        // Registers this block with the tank now held; a null tank is skipped. The argument is the
        // previous tank and is not used.
        if (this.storageTank != null) this.storageTank.setDataSource(this);
    }

    @MireMexInternalCodegenAPI
    protected void onShowBatchesInFlowchartChanged(boolean showBatchesInFlowchart) {
    }

    @MireMexInternalCodegenAPI
    protected void onAddToCustomPopulationChanged(boolean addToPopulation) {
        // The addToPopulation argument is the old value and is ignored; the current field is
        // copied to the source, and initStructure calls this once with the initial value.
        source.set_addToCustomPopulation(addToCustomPopulation);
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(FluidToAgent.class);

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Leaves the parameter fields at their Java defaults, false and null, until
     * setParametersToDefaultValues or setParameter fills them.
     */
    public FluidToAgent() {
    }

    public FluidToAgent(boolean agentPerAmount, com.miremex.libraries.processmodeling.InitialLocationType locationType, boolean locationXYZInNetwork, com.miremex.engine.markup.StorageTank storageTank, boolean showBatchesInFlowchart, boolean addToCustomPopulation) {
// markParametersAreSet runs before the six assignments; the fields are written directly, so no
// change hooks fire and the source sees the values only when configureSource runs in doCreate.
this.markParametersAreSet();
        this.agentPerAmount = agentPerAmount;
        this.locationType = locationType;
        this.locationXYZInNetwork = locationXYZInNetwork;
        this.storageTank = storageTank;
        this.showBatchesInFlowchart = showBatchesInFlowchart;
        this.addToCustomPopulation = addToCustomPopulation;
     }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(EventTimeout event) {
        if (event == ready) return "ready";
        if (event == eventOnRateChange) return "eventOnRateChange";
        return super.getNameOf(event);
    }

    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout event) {
        // Both events are in user mode, so they fire only after an explicit restart.
        if (event == ready) return EVENT_TIMEOUT_MODE_USER;
        if (event == eventOnRateChange) return EVENT_TIMEOUT_MODE_USER;
        return super.getModeOf(event);
    }

    /**
     * Fires when the current unit is complete. Every restart of it in this class passes its own
     * delay, from updateReadyEvent only, and setBatchInfo and flush cancel it before pushing a
     * unit early.
     */
    public com.miremex.engine.EventTimeout ready = new EventTimeout(this);
    /**
     * Restarted by afterSolve whenever the solved inflow rate changes; with its zero timeout,
     * onRateChange runs as its own event at the same model time.
     */
    public com.miremex.engine.EventTimeout eventOnRateChange = new EventTimeout(this);

    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout event) {
        // Not read for ready: it is user-controlled, so doStart schedules nothing and it fires
        // only when restarted.
        if (event == ready) return toModelTime(0, MINUTE);
        // Like ready, it is in user mode, so it fires only after afterSolve restarts it.
        if (event == eventOnRateChange) return toModelTime(0, SECOND);
        return super.getFirstOccurrenceTime(event);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout event) {
        // One-minute default for ready; the restarts in updateReadyEvent all pass their own delay
        // instead.
        if (event == ready) return toModelTime(1, MINUTE);
        if (event == eventOnRateChange) return toModelTime(0, SECOND);
        return super.evaluateTimeoutOf(event);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(EventTimeout event) {
        if (event == ready) {
            EventTimeout owner = event;

            // Queues the completed unit before updateAgentCapacity runs, so the agent carries the
            // size it was collected under even if fluidInAgent() returns a new size for the next
            // one.
            pushBatch();


            if (agentPerAmount) {

                // pushBatch raised the storage limit to infinity; this reads the next unit size
                // and caps the storage at it again.
                updateAgentCapacity();


                // The store is now empty, so the next ready is scheduled capacity / rate seconds
                // ahead, e.g. 100 m3 at 4 m3/s gives 25 s; with no inflow nothing is scheduled
                // until afterSolve sees a positive rate.
                updateReadyEvent();
            }

            return;
        }
        if (event == eventOnRateChange) {
            EventTimeout owner = event;

            // Reads the rate at firing time, which afterSolve has already stored through
            // in.updateRate().
            onRateChange(in.rate());

            return;
        }
        super.executeActionOf(event);
    }

    @MireMexInternalCodegenAPI protected static final int DEFAULT_INDEX = 0;
    @Override
    public String getNameOf(Agent obj) {
        // Names the embedded source agent "source"; any other agent is named by the superclass.
        if (obj == source) return "source";
        return super.getNameOf(obj);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public String getNameOf(AgentList<?> agentList) {
        return super.getNameOf(agentList);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
        return super.getAnimationSettingsOf(agentList);
    }
    /**
     * Created by initOwnerState in initializeStructure, configured and created as embedded in
     * doCreate, and fed one agent per unit by pushBatch through inject(1).
     */
    public Source<T> source;

    protected Source<T> initOwnerState() {
        // The anonymous subclass routes each per-agent callback of the source to this block's
        // overridable methods through the private getSource helpers. Overriding locationX, speed,
        // population, newAgent or onExit on the block therefore changes what the source does.
        return new Source<T>(getEngine(), this, null) {



            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType option) { return false;}

            public double locationX(T agent) { return getSourceLocationX(this, agent); }
            public double locationY(T agent) { return getSourceLocationY(this, agent); }
            public double locationZ(T agent) { return getSourceLocationZ(this, agent); }
            public double locationLatitude(T agent) { return getSourceLatitude(this, agent); }
            public double locationLongitude(T agent) { return getSourceLongitude(this, agent); }
            public String locationGeoPlaceName(T agent) { return getSourceGeoPlaceName(this, agent); }
            public INetwork locationNetwork(T agent) { return getSourceNetwork(this, agent); }
            public INode locationNode(T agent) { return getSourceNode(this, agent); }
            public Attractor locationAttractor(T agent) { return getSourceAttractor(this, agent); }
            public double speed(T agent) { return getSourceSpeed(this, agent); }
            @MireMexInternalCodegenAPI public SpeedUnits getUnitsForCodeOf_speed() { return MPS; }
            // The agent is built from the oldest pending amount and batch, without removing them
            // from the queues.
            public Agent newEntity() { return createSourceAgent(this); }
            public AgentList population(T agent) { return getSourcePopulation(this, agent); }
            // The source's exit callback consumes the heads of both pending queues and passes them
            // to the block's onExit.
            public void onExit(T agent) { onSourceExit(this, agent); }
        };
    }


    private void configureSource(Source<T> ___owner, TableInput input) {
        // MANUAL arrival type; agents are requested only through inject(1) in pushBatch, and the
        // remaining arrival settings take the source's own defaults.
        ___owner.arrivalType = Source.MANUAL;
        ___owner.rate = ___owner._rate_DefaultValue_xjal();
        ___owner.firstArrivalMode = ___owner._firstArrivalMode_DefaultValue_xjal();
        ___owner.firstArrivalTime = ___owner._firstArrivalTime_DefaultValue_xjal();
        ___owner.rateSchedule = ___owner._rateSchedule_DefaultValue_xjal();
        ___owner.modifyRate = ___owner._modifyRate_DefaultValue_xjal();
        ___owner.arrivalSchedule = ___owner._arrivalSchedule_DefaultValue_xjal();
        ___owner.setAgentParametersFromDB = ___owner._setAgentParametersFromDB_DefaultValue_xjal();
        ___owner.databaseTable = ___owner._databaseTable_DefaultValue_xjal();
        ___owner.multipleEntitiesPerArrival = ___owner._multipleEntitiesPerArrival_DefaultValue_xjal();
        ___owner.limitArrivals = ___owner._limitArrivals_DefaultValue_xjal();
        ___owner.maxArrivals = ___owner._maxArrivals_DefaultValue_xjal();
        // The three block parameters are copied straight into the source's fields, bypassing its
        // setters; later changes reach the source only through the on-changed hooks.
        ___owner.locationType = this.locationType;
        ___owner.locationXYZInNetwork = this.locationXYZInNetwork;
        ___owner.enableCustomStartTime = ___owner._enableCustomStartTime_DefaultValue_xjal();
        ___owner.startTime = ___owner._startTime_DefaultValue_xjal();
        ___owner.addToCustomPopulation = this.addToCustomPopulation;
        ___owner.pushProtocol = ___owner._pushProtocol_DefaultValue_xjal();
        ___owner.discardHangingEntities = ___owner._discardHangingEntities_DefaultValue_xjal();

    }

    @MireMexInternalCodegenAPI
    private void configureSourceSpeed(Source<T> ___owner, TableInput input) {
        // Sets the source's own speed to the same 10 m/s default as speed(agent).
        ___owner.setSpeed(10.0, MPS);
    }

    private double getSourceLocationX(Source<T> ___owner, T agent) {
        // Each getSource helper ignores the source argument and calls the block's matching
        // overridable method with the agent.
        return locationX(agent);
    }

    private double getSourceLocationY(Source<T> ___owner, T agent) {
        return locationY(agent);
    }

    private double getSourceLocationZ(Source<T> ___owner, T agent) {
        return locationZ(agent);
    }

    private double getSourceLatitude(Source<T> ___owner, T agent) {
        return locationLatitude(agent);
    }

    private double getSourceLongitude(Source<T> ___owner, T agent) {
        return locationLongitude(agent);
    }

    private String getSourceGeoPlaceName(Source<T> ___owner, T agent) {
        return locationGeoPlaceName(agent);
    }

    private INetwork getSourceNetwork(Source<T> ___owner, T agent) {
        return locationNetwork(agent);
    }

    private INode getSourceNode(Source<T> ___owner, T agent) {
        return locationNode(agent);
    }

    private Attractor getSourceAttractor(Source<T> ___owner, T agent) {
        return locationAttractor(agent);
    }

    private double getSourceSpeed(Source<T> ___owner, T agent) {
        // speed(agent, MPS) converts a meters-per-second value to meters per second, so the result
        // equals speed(agent) unless speed is overridden.
        return speed(agent, MPS);
    }

    private Agent createSourceAgent(Source<T> ___owner) {
        // Peeks at both queue heads; LinkedList.getFirst throws NoSuchElementException if nothing
        // is pending.
        return newAgent(pendingBatches.getFirst(), pendingAmounts.getFirst());
    }

    private AgentList getSourcePopulation(Source<T> ___owner, T agent) {
        return population(agent);
    }

    private void onSourceExit(Source<T> ___owner, T agent) {
        // Java evaluates arguments left to right, so the amount head is removed before the batch
        // head, and each queue shrinks by exactly one.
        onExit(agent, pendingAmounts.removeFirst(), pendingBatches.removeFirst());
    }


    protected void createLevels() {
        // Calls the batch-display hook, which is empty here, so the call has no effect unless a
        // subclass overrides it.
        onShowBatchesInFlowchartChanged(showBatchesInFlowchart);
    }

    protected void addLevelElements() {
        // Calls onAgentPerAmountChanged, which is empty here, so it has no effect unless
        // overridden.
        onAgentPerAmountChanged(agentPerAmount);
    }


    protected void setupPresentation() {
        // Replays the current locationXYZInNetwork into the source; source must already exist,
        // which initializeStructure ensures.
        onLocationXYZInNetworkChanged(locationXYZInNetwork);
    }

    protected void finishCreate() {
        // Registers this block with the storage tank held at that point, if any.
        onStorageTankChanged(storageTank);
    }

    protected void setupLevels() {
        // Replays the current locationType into the source.
        onLocationTypeChanged(locationType);
    }

    protected void initStructure() {
        // Replays the current addToCustomPopulation into the source.
        onAddToCustomPopulationChanged(addToCustomPopulation);
    }

    /**
     * Fluid input; its setBatchInfo override forwards each batch and color the port reports to
     * this block's setBatchInfo, which drives the batch-mode flushes.
     */
    public FluidInPort in = new com.miremex.libraries.fluid.FluidInPort(this){

    @Override
    void setBatchInfo(Object batch, Color color) {
        FluidToAgent.this.setBatchInfo(batch, color);
    }
};
    /**
     * Mapped in doCreate to the embedded source's out port, so agents injected into the source
     * leave the block through it.
     */
    public FlowchartMappedPort  out = new FlowchartMappedPort(this);




    @Override

    boolean mergeWithPort(FluidPort port, FluidBlock parent) {
        return super.mergeWithPort(port, parent);
    }

    @Override

    int accumulateRateCount(int rateCount) {
        // The rate-ordering count is passed to the in port's assignOrder, and its result is
        // returned as the new count.
        return in.assignOrder(rateCount);
    }

    @Override

    void afterSolve() {
        // getPortValue(in) is the rate just solved for the in port; only when it differs from the
        // stored rate is the block updated. The storage's change rate then follows the new rate,
        // ready is rescheduled, and eventOnRateChange is restarted. Example: capacity 100, amount
        // 40, a new rate of 3 m3/s gives ready in (100 - 40) / 3 = 20 s.
        if (in.rate() != getPortValue(in)) {
            in.updateRate();
            storage.setChangeRate(in.rate());
            updateReadyEvent();
            eventOnRateChange.restart();
        }
    }

    /**
     * FIFO of queued unit sizes, one entry per inject; it stays parallel to pendingBatches, with
     * heads read by createSourceAgent and removed by onSourceExit.
     */
    private LinkedList<Double> pendingAmounts = new LinkedList<>();

    @Override

    void createRates() {
        // Stores the constraint so constraintsToString can print it; preInitialize clears it
        // again.
        constraint = addNotConnectedConstraint(in);
    }

    @Override
    public String toString() {
        // Multi-line status text; "Total amount in current agent" shows capacity, the unit size,
        // and is printed only in agent-per-amount mode while fluid is stored.
        String s = getFullName() + " - " + "FluidToAgent" + "\n";
        s += "in: Rate = " + formatFlowRateUnits(in.rate(), getFlowRateUnits()) + "\n";
        s += "   Amount passed = " + formatAmountUnits(in.amountPassed(), getAmountUnits2()) + "\n";
        s += "   Priority = " + getPortPriority(in) + "\n";
        s += "out count = " + source.out.count() + "\n";
        s += "Contains " + formatAmountUnits(amount(), getAmountUnits2()) + "\n";
        s += "Mode: " + (agentPerAmount ? "Agent per amount" : "Agent per batch") + "\n";
        if (agentPerAmount && amount() > 0) {
            s += "Total amount in current agent: " + formatAmountUnits(capacity, getAmountUnits2()) + "\n";
        }
        s += "Batch: " + batch + "\n";
        return s;
    }

    public double amountPassed() {
        return in.amountPassed();
    }

    public double amount() {
        // Current integrator value in cubic meters; pushBatch sets it back to 0 for every unit.
        return storage.value();
    }

    private void updateReadyEvent() {
        // isActive is read before reset, because reset cancels the event and the immediate-fire
        // branch depends on whether one was pending.
        boolean readyActive = ready.isActive();
        ready.reset();
        if (agentPerAmount) {
            // A pending ready whose storage is already full within Utils.TOLERANCE fires at once,
            // e.g. capacity 100 and amount 100 gives restart(0), instead of being moved to a later
            // time.
            if (readyActive && amount() >= capacity - Utils.TOLERANCE) {
                ready.restart(0);
            } else if (in.rate() > 0) {
                // Remaining room divided by the rate gives seconds until full: (100 - 70) / 5 = 6
                // s. With zero or negative rate, or in agent-per-batch mode, ready stays
                // cancelled.
                ready.restart((capacity - amount()) / in.rate(), SECOND);
            }
        }
    }

    private void setBatchInfo(Object batch, Color batchcolor) {
        // The first batch reported is only recorded. A batch that is not equal to the recorded one
        // in agent-per-batch mode closes the unit: ready is cancelled, capacity takes the stored
        // amount and pushBatch queues it under the old batch, and only then is the new batch
        // recorded. In agent-per-amount mode a change only updates batch and color, so a unit is
        // queued under the batch current at push time.
        if (this.batch == null) {
            this.batch = batch;
            this.batchcolor = batchcolor;
        } else if (!batch.equals(this.batch)) {
            if (!agentPerAmount) {
                ready.reset();
                // E.g. 35 m3 stored at the change gives capacity 35 and one agent of 35 under the
                // old batch; with nothing stored an agent with amount 0 is still injected.
                capacity = amount();
                pushBatch();
            }
            this.batch = batch;
            this.batchcolor = batchcolor;
        }
    }

    /**
     * Batch last reported by the in port; null until the first report, and pushBatch does not
     * clear it.
     */
    public Object getBatch() {
        return batch;
    }



    @Override

    void initializeConstraints() {
        // Resets the in port's ordering before constraints are rebuilt.
        in.resetOrder();
    }

    @Override

    void preInitialize() {
        // Drops the previous constraint so constraintsToString prints nothing until createRates
        // runs again.
        constraint = null;
    }

    public double amount(AmountUnits units) {
        // The unit's amount type is checked before the cubic-meter amount is converted.
        checkAmountType(units.getAmountType());
        return CUBIC_METER.convertTo(amount(), units);
    }

    public double amountPassed(AmountUnits units) {
        checkAmountType(units.getAmountType());
        return CUBIC_METER.convertTo(amountPassed(), units);
    }

    @Override
    AmountType resolveAmountType() {
        // In agent-per-amount mode the type is that of cubic meters, the unit fluidInAgent() uses;
        // agent-per-batch mode accepts ANY.
        return agentPerAmount ? getUnitsForCodeOf_fluidInAgent().getAmountType() : AmountType.ANY;
    }

    public double currentRate() {
        return in.rate();
    }

    public double currentRate(FlowRateUnits units) {
        checkAmountType(units.getAmountUnits().getAmountType());
        // The rate is held in cubic meters per second and converted after its amount type is
        // checked.
        return CUBIC_METER_PER_SECOND.convertTo(currentRate(), units);
    }

    private Object batch;

    @Override
    AmountUnits getAmountUnits2() {
        // Display units for toString, in both modes, are those of fluidInAgent().
        return getUnitsForCodeOf_fluidInAgent();
    }

    @Override
    void reset() {
        super.reset();
        // After the superclass reset the in port is told again which block it belongs to.
        in.propagateBlock(this);
    }

    /**
     * Color of the recorded batch; updateBatchBar and getBatchColor read it, and setBatchInfo
     * replaces it on every batch change.
     */
    public Color batchcolor;
    /**
     * Created in initializePlainVariables. afterSolve sets its change rate, pushBatch empties and
     * uncaps it, updateAgentCapacity caps it, and onDestroy logs its min, max and average.
     */
    private LinearIntegrator storage;

    @Override

    public String constraintsToString() {
        String s = "";
        // Empty text while no constraint exists.
        if (constraint != null) {
            s += constraint + "\n";
        }
        return s;
    }

    @MireMexInternalAPI
    public double getCapacity() {
        // Current unit size; in agent-per-batch mode it keeps the last flushed amount.
        return capacity;
    }

    @MireMexInternalAPI
    public int numberOfBatches() {
        // The tank sees at most one batch, the whole stored amount: 1 when anything is stored, 0
        // when empty.
        return amount() > 0 ? 1 : 0;
    }

    @MireMexInternalAPI
    public double getBatchSize(int i) {
        // The index is not used; any index yields the full stored amount.
        return amount();
    }

    @MireMexInternalAPI
    public Color getBatchColor(int i) {
        // null when empty, so an empty tank gets no batch color.
        return amount() > 0 ? batchcolor : null;
    }

    @MireMexInternalAPI
    public double getProcessingProgress() {
        return 0;
    }

    @Override
    public void resetStats() {
        // Clears the integrator's statistics and the in port's statistics, the values onDestroy
        // later logs.
        storage.reset();
        in.resetStats();
    }

    /**
     * FIFO of batches matching pendingAmounts entry for entry.
     */
    private LinkedList<Object> pendingBatches = new LinkedList<>();

    private void pushBatch() {
        // The recorded amount is capacity, not amount(); flush and a batch change set capacity to
        // the stored amount first. The batch is the one collected, not the one coming in.
        pendingAmounts.addLast(capacity);
        pendingBatches.addLast(batch);
        // One inject per queued entry, so the queues grow by one for each agent requested;
        // newEntity reads the oldest entry, which is this one only if no earlier agent is still
        // pending.
        source.inject(1);
        // Empties the store and removes the cap; in agent-per-amount mode the ready action and
        // flush re-cap it right after.
        storage.setValue(0);
        storage.setUpperLimit(Double.POSITIVE_INFINITY);
    }

    public void flush() {
        // Pushes whatever is stored as an agent before the unit is complete; an empty store is
        // reported through error with the current amount. Example: capacity 100, amount 30, flush
        // queues an agent of 30, and in agent-per-amount mode the next ready is then 100 / rate
        // seconds away.
        if (amount() <= 0)
            error(Messages.format(Messages.NOTHING_TO_FLUSH, amount()));
        ready.reset();
        capacity = amount();
        pushBatch();

        if (agentPerAmount) {

            updateAgentCapacity();

            updateReadyEvent();
        }
    }

    /**
     * Unit size: fluidInAgent() in agent-per-amount mode, or the stored amount at a flush or batch
     * change; pushBatch queues it as the agent's amount.
     */
    private double capacity;

    private void updateAgentCapacity() {
        // Re-evaluated at startup and after every push in agent-per-amount mode. The value is
        // checked to be positive and not tiny, then applied as the storage's upper limit.
        capacity = fluidInAgent();
        checkPositiveValue("fluidInAgent()", capacity);
        checkNotTinySmall("fluidInAgent()", capacity);
        storage.setUpperLimit(capacity);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    /**
     * Fonts for counter texts, level titles and labels; the label, value and animation fonts alias
     * the two created here.
     */
    @MireMexInternalCodegenAPI protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);
    @MireMexInternalCodegenAPI protected static final Font labelFont = smallFont;
    @MireMexInternalCodegenAPI protected static final Font valueFont = smallFont;
    @MireMexInternalCodegenAPI protected static final Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
    @MireMexInternalCodegenAPI protected static final Font animationFont = titleFont;

    /**
     * Initial fills of amountBar, passedBar and valveRect; their update methods replace the fill
     * on each dynamic update.
     */
    protected static final Color amountBarColor = new Color(0xff7aa1d9, true);
    protected static final Color passedBarColor = new Color(0xff575fd4, true);
    protected static final Color valveColor = new Color(0xff575fd4, true);

    protected ShapePolyLine icon;

    protected ShapeText amountText;
    protected ShapeText outCountText;
    protected ShapeText rateText;
    protected ShapeGroup countersGroup;

    protected ShapeRectangle amountBar;

    protected ShapeRectangle passedBar;

    protected ShapeRectangle valveRect;

    protected ShapePolyLine toggleShape;
    protected ShapeLine flowLine;

    protected ShapePolyLine arrowHead;

    protected ShapeLine arrowLeft;

    protected ShapeLine arrowRight;

    protected ShapeCurve arrowCurve;
    /**
     * Five ovals, the count from getBubbleCount, each positioned by updateBubble from its replica
     * index.
     */
    protected ReplicatedShape<ShapeOval> bubbles;
    protected ShapeGroup arrowGroup;

    protected ShapeOval errorOval;
    protected ShapeGroup bubbleGroup;

    protected ShapeLine batchesLine;

    protected ShapeText batchesLabel;

    protected ShapeLine animationLine;

    protected ShapeText animationLabel;
    /**
     * Extra level created in createLevels13 and appended after the inherited levels.
     */
    protected Level animationLevel;

    /**
     * INT_3, INT_7 and INT_11 are the click ids used in onShapeClick; INT_3, INT_5 and INT_9 are
     * also passed to shape constructors next to arrays of that length.
     */
    @MireMexInternalCodegenAPI
    protected static final int INT_3 = 3;

    @MireMexInternalCodegenAPI
    protected static final int INT_4 = 4;

    @MireMexInternalCodegenAPI
    protected static final int INT_5 = 5;

    @MireMexInternalCodegenAPI
    protected static final int INT_6 = 6;

    @MireMexInternalCodegenAPI
    protected static final int INT_7 = 7;

    @MireMexInternalCodegenAPI
    protected static final int INT_8 = 8;

    @MireMexInternalCodegenAPI
    protected static final int INT_9 = 9;

    @MireMexInternalCodegenAPI
    protected static final int INT_10 = 10;

    @MireMexInternalCodegenAPI
    protected static final int INT_11 = 11;

    @MireMexInternalCodegenAPI
    protected static final int INT_12 = 12;

    @MireMexInternalCodegenAPI
    protected static final int INT_13 = 13;

    @MireMexInternalCodegenAPI
    protected static final int INT_14 = 14;

    @MireMexInternalCodegenAPI
    protected static final int INT_15 = 15;

    @MireMexInternalCodegenAPI
    protected static final int INT_16 = 16;

    @MireMexInternalCodegenAPI
    protected static final int INT_17 = 17;

    @MireMexInternalCodegenAPI
    protected static final int INT_18 = 18;

    @MireMexInternalCodegenAPI
    protected static final int INT_19 = 19;

    @MireMexInternalCodegenAPI
    protected static final int INT_20 = 20;

    @MireMexInternalCodegenAPI
    protected static final int INT_21 = 21;

    @MireMexInternalCodegenAPI
    protected static final int INT_22 = 22;

    @MireMexInternalCodegenAPI
    protected static final int INT_23 = 23;

    @MireMexInternalCodegenAPI
    protected static final int INT_24 = 24;

    @MireMexInternalCodegenAPI
    protected static final int INT_25 = 25;

    @MireMexInternalCodegenAPI
    protected static final double[] resetAmountType() {
        // Each helper returns a new array on every call, so changes to one shape's points do not
        // carry over to later callers.
        return new double[] {
            0, 0, 40, 40, 30
        };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] initPlainVariables() {
        return new double[] {
            0, 30, 30, 10, 0
        };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] zeroIconPoints() {
        return new double[] {
            0, 0, 0, 0, 0
        };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowPointsX() {
        return new double[] { 0, 10, 10 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] arrowPointsY() {
        return new double[] { 0, 10, 0 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] zeroArrowPoints() {
        return new double[] { 0, 0, 0 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] arrowHeadPointsX() {
        return new double[] { 0, 4, 0 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] arrowHeadPointsY() {
        return new double[] { 0, 4, 8 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] zeroArrowHeadPoints() {
        return new double[] { 0, 0, 0 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] curvePointsX() {
        return new double[] { 0, 0, -7, 0, 7, 0, 0, 0, 2 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] curvePointsY() {
        return new double[] { 0, 0, 11, 11, 11, 0, 0, -3.333, -2.333 };
}

    @MireMexInternalCodegenAPI
    protected static final double[] zeroCurvePoints() {
        return new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}

    @MireMexInternalCodegenAPI
    private void addAnimationLevelElements() {
        // The four hidden lines and labels from createShapes join animationLevel before it is
        // initialized in doCreate.
        animationLevel.addAll(new LevelElement[] {
            batchesLine, batchesLabel, animationLine, animationLabel
        });
    }


    @Override
        @MireMexInternalCodegenAPI
        public boolean onShapeClick(int id, int positionIndex, double x, double y) {
            // The icon id returns true and changes nothing, the counters-group id hides the
            // counters, and the toggle id flips their visibility; both toggle cases return false,
            // and unknown ids go to the superclass.
            switch (id) {
                case INT_3:
                    {
                        ShapePolyLine ___instanceWeakReference = icon;
                        {
                            return true;
                        }
                    }
                case INT_7:
                    {
                        ShapeGroup ___instanceWeakReference = countersGroup;
                        {
                            setCountersVisible(false);
                            return false;
                        }
                    }
                case INT_11:
                    {
                        ShapePolyLine ___instanceWeakReference = toggleShape;
                        {
                            if (!isCountersVisible()) setCountersVisible(true);
                            else setCountersVisible(false);
                            return false;
                        }
                    }
            }
            return super.onShapeClick(id, positionIndex, x, y);
        }
    @MireMexInternalCodegenAPI
    private void updateAmountText(ShapeText shape) {
        shape.setY(-27);
        // Shows the stored amount in cubic meters, raw and unformatted.
        shape.setText(amount());
}
    @MireMexInternalCodegenAPI
    private void updateOutCountText(ShapeText shape) {
        shape.setX(41);
        shape.setY(0);
        // Shows how many agents the embedded source's out port has counted.
        shape.setText(source.out.count());
}
    @MireMexInternalCodegenAPI
    private void updateRateText(ShapeText shape) {
        shape.setX(-1);
        shape.setY(0);
        shape.setText(in.rate());
}
    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(ShapeGroup shape) {
        // Counters follow isCountersVisible, which the toggle and counters-group clicks change.
        shape.setVisible(isCountersVisible());
}
    @MireMexInternalCodegenAPI
    private void updateAmountBarColor(ShapeRectangle shape) {
        // Silver while the source's out count is zero, light blue afterwards.
        shape.setFillColor(source.out.count() == 0l ? ColorPalette.silver : ColorPalette.lightBlue);
}
    @MireMexInternalCodegenAPI
    private void updatePassedBarColor(ShapeRectangle shape) {
        // The color depends only on whether anything is stored or has ever passed the in port.
        shape.setFillColor(ColorPalette.colorFor(amount() > 0 || amountPassed() > 0));
}
    @MireMexInternalCodegenAPI
    private void updateBatchBar(ShapeRectangle shape) {
        // In agent-per-amount mode the width comes from zidz(30 * amount(), capacity); in
        // agent-per-batch mode it is a fixed 15 whenever anything is stored and 0 otherwise.
        shape.setWidth(agentPerAmount ? zidz(30 * amount(), capacity) : (amount() > 0 ? 15 : 0));
        // The batch color is used only when the flag is on and a batch has been recorded;
        // otherwise the default batch color is used.
        shape.setFillColor(showBatchesInFlowchart && batch != null ?
                batchcolor : ColorPalette.defaultBatchColor);
}
    @MireMexInternalCodegenAPI
    private void updateToggleColor(ShapePolyLine shape) {
        shape.setFillColor(ColorPalette.royalBlue);
}
    @MireMexInternalCodegenAPI
    private void updateFlowLineColor(ShapeLine shape) {
        shape.setColor(UtilitiesColor.white);
}
    @MireMexInternalCodegenAPI
    private void updateBubble(ShapeOval shape, int i) {
        // Bubbles are hidden while there is no positive inflow. Otherwise each is offset 5 further
        // than the previous one, modulo 25, so a non-negative phase keeps y between -13 and just
        // under 12.
        boolean visible = in.rate() > 0;
        shape.setVisible(visible);
        if (visible) {
            shape.setY(-13 + (ColorPalette.phase(this, 25) +
                5 * i) % 25);
            shape.setFillColor(ColorPalette.translucentWhite);
        }
}
    @MireMexInternalCodegenAPI
    protected ShapeOval createBubble(int i) {
        // Every replica starts identical; updateBubble sets its position and color.
        return new ShapeOval(SHAPE_DRAW_2D, true, 2, -13, 0, 0, null, null, 1, 1, 10, 1, LINE_STYLE_SOLID);
    }
    @MireMexInternalCodegenAPI
    private int getBubbleCount() {
        return 5;
    }
    @MireMexInternalCodegenAPI
    private void updateErrorOval(ShapeOval shape) {
        // Shown in red only while the in port reports an error.
        boolean visible = in.isError();
        shape.setVisible(visible);
        if (visible) shape.setFillColor(ColorPalette.red);
}



    /**
     * Inherited levels plus animationLevel, built in createLevels13.
     */
    private Level[] levels;

    @Override public Level[] getLevels() {
        return levels;
    }
    @MireMexInternalCodegenAPI
    private void createShapes() {
        // Runs from createLevels13 during construction, before doCreate, because createGroups
        // wraps these objects; each clickable shape forwards to onShapeClick with its id.
        icon = new ShapePolyLine(SHAPE_DRAW_2D, true, 60, 35, 0, null, null, INT_5, resetAmountType(), initPlainVariables(), zeroIconPoints(), true, 10, 1, LINE_STYLE_SOLID) {
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(INT_3, 0, x, y);
            }
        };
        amountText = new ShapeText(SHAPE_DRAW_2D, true, 10, -1, 0, 0, UtilitiesColor.blue, "0", smallFont, ALIGNMENT_CENTER) {
            public void updateDynamicProperties() {
                updateAmountText(this);
                super.updateDynamicProperties();
            }
        };
        outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22, 1, 0, 0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
            public void updateDynamicProperties() {
                updateOutCountText(this);
                super.updateDynamicProperties();
            }
        };
        rateText = new ShapeText(SHAPE_DRAW_2D, true, 8, 1, 0, 0, UtilitiesColor.blue, "0", valueFont, ALIGNMENT_RIGHT) {
            public void updateDynamicProperties() {
                updateRateText(this);
                super.updateDynamicProperties();
            }
        };
        amountBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 80, 35, 0, 0, null, amountBarColor, 20, 30, 10, 1, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateAmountBarColor(this);
                super.updateDynamicProperties();
            }
        };
        passedBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 35, 0, 0, null, passedBarColor, 20, 30, 10, 1, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updatePassedBarColor(this);
                super.updateDynamicProperties();
            }
        };
        valveRect = new ShapeRectangle(SHAPE_DRAW_2D, true, 60, 65, 0, 3 * PI / 2, null, valveColor, 7, 20, 10, 1, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateBatchBar(this);
                super.updateDynamicProperties();
            }
        };
        toggleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, null, INT_3, arrowPointsX(), arrowPointsY(), zeroArrowPoints(), true, 10, 1, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateToggleColor(this);
                super.updateDynamicProperties();
            }
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(INT_11, 0, x, y);
            }
        };
        flowLine = new ShapeLine(SHAPE_DRAW_2D, true, 90, 35, 0, null, 10, 10, 0, 1, 10, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateFlowLineColor(this);
                super.updateDynamicProperties();
            }
        };
        arrowHead = new ShapePolyLine(SHAPE_DRAW_2D, true, 30, -4, 0, UtilitiesColor.white, null, INT_3, arrowHeadPointsX(), arrowHeadPointsY(), zeroArrowHeadPoints(), false, 10, 2, LINE_STYLE_SOLID);
        arrowLeft = new ShapeLine(SHAPE_DRAW_2D, true, 25, 3, 0, UtilitiesColor.white, 0, -6, 0, 2, 10, LINE_STYLE_SOLID);
        arrowRight = new ShapeLine(SHAPE_DRAW_2D, true, 22, 0, 0, UtilitiesColor.white, 6, 0, 0, 2, 10, LINE_STYLE_SOLID);
        arrowCurve = new ShapeCurve(true, 11, -6, null, UtilitiesColor.white, INT_9, true, curvePointsX(), curvePointsY(), false, 1, LINE_STYLE_SOLID);
        // Replica count, creation and update all go to the block's bubble helpers, so changing
        // getBubbleCount changes how many bubbles exist.
        bubbles = new ReplicatedShape<ShapeOval>() {
            public Class<ShapeOval> getShapeClass() { return ShapeOval.class; }
            public int getReplication() { return getBubbleCount(); }
                public ShapeOval createReplica(int __index) {
                    return createBubble(__index);

                }
            public void updateReplica(ShapeOval shape, int __index) {
                updateBubble(shape, __index);
            }
        public Shape createShapeWithStaticProperties_xjal(int index) {
            return createReplica(index);
        }
        public void setShapeDynamicProperties_xjal(Shape shape, int index) {
             updateReplica((ShapeOval) shape, index);
        }
        };
        errorOval = new ShapeOval(SHAPE_DRAW_2D, true, 0, 0, 0, 0, null, null, 6, 6, 10, 0, LINE_STYLE_SOLID) {
            public void updateDynamicProperties() {
                updateErrorOval(this);
                super.updateDynamicProperties();
            }
        };
        // The batch and animation lines and labels start hidden; addAnimationLevelElements places
        // them on animationLevel.
        batchesLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 800, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
        batchesLine.setVisible(false);
        batchesLabel = new ShapeText(SHAPE_DRAW_2D, false, 190, 785, 0, 0, UtilitiesColor.black, "Batches", titleFont, ALIGNMENT_LEFT);
        batchesLabel.setVisible(false);
        animationLine = new ShapeLine(SHAPE_DRAW_2D, false, 190, 1100, 0, UtilitiesColor.black, 620, 0, 0, 1, 10, LINE_STYLE_SOLID);
        animationLine.setVisible(false);
        animationLabel = new ShapeText(SHAPE_DRAW_2D, false, 190, 1085, 0, 0, UtilitiesColor.black, "Animation", animationFont, ALIGNMENT_LEFT);
        animationLabel.setVisible(false);
    }
    @MireMexInternalCodegenAPI
    private void createGroups() {
        // Clicking the counters group hides it through onShapeClick; arrowGroup and bubbleGroup
        // carry no click handling.
        countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {
                amountText, outCountText, rateText}) {
            @Override
            public void updateDynamicProperties() {
                updateCountersVisibility(this);
                super.updateDynamicProperties();
            }
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y) {
                return onShapeClick(INT_7, 0, x, y);
            }
        };
        arrowGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {
                arrowHead, arrowLeft, arrowRight, arrowCurve,
                bubbles});
        bubbleGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 60, 50, 0, 0, new Object[] {
                errorOval});
    }
    @MireMexInternalCodegenAPI
    private void afterCreate() {
    };
    private void createLevels13() {
            // animationLevel must exist before createShapes runs, and it is appended after the
            // levels of the superclass.
            animationLevel = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
            levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {
                    animationLevel,});
        createShapes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        // Port names: in and out; any other port is named by the superclass.
        if (port == in) return "in";
        if (port == out) return "out";
        return super.getNameOf(port);
    }

    @Override
    @MireMexInternalCodegenAPI
public void onOwnerChanged_xjal() {
        // initializeOwner is empty, so only the superclass reacts to an owner change.
        super.onOwnerChanged_xjal();
        initializeOwner();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Runs initializeStructure again, replacing the source and the shapes with new objects.
        initializeStructure();
    }


    @MireMexInternalCodegenAPI
    private void initializeStructure() {
        // source is created before the shapes and before any hook that forwards values to it can
        // run.
        source = initOwnerState();
        createLevels13();
        initializeOwner();
    }

    @MireMexInternalCodegenAPI
    private void initializeOwner() {
    }


    public FluidToAgent(Engine ___engine, Agent ___owner, AgentList<? extends FluidToAgent> ___ownerAgentList) {
        // The superclass is built first, then the source, levels and shapes through
        // initializeStructure.
        super(___engine, ___owner, ___ownerAgentList);
        initializeStructure();
    }

    @MireMexInternalCodegenAPI
    private void initializeAfterPresentation() {
    }

    @Override
    @MireMexInternalCodegenAPI

    public void doCreate() {
        super.doCreate();
        initializeAfterPresentation();
        // Creates the storage and clears the batch before anything in doCreate reads amount().
        initializePlainVariables();
        // Groups are built from shapes that already exist since construction, so this must follow
        // createShapes.
        createGroups();
        addAnimationLevelElements();
        animationLevel.initialize();
        presentationGroup.initialize_xjal(false, false, new Object[]{
                animationLevel
        });

        // Builds the five bubble replicas after the presentation group is initialized.
        bubbles.createShapes();
        initializeAfterPresentation();
        // create/initialize container of model shape elements and their view properties:
        modelElementsGroup.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidToAgent.icon", "modelElementDescriptors"), true, true, new Object[]{
                icon, countersGroup,
                amountBar, passedBar, valveRect, toggleShape, flowLine, arrowGroup,
                bubbleGroup
        });
        modelElementsGroup.setIconOffsets(60, 30);

        // The source is configured and created as embedded only after the block's own
        // presentation; its out is mapped once it exists.
        configureSource(source, (TableInput) null);
        configureSourceSpeed(source, (TableInput) null);
        source.createAsEmbedded();
        out.map((Port) source.out);
        setupInitialConditions_xjal(FluidToAgent.class);
        afterCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // Both events are started here but, being in user mode, wait for a restart; the embedded
        // source starts after them.
        super.doStart();
        ready.start();
        eventOnRateChange.start();
        source.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onStartup() {
        super.onStartup();
        // The initialized flag limits this block to a single run.
        if (!initialized) {
            initialized = true;
            in.startIntegration();
            onPortConnected(in);
            if (agentPerAmount) {
                // In agent-per-amount mode the first unit size and cap are set before any fluid
                // arrives; in agent-per-batch mode the storage stays uncapped.
                updateAgentCapacity();
            }
            // Registers the tank given at construction or by setParameter without a setter call.
            if (storageTank != null) storageTank.setDataSource(this);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        // Replaces the integrator and clears the batch; pending queues and capacity are left as
        // they are.
        initializePlainVariables();
    }


    @MireMexInternalCodegenAPI
    private void initializePlainVariables() {
        batch = null;
        storage = new LinearIntegrator(this, 0, 0, Double.POSITIVE_INFINITY, Utils.TOLERANCE);
    }

    /**
     * Returns embedded objects.
     *
     * @return The list of embedded objects.
     */
    @Override
    public List<Object> getEmbeddedObjects() {
        // A null from the superclass is replaced by a new list, so source is always included.
        List<Object> embeds = super.getEmbeddedObjects();
        if (embeds == null)
            embeds = new LinkedList<Object>();
        embeds.add(source);
        return embeds;
    }

    /**
     * Returns the population this block belongs to.
     */
    @SuppressWarnings("unchecked")
    @Override public AgentList<? extends FluidToAgent> getPopulation() {
        return (AgentList<? extends FluidToAgent>) super.getPopulation();
    }

    /**
     * Returns list of agents located within certain range.
     * @param range range to be considered
     * @return list of agents in range
     */
    @SuppressWarnings("unchecked")
    @Override public List<? extends FluidToAgent> agentsInRange(double range) {
        return (List<? extends FluidToAgent>) super.agentsInRange(range);
    }


    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator origin) {
        // Neither the ready event nor the rate-change event is logged.
        if (origin == ready) return false;
        else if (origin == eventOnRateChange) return false;
        return super.isLoggingToDB(origin);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Events, ports and source are destroyed before the three fluid-statistics entries are
        // requested and before the superclass cleanup.
        ready.onDestroy();
        eventOnRateChange.onDestroy();
        in.onDestroy();
        out.onDestroy();
        source.onDestroy();

        // The units entry names fluidInAgent()'s units in agent-per-amount mode and passes null in
        // agent-per-batch mode.
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidUnitsLogEntry(this, agentPerAmount ? getUnitsForCodeOf_fluidInAgent().getName() : null, null));

        // Storage entry: the integrator's min, max and average, the statistics resetStats clears.
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidStoragesLogEntry(this, storage.min(), storage.max(), storage.average()));

        // Rate entry for the in port: the amount passed and its min, max and average rate.
        UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_FLUID_STATISTICS, () -> LogEntryFactory.fluidRatesLogEntry(this, "in", in.amountPassed(), in.minRate(), in.maxRate(), in.averageRate()));

        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        // The embedded source is finished after the block itself.
        source.doFinish();
    }

}
