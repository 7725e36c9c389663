/*
 * Agent that describes a jib crane through its movement mode, overridable speed hooks and empty
 * event callbacks, and forwards failure, repair, status and statistics calls to an attached
 * JibCraneController_xjal. Until attachController runs, the getters give fixed answers: not
 * failed, ready, not loaded, zero utilization and no hook position. The fail method first
 * activates the crane's markup through bindToMarkup. Mode changes made through set_movementMode
 * reach the controller if one is attached. For presentation, initStructure builds one level
 * holding a hidden label, and doCreate then wraps that level in a top-level group beside an icon
 * group.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.JibCraneMovementMode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.IJibCraneDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JibCraneDescriptor<T extends Agent> extends Agent implements IJibCraneDescriptor<T> {
    /**
     * The constructor and setParameter without the setter write this field directly, which skips
     * the notifications that set_movementMode performs.
     */
    public JibCraneMovementMode movementMode;

    /**
     * Default that setParametersToDefaultValues applies: step-by-step movement.
     */
    @MireMexInternalCodegenAPI
    public JibCraneMovementMode _movementMode_DefaultValue_xjal() { 
        return JIB_CRANE_MOVEMENT_STEP_BY_STEP;
    }
    public void set_movementMode(JibCraneMovementMode _p) {
        // Setting the same mode returns early, so onMovementModeChanged and onChange fire only on
        // a real change.
        if (_p == movementMode) return;
        JibCraneMovementMode _old = movementMode;
        movementMode = _p;
        onMovementModeChanged(_old);
        onChange();
    }
    /**
     * Sends the current mode through onMovementModeChanged so that an attached controller picks it
     * up.
     */
    protected void applyMovementMode() {
        onMovementModeChanged(movementMode);
    }
    @MireMexInternalCodegenAPI
    protected void onMovementModeChanged(JibCraneMovementMode _oldMode) {
        // nothing to update until a controller is attached
        if (controller == null) {
            return;
        }
        // The controller reads the mode on its own; the old mode passed to this method is not
        // used.
        controller.updateMovementMode();
    }
    /**
     * Overridable hook that gives the trolley speed for an object, loaded or not, in MPS; the
     * default is 0.5.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double trolleySpeed(T object, boolean isLoaded ) {
        return 0.5;
    }

    public final double trolleySpeed( T object, boolean isLoaded , SpeedUnits _u) {
        // Final wrapper: it calls the overridable hook and converts its MPS result to the caller's
        // units, so overrides only need to return MPS.
        return MPS.convertTo(trolleySpeed(object,isLoaded), _u);
    }

    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_trolleySpeed() {return MPS;}
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_trolleySpeed() {return MPS;}

    /**
     * Overridable lifting speed in MPS with a default of 0.1; the final overload below converts it
     * the same way.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double liftingSpeed(T object, boolean isLoaded ) {
        return 0.1;
    }

    public final double liftingSpeed( T object, boolean isLoaded , SpeedUnits _u) {
        return MPS.convertTo(liftingSpeed(object,isLoaded), _u);
    }

    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsForCodeOf_liftingSpeed() {return MPS;}
    @MireMexInternalCodegenAPI
    public SpeedUnits getUnitsOf_liftingSpeed() {return MPS;}

    /**
     * Rotation speed is expressed in RPM rather than MPS; the default is 0.5, and the final
     * overload converts it to the caller's rotation units.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.RPM)
    public double rotationSpeed(T object, boolean isLoaded ) {
        return 0.5;
    }

    public final double rotationSpeed( T object, boolean isLoaded , RotationSpeedUnits _u) {
        return RPM.convertTo(rotationSpeed(object,isLoaded), _u);
    }

    @MireMexInternalCodegenAPI
    public RotationSpeedUnits getUnitsForCodeOf_rotationSpeed() {return RPM;}
    @MireMexInternalCodegenAPI
    public RotationSpeedUnits getUnitsOf_rotationSpeed() {return RPM;}

    /**
     * Empty by default; subclasses may override these to react to failure, repair, loading,
     * unloading, seize and release.
     */
    public void onFailed(){
    }
    public void onRepaired(){
    }

    public void onLoading(T object){
    }
    public void onUnloading(T object){
    }

    public void onSeize(T object){
    }
    public void onRelease(T object){
    }



    /**
     * Restores the parent's defaults first, then sets the mode directly, without change
     * notification.
     */
    @Override public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        movementMode = _movementMode_DefaultValue_xjal();
    }
    
    /**
     * Returns true only for movementMode; any other name goes to the parent. With _useSetter the
     * change notifications run, otherwise the field is written silently.
     */
    @Override public boolean setParameter(String _name, Object _object, boolean _useSetter) {
        switch (_name) {
            case "movementMode":
                if (_useSetter) {
                    set_movementMode((JibCraneMovementMode)_object);
                } else {
                    this.movementMode = (JibCraneMovementMode)_object;
                }
                return true;
        }
        return super.setParameter(_name, _object, _useSetter);
    }
    
    /**
     * Names other than movementMode fall through to the parent lookup; the cast to the caller's
     * type is unchecked.
     */
    @Override public <T> T getParameter(String _name) {
        switch (_name) {
            case "movementMode":
                return (T) movementMode;
        }
        return super.getParameter(_name);
    }
    
    @MireMexInternalCodegenAPI private static String[] parameterNamesCache;
    
    @Override public String[] getParameterNames() {
        // Built on the first call from the parent's names plus movementMode. Because the field is
        // static, all instances then share the cached array.
        if (parameterNamesCache == null) {
            List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            list.add("movementMode");
            parameterNamesCache = list.toArray(new String[list.size()]);
        }
        return parameterNamesCache;
    }
    
    /**
     * Created once, when the class is initialized, and returned by getElementDesciptors.
     */
    @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(JibCraneDescriptor.class);
    
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }
    public JibCraneDescriptor() {
    }
    public JibCraneDescriptor(
                              JibCraneMovementMode movementMode) {
        super();
        // Marks the parameters as set, then stores the given mode directly without change
        // notification.
        markParametersAreSet();
        this.movementMode = movementMode;
    }
    public void repair() {
        // With no controller attached, repair does nothing, whereas fail first tries to bind to
        // the markup.
        if (controller != null) controller.repair();
    }


    /**
    * Causes the controller to simulate a failure.
    * <p>
    * If no controller is attached yet, this method first calls
    * {@link #bindToMarkup()} to prepare the crane for operation.
    */
    public void fail() {
        // Activation runs only when no controller is attached; the null check that follows still
        // guards the fail call.
        bindToMarkup();
        if (controller != null) controller.fail();
    }

    /**
    * Indicates if the controller is failed.
    * <p>
    * Returns <i>false</i> if the controller has not been attached yet.
    */
    public boolean isFailed() {
        return controller == null ? false : controller.isFailed();
    }
    /**
     * Transient and custom-serialized. It is set only through attachController, and every status
     * method checks it for null.
     */
    private transient @MireMexCustomSerialization JibCraneController_xjal controller;
    void attachController(JibCraneController_xjal controller) {
        this.controller = controller;
        // The engine and owner are taken from the controller only when the descriptor has none, so
        // values already set are kept.
        if (getEngine() == null) {
            setEngine(controller.getEngine());
        }
        if (getOwner() == null) {
            restoreOwner(controller.getOwner());
        }
    }
    /**
    * Returns the current hook position, or <i>null</i> if no controller is attached yet.
    */
    public Position getCurrentHookPosition() {
        if (controller == null) {
            return null;
        }
        
        return controller.getCurrentHookPosition();
    }

    /**
    * Indicates if the crane is available.
    * <p>
    * Returns <i>true</i> if no controller is attached yet.
    */
    public boolean isReady() {
        return controller == null ? true : controller.isReady();
    }

    /**
    * Movement mode defines how the crane performs move orders.
    */
    public JibCraneMovementMode getMovementMode() {
        return movementMode;
    }
    
    /**
    * Sets the movement mode for the crane.
    */
    public void setMovementMode(JibCraneMovementMode movementMode) {
        set_movementMode(movementMode);
    }

    /**
    * Resets crane statistics and restarts the statistics collection time.
    */
    public void resetStats() {
        // The start time is recorded in model seconds even when no controller is attached; the
        // controller resets its own statistics only if it is present.
        statisticsStartTime = time(SECOND);
        if (controller != null) {
            controller.resetStats();
        }
    }

    /**
    * Returns the crane's utilization, or 0 if no controller is attached yet.
    */
    public double getUtilization() {
        return controller == null ? 0.0 : controller.getUtilization();
    }
    
    /**
     * Model time in seconds at which statistics collection began; doCreate,
     * setupPlainVariables_xjal and resetStats set it.
     */
    private double statisticsStartTime;

    public boolean isLoaded() {
        return controller == null ? false : controller.isLoaded();
    }
    /**
     * Transient. setMarkup casts any AbstractMarkup to JibCrane, so a non-null markup of another
     * type raises ClassCastException.
     */
    private transient @MireMexCustomSerialization JibCrane markup;

    public void setMarkup(AbstractMarkup markup) {
        this.markup = ((JibCrane)markup);
    }
    
    public AbstractMarkup getMarkup() {
        return markup;
    }
    
    // activates the markup when no controller is attached yet
    void bindToMarkup() {
        if (controller == null) {
            // A missing markup is reported through error before any activation is attempted.
            if (markup == null) {
                error("Internal error: markup is not ready yet!");
            }
            // Activation goes through the markup activator of this agent's startup configuration.
            AgentUtils.getStartupConf(this).getMarkupActivator().activate(markup);
        }
    }
    
    public double getStatisticsStartTime() {
        return statisticsStartTime;
    }
    /**
     * When a map is given, adds this agent's single view area to it, and always counts that area
     * in the total returned by the parent.
     */
    @MireMexInternalCodegenAPI @Override public int getViewAreas(Map<String, ViewArea> areas) {
        if (areas != null) {
            areas.put("_origin_VA", _origin_VA);    

        }
        return super.getViewAreas(areas) + 1;
    }
    /**
    * Flag that indicates if public presentation mode is defined for the agent presentation.
    *  
    * @return Always false
    */
    @MireMexInternalCodegenAPI public boolean isPublicPresentationDefined() {
        return false;
    }
    /**
    * Checks whether presentation of the embedded agent is visible in the agent presentation.
    *  
    * @param embeddingEnv Enclosing embedding environment
    */
    @MireMexInternalCodegenAPI @Override public boolean isEmbeddedAgentPresentationVisible(Agent embeddingEnv) {
        return super.isEmbeddedAgentPresentationVisible(embeddingEnv);
    }

    @MireMexInternalCodegenAPI
    protected static final int DEFAULT_LAYER = 0;
    
    @MireMexInternalCodegenAPI
    protected static final int SECOND_LAYER = 1;
    
    @MireMexInternalCodegenAPI
    protected static final int THIRD_LAYER = 2;
    
    protected ShapeTopLevelPresentationGroup presentationShape;
    protected ShapeModelElementsGroup modelElementsShape;
    
    @MireMexInternalCodegenAPI
    protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10); 
    
    protected ShapeText label;
    
    /**
     * Needs mainLevel and label to exist, which initStructure arranges through createLevels.
     */
    @MireMexInternalCodegenAPI private void attachLabel() {
        mainLevel.addAll(new LevelElement[] { label });
    }
    

    protected Level mainLevel;
    
    private Level[] levels;
    
    public Level[] getLevels() {
        return levels;
    }
    
    @MireMexInternalCodegenAPI private void createLabel() {
        
        // A 2D black text at (90, 90), created hidden.
        label = new ShapeText(SHAPE_DRAW_2D, false, 90.0, 90.0, 0.0, 0.0, UtilitiesColor.black, "if you are going to rename this\nmethods, then fix strings in \nOverheadCraneParameterHelper", labelFont, ALIGNMENT_LEFT); 
        label.setVisible(false);
    }

    @MireMexInternalCodegenAPI private void prepareInstance() {
    }
    
    @MireMexInternalCodegenAPI private void finishCreate() {
    }

    /**
     * The main level draws in both 2D and 3D and is the only entry in levels; the label is created
     * after the level.
     */
    private void createLevels() {
        
            this.mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
            
            this.levels = new Level[] {
                mainLevel
            };
            
            createLabel();
    }
    
    @Override
    @MireMexInternalCodegenAPI 
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationShape;
    }
    
    @MireMexInternalCodegenAPI 
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }

    /**
    * User should not call this constructor directly
    */
    public JibCraneDescriptor(Engine p_engine, Agent p_owner, AgentList<? extends JibCraneDescriptor> p_population) {
        // This constructor builds the level structure at once through initStructure; the other
        // constructors do not.
        super(p_engine, p_owner, p_population);
        this.initStructure();
    }


    /**
     * View area named [Origin] at (0, 0), 1000 wide and 600 high.
     */
    public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000, 600);

    /**
     * Re-runs the owner-dependent setup, which is empty here.
     */
    @MireMexInternalCodegenAPI @Override public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        this.initOwnerState();
    }
    

    @MireMexInternalCodegenAPI @Override public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        this.initStructure();
    }
    
    @MireMexInternalCodegenAPI private void initStructure() {
        
        this.createLevels();
        this.initOwnerState();
    }
    
    @MireMexInternalCodegenAPI private void initOwnerState() {
        
    }

    /**
     * Records the statistics start time first. It then attaches the label before the main level is
     * initialized and builds the presentation group around that level. Initial conditions are
     * applied only after both shape groups exist.
     */
    @MireMexInternalCodegenAPI @Override public void doCreate() {
        super.doCreate();
        
        this.resetStatisticsStartTime();
        
        this.prepareInstance();
        
        this.attachLabel();
        
        mainLevel.initialize();
        
        this.presentationShape = new ShapeTopLevelPresentationGroup(this, true, 
                              0.0, 0.0, 0.0, 
                              0.0, 
                              new Object[] {
                                  this.mainLevel
                              });

        
        // The icon group takes its model element descriptors from an element property looked up
        // under the class icon key, has no children and uses zero icon offsets.
        modelElementsShape = new ShapeModelElementsGroup(this, 
                (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.JibCraneDescriptor.icon", "modelElementDescriptors")
                , new Object[]{});
        modelElementsShape.setIconOffsets(0.0, 
                                  0.0);
        
        this.setupInitialConditions_xjal(JibCraneDescriptor.class);
    
        this.finishCreate();
    
    }
      
    @MireMexInternalCodegenAPI @Override public void doStart() {
        super.doStart();
    }
    
    /**
     * Resets the statistics start time to the current model time in seconds.
     */
    @MireMexInternalCodegenAPI public void setupPlainVariables_xjal() {
        this.resetStatisticsStartTime();
    }
    
    @MireMexInternalCodegenAPI private void resetStatisticsStartTime() {
        statisticsStartTime = time(SECOND);
    }    

    
    /**
     * This agent is never logged to the database, whatever the logging type.
     */
    @MireMexInternalCodegenAPI public boolean isLoggingToDB(LoggingType loggingType) {
        return false;
    }
    
    /**
     * Narrows the parent's population and range results to this class with unchecked casts.
     */
    @SuppressWarnings("unchecked") 
    @Override public AgentList<? extends JibCraneDescriptor> getPopulation() {
        return (AgentList<? extends JibCraneDescriptor>)super.getPopulation();
    }
    
    @SuppressWarnings("unchecked") 
    @Override public List<? extends JibCraneDescriptor> agentsInRange( double distance ) {
        return (List<? extends JibCraneDescriptor>)super.agentsInRange(distance);
    }
}
