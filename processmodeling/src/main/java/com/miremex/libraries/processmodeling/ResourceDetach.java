/*
 * Runs each arriving agent through an embedded transfer block and, at the moment the agent enters
 * it, releases resource units the agent holds, choosing them by the detach mode. The outer in and
 * out ports are mapped onto the transfer's ports in doCreate, and the transfer's onEnter calls
 * processTransferAgent, which runs the user onEnter hook, then detachResources, then the user
 * onExit hook. Construction (initStructure) must come first, because it creates the transfer and
 * the level. doCreate then builds the shape groups and presentation, configures and embeds the
 * transfer, and maps the ports. doStart, doFinish and onDestroy pass the same lifecycle calls on
 * to the transfer.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeCurve;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Detaches the agent from the resources.
 */
public class ResourceDetach<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {

    // --------- ENUM CONST DETACH MODE constants duplications -------------- 
    public enum DetachMode { ALL, ALL_FROM_SEIZES, SPECIFIED_RESOURCES }
    /**
     * These static aliases refer to the same enum constants as DetachMode, so comparisons with ==
     * or a switch treat ResourceDetach.ALL and DetachMode.ALL alike.
     */
    public static final DetachMode ALL = DetachMode.ALL;
    public static final DetachMode SPECIFIED_RESOURCES = DetachMode.SPECIFIED_RESOURCES;
    public static final DetachMode ALL_FROM_SEIZES = DetachMode.ALL_FROM_SEIZES;

    // --------- Parameters -------------------- 
    public DetachMode detachMode;
    /**
     * Read only in ALL_FROM_SEIZES mode, where a unit is released only if the Seize found for it
     * through its extension is one of these blocks.
     */
    public Seize[] seizeBlocks;

    /**
     * Lazily filled by getParameterNames and static, so one array is shared by every instance of
     * this class.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    @MireMexInternalCodegenAPI
    @SuppressWarnings ({"unused", "SameReturnValue"})
    public DetachMode _detachMode_DefaultValue_xjal() { return DetachMode.ALL; }
    /**
     * Changes are detected by reference, so setting the same value fires no callbacks; otherwise
     * the field is stored first, then onDetachModeChanged receives the previous value, then
     * onChange runs.
     */
    public void set_detachMode(DetachMode value)
    {
        if (value == detachMode) return;

        DetachMode oldValue = detachMode;
        detachMode = value;
        onDetachModeChanged(oldValue);
        onChange();
    }
    /**
     * Passes the current value as the old value, so the change hook reruns without any real
     * change.
     */
    protected void refreshDetachMode() { onDetachModeChanged(detachMode); }
    @MireMexInternalCodegenAPI
    @SuppressWarnings ("unused")
    protected void onDetachModeChanged(DetachMode oldValue) {
    }
    @MireMexInternalCodegenAPI
    @SuppressWarnings ({"unused", "SameReturnValue"})
    public Seize[] _seizeBlocks_DefaultValue_xjal() { return new Seize[0]; }
    /**
     * Compared by reference: a different array with equal contents still counts as a change and
     * reruns the emptiness check in onSeizeBlocksChanged.
     */
    public void set_seizeBlocks(Seize[] value)
    {
        if (value == seizeBlocks) return;

        Seize[] oldValue = seizeBlocks;
        seizeBlocks = value;
        onSeizeBlocksChanged(oldValue);
        onChange();
    }
    /**
     * Reruns the change hook with the current array, which repeats the emptiness check below.
     */
    protected void refreshSeizeBlocks() { onSeizeBlocksChanged(seizeBlocks); }
    @MireMexInternalCodegenAPI
    protected void onSeizeBlocksChanged(Seize[] oldValue) {
        // This check runs on every set or refresh, whatever detachMode is, so a null or
        // zero-length array is reported even in ALL or SPECIFIED_RESOURCES mode.
        if(seizeBlocks == null || seizeBlocks.length == 0) {
            error(Messages.get(Messages.PARAMETER_EMPTY, "seizeBlocks"));
        }
    }

    // --------- Customizable XJAL -------------------- 
    @SuppressWarnings ("unused")
    public ResourcePool[] resources(T p) {
        // Hook for SPECIFIED_RESOURCES mode, called once per detach. The default empty array fails
        // the length test in detachResources, so nothing is released and no "not detached" error
        // is raised.
        return new ResourcePool[0];
    }

