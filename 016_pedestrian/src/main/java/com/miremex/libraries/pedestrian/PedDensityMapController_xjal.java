/*
 * Mirrors the pedestrian density grid of one level into a DensityMap markup and keeps it up to
 * date. initializeBlock sizes the map from the grid's bounds and cell size, seeds every cell's
 * current density, and subscribes a single listener to every cell so later changes are copied into
 * the map's grid storage. A cyclic timeout event, started in doStart and torn down in onDestroy,
 * periodically asks the markup to attenuate when attenuation is enabled. The markup parameter must
 * be set before initializeBlock, which dereferences it at once, and owner references are rebound
 * at construction and on each owner change.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.Scale;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PedDensityMapController_xjal extends PedBlock_xjal {
    /**
     * Target map; it is null by default, so it must be assigned, for example through the
     * DensityMap constructor or setParameter, before initializeBlock runs.
     */
    public DensityMap markup;
    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedDensityMapController_xjal.class);
    @MireMexInternalCodegenAPI
    protected static final int _STATECHART_COUNT_xjal = 0;
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 2;
    protected Level labelLayer = new Level(this, "labelLayer", SHAPE_DRAW_2D3D, 0, true, true);
    private Level[] levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{labelLayer});
    @MireMexInternalCodegenAPI
    private static String[] parameterNameCache;
    @MireMexInternalCodegenAPI
    private static final long serialVersionUID = -6196802169717110446L;

    @MireMexInternalCodegenAPI
    public DensityMap _markup_DefaultValue_xjal() {
        PedDensityMapController_xjal _this = this;
        return (null);
    }

    /**
     * Compares by reference: assigning the same map object fires no hooks, while a different
     * object fires the specific hook with the old map, then onChange.
     */
    public void set_markup(DensityMap _newValue) {
        if (_newValue == markup) {
            return;
        }
        DensityMap _oldValue = markup;
        markup = _newValue;
        onChange_markup_xjal(_oldValue);
        onChange();
    }

    protected void onChange_markup() {
        onChange_markup_xjal(markup);
    }

    @MireMexInternalCodegenAPI
    protected void onChange_markup_xjal(DensityMap _oldValue) {
        // do nothing
    }

    /**
     * Sets parameters to their default values.
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        // Assigned directly, so resetting defaults sets markup to null without firing change
        // hooks.
        markup = _markup_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean includeTreeProperties) {
        switch (name) {
            case "markup":
                // Casts without checks: a value of another type throws ClassCastException, while
                // null is accepted and clears the markup.
                if (includeTreeProperties) set_markup((DensityMap) value);
                else markup = (DensityMap) value;
                return true;
            default:
                return super.setParameter(name, value, includeTreeProperties);
        }
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "markup":
                return (T) markup;
            default:
                return super.getParameter(name);
        }
    }

    @Override
    public String[] getParameterNames() {
        // Static cache, built once from the superclass names plus "markup" and shared by all
        // instances.
        if (parameterNameCache == null) {
            List<String> result = new ArrayList<>( Arrays.asList(super.getParameterNames()));
            result.add("markup");
            parameterNameCache = result.toArray(new String[result.size()]);
        }
        return parameterNameCache;
    }

    /**
        * Get descriptors of all the properties of this class
        */
    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @Override
    public Scale getScale() {
        return scale;
    }

    /**
     * A single static scale shared by every instance and returned by getScale.
     */
    @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
    public static final Scale scale = new Scale(10.0);

    /**
     * Periodic event that drives attenuation. Its schedule and action come from the getModeOf,
     * getFirstOccurrenceTime, evaluateTimeoutOf and executeActionOf overrides below, each of which
     * matches it by identity and defers other events to the superclass.
     */
    public EventTimeout attenuationStep = new EventTimeout(this);

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(EventTimeout i) {
        if (i == attenuationStep) return "attenuationStep";
        return super.getNameOf(i);
    }

    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout i) {
        // Cyclic mode: after the first occurrence at model time zero, the event recurs every 5
        // seconds of model time, giving occurrences at 0, 5, 10 seconds and so on.
        if (i == attenuationStep) return EVENT_TIMEOUT_MODE_CYCLIC;
        return super.getModeOf(i);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout i) {
        if (i == attenuationStep) return toModelTime(0.0, MINUTE);
        return super.getFirstOccurrenceTime(i);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout i) {
        if (i == attenuationStep) return toModelTime(5, SECOND);
        return super.evaluateTimeoutOf(i);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(EventTimeout i) {
        if (i == attenuationStep) {
            EventTimeout who = i;
            // Each occurrence delegates to attenuateDensity, which does nothing unless the markup
            // enables attenuation.
            attenuateDensity();
            return;
        }
        super.executeActionOf(i);
    }

    /**
     * Sets up the density map grid from the level's density grid and registers
     * a listener on each cell that forwards density updates to the map.
     */
    @Override
    void initializeBlock() {
        super.initializeBlock();

        // The level helper comes from the settings lookup for the markup's own level, not from the
        // owner, and markup must be non-null at this point.
        pedLevelHelper = getSettings().getPedLevel(markup.getLevel());
        DensityWriter writer = new DensityWriter();

        // The grid origin and cell size are converted from model units to level units, so the map
        // is laid out in the level's units; the cell counts are taken as they are.
        GridBounds densityGridBounds = getDensityGrid().getBounds();
        double xMin = convertToLevelUnits(densityGridBounds.getXMin());
        double yMin = convertToLevelUnits(densityGridBounds.getYMin());
        int xSize = getDensityGrid().getXCount();
        int ySize = getDensityGrid().getYCount();
        double cellSize = convertToLevelUnits(pedLevelHelper.getGridModel().getCellGrid().getCellSize());
        markup.prepareGridBasedMap(xMin, yMin, xSize, ySize, cellSize);

        // Kept in a field so listener callbacks can write without recasting; the listeners are
        // registered only below, after this assignment, so their updates find the storage set.
        gridDataStorage = (DensityMapGridDataStorage) (Object) markup.getDataStorage();
        // Visits every one of the xSize by ySize cells. Each cell gets the shared writer as its
        // listener and has its present density copied in, so the map starts in sync rather than
        // empty.
        for (int x = 0; x < xSize; ++x) {
            for (int y = 0; y < ySize; ++y) {
                getDensityGrid().getCell(x, y).addListener(writer);
                double density = getDensityGrid().getCell(x, y).getDensity();
                gridDataStorage.initializeDensity(x, y, density);
            }
        }
    }

    /**
     * Set only in initializeBlock; holds the grid-based storage of markup.
     */
    private DensityMapGridDataStorage gridDataStorage;

    private void attenuateDensity() {
        // With attenuation disabled, the cyclic event still fires but has no effect.
        if (!markup.isEnableAttenuation()) {
            return;
        }

        markup.attenuate();
    }

    /**
     * Valid only after initializeBlock has set pedLevelHelper; an earlier call dereferences null.
     */
    protected DensityGrid getDensityGrid() {
        return pedLevelHelper.getGridModel().getDensityGrid();
    }

    /**
     * Transient and set only in initializeBlock; it also supplies the unit conversion used there.
     */
    @MireMexCustomSerialization
    private transient PedLevel_xjal pedLevelHelper;

    private double convertToLevelUnits(double modelUnits) {
        return pedLevelHelper.toLevelUnits(modelUnits);
    }

    private void updateDensityAt(int x, int y, double density) {
        gridDataStorage.updateDensity(x, y, density);
    }

    /**
     * One instance serves all cells because it reads the indices from the reporting cell, so the x
     * argument of the callback is not used for addressing.
     */
    class DensityWriter implements DensityCellListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void densityChanged(DensityCell cell, double x, double density) {
            // Writes the new density into the storage cell that has the same grid indices.
            updateDensityAt(cell.getXIndex(), cell.getYIndex(), density);
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return super.isPublicPresentationDefined();
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embedded) {
        return super.isEmbeddedAgentPresentationVisible(embedded);
    }

    @MireMexInternalCodegenAPI
    private void addLabelElements() {
        // Adds an empty array, so the label layer holds no elements.
        labelLayer.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void initializeDefaults() {}

    @MireMexInternalCodegenAPI
    private void initializeShapes() {}

    @MireMexInternalCodegenAPI
    private void finishCreate() {}

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return icon;
    }

    /**
        * Constructor of a compound object of the population group
        */
    public PedDensityMapController_xjal(Engine _engine, Agent _owner, AgentList<? extends PedDensityMapController_xjal> population) {
        super(_engine, _owner, population);
        initializeDefaults();
        // Binds owner references at once, so pedSettings and pedLevel_xjal are set from the
        // constructing owner.
        refreshOwnerReferences();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // Rebinds after the owner changes; both references become null when the new owner is not a
        // PedLevel_xjal.
        bindOwnerReferences();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        refreshOwnerReferences();
    }

    @MireMexInternalCodegenAPI
    private void refreshOwnerReferences() {
        bindOwnerReferences();
    }

    @MireMexInternalCodegenAPI
    private void bindOwnerReferences() {
        pedSettings = get_PedSettings();
        pedLevel_xjal = get_PedLevel_xjal();
    }

    public PedDensityMapController_xjal() {
        super();
        initializeDefaults();
    }

    /**
     * Marks parameters as set before storing the map, and assigns markup directly, so no change
     * hooks fire.
     */
    public PedDensityMapController_xjal(DensityMap markup) {
        super();
        initializeDefaults();
        markParametersAreSet();
        this.markup = markup;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // Creation order: the superclass first, then the label layer is filled, initialized and
        // handed to the presentation, then the icon and the initial conditions.
        super.doCreate();
        initializeVariables();
        initializeShapes();
        addLabelElements();
        labelLayer.initialize();
        presentation.initialize_xjal(false, false, new Object[]{labelLayer});

        icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedDensityMapController_xjal.icon", "modelElementDescriptors"), false, true, new Object[0]);
        icon.setIconOffsets(0, 0);

        setupInitialConditions_xjal(PedDensityMapController_xjal.class);
        finishCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // Starts the attenuation cycle only after the superclass has started; its first occurrence
        // is at time zero.
        attenuationStep.start();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initializeVariables();
    }

    @MireMexInternalCodegenAPI
    private void initializeVariables() {}

    /**
        * Returns the owner if it is a PedLevel_xjal, otherwise null
        */
    public PedLevel_xjal get_PedLevel_xjal() {
        // Returns null both when there is no owner and when the owner is of another type.
        Agent owner = getOwner();
        if (owner instanceof PedLevel_xjal) {
            return (PedLevel_xjal) owner;
        }
        return null;
    }

    /**
        * Returns the PedSettings reachable through the owning level, or null
        */
    public PedSettings get_PedSettings() {
        // Settings resolve only through an owning PedLevel_xjal, and the result is null otherwise.
        PedLevel_xjal parent2Agent1 = get_PedLevel_xjal();
        if (parent2Agent1 != null) {
            PedSettings r = parent2Agent1.get_PedSettings();
            if (r != null) {
                return r;
            }
        }

        return null;
    }

    /**
        * @return population of agents of type PedDensityMapController_xjal.
        */
    @Override
    public AgentList<? extends PedDensityMapController_xjal> getPopulation() {
        return (AgentList<? extends PedDensityMapController_xjal>) super.getPopulation();
    }

    /**
        * Returns a list of PedDensityMapController_xjal agents that lie within a certain distance from this agent.
        * @param distance - radial distance
        * @return list of agents in range
        */
    @Override
    public List<? extends PedDensityMapController_xjal> agentsInRange(double distance) {
        return (List<? extends PedDensityMapController_xjal>) super.agentsInRange(distance);
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator who) {
        // Occurrences of the attenuation event are never logged; all other originators defer to
        // the superclass.
        if (who == attenuationStep) return false;
        return super.isLoggingToDB(who);
    }

    /**
     * Transient references refreshed by bindOwnerReferences; serialization keeps them as
     * references.
     */
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient PedSettings pedSettings;
    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient PedLevel_xjal pedLevel_xjal;

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {

        // The attenuation event is torn down before the superclass destroy runs.
        attenuationStep.onDestroy();

        super.onDestroy();
    }
}
