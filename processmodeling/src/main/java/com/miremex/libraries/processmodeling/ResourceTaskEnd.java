/*
 * Routes a resource unit that has finished its work out of the resource block. Arriving units
 * enter through in, which is mapped onto the goHome select output; units that may return home pass
 * through moveToHome and then exit, and the rest go straight to exit. When a unit leaves through
 * exit, finishUnitTask ends its wrap-up or custom task, optionally releases every resource it
 * seized, and calls onExit with the task entity. The block also draws a counter label, an oval and
 * an arrow whose text, color and visibility follow the input count. Embedded blocks and shapes are
 * built at construction, wired in doCreate and started in doStart.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceTaskEnd<T extends Agent> extends DEBlock implements EntityContainer<T> {

    /**
     * Built once per class from ResourceTaskEnd.class and shared by all instances through
     * getElementDesciptors.
     */
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(ResourceTaskEnd.class);

    @MireMexInternalCodegenAPI
    protected static final int DEFAULT_MODE = 0;

    /**
     * Exit to leave the resource block.
     */
    @MireMexInternalAPI
    public Exit<T> exit;

    /**
     * Select output that decides whether the unit moves to its home location before exiting.
     */
    @MireMexInternalAPI
    public SelectOutput<T> goHome;

    /**
     * Service block "Move to" is used to move units to the home location.
     */
    @MireMexInternalAPI
    public MoveTo<T> moveToHome;

    /**
     * Font of the counter label drawn by counterText.
     */
    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Line color of the counter oval, given as ARGB with the alpha flag set.
     */
    protected static final Color ovalLineColor = new Color(0xFF529FD3, true);

    @MireMexInternalCodegenAPI
    protected static final int TYPE_HOME = 1;

    /**
     * Shape code passed by the counter group's click handler; onShapeClick hides the counters for
     * it.
     */
    @MireMexInternalCodegenAPI
    protected static final int TYPE_EXIT = 2;

    /**
     * Shape code passed by the counter oval's click handler; onShapeClick toggles counter
     * visibility for it.
     */
    @MireMexInternalCodegenAPI
    protected static final int TYPE_SELECT = 3;

    @MireMexInternalCodegenAPI
    protected static final int TYPE_MOVE = 4;

    @MireMexInternalCodegenAPI
    protected static final int TYPE_RELEASE = 5;

    /**
     * Counter label whose text is refreshed from in.count() on every dynamic update.
     */
    protected ShapeText counterText;
    /**
     * Group that holds counterText; its visibility follows isCountersVisible.
     */
    protected ShapeGroup counterGroup;
    /**
     * Oval whose fill depends on whether in.count() is above zero.
     */
    protected ShapeOval counterOval;
    protected ShapePolyLine arrowLine;

    /**
     * The single level, created in createLevels and wrapped by presentationGroup in doCreate.
     */
    protected Level level;
    private Level[] levels;
    protected ShapeTopLevelPresentationGroup presentationGroup;
    protected ShapeModelElementsGroup modelElementsGroup;

    /**
     * Input of the block.
     */
    public FlowchartMappedPort in;

    {
        in = new FlowchartMappedPort(this);
    }

    /**
     * Returns true if the resource unit should move to its home location before exiting.
     *
     * @param unit
     *            the unit
     * @return <code>true</code> if the unit should move to its home location.
     */
    public boolean moveToHomeLocation(T unit) {
        // The default sends every unit home, but canGoHome still requires a moving resource type
        // and a defined home location.
        return true;
    }

    /**
     * Returns true if all units seized by the given unit should be released on exit.
     *
     * @param unit the unit
     * @return <code>true</code> if the seized units should be released.
     */
    public boolean releaseAllSeizedUnits(T unit) {
        // The default releases everything; finishUnitTask consults this after finishing the unit's
        // task.
        return true;
    }

    /**
     * Called when a unit exits the block.
     *
     * @param unit the unit
     * @param agent the agent associated with the finished task
     */
    public void onExit(T unit, Agent agent) {

    }

    /**
     * Called when a unit is removed from the block.
     *
     * @param unit the agent.
     */
    @Override
    public void onRemove(T unit) {
    }

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
    }

    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public String getNameOf(Agent ext) {
        // Names the embedded blocks by identity; any other agent falls back to the superclass.
        if (ext == exit) return "exit"; //$NON-NLS-1$
        if (ext == goHome) return "goHome"; //$NON-NLS-1$
        if (ext == moveToHome) return "moveToHome"; //$NON-NLS-1$
        return super.getNameOf(ext);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(Agent ext) {
        return super.getAnimationSettingsOf(ext);
    }

    @Override
    public String getNameOf(AgentList<?> container) {
        return super.getNameOf(container);
    }

    @Override
    public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> container) {
        return super.getAnimationSettingsOf(container);
    }

    /**
     * Exit block whose onExit hook runs finishUnitTask for each leaving unit; database logging is
     * off for it.
     */
    protected Exit<T> createExit() {
        return new Exit<T>(getEngine(), this, null) {

            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public void onExit(T agent) {
                finishUnitTask(this, agent);
            }
        };
    }

    private void setupExitDefaults(Exit<T> block, TableInput inputTable) {
    }

    @MireMexInternalCodegenAPI
    private void setExitSpeed(Exit<T> block, TableInput inputTable) {
        block.setSpeed(10.0, MPS);
    }

    /**
     * Select output whose true branch feeds moveToHome and whose false branch goes straight to
     * exit, as wired in doCreate.
     */
    protected SelectOutput<T> createGoHomeOutput() {
        return new SelectOutput<T>(getEngine(), this, null) {

            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public boolean condition(T agent) {
                return canGoHome(this, agent);
	             }
        };
    }

    private void setupGoHomeDefaults(SelectOutput<T> block, TableInput inputTable) {
        // Makes the choice deterministic, so the branch depends only on canGoHome.
        block.conditionIsProbabilistic = false;
    }

    @MireMexInternalCodegenAPI
    private void setGoHomeSpeed(SelectOutput<T> block, TableInput inputTable) {
        block.setSpeed(10.0, MPS);
    }

    /**
     * MoveTo block whose destination is read per unit from its resource unit extension (home node,
     * X, Y, Z and rotation), with vertical rotation fixed at 0.
     */
    protected MoveTo<T> createMoveToHome() {
        return new MoveTo<T>(getEngine(), this, null) {

            @Override
            @MireMexInternalCodegenAPI
            public boolean isLoggingToDB(LoggingType type) {
                return false;
            }

            @Override
            public INode destinationNode(T agent) {
                return homeNodeOf(this, agent);
            }

            @Override
            public double destinationX(T agent) {
                return homeXOf(this, agent);
            }

            @Override
            public double destinationY(T agent) {
                return homeYOf(this, agent);
            }

            @Override
            public double destinationZ(T agent) {
                return homeZOf(this, agent);
            }

            @Override
            public double destinationRotation(T agent) {
                return homeRotationOf(this, agent);
            }

            @Override
            public double destinationVerticalRotation(T agent) {
                return zeroVerticalRotation(this, agent);
            }
        };
    }

    private void setupMoveToDefaults(MoveTo<T> block, TableInput inputTable) {
        block.mode = block._mode_DefaultValue_xjal();
        // Uses node-plus-coordinate destinations and turns rotation on so the unit also takes its
        // home rotation; the remaining settings keep the block's own default values.
        block.destinationType = MoveTo.DEST_NODE_XYZ;
        block.destinationInNetwork = block._destinationInNetwork_DefaultValue_xjal();
        block.useOffsets = block._useOffsets_DefaultValue_xjal();
        block.straightMovement = block._straightMovement_DefaultValue_xjal();
        block.destinationUseRotation = true;
        block.restoreSpeedOnArrival = block._restoreSpeedOnArrival_DefaultValue_xjal();
    }

    @MireMexInternalCodegenAPI
    private void setMoveToSpeed(MoveTo<T> block, TableInput inputTable) {
        block.setSpeed(10.0, MPS);
    }

    private void finishUnitTask(Exit<T> exit, T agent) {
        // The current task must be a wrap-up or custom task; any other kind, including no task, is
        // reported as an error instead of being finished.
        ResourceUnitTask unitTask = agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).currentTask();
        // The task entity is captured here and handed to onExit at the end.
        Agent task = Utils.getTaskEntity(unitTask);
        if (unitTask instanceof ResourceUnitWrapUpTask || unitTask instanceof ResourceUnitCustomTask) {
            unitTask.finish();
        } else {
            error("Resource unit without wrap-up / custom task");
        }

        // Resources are released only after the task has finished, and onExit runs last.
        if (releaseAllSeizedUnits(agent)) {
            agent.ext(Utils.ENTITY_CLASS).releaseAllResources();
        }
        onExit(agent, task);
    }

    private boolean canGoHome(SelectOutput<T> select, T agent) {
        // All three must hold: the hook agrees, the unit's resource type is RESOURCE_MOVING, and a
        // home location is set; otherwise the unit bypasses moveToHome.
        return moveToHomeLocation(agent) && (Utils.getResourceType2(agent) == ResourcePool.RESOURCE_MOVING)
                && (agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeLocation() != null);
	        }

    private INode homeNodeOf(MoveTo<T> moveTo, T agent) {
        return homeLocationOf(agent);
        }

    private double homeXOf(MoveTo<T> moveTo, T agent) {
        return agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeX();
    }

    private double homeYOf(MoveTo<T> moveTo, T agent) {
        return agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeY();
            }

    private double homeZOf(MoveTo<T> moveTo, T agent) {
        return agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeZ();
        }

    private double homeRotationOf(MoveTo<T> moveTo, T agent) {
        return agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeRotation();
	    }

    private double zeroVerticalRotation(MoveTo<T> moveTo, T agent) {
        return 0;
    }

    /**
     * Returns the count of the goHome select output.
     *
     * @return the count of the goHome select output.
     */
    public int count() {
        // Delegates to goHome, the first embedded block every unit reaches.
        return goHome.count();
    }

    @Override
    public String toString() {
        String s = getFullName() + ": ResourceTaskEnd\n"; //$NON-NLS-1$
        return s + Messages.get(Messages.IN_PORT) + in;
    }

    private INode homeLocationOf(Agent agent) {
        INode homeLocation = agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).getHomeLocation();
        if (homeLocation == null) {
            // Reports an error naming the unit and the full name of its pool when no home location
            // is set.
            error("Home location isn't defined for unit %s (pool %s)", agent, getFullName(agent.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool()));
        }
        return homeLocation;
	    }

    /**
     * Removes the agent from this block.
     *
     * @param agent agent to remove
     * @return the removed agent
     */
    @Override
    public T remove(Agent agent) {
        // Passes no target block, so the removal is done in moveToHome.
        return remove(agent, null);
    }

    /**
     * Not supported by resource tasks: always raises an error.
     */
    @Override
    public T suspend(Agent agent) {
        throw error("Internal error: Resource tasks don't support suspend/resume");
    }

    /**
     * Not supported by resource tasks: always raises an error.
     */
    @Override
    public T resume(Agent agent) {
        throw error("Internal error: Resource tasks don't support suspend/resume");
    }

    /**
     * Returns the number of agents in the moveToHome block.
     */
    @Override
    public int size() {
        // Counts only units walking home; units in goHome or exit are not included.
        return moveToHome.size();
    }

    @MireMexInternalAPI
    public T remove(Agent agent, FlowchartBlock block) {
        // Removal is looked up only in moveToHome, which matches what size counts.
        return moveToHome.remove(agent, block);
    }

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    /**
    * Returns true if the presentation for the embedded agent is visible; false otherwise.
    *
    * @param agent the embedded agent whose presentation needs to be checked.
    * @return true if the presentation for the embedded agent is visible; false otherwise.
    */
  @Override
  @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
      return super.isEmbeddedAgentPresentationVisible(agent);
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowXs() {
        // Vertices of the three-point arrow polyline, relative to the position 55,49 given in
        // createCounterShapes.
        return new double[] { 0.0, 3.0, 7.0, };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowYs() {
        return new double[] { 0.0, 5.0, -3.0, };
    }

    @MireMexInternalCodegenAPI
    protected static final double[] arrowZs() {
        return new double[] { 0.0, 0.0, 0.0, };
    }
    @MireMexInternalCodegenAPI
    private void addLevelElements() {

                // Adds an empty element array, so the level gets no extra elements.
                level.addAll(new LevelElement[0]);

        }

  @Override
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shape, int index, double x, double y) {

    // TYPE_EXIT, sent by the counter group, hides the counters, and TYPE_SELECT, sent by the
    // counter oval, toggles them; both return false, and any other code goes to the superclass.
    switch (shape) {
case TYPE_EXIT:
        {
            setCountersVisible(false);
        }
        return false;
case TYPE_SELECT:
        {
            setCountersVisible(!isCountersVisible());
        }
        return false;
    }

    return super.onShapeClick(shape, index, x, y);
  }

    @MireMexInternalCodegenAPI
    private void updateCounterText(ShapeText shapeText) {
        shapeText.setX(0.0);
        shapeText.setY(0.0);
        // Shows in.count() as the label text, anchored at the group origin.
        shapeText.setText(in.count());
    }

    @MireMexInternalCodegenAPI
    private void updateCounterGroup(ShapeGroup shapeGroup) {
        shapeGroup.setVisible(isCountersVisible());
    }

    @MireMexInternalCodegenAPI
    private void updateCounterOval(ShapeOval shapeOval) {
        // Uses the active activity color while in.count() is above zero and the inactive one at
        // zero.
        shapeOval.setFillColor(ShapeColors.activityColor(in.count() > 0));
    }

    public Level[] getLevels() {
        return this.levels;
    }

    @MireMexInternalCodegenAPI
    private void createCounterShapes() {
        // Right-aligned label at 11,-4 inside counterGroup, showing "0" until its first update.
        counterText = new ShapeText(SHAPE_DRAW_2D, true, 11.0, -4.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_RIGHT) { //$NON-NLS-1$

            @Override
            public void updateDynamicProperties() {
                // The text is refreshed before the superclass update runs, so the new value is
                // drawn in the same pass.
                updateCounterText(this);
                super.updateDynamicProperties();
            }
    };
        // Oval at 58,50 with radius 8; clicking it toggles counter visibility through
        // onShapeClick.
        counterOval = new ShapeOval(SHAPE_DRAW_2D, true, 58.0, 50.0, 0.0, 0.0, null, ovalLineColor, 8.0, 8.0, 10.0, 1.0, LINE_STYLE_SOLID) {

            @Override
            public void updateDynamicProperties() {
                updateCounterOval(this);
                super.updateDynamicProperties();
            }

            @MireMexInternalCodegenAPI
            public boolean onClick(double origX, double origY) {
                return ResourceTaskEnd.this.onShapeClick(TYPE_SELECT, 0, origX, origY);
    }
    };
        // White three-point polyline drawn next to the oval, using the arrowXs, arrowYs and
        // arrowZs vertices.
        arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 55.0, 49.0, 0.0, UtilitiesColor.white, null, 3, arrowXs(), arrowYs(), arrowZs(), false, 10.0, 2.0, LINE_STYLE_SOLID);
    }

    @MireMexInternalCodegenAPI
    private void createCounterGroup() {
        // Wraps counterText, so createCounterShapes, reached through initBaseStructure, must have
        // run before this.
        counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[] {
                counterText,
        }) {

      @Override
      public void updateDynamicProperties() {
                updateCounterGroup(this);
          super.updateDynamicProperties();
      }

            @MireMexInternalCodegenAPI
            public boolean onClick(double origX, double origY) {
                // Clicking the group hides the counters through the TYPE_EXIT branch of
                // onShapeClick.
                return ResourceTaskEnd.this.onShapeClick(TYPE_EXIT, 0, origX, origY);
        }
    };
        }

    @MireMexInternalCodegenAPI
    private void initCustomShapes() {
    }

    private void createLevels() {
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level[] {
                level,
        };
        // Counter shapes are created here so they already exist when doCreate builds counterGroup
        // and modelElementsGroup.
        createCounterShapes();
    }

    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        if (port == in) {
            return "in";
        }
        return super.getNameOf(port);
    }

    public ResourceTaskEnd(Engine engine, Agent owner, AgentList<? extends ResourceTaskEnd> population) {
        super(engine, owner, population);
        // Builds the embedded blocks and shapes at construction; the no-argument constructor
        // leaves this to instantiateBaseStructure_xjal.
        initBaseStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwnerDependent();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initBaseStructure();
    }

    @MireMexInternalCodegenAPI
    private void initBaseStructure() {
        // The embedded blocks are created before createLevels, and initOwnerDependent runs last.
        this.exit = createExit();
        this.goHome = createGoHomeOutput();
        this.moveToHome = createMoveToHome();
        createLevels();
        initOwnerDependent();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerDependent() {
    }

    public ResourceTaskEnd() {
    }

    @MireMexInternalCodegenAPI
    private void initPreCreate() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        initPreCreate();
        initPlainVariables();
        createCounterGroup();
        addLevelElements();
        level.initialize();
        // The top-level presentation holds only level; the counter shapes go into
        // modelElementsGroup, which is drawn with icon offsets 50,40.
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[] {
                level,
        });
        initPreCreate();
        modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) this.getElementProperty("com.miremex.libraries.processmodeling.ResourceTaskEnd.icon", "modelElementDescriptors"), new Object[] { //$NON-NLS-1$ $NON-NLS-2$
                    counterGroup,
                    counterOval,
                    arrowLine,
            });
        modelElementsGroup.setIconOffsets(50.0, 40.0);
        // Each embedded block receives its defaults and a speed of 10 MPS before createAsEmbedded,
        // so its settings are in place when it is created.
        setupExitDefaults(exit, null);
        setExitSpeed(exit, null);
        exit.createAsEmbedded();
        setupGoHomeDefaults(goHome, null);
        setGoHomeSpeed(goHome, null);
        goHome.createAsEmbedded();
        setupMoveToDefaults(moveToHome, null);
        setMoveToSpeed(moveToHome, null);
        moveToHome.createAsEmbedded();
        // Wiring: in feeds goHome; the true branch goes to moveToHome and the false branch to
        // exit; moveToHome's output also joins exit.
        in.map(goHome.in);
        moveToHome.out.connect(exit.in);
        goHome.outF.connect(exit.in);
        moveToHome.in.connect(goHome.outT);
        setupInitialConditions_xjal(ResourceTaskEnd.class);
        initCustomShapes();
    }

    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Sets a speed of 1/60 MPS only for a spatial-metrics extension that has a space type, and
        // only when this block's current spatial-metrics extension lacks one.
        if ((ext instanceof ExtAgentWithSpatialMetrics) && (ext instanceof ExtWithSpaceType) && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
            ((ExtAgentWithSpatialMetrics) ext).setSpeed(1.0 / 60.0, MPS);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // The embedded blocks start after the superclass has started.
        exit.startAsEmbedded();
        goHome.startAsEmbedded();
        moveToHome.startAsEmbedded();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        initPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables() {
    }

    public Release get_Release() {
        Agent owner = this.getOwner();
        // Returns the owner only when it is a Release, otherwise null.
        if (owner instanceof Release) {
            return (Release) owner;
        }
        return null;
    }

    public RackStore get_RackStore() {
        final Agent owner = this.getOwner();
        {
            // The owner itself is tried first, then the RackStore reachable from an owning
            // Release; the result is null when neither exists.
            if (owner instanceof RackStore) {
                return (RackStore) owner;
            }
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final RackStore ownerResult02 = ownerResult01.get_RackStore();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    public Downtime get_Downtime() {
        final Agent owner = this.getOwner();
        {
            // Same lookup as get_RackStore: the owner first, then through an owning Release.
            if (owner instanceof Downtime) {
                return (Downtime) owner;
            }
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final Downtime ownerResult02 = ownerResult01.get_Downtime();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    public Service get_Service() {
        {
            // Reached only through an owning Release; null without one or when that Release
            // returns none.
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final Service ownerResult02 = ownerResult01.get_Service();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    public Assembler get_Assembler() {
        {
            // Like get_Service, this resolves only through an owning Release.
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final Assembler ownerResult02 = ownerResult01.get_Assembler();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    public PMLSettings get_PMLSettings() {
        {
            // Resolved only through an owning Release, null otherwise.
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final PMLSettings ownerResult02 = ownerResult01.get_PMLSettings();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    public RackPick get_RackPick() {
        {
            // Resolved only through an owning Release, null otherwise.
            final Release ownerResult01 = get_Release();
            if (ownerResult01 != null) {
                final RackPick ownerResult02 = ownerResult01.get_RackPick();
                if (ownerResult02 != null) {
                    return ownerResult02;
                }
            }
        }
        return null;
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        List<Object> embeddedObjects = super.getEmbeddedObjects();
        // A null list from the superclass is replaced so the three embedded blocks can always be
        // added.
        if (embeddedObjects == null) {
            embeddedObjects = new LinkedList<Object>();
        }
        embeddedObjects.add(this.exit);
        embeddedObjects.add(this.goHome);
        embeddedObjects.add(this.moveToHome);
        return embeddedObjects;
    }

    @Override
    public AgentList<? extends ResourceTaskEnd> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends ResourceTaskEnd> agentsInRange(double distance) {
        return super.agentsInRange(distance);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The port and embedded blocks are destroyed before the superclass.
        in.onDestroy();
        exit.onDestroy();
        goHome.onDestroy();
        moveToHome.onDestroy();
        super.onDestroy();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doFinish() {
        super.doFinish();
        // The superclass finishes first, then each embedded block in creation order.
        exit.doFinish();
        goHome.doFinish();
        moveToHome.doFinish();
    }
}
