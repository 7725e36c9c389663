/*
 * Provides a flowchart block base whose amount type, mass or otherwise, is resolved lazily from
 * enclosing blocks of the same kind, falling back to a per-block default, and from which amount
 * and flow rate units are chosen. The constructor or instantiateBaseStructure_xjal builds the
 * single drawing level. doCreate then clears the cached type, fills and initializes that level and
 * wraps it in presentation groups. setupPlainVariables_xjal also clears the cached type, so the
 * next query resolves it again through the owner chain.
 */
package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.AmountUnits;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowRateUnits;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.List;
import java.util.Map;

public class BlockWithAmountUnits extends FlowchartBlock {
    /**
     * Cached result of resolveAmountType; null means not yet resolved, and resetAmountType sets it
     * back to null.
     */
    protected AmountType amountType;

    @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(BlockWithAmountUnits.class); public @MireMexInternalCodegenAPI Map<String, IElementDescriptor> getElementDesciptors(){return elementDescriptors;} // static descriptors of all elements on levels of this agent

    /**
     * Resolves the type on first use and caches it, so a change in the owner chain is only seen
     * after resetAmountType clears the cache.
     */
    AmountType getAmountType2() {
        if (amountType == null)
            amountType = resolveAmountType();
        return amountType;
    }

    AmountType resolveAmountType() {
        AmountType parentType = null;
        // Walks up the owner chain and stops at the first enclosing BlockWithAmountUnits, whose
        // getAmountType2 resolves its own type the same way; so, unless a default returns null,
        // every nested block ends up with the type of the outermost such block.
        for (Agent owner = getOwner(); owner != null; owner = owner.getOwner()) {
            if (owner instanceof BlockWithAmountUnits) {
                parentType = ((BlockWithAmountUnits) owner).getAmountType2();
                break;
            }
        }
        // The default is evaluated only when no parent type was found, so a block that does not
        // override defaultAmountType() uses its parent's type.
        return parentType != null ? parentType : defaultAmountType();
    }

    /**
     * Returns default amount type for this block. Throws UnsupportedOperationException by
     * default. To be overridden by blocks that are defined in model.
     */
    AmountType defaultAmountType() {
        // Reached only when no enclosing block supplied a type, so a block without an override and
        // without such an owner fails on its first amount-type query.
        throw new UnsupportedOperationException();
    }

    /**
     * Checks whether the specified amount type is compatible with the block's amount type
     */
    void checkAmountType(AmountType targetType) {
        // Reports an error naming both the target type and this block's type when they are not
        // compatible; compatible types pass without effect.
        if (!getAmountType2().isCompatibleTo(targetType)) {
            error(Messages.format(Messages.INCOMPATIBLE_AMOUNT_TYPE, targetType.getName(), getAmountType2().getName()));
        }
    }

    /**
     * Checks whether the first amount type is compatible with the second amount type
     */
    void checkCompatible(AmountType type1, AmountType type2) {
        if (!type1.isCompatibleTo(type2)) {
            error(Messages.format(Messages.INCOMPATIBLE_AMOUNT_TYPES));
        }
    }

    /**
     * Returns amount units of the block.
     */
    AmountUnits getAmountUnits2() {
        // Any type other than MASS maps to cubic-meter units.
        return getAmountType2() == AmountType.MASS ? KILOGRAM : CUBIC_METER;
    }

    /**
     * Returns flow rate units of the block.
     */
    FlowRateUnits getFlowRateUnits() {
        // Mirrors getAmountUnits2: MASS gives kilograms per second, any other type cubic meters
        // per second.
        return getAmountType2() == AmountType.MASS ? KILOGRAM_PER_SECOND : CUBIC_METER_PER_SECOND;
    }

    public void resetStats() {
        // Reports an error on every call, so blocks that keep statistics must override it.
        error("INTERNAL ERROR: resetStats() is not implemented");
    }


