/*
 * Agent that builds and queries a navigation mesh for one pedestrian level. It keeps five
 * parameters (the level plus four numeric settings), each with a setter that fires change hooks,
 * and generic name-based access to them. buildMesh turns the level's geometry constraints into a
 * MeshGraph, converts every stored coordinate with the level's conversions, normalizes vertices
 * and edges, adds a lookup grid and creates the pathfinder. findChannel then answers route queries
 * as PathPlan objects, so buildMesh (or, after deserialization, readCustomData) must run before
 * any query. The constructors, doCreate, doStart, onDestroy and doFinish pass each lifecycle step
 * on to an embedded animator agent.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.internal.mesh.MPoint;
import com.miremex.engine.internal.mesh.builders.MConstraintMeshBuilder;
import com.miremex.engine.internal.mesh.pathfinding.MChannel;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public class PedLevelNavigationMesh_xjal extends Agent {
    @MireMexInternalCodegenAPI
    public PedLevel_xjal _level_DefaultValue_xjal() {
        return null;
    }

    public void set_level(PedLevel_xjal level) {
        // Reference comparison, so assigning the same level object again fires no hooks and no
        // onChange.
        if (level == this.level) {
            return;
        }

        PedLevel_xjal _oldValue = this.level;

        this.level = level;

        // The hook receives the previous value, which is already replaced by this point; the
        // general onChange follows it.
        onChange_level_xjal(_oldValue);
        onChange();
    }

    protected void onChange_level() {
        // Passes the current value as the hook's "prev" argument, so the hook can be re-run
        // without the field changing.
        onChange_level_xjal(level);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_level_xjal(PedLevel_xjal prev) {
    }

    @MireMexInternalCodegenAPI
    public double _obstacleMinOffset_DefaultValue_xjal() {
        // Like the other default methods, this value is used only by setParametersToDefaultValues.
        return 0.5;
    }

    public void set_obstacleMinOffset(double obstacleMinOffset) {
        // Plain double equality: NaN never equals itself, so setting NaN always fires the hooks,
        // while 0.0 and -0.0 compare equal and switching between them fires nothing.
        if (obstacleMinOffset == this.obstacleMinOffset) {
            return;
        }

        double _oldValue = this.obstacleMinOffset;

        this.obstacleMinOffset = obstacleMinOffset;

        onChange_obstacleMinOffset_xjal(_oldValue);
        onChange();
    }

    protected void onChange_obstacleMinOffset() {
        onChange_obstacleMinOffset_xjal(obstacleMinOffset);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_obstacleMinOffset_xjal(double prev) {
    }

    @MireMexInternalCodegenAPI
    public double _obstacleDefaultOffset_DefaultValue_xjal() {
        return 1.0;
    }

    public void set_obstacleDefaultOffset(double obstacleDefaultOffset) {
        if (obstacleDefaultOffset == this.obstacleDefaultOffset) {
            return;
        }

        double _oldValue = this.obstacleDefaultOffset;

        this.obstacleDefaultOffset = obstacleDefaultOffset;

        onChange_obstacleDefaultOffset_xjal(_oldValue);
        onChange();
    }

    protected void onChange_obstacleDefaultOffset() {
        onChange_obstacleDefaultOffset_xjal(obstacleDefaultOffset);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_obstacleDefaultOffset_xjal(double prev) {
    }

    @MireMexInternalCodegenAPI
    public double _decompression_DefaultValue_xjal() {
        // The infinite default is passed unchanged to level.toMeshLength in buildMesh.
        return Double.POSITIVE_INFINITY;
    }

    public void set_decompression(double decompression) {
        if (decompression == this.decompression) {
            return;
        }

        double _oldValue = this.decompression;

        this.decompression = decompression;

        onChange_decompression_xjal(_oldValue);
        onChange();
    }

    protected void onChange_decompression() {
        onChange_decompression_xjal(decompression);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_decompression_xjal(double prev) {
    }

    @MireMexInternalCodegenAPI
    public double _gridCellSize_DefaultValue_xjal() {
        // Used by buildMesh as the cell size for graph.generateGrid.
        return 4.0;
    }

    public void set_gridCellSize(double gridCellSize) {
        if (gridCellSize == this.gridCellSize) {
            return;
        }

        double _oldValue = this.gridCellSize;

        this.gridCellSize = gridCellSize;

        onChange_gridCellSize_xjal(_oldValue);
        onChange();
    }

    protected void onChange_gridCellSize() {
        onChange_gridCellSize_xjal(gridCellSize);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_gridCellSize_xjal(double prev) {
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();

        // Assigns the fields directly, so no per-parameter hook and no onChange runs during the
        // reset.
        level = _level_DefaultValue_xjal();
        obstacleMinOffset = _obstacleMinOffset_DefaultValue_xjal();
        obstacleDefaultOffset = _obstacleDefaultOffset_DefaultValue_xjal();
        decompression = _decompression_DefaultValue_xjal();
        gridCellSize = _gridCellSize_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String propertyName, Object value, boolean onChange) {
        // For each known name, onChange selects between the setter (with hooks) and a bare field
        // write; either way the name counts as handled and true is returned.
        switch (propertyName) {
        case "level":
            if (onChange) {
                set_level((PedLevel_xjal)value);
            } else {
                level = (PedLevel_xjal)value;
            }

            return true;

        case "obstacleMinOffset":
            if (onChange) {
                // Any Number works, so an Integer 3 is stored as 3.0; a value that is not a Number
                // throws ClassCastException.
                set_obstacleMinOffset(((Number)value).doubleValue());
            } else {
                obstacleMinOffset = ((Number)value).doubleValue();
            }

            return true;

        case "obstacleDefaultOffset":
            if (onChange) {
                set_obstacleDefaultOffset(((Number)value).doubleValue());
            } else {
                obstacleDefaultOffset = ((Number)value).doubleValue();
            }

            return true;

        case "decompression":
            if (onChange) {
                set_decompression(((Number)value).doubleValue());
            } else {
                decompression = ((Number)value).doubleValue();
            }

            return true;

        case "gridCellSize":
            if (onChange) {
                set_gridCellSize(((Number)value).doubleValue());
            } else {
                gridCellSize = ((Number)value).doubleValue();
            }

            return true;

        default:
            // Names this class does not know are left to the superclass.
            return super.setParameter(propertyName, value, onChange);
        }
    }

    @Override
    public <T> T getParameter(String propertyName) {
        // Doubles are boxed as Double, and the unchecked cast to T means a caller expecting
        // another type fails only where it uses the result.
        switch (propertyName) {
        case "level":
            return (T)level;

        case "obstacleMinOffset":
            return (T)Double.valueOf(obstacleMinOffset);

        case "obstacleDefaultOffset":
            return (T)Double.valueOf(obstacleDefaultOffset);

        case "decompression":
            return (T)Double.valueOf(decompression);

        case "gridCellSize":
            return (T)Double.valueOf(gridCellSize);
        }

        return super.getParameter(propertyName);
    }

    public PedLevel_xjal level;

    public double obstacleMinOffset;

    public double obstacleDefaultOffset;

    public double decompression;

    public double gridCellSize;

    /**
     * Cache of the combined parameter-name array, shared by all instances and filled on the first
     * getParameterNames call.
     */
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;

    public String[] getParameterNames() {
        // Builds the list once: superclass names first, then the five names of this class, in the
        // order of its fields.
        String[] parameterNames = PedLevelNavigationMesh_xjal.parameterNames;
        if (parameterNames == null) {
            List<String> sa = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            sa.add("level");
            sa.add("obstacleMinOffset");
            sa.add("obstacleDefaultOffset");
            sa.add("decompression");
            sa.add("gridCellSize");
            parameterNames = sa.toArray(new String[sa.size()]);
            PedLevelNavigationMesh_xjal.parameterNames = parameterNames;
        }

        return parameterNames;
    }

    /**
     * Mesh produced by buildMesh; null until buildMesh has run.
     */
    private MeshGraph graph;

    /**
     * Transient, so it is not serialized; readCustomData recreates it from the deserialized graph.
     */
    private transient MeshPathfinder pathfinder;

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedLevelNavigationMesh_xjal.class);

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    // ##############################################
    // # Statechart
    // ##############################################

    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;

    // ##############################################
    // # Agent-resident components
    // ##############################################

    public PedLevelNavigationMeshAnimator_xjal animator_xjal;

    /**
     * A single bold 16-point font is shared by all three label shapes.
     */
    @MireMexInternalCodegenAPI
    protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);

    @MireMexInternalCodegenAPI
    protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font;

    @MireMexInternalCodegenAPI
    protected static final Font _VariablesLabel_Font = _ParametersLabel_Font;

    /**
     * Shape ids run 1 to 3 for the labels, with 4 as the next free id.
     */
    @MireMexInternalCodegenAPI
    protected static final int _ParametersLabel = 1;

    @MireMexInternalCodegenAPI
    protected static final int _FunctionsLabel = 2;

    @MireMexInternalCodegenAPI
    protected static final int _VariablesLabel = 3;

    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 4;

    @Override
    public String getNameOf(Agent agent) {
        // Identity check, so only this agent's own animator instance gets that name.
        if (agent == animator_xjal) {
            return "animator_xjal";
        }
        return super.getNameOf(agent);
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

    protected PedLevelNavigationMeshAnimator_xjal instantiate_animator_xjal_xjal() {
        // Anonymous subclass whose isLoggingToDB returns false for every logging type; a null
        // owner list is passed.
        return new PedLevelNavigationMeshAnimator_xjal(getEngine(), this, null) {
            @MireMexInternalCodegenAPI
            private static final long serialVersionUID = -9031228959867149835L;
            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }
        };
    }

    private void linkAnimator(PedLevelNavigationMeshAnimator_xjal animator, TableInput a_table_xjal) {
        // Back-reference that lets the animator reach this mesh; doCreate sets it before the
        // animator is created.
        animator.navigationMesh = this;
    }

    @MireMexInternalCodegenAPI
    private void setAnimatorSpeed(PedLevelNavigationMeshAnimator_xjal animator, TableInput a_table_xjal) {
        // Sets the animator's speed to 10 in MPS units.
        animator.setSpeed(10, MPS);
    }

    void buildMesh() {
        // Reads level without a null check, so level must be set before this is called.
        List constraints = level.getGeometry().getConstraints();

        MeshGraphFactory factory = new MeshGraphFactory(this);
        graph = factory.createGraph();
        MConstraintMeshBuilder builder = new MConstraintMeshBuilder(constraints);
        // The three numeric parameters are passed to the builder after level.toMeshLength converts
        // them.
        builder.build(
                graph,
                factory,
                level.toMeshLength(obstacleMinOffset),
                level.toMeshLength(obstacleDefaultOffset),
                level.toMeshLength(decompression)
        );

        // Unchecked cast of the raw collection; it works only while the graph holds MPoint
        // objects.
        Set<MPoint> points = (Set<MPoint>) (Set) graph.getPoints();
        // Each graph point is converted in place with level.toMeshCoordinate, one axis at a time.
        for (MPoint p : points) {
            p.setX(level.toMeshCoordinate(p.getX()));
            p.setY(level.toMeshCoordinate(p.getY()));
        }

        Set<MeshVertex> vertices = (Set<MeshVertex>) (Set) graph.getVertices();
        for (MeshVertex v : vertices) {
            MPoint centroid = v.getCentroid();
            centroid.setX(level.toMeshCoordinate(centroid.getX()));
            centroid.setY(level.toMeshCoordinate(centroid.getY()));

            // Called only after this vertex's centroid has been converted, so it works on
            // converted coordinates.
            v.normalize();
        }

        Set<MeshEdge> edges = (Set<MeshEdge>) (Set) graph.getEdges();
        // Converts every point an edge carries: centroid, both gate ends and both portal ends.
        for (MeshEdge edge : edges) {
            MPoint centroid = edge.getCentroid();
            centroid.setX(level.toMeshCoordinate(centroid.getX()));
            centroid.setY(level.toMeshCoordinate(centroid.getY()));

            MPoint gateLeft = edge.getGateLeft();
            gateLeft.setX(level.toMeshCoordinate(gateLeft.getX()));
            gateLeft.setY(level.toMeshCoordinate(gateLeft.getY()));

            MPoint gateRight = edge.getGateRight();
            gateRight.setX(level.toMeshCoordinate(gateRight.getX()));
            gateRight.setY(level.toMeshCoordinate(gateRight.getY()));

            MPoint portalLeft = edge.getPortalLeft();
            portalLeft.setX(level.toMeshCoordinate(portalLeft.getX()));
            portalLeft.setY(level.toMeshCoordinate(portalLeft.getY()));

            MPoint portalRight = edge.getPortalRight();
            portalRight.setX(level.toMeshCoordinate(portalRight.getX()));
            portalRight.setY(level.toMeshCoordinate(portalRight.getY()));
        }

        // A second pass, so edges are normalized only after every edge's points have been
        // converted.
        for (MeshEdge edge : (Set<MeshEdge>) (Set) graph.getEdges()) {
            edge.normalize();
        }

        // Grid comes after all conversions, so it is laid over the converted coordinates.
        graph.generateGrid(gridCellSize, 1);

        // The pathfinder is made last, from the finished graph; calling buildMesh again replaces
        // both the graph and the pathfinder.
        createPathfinder();
    }

    protected PathPlan findChannel(Coordinate orig, Coordinate dest) {
        MPoint source = new MPoint(orig.x, orig.y);
        MPoint destination = new MPoint(dest.x, dest.y);

        // Fails with NullPointerException if no pathfinder exists yet, that is before buildMesh or
        // readCustomData.
        MChannel channel = pathfinder.findChannel(orig.x, orig.y, dest.x, dest.y);
        // A null channel is returned to the caller as a null plan.
        if (channel == null) {
            return null;
        }

        // One ChannelEdge per channel edge, in the order the channel lists them, each built from
        // that edge's channel point with null and 0.25 as its other two arguments.
        List<ChannelEdge> edges = new ArrayList<>(channel.edgeSize());
        for (MeshEdge e : (List<MeshEdge>) (List) channel.getEdges()) {
            edges.add(new ChannelEdge(e.getChannelPoint(), null, 0.25));
        }

        // The plan keeps the original Coordinate objects for its start and end.
        return new PathPlan(edges, orig, dest);
    }

    protected PathPlan getChannel(Coordinate orig, Coordinate dest) {
        return findChannel(orig, dest);
    }

    MeshGraph getGraph() {
        return graph;
    }

    private void createPathfinder() {
        // Needs both a built graph and a level with settings; it reads the level field, not the
        // owning agent.
        pathfinder = new MeshPathfinder(graph, level.getSettings());
    }

    public void readCustomData(ObjectInputStream in) {
        // The stream is not read here; only the transient pathfinder is rebuilt after
        // deserialization.
        createPathfinder();
    }

    PedLevelNavigationMeshAnimator_xjal getAnimator() {
        return animator_xjal;
    }

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
        return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> _list_xjal = super.getEmbeddedObjects();
        // Superclass may give null, in which case a new list holds just the animator.
        if (_list_xjal == null) {
            _list_xjal = new LinkedList<>();
        }
        _list_xjal.add(animator_xjal);
        return _list_xjal;
    }

    @MireMexInternalCodegenAPI
    private void addLabelsToLevel() {
        // Needs the label shapes from createLabels, which every constructor calls, so all three
        // are non-null here.
        labelLayer.addAll(
                ParametersLabel,
                FunctionsLabel,
                VariablesLabel
        );
    }

    @MireMexInternalCodegenAPI
    private void createLabels() {
        // Three hidden gray text labels at y 60 and x 70, 370 and 670, for Parameters, Variables
        // and Functions respectively.
        ParametersLabel = new ShapeText(
                SHAPE_DRAW_2D,
                false,
                70.0,
                60.0,
                0.0,
                0.0,
                UtilitiesColor.gray,
                "Parameters",
                _ParametersLabel_Font,
                ALIGNMENT_LEFT
        );
        ParametersLabel.setVisible(false);
        FunctionsLabel = new ShapeText(
                SHAPE_DRAW_2D,
                false,
                670.0,
                60.0,
                0.0,
                0.0,
                UtilitiesColor.gray,
                "Functions",
                _FunctionsLabel_Font,
                ALIGNMENT_LEFT
        );
        FunctionsLabel.setVisible(false);
        VariablesLabel = new ShapeText(
                SHAPE_DRAW_2D,
                false,
                370.0,
                60.0,
                0.0,
                0.0,
                UtilitiesColor.gray,
                "Variables",
                _VariablesLabel_Font,
                ALIGNMENT_LEFT
        );
        VariablesLabel.setVisible(false);
    }

    protected ShapeText ParametersLabel;

    protected ShapeText FunctionsLabel;

    protected ShapeText VariablesLabel;

    protected Level labelLayer;

    {
        // Instance initializers run in textual order, so labelLayer exists before the levels array
        // below reads it; placing the array above this block would store null in it.
        labelLayer = new Level(
                this,
                "labelLayer",
                SHAPE_DRAW_2D3D,
                0.0,
                true,
                true
        );
    }

    private Level[] levels = {
            labelLayer
    };

    public Level[] getLevels() {
        return levels;
    }

    protected ShapeTopLevelPresentationGroup presentation;

    protected ShapeModelElementsGroup icon;

    @MireMexInternalCodegenAPI
    private void initPresentationHook() {
    }

    @MireMexInternalCodegenAPI
    private void finishPresentationHook() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    public PedLevelNavigationMesh_xjal(Engine _engine_xjal, Agent _daddy_xjal,
            AgentList<? extends PedLevelNavigationMesh_xjal> _owner_xjal) {
        // Only this constructor creates the animator straight away; the other two leave it to
        // instantiateBaseStructure_xjal.
        super(_engine_xjal, _daddy_xjal, _owner_xjal);
        createLabels();
        createAnimator();
    }

    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwnerState();
    }

    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Creates the animator for instances built without the engine constructor.
        createAnimator();
    }

    @MireMexInternalCodegenAPI
    private void createAnimator() {
        // Replaces any animator already held, then runs the empty owner-state hook.
        animator_xjal = instantiate_animator_xjal_xjal();
        initOwnerState();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerState() {
    }

    public PedLevelNavigationMesh_xjal() {
        // Creates only the labels; parameters stay at their Java defaults until they are set or
        // reset.
        createLabels();
    }

    public PedLevelNavigationMesh_xjal(PedLevel_xjal level, double obstacleMinOffset, double obstacleDefaultOffset,
            double decompression, double gridCellSize) {
        createLabels();
        // Parameters are assigned directly below, so no per-parameter hook or onChange fires.
        markParametersAreSet();
        this.level = level;
        this.obstacleMinOffset = obstacleMinOffset;
        this.obstacleDefaultOffset = obstacleDefaultOffset;
        this.decompression = decompression;
        this.gridCellSize = gridCellSize;
    }

    @MireMexInternalCodegenAPI
    private void initCreateHook() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        initCreateHook();
        initPlainVariablesHook();
        initPresentationHook();
        // Labels are added to the layer before it is initialized and before the presentation group
        // wraps it.
        addLabelsToLevel();
        labelLayer.initialize();
        presentation = new ShapeTopLevelPresentationGroup(
                this,
                true,
                0.0,
                0.0,
                0.0,
                0.0,
                new Object[] {
                    labelLayer
                }
        );
        initCreateHook();
        // Icon contents come from the "modelElementDescriptors" element property stored for this
        // class.
        icon = new ShapeModelElementsGroup(
                this,
                (ModelElementDescriptor[])getElementProperty(
                        "com.miremex.libraries.pedestrian.PedLevelNavigationMesh_xjal.icon",
                        "modelElementDescriptors"
                ),
                new Object[] {
                }
        );
        icon.setIconOffsets(0.0, 0.0);
        // Animator is linked and given its speed before createAsEmbedded, so it already has its
        // mesh reference when it is created.
        linkAnimator(animator_xjal, null);
        setAnimatorSpeed(animator_xjal, null);
        animator_xjal.createAsEmbedded();
        setupInitialConditions_xjal(com.miremex.libraries.pedestrian.PedLevelNavigationMesh_xjal.class);
        finishPresentationHook();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension extension) {
        // Acts only when the extension implements both interfaces and the agent's current
        // spatial-metrics extension is not an ExtWithSpaceType; the speed is then 1/60 (about
        // 0.0167) in MPS units.
        if (extension instanceof ExtAgentWithSpatialMetrics && extension instanceof ExtWithSpaceType && !(tryExt(
                ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics)(extension)).setSpeed(1 / (double)60, MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // Animator starts after this agent's own start.
        animator_xjal.startAsEmbedded();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariablesHook();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariablesHook() {
    }

    // ##############################################
    // # Utilities
    // ##############################################

    /**
     * Returns the level that owns this agent, or null
     */
    public PedLevel_xjal get_PedLevel_xjal() {
        // Uses the owner agent, not the level field; the two can differ, and the result is null
        // when the owner is not a PedLevel_xjal.
        Agent owner = getOwner();
        if (owner instanceof PedLevel_xjal) {
            return (PedLevel_xjal)owner;
        } else {
            return null;
        }
    }

    /**
     * Returns the settings that will be used for this agent
     */
    public PedSettings get_PedSettings() {
        PedLevel_xjal level = get_PedLevel_xjal();
        // Null whenever there is no owning level.
        return level != null ? level.get_PedSettings() : null;
    }

    @Override
    public List<? extends PedLevelNavigationMesh_xjal> agentsInRange(double range) {
        return super.agentsInRange(range);
    }

    @Override
    public AgentList<? extends PedLevelNavigationMesh_xjal> getPopulation() {
        return super.getPopulation();
    }

    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
    }

    // ##############################################
    // # FINALIZATION
    // ##############################################

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Animator is destroyed before this agent's own destruction.
        animator_xjal.onDestroy();
        super.onDestroy();
    }

    @MireMexInternalCodegenAPI
    private static final long serialVersionUID = -9031228955521932060L;

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        // Here the order is reversed: this agent finishes first, then the animator.
        animator_xjal.doFinish();
    }
}
