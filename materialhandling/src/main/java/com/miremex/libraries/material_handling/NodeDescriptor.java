/*
 * Keeps track of which transporters are at a material-handling node and gives the node a minimal
 * presentation. There are two sources for the transporter queries: its own list, changed through
 * addTransporter and removeTransporter and read when MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED
 * is set, or a TransporterNodeController_xjal attached by setController. The level is created by
 * the three-argument constructor or by instantiateBaseStructure_xjal. doCreate then fills and
 * initializes that level and builds the shape groups, so it must run after one of those two.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.material_handling.INodeDescriptor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Agent that keeps track of the transporters present on a node.
 */
@SuppressWarnings("unchecked")
public class NodeDescriptor<T extends Agent> extends Agent implements INodeDescriptor<T> {

    /**
     * Null until setController runs; while it is null and the flag is off, the queries answer an
     * empty list, 0 or null. It is transient, so it is not kept by default Java serialization.
     */
    @MireMexCustomSerialization
    private transient TransporterNodeController_xjal<T> transporterController;

    /**
     * Transporters present on this node. Used instead of the controller when
     * {@link MHLSettings#ENABLE_FREE_SPACE_FOR_LINE_GUIDED}
     * is set.
     */
    private ArrayList<Agent> transporters = new ArrayList<>();

    /**
     * @return the internal descriptors of the NodeDescriptor agent type
     */
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Returns a list of all transporters that are currently
     * at this node
     */
    public List<T> getTransporters() {
        // The flag picks the source at each call, so the list and the controller are never
        // combined. The double cast only retypes the read-only wrapper; no element is checked
        // against T here.
        if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
           return (List<T>) (List<?>) Collections.unmodifiableList(transporters);
        } else {
            return transporterController == null ? Collections.emptyList() : transporterController.getTransporters();
        }
    }

    /**
     * Returns the number of transporters currently at this node.
     */
    public int getNumberOfTransporters() {
        if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
            return transporters.size();
        }
        return transporterController == null ? 0 : transporterController.getNumberOfTransporters();
    }


    /**
     * Returns the i-th transporter currently at this node.
     * @param i index for the transporter
     * @return the i-th transporter currently at this node
     */
    public T getTransporter(int i) {
        if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
            // Out-of-range indices throw from ArrayList.get in this mode, whereas the controller
            // branch below may behave differently.
            return (T) transporters.get(i);
        }
        return transporterController == null ? null : transporterController.getTransporter(i);
    }

    /**
     * Besides storing the controller, this adopts its engine and owner when the descriptor has
     * none yet, as after the no-argument constructor. So c must be non-null whenever either is
     * missing.
     */
    void setController(TransporterNodeController_xjal c) {
        transporterController = c;
        if (getEngine() == null) {
            setEngine(c.getEngine());
        }
        if (getOwner() == null) {
            restoreOwner(c.getOwner());
        }
    }

    /**
     * ArrayList.add accepts the same transporter twice, so callers must pair each add with one
     * remove to keep the count right.
     */
    void addTransporter(Agent transporter) {
        transporters.add(transporter);
    }

    void removeTransporter(Agent transporter) {
        // Removes only the first matching entry and silently does nothing if the transporter is
        // absent.
        transporters.remove(transporter);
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

    
    /**
     * Built once per class at class load and shared by every instance, which getElementDesciptors
     * returns.
     */
    @MireMexInternalCodegenAPI private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(NodeDescriptor.class) ;
    @MireMexInternalCodegenAPI protected static final int PRIMARY_LEVEL = 0;
    @MireMexInternalCodegenAPI protected static final int SECONDARY_LEVEL = 1;
    protected Level level;
    protected ShapeTopLevelPresentationGroup presentationShape;
    protected ShapeModelElementsGroup modelElementsShape;

    @MireMexInternalCodegenAPI 
    private void populateLevel() {
        // Adds an empty array, so the level holds no elements of its own.
        level.addAll(new LevelElement[0]);
    }
    
    private Level[] levels;
    public Level[] getLevels() {
        return levels;
    }
    @MireMexInternalCodegenAPI 
    private void afterLevelCreated() {    }    
    
    @MireMexInternalCodegenAPI 
    private void beforeShapesCreated() {    }
    
    @MireMexInternalCodegenAPI 
    private void afterShapesCreated() {    }
    
    private void createLevels() {
        // Draw mode SHAPE_DRAW_2D3D with the two true flags. levels is rebuilt to hold just this
        // one level, which is what getLevels exposes.
        level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
        levels = new Level[]{
            level
        };
        afterLevelCreated();
    }


    @MireMexInternalCodegenAPI
    @Override
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationShape;
    }

    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsShape;
    }
    


    @MireMexInternalCodegenAPI 
    private void prepareVariables() {
    }


    /**
     * Runs initComponents at once, so level exists before doCreate calls level.initialize().
     */
    public NodeDescriptor(Engine _engine, Agent _owner, AgentList<? extends NodeDescriptor> population) {
        super(_engine, _owner, population);
        initComponents();
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initOwnerState();
    }

    /**
     * Rebuilds the level after the base structure, which is how an instance from the no-argument
     * constructor gets a non-null level.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initComponents();
    }

    @MireMexInternalCodegenAPI
    private void initComponents() {
        createLevels();
        initOwnerState();
    }

    @MireMexInternalCodegenAPI
    private void initOwnerState() {
    }

    /**
     * Creates no level; level and levels stay null until instantiateBaseStructure_xjal runs.
     */
    public NodeDescriptor() {
    }

    @MireMexInternalCodegenAPI 
    public void doCreate() {
        // Order matters: the level is filled and initialized before presentationShape wraps it.
        // The initial conditions are applied only after both shape groups exist.
        super.doCreate();
        prepareVariables();

        beforeShapesCreated();
        populateLevel();
        level.initialize();
        
        
        presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[]{level});
        // The icon's model element descriptors are looked up by this fully qualified key.
        modelElementsShape = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.material_handling.NodeDescriptor.icon", "modelElementDescriptors"));
        modelElementsShape.setIconOffsets( 0, 0);
        
        
        setupInitialConditions_xjal(NodeDescriptor.class);   
        afterShapesCreated();
    }  
    @MireMexInternalCodegenAPI 
    public void doStart() {
        super.doStart();
    }

	
    @MireMexInternalCodegenAPI 
    public void setupPlainVariables_xjal() {
        prepareVariables();
    }
    
    
    
    
   
   
    @Override
    public AgentList<? extends NodeDescriptor> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends NodeDescriptor> agentsInRange(double range) {
        return super.agentsInRange(range);
    }
    
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType type) {
        // This agent type never logs to the database, whatever the logging type.
        return false;
    }

}