    // view areas
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, 1000, 600
    );
    /**
     * Puts the origin view area into the map under its field name when a map is given and adds one
     * to the superclass count; with a null map it only counts.
     */
    @Override
    @MireMexInternalCodegenAPI public int getViewAreas(Map<String, ViewArea> areas){if (areas != null) {areas.put("_origin_VA", _origin_VA);}return 1 + super.getViewAreas(areas);}

    @MireMexInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isEmbeddedAgentPresentationVisible(Agent embeddedAgent) {
        return super.isEmbeddedAgentPresentationVisible(embeddedAgent);
    }

    // level elements

    @MireMexInternalCodegenAPI protected static final int KIND_ORIGIN = 0, KIND_LEVEL = 1; //attribute for origin position KIND (xy/xt/yz)

    @MireMexInternalCodegenAPI private void addLevelElements() {
        // Adds no elements; level must already exist, which createLevels ensures before doCreate
        // calls this.
        level.addAll(new LevelElement[0]);
    }

    // level
    protected Level level;
    private Level[] levels;

    public Level[] getLevels() { return levels; }

    @MireMexInternalCodegenAPI private void setupLevels() {
        // hook
    }

    @MireMexInternalCodegenAPI private void setupPresentation() {
        // hook
    }

    @MireMexInternalCodegenAPI private void finishCreate() {
        // hook
    }

    private void createLevels() {
        // Creates the single level, drawn in both 2D and 3D, which levels then holds as its only
        // entry.
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
        levels = new Level [] {level};
        setupLevels();
    }

    // presentation
    protected ShapeTopLevelPresentationGroup presentationGroup;
    @MireMexInternalCodegenAPI public ShapeTopLevelPresentationGroup getPresentationShape() { return presentationGroup; }

    // model elements
    protected ShapeModelElementsGroup modelElementsGroup;
    @MireMexInternalCodegenAPI public ShapeModelElementsGroup getModelElementsShape() { return modelElementsGroup; }

    public BlockWithAmountUnits(Engine engine, Agent owner, AgentList<? extends BlockWithAmountUnits> population) {
        super(engine, owner, (AgentList) population);
        // Builds the levels here so they exist before doCreate uses them.
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwnerState();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Rebuilds the levels after base structure instantiation; this is the path that creates
        // them for an instance made with the no-argument constructor.
        initStructure();
    }

    @MireMexInternalCodegenAPI private void initStructure() {
        createLevels();
        initOwnerState();
    }

    @MireMexInternalCodegenAPI private void initOwnerState() {
    }

    /**
     * Leaves level and levels null until instantiateBaseStructure_xjal calls initStructure.
     */
    public BlockWithAmountUnits() { }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // Clears any cached amount type so it is resolved again once the owner chain is in place.
        resetAmountType();
        setupPresentation();
        addLevelElements();
        // Initialized after its elements are added and before the presentation group wraps it.
        level.initialize();
        presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0,
                level
        );
        modelElementsGroup = new ShapeModelElementsGroup(this,
                (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.BlockWithAmountUnits.icon", "modelElementDescriptors"),
                new Object[0]
        );
        modelElementsGroup.setIconOffsets(0, 0);

        // prepare auto-connection list of this agent
        setupInitialConditions_xjal(BlockWithAmountUnits.class);

        finishCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
    }

    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        // Clearing here makes the next getAmountType2 call walk the owner chain again.
        resetAmountType();
    }

    @MireMexInternalCodegenAPI private void resetAmountType() {
        amountType = null;
    }

    @Override
    public AgentList<? extends BlockWithAmountUnits> getPopulation() {
        return (AgentList<? extends BlockWithAmountUnits>) super.getPopulation();
    }

    @Override
    public List<? extends BlockWithAmountUnits> agentsInRange(double range) {
        return (List<? extends BlockWithAmountUnits>) super.agentsInRange(range);
    }
}