    /**
     * Called by processTransferAgent before detachResources, while the agent still holds its
     * units.
     */
    @SuppressWarnings ("unused")
    public void onEnter(T agent) {
    }

    /**
     * Called after detachResources, so it sees the agent after the release.
     */
    @SuppressWarnings ("unused")
    public void onExit(T agent) {
    }


    @Override
    public  void setParametersToDefaultValues() {
        // The superclass resets its own parameters first; then both fields are assigned directly,
        // without the setters, so no change hooks or seizeBlocks check run.
        super.setParametersToDefaultValues();
        detachMode = _detachMode_DefaultValue_xjal();
        seizeBlocks = _seizeBlocks_DefaultValue_xjal();
    }
    @Override
    public  boolean setParameter(String parameterName, Object value, boolean isDefaultValue) {
        // A default value goes through the setter, so the hooks and onChange fire; any other value
        // is written to the field silently. A value of the wrong type throws ClassCastException at
        // the cast, and names not listed here go to the superclass.
        switch(parameterName) {
            case "detachMode":
                if (isDefaultValue) set_detachMode((DetachMode)value);
                else detachMode = (DetachMode)value;
                return true;
            case "seizeBlocks":
                if (isDefaultValue) set_seizeBlocks((Seize[])value);
                else seizeBlocks = (Seize[])value;
                return true;
             default:
                    return super.setParameter(parameterName, value, isDefaultValue);
        }
    }
    @Override
    public  <T> T getParameter(String parameterName) {
        // The cast is unchecked, so a wrong target type only fails where the caller uses the
        // result.
        switch(parameterName) {
            case "detachMode":
                return (T)detachMode;
            case "seizeBlocks":
                return (T)seizeBlocks;
             default:
                return super.getParameter(parameterName);
        }
    }
    @Override
    public  String[] getParameterNames() {
        // The local list shadows the static field, which is why the result is written through the
        // class name. If the superclass names are [a, b], the cached array becomes [a, b,
        // detachMode, seizeBlocks].
        if(parameterNames == null) {
            List<String> parameterNames = new ArrayList(Arrays.asList(super.getParameterNames()));
             parameterNames.add("detachMode");
            parameterNames.add("seizeBlocks");
            ResourceDetach.parameterNames = parameterNames.toArray(new String[parameterNames.size()]);
        }
        return ResourceDetach.parameterNames;
    }
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceDetach.class);
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public  String getNameOf(Agent agent) {
        // Matched by identity, so only this block's own embedded transfer gets the name
        // "plainTransfer".
        if(agent ==  plainTransfer) return "plainTransfer";
        return super.getNameOf(agent);
    }

    @Override
    public  AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
        return super.getAnimationSettingsOf(agent);
    }

    @Override
    public  String getNameOf(AgentList<?> agentList) {
        return super.getNameOf(agentList);
    }

    @Override
    public  AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
        return super.getAnimationSettingsOf(agentList);
    }

    // --------- Presentation -------------------- 
    @MireMexInternalCodegenAPI
    protected static final int LAYER_INDEX = 0;

    @MireMexInternalAPI
    public PlainTransfer<T> plainTransfer;

    /**
     * Both ports are mapped onto the transfer's in and out in doCreate, so agents pass through the
     * transfer rather than through this block directly.
     */
    public FlowchartMappedPort in = new FlowchartMappedPort(this);
    public FlowchartMappedPort out = new FlowchartMappedPort(this);

    protected PlainTransfer<T> createPlainTransfer() {
        // The anonymous subclass returns false from isLoggingToDB for every channel and routes
        // each entering agent into processTransferAgent.
        return new PlainTransfer<T>(getEngine(), this, null){
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType channel)
            {
                return false;
            }
            @Override
            public void onEnter(T agent) {
                ResourceDetach.this.processTransferAgent(this, agent);
            }
        };
    }

    private void configureTransfer(PlainTransfer<T> transfer, TableInput speedsTable) {
    }

    @MireMexInternalCodegenAPI
    private void setTransferSpeed(PlainTransfer<T> transfer, TableInput speedsTable) {
        // The speedsTable argument is not read, and the speed is always 10.0 in MPS units.
        transfer.setSpeed(10.0, MPS);
    }

    private void processTransferAgent(PlainTransfer<T> transfer, T agent) {
        // The order matters: onEnter sees the units still attached, and onExit sees them after
        // release.
        onEnter(agent);
        detachResources(agent);
        onExit(agent);
    }

    @Override
    public  String toString() {
        // Builds a text of the block's full name followed by the labelled in and out ports, one
        // per line.
        String rv = getFullName() + ": ResourceDetach\n";
        rv += Messages.get(Messages.IN_PORT_LABEL) + in + "\n";
        return rv + Messages.get(Messages.OUT_PORT_LABEL) + out;
    }

    @Override
    @MireMexInternalAPI
    public InPort getInPort(Port<?, ?> port) {
        // Delegates to the transfer, so it needs plainTransfer to exist already.
        return plainTransfer.getInPort(port);
    }

    /**
     * Detaches the resource units held by the agent according to the detach mode.
     */
    void detachResources(T agent) {
        // The entity extension holds the agent's resource units. A null or empty list skips
        // everything, including the network check.
        ExtEntityImpl holder = agent.ext(Utils.ENTITY_CLASS);
        if (holder.resourceUnits != null && !holder.resourceUnits.isEmpty()) {
            // A held unit without a defined network is reported before any mode-specific release.
            if (holder.getNetwork() == null) {
                error(Messages.get(Messages.NETWORK_NOT_DEFINED));
            }
            switch (detachMode) {
                case ALL:
                    // ALL clears the attachment of every held unit that has one, whichever agent
                    // it is attached to. Units with no attached agent are left untouched.
                    for (Agent unit : holder.resourceUnits) {
                        AbstractResourceUnitExtension extension = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
                        if (extension.getAttachedAgent() != null) {
                            extension.setAttached(null);
                        }
                    }
                    break;
                case ALL_FROM_SEIZES:
                    // This repeats the setter's emptiness check at use time, because fields
                    // assigned directly (constructor or setParameter) skip it.
                    if (seizeBlocks == null || seizeBlocks.length == 0) {
                        error(Messages.get(Messages.PARAMETER_EMPTY, "seizeBlocks"));
                    }
                    for (Agent unit : holder.resourceUnits) {
                        AbstractResourceUnitExtension extension = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
                        // Three tests must all pass: the unit is not a static resource, the Seize
                        // found for it is in seizeBlocks, and something is attached. Units from
                        // other Seize blocks keep their attachment.
                        if (extension.getResourceType() != ResourceType.RESOURCE_STATIC
                                && UtilitiesArray.arrayContains(seizeBlocks, Utils.findSeizeInExtension(extension, agent))
                                && extension.getAttachedAgent() != null) {
                            extension.setAttached(null);
                        }
                    }
                    break;
                case SPECIFIED_RESOURCES: {
                    // Null entries are allowed and count as already satisfied.
                    ResourcePool[] pools = resources(agent);
                    if (pools != null && pools.length > 0) {
                        // null pools count as already handled
                        boolean[] detached = new boolean[pools.length];
                        int detachedCount = 0;
                        // For example, pools [A, null, B] give detached [false, true, false] and
                        // detachedCount 1 before any unit is examined.
                        for (int index = 0; index < pools.length; index++) {
                            if (pools[index] == null) {
                                detached[index] = true;
                                detachedCount++;
                            }
                        }
                        // each pool detaches at most one attached unit
                        for (Agent unit : holder.resourceUnits) {
                            // After a match the inner loop breaks, so one unit satisfies at most
                            // one pool entry. A pool listed twice needs two matching attached
                            // units: with [A, A] and only one attached unit of A, detachedCount
                            // ends at 1 and the error below is raised.
                            AbstractResourceUnitExtension extension = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
                            for (int index = 0; index < pools.length; index++) {
                                if (detached[index]) {
                                    continue;
                                }
                                // Checked for each pool that is still pending as the inner loop
                                // reaches it, so a static pool is reported before any unit of it
                                // could be matched.
                                if (pools[index].type == ResourceType.RESOURCE_STATIC) {
                                    error(Messages.get(Messages.STATIC_RESOURCE_NOT_DETACHABLE));
                                }
                                // A match needs the same pool object and a current attachment; a
                                // unit of the right pool with nothing attached does not count.
                                if (extension.resourcePool() == pools[index] && extension.getAttachedAgent() != null) {
                                    detached[index] = true;
                                    extension.setAttached(null);
                                    detachedCount++;
                                    break;
                                }
                            }
                            // Stops scanning units once every entry is satisfied, so any remaining
                            // units keep their attachments.
                            if (detachedCount == pools.length) {
                                break;
                            }
                        }
                        // Any pool still pending after all units are scanned is reported through
                        // errorInModel rather than error.
                        if (detachedCount < pools.length) {
                            errorInModel(Messages.get(Messages.RESOURCES_NOT_DETACHED));
                        }
                    }
                    break;
                }
                default:
                    // A null detachMode never gets here, because a Java switch on a null enum
                    // throws NullPointerException.
                    throw error(Messages.get(Messages.UNSUPPORTED_PARAMETER_VALUE, "detachMode", detachMode));
            }
        }
    }

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined()
    {
        // No public presentation is defined, whatever the state of the block.
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent)
    {
        return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    protected static final Font sansFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * The same Font object as sansFont, so both counter texts render with a plain 10-point
     * SansSerif font.
     */
    @MireMexInternalCodegenAPI
    protected static final Font countFont = sansFont;

    /**
     * Built from a packed ARGB int with hasalpha true, so the top byte is used as the alpha.
     */
    protected static final Color rectangleFillColor = new Color(-8740391, true);


    // --------- Presentation ids for internal structure -------------------- 

    @MireMexInternalCodegenAPI
    protected static final int CLICK_TARGET_BODY = 1;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_3 = 3;
    /**
     * Click target passed by countersGroup; in onShapeClick it hides the counters.
     */
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_5 = 5;
    /**
     * Click target passed by triangleShape; in onShapeClick it toggles counter visibility.
     */
    @MireMexInternalCodegenAPI
    protected static final int CLICK_TARGET_ARROW = 6;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_7 = 7;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_8 = 8;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_9 = 9;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_10 = 10;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_11 = 11;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_12 = 12;

    // --------- Presentation properties -------------------- 

    protected ShapePolyLine bodyLine;

    protected ShapeText outCountText;

    protected ShapeText inCountText;

    protected ShapeGroup countersGroup;

    protected ShapeRectangle occupancyRectangle;

    protected ShapePolyLine triangleShape;

    protected ShapeLine connectorLine;

    protected ShapeCurve curveShape;

    protected ShapeLine tickLine;

    protected ShapePolyLine arrowHeadShape;

    /**
     * Icon group
     */
    protected ShapeGroup iconGroup;

    /**
     * The block's only level; createLevel also wraps it in the levels array returned by getLevels.
     */
    protected Level level;

    private Level[] levels;

    /**
     * Presentation group
     */
    protected ShapeTopLevelPresentationGroup presentationGroup;

    protected ShapeModelElementsGroup modelElementsGroup;

    // --------- Internal functions -------------------- 

    @MireMexInternalCodegenAPI
    protected static final double[] bodyXCoords()
    {
        // Together with bodyYCoords this gives five points, (0,0), (0,28), (38,28), (38,8) and
        // (30,0). Drawn closed, they make a 38 by 28 outline with a cut top-right corner.
        final double[] X = {0.0, 0.0, 38.0, 38.0, 30.0};
        return X;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] bodyYCoords()
    {
        final double[] Y = {0.0, 28.0, 28.0, 8.0, 0.0};
        return Y;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] bodyZeroOffsets()
    {
        final double[] v = {0.0, 0.0, 0.0, 0.0, 0.0};
        return v;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowXCoords()
    {
        // With arrowYCoords this gives the triangle (0,0), (10,10), (10,0) that forms
        // triangleShape.
        final double[] X = {0.0, 10.0, 10.0};
        return X;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowYCoords()
    {
        final double[] Y = {0.0, 10.0, 0.0};
        return Y;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowZeroOffsets()
    {
        final double[] v = {0.0, 0.0, 0.0};
        return v;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curveXCoords()
    {
        // Holds 24 points, matching the count of 24 passed to the ShapeCurve in createShapes;
        // curveYCoords must keep the same length.
        final double[] X = {0.0, 0.0, 2.286551823452143, 3.286551823452143, 4.286551823452143, 6.884628034805459, 5.884628034805459, 4.884628034805459, 2.3846280348054596, 0.3846280348054594, -1.61537196519454, -6.811524387901173, -4.811524387901173, -2.811524387901173, 0.01602173512871352, 2.6884756120988267, 5.3609294890689405, 9.230883767648685, 12.115441883824342, 15.0, 17.5, 17.5, 15.178632794954083, -1.1966128287415279E-2};
        return X;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curveYCoords()
    {
        final double[] Y = {0.0, 0.0, -3.5512456105768493, -5.283296418145726, -7.015347225714605, -5.515347225714605, -3.783296418145727, -2.0512456105768497, 2.278881408345344, 5.742983023483099, 9.207084638620852, 6.207084638620855, 2.7429830234830996, -0.7211185916546556, -5.367594285120432, -10.247398033283483, -15.127201781446537, -11.987814250398197, -7.493907125199097, -3.0, 0.375, 0.375, 1.7290592754970255, 2.6873926088303577};
        return Y;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] curveZeroOffsets()
    {
        final double[] v = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        return v;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] tickXCoords()
    {
        // With tickYCoords this gives (0,0), (-4,4), (-8,0). The tiny values are floating-point
        // residue around 4 and 0.
        final double[] X = {0.0, -3.9999999999999987, -8.0};
        return X;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] tickYCoords()
    {
        final double[] Y = {0.0, 4.000000000000001, 1.7763568394002505E-15};
        return Y;
    }

    @MireMexInternalCodegenAPI
    protected static final double[] tickZeroOffsets()
    {
        final double[] v = {0.0, 0.0, 0.0};
        return v;
    }

    // --------- Initialization functions -------------------- 

    /**
     * Adds elements to the level.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements()
    {
        // The array is empty, so this call adds nothing to the level.
        level.addAll(new LevelElement[0]);
    }

    /**
     * Handles clicks on the block's shapes based on clickTarget.
     * @return whether the click is consumed.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int clickTarget, int shapeId, double x, double y)
    {
        // A click on the arrow flips the counter visibility, and a click on the counters hides
        // them; both then fall through to return false. A body click returns true, consuming it.
        // Any other target goes to the superclass.
        switch (clickTarget) {
            case CLICK_TARGET_ARROW : { if (!isCountersVisible()) setCountersVisible(true); else setCountersVisible(false); break; }
            case SHAPE_ID_4 : { setCountersVisible(false); break; }
            case CLICK_TARGET_BODY : { return true; }
            default : return super.onShapeClick(clickTarget, shapeId, x, y);
        }
        return false;
    }

    @MireMexInternalCodegenAPI
    private void updateOutCountText(final ShapeText outCountText_)
    {
        // x = 41 puts the out count just past the 38-wide body outline, on its right.
        outCountText_.setX(41.0);
        outCountText_.setY(0.0);
        outCountText_.setText(out.count());
    }

    @MireMexInternalCodegenAPI
    private void updateInCountText(final ShapeText inCountText_)
    {
        // x = -1 with right alignment makes the in count end just left of the body.
        inCountText_.setX(-1.0);
        inCountText_.setY(0.0);
        inCountText_.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateCountersVisibility(final ShapeGroup countersGroup_)
    {
        countersGroup_.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateOccupancyFill(final ShapeRectangle occupancyRectangle_)
    {
        // Re-evaluated on every dynamic update, so the fill follows whether in.count() is positive
        // at that moment.
        occupancyRectangle_.setFillColor(ShapeColors.activityColor(in.count() > 0));
    }

    @MireMexInternalCodegenAPI
    private void updateArrowFill(final ShapePolyLine triangleShape_)
    {
        triangleShape_.setFillColor(ShapeColors.ARROW_COLOR);
    }

    @MireMexInternalCodegenAPI
    private void updateLineColor(final ShapeLine connectorLine_)
    {
        connectorLine_.setColor(UtilitiesColor.white);
    }

    public Level[] getLevels()
    {
        return levels;
    }

    // --------- Initialization functions (continued) -------------------- 

    /**
     * Creates the shapes.
     */
    @MireMexInternalCodegenAPI
    private void createShapes()
    {
        // Each anonymous shape runs its update helper before super.updateDynamicProperties, so the
        // base refresh sees the new values. Body and arrow clicks are forwarded to onShapeClick
        // with their click-target constants.
        bodyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, bodyXCoords(), bodyYCoords(), bodyZeroOffsets(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y)
            {
                return ResourceDetach.this.onShapeClick(CLICK_TARGET_BODY, 0, x, y);
            }
        };
        outCountText = new ShapeText(SHAPE_DRAW_2D, true, 22.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", sansFont, ALIGNMENT_LEFT) {
            @Override
            public void updateDynamicProperties()
            {
                updateOutCountText(this);
                super.updateDynamicProperties();
            }
        };
        inCountText = new ShapeText(SHAPE_DRAW_2D, true, 8.0, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", countFont, ALIGNMENT_RIGHT) {
            @Override
            public void updateDynamicProperties()
            {
                updateInCountText(this);
                super.updateDynamicProperties();
            }
        };
        occupancyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, rectangleFillColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties()
            {
                updateOccupancyFill(this);
                super.updateDynamicProperties();
            }
        };
        triangleShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, arrowXCoords(), arrowYCoords(), arrowZeroOffsets(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties()
            {
                updateArrowFill(this);
                super.updateDynamicProperties();
            }
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y)
            {
                return ResourceDetach.this.onShapeClick(CLICK_TARGET_ARROW, 0, x, y);
            }
        };
        connectorLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
            @Override
            public void updateDynamicProperties()
            {
                updateLineColor(this);
                super.updateDynamicProperties();
            }
        };
        // Uses the 24-point coordinate arrays; it is drawn in white with no fill and has no
        // dynamic updates.
        curveShape = new ShapeCurve(true, -6.875, 1.625, UtilitiesColor.white, null, 24, true, curveXCoords(), curveYCoords(), false, 2.0, LINE_STYLE_SOLID);
        tickLine = new ShapeLine(SHAPE_DRAW_2D, true, 4.0, 2.0, 0.0, UtilitiesColor.white, 0.0, 6.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
        arrowHeadShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 8.0, 8.0, 0.0, UtilitiesColor.white, null, 3, tickXCoords(), tickYCoords(), tickZeroOffsets(), false, 10.0, 2.0, LINE_STYLE_SOLID);
    }

    /**
     * Creates ShapeGroups.
     */
    @MireMexInternalCodegenAPI
    private void createGroups()
    {
        // Holds both counter texts, so one visibility flag from isCountersVisible shows or hides
        // them together on each update.
        countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[] {outCountText, inCountText}) {
            @Override
            public void updateDynamicProperties()
            {
                updateCountersVisibility(this);
                super.updateDynamicProperties();
            }
            @MireMexInternalCodegenAPI
            public boolean onClick(double x, double y)
            {
                return ResourceDetach.this.onShapeClick(SHAPE_ID_4, 0, x, y);
            }
        };
        // Groups the white curve, tick and arrow-head shapes into the icon; it is static, with no
        // update or click handling.
        iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 71.0, 50.0, 0.0, 0.0, new Object[] {curveShape, tickLine, arrowHeadShape});
    }

    /**
     * Runs at the end of creation.
     */
    @MireMexInternalCodegenAPI
    private void postCreate()
    {
    }

    /**
     * Creates the level and the shapes.
     */
    private void createLevel()
    {
        // The shapes are created here, during construction, because createGroups and doCreate
        // reference them later.
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level[] {level};
        createShapes();
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape()
    {
        return presentationGroup;
    }

    /**
     * Returns the model elements group of this block.
     */
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape()
    {
        return modelElementsGroup;
    }

    /**
     * Get the name of the given port.
     */
    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port)
    {
        // Ports are matched by identity; any other port is named by the superclass.
        if(port == in) return "in";
        if(port == out) return "out";
        return super.getNameOf(port);
    }

    // --------- Constructor -------------------- 
    public ResourceDetach(Engine engine, Agent owner, AgentList<? extends ResourceDetach> population)
    {
        super(engine, owner, population);
        // The no-argument constructors skip this, so their instances get a transfer and level only
        // through instantiateBaseStructure_xjal.
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal()
    {
        super.onOwnerChanged_xjal();
        // Reruns the owner hook after the superclass has handled the new owner.
        onOwnerReady();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal()
    {
        super.instantiateBaseStructure_xjal();
        // Calling this on an instance that already has a structure replaces plainTransfer and the
        // level with new objects.
        initStructure();
    }

    @MireMexInternalCodegenAPI
    private void initStructure()
    {
        // The transfer comes first, then the level and shapes, then the owner hook.
        plainTransfer = createPlainTransfer();
        createLevel();
        onOwnerReady();
    }

    @MireMexInternalCodegenAPI
    private void onOwnerReady()
    {
    }

    /**
     * Leaves plainTransfer, level and shapes null until instantiateBaseStructure_xjal runs.
     */
    public ResourceDetach()
    {
    }

    public ResourceDetach(final DetachMode detachMode, final Seize[] seizeBlocks)
    {
        super();
        // Parameters are marked as set and then assigned directly, so neither the change hooks nor
        // the seizeBlocks emptiness check run here.
        markParametersAreSet();
        this.detachMode = detachMode;
        this.seizeBlocks = seizeBlocks;
    }

    /**
     * Runs before the presentation shapes are created.
     */
    @MireMexInternalCodegenAPI
    private void preCreate()
    {
    }

    // --------- Population creation -------------------- 

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate()
    {
        // The order is fixed: groups need the shapes from createLevel, the level is initialized
        // before it is wrapped in presentationGroup, and the model-elements group collects the
        // shapes and groups built above.
        super.doCreate();
        preCreate();
        setupPlainDefaults();
        createGroups();
        addLevelElements();
        level.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {level});
        preCreate();
        modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.ResourceDetach.icon", "modelElementDescriptors"), new Object[] {bodyLine, countersGroup, occupancyRectangle, triangleShape, connectorLine, iconGroup});
        modelElementsGroup.setIconOffsets(50.0, 30.0);
        configureTransfer(plainTransfer, null);
        // The speed is set before createAsEmbedded, and the ports are mapped only after the
        // transfer is embedded.
        setTransferSpeed(plainTransfer, null); plainTransfer.createAsEmbedded();
        // Agents arriving at the outer in port reach the transfer, whose onEnter override triggers
        // the detach.
        in.map(plainTransfer.in);
        out.map(plainTransfer.out);

        setupInitialConditions_xjal(ResourceDetach.class);
        postCreate();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension extension)
    {
        // Sets the speed to 1/60 (about 0.0167) in MPS units, but only when the new extension
        // implements both interfaces and the current spatial-metrics extension does not implement
        // ExtWithSpaceType.
        if(extension instanceof ExtAgentWithSpatialMetrics && extension instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics)extension).setSpeed(1.0 / 60.0, MPS);
        }
    }

    // --------- Agent start -------------------- 

    @Override
    @MireMexInternalCodegenAPI
    public void doStart()
    {
        super.doStart();
        // The transfer starts only after this block's own start, so it runs inside an already
        // started owner.
        plainTransfer.startAsEmbedded();
    }

    // --------- Internal components -------------------- 

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal()
    {
        setupPlainDefaults();
    }

    @MireMexInternalCodegenAPI
    private void setupPlainDefaults()
    {
    }

    // --------- Parents -------------------- 

    /**
     * Owner of type {@code RackStore} or {@code null} if no such owner exists.
     */
    public RackStore get_RackStore()
    {
        // Returns the owner cast to RackStore, or null for any other owner type, including a null
        // owner.
        Agent o = getOwner();
        if(o instanceof RackStore) return (RackStore)o;
        return null;
    }
    // --------- Utilities -------------------- 
    @Override
    public  List<Object> getEmbeddedObjects()
    {
        // The superclass may return null, in which case a new list is used; the transfer is then
        // appended so it is listed with the embedded objects.
        List ret = super.getEmbeddedObjects();
        if (ret == null) ret = new LinkedList<Object>();
        ret.add( plainTransfer );
        return ret;
    }
    @Override
    @SuppressWarnings ("unchecked")
    public AgentList<? extends ResourceDetach> getPopulation() {
        return (AgentList<? extends ResourceDetach>) super.getPopulation();
    }
    @Override
    @SuppressWarnings ("unchecked")
    public List<? extends ResourceDetach> agentsInRange(double range) {
        return (List<? extends ResourceDetach>) super.agentsInRange(range);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy()
    {
        // ports
        in.onDestroy();
        // The ports and the transfer are destroyed before super.onDestroy runs.
        out.onDestroy();
        plainTransfer.onDestroy();
        super.onDestroy();
    }

    // --------- Agent finish -------------------- 

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish()
    {
        super.doFinish();
        // The transfer finishes after this block's own finish.
        plainTransfer.doFinish();
    }

    @MireMexInternalLibraryAPI
    public boolean isPortStateAnimated ()
    {
        // Always false, so the block does not animate its port state.
        return false;
    }
}
