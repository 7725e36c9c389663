package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.DensityMapGridDataStorage;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

public class TransporterDensityGridMapController_xjal extends MHLBlock_xjal {

    public DensityMap markup;

    public EventTimeout attenuationStep = new EventTimeout(this);

    @MireMexInternalCodegenAPI
    protected static final int ELEMENT_COUNT = 0;

    @MireMexInternalCodegenAPI
    protected static final int NEXT_ELEMENT_ID = 2;

    @MireMexInternalCodegenAPI
    static private String[] cachedParameterNames;

    @MireMexCustomSerialization
    private transient TransporterLevelSystem_xjal levelSystem;

    private DensityMapGridDataStorage densityStorage;

    /**
     * Setting the same reference returns without any callbacks. Otherwise onMarkupChanged receives
     * the previous map, and only then is onChange called.
     */
    public void set_markup(DensityMap newValue) {
        if (newValue == this.markup)
            return;
        DensityMap old = this.markup;
        this.markup = newValue;
        onMarkupChanged(old);
        onChange();
    }
    /**
     * Invokes {@link #onMarkupChanged} with the current density map
     */
    protected void refreshMarkup() {
        // The current map is passed in as the "old" argument, so overrides see no difference
        // between old and new.
        onMarkupChanged(this.markup);
    }

    /**
     * Invoked after new density map is set
     *  @param oldMap the Markup object that was in the corresponding parameter before it was changed
     */
    @MireMexInternalCodegenAPI
    protected void onMarkupChanged(DensityMap oldMap) {
        // no default behavior; subclasses may override this method to implement some behavior
    }
    /**
     * Sets controller parameters values to default.
     *
     * @see #setParameter(String, Object, boolean)
     */
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        // The default is null, so markup stays null until it is set. It is assigned directly, so
        // onMarkupChanged is not called.
        this.markup = this._markup_DefaultValue_xjal();
    }

    /**
     * Assigns specified controller parameter.
     *
     * @param parameterName    controller parameter name
     * @param parameterValue  value to be assigned
     * @param checkConsistency true to assign the value through the setter, which reports the change
     *
     * @return true if parameter was set
     *
     * @see #setParametersToDefaultValues()
     */
    @Override
    public boolean setParameter(String parameterName, final Object parameterValue, boolean checkConsistency) {
        switch( parameterName ) {
            case "markup":
                // With checkConsistency false, the field is assigned directly, and neither
                // onMarkupChanged nor onChange runs.
                if (checkConsistency) {
                    this.set_markup((DensityMap) parameterValue);
                } else {
                    this.markup = (DensityMap) parameterValue;
                }
                return true;
        }
        return super.setParameter(parameterName, parameterValue, checkConsistency);
    }

    /**
     * Retrieves value of specified controller parameter.
     *
     * @param parameterName controller parameter name
     */
    @Override
    public <T> T getParameter(String parameterName) {
        switch( parameterName ) {
            case "markup":
                return (T)markup;
        }
        return (T)super.getParameter(parameterName);
    }

    /**
     * Returns list of parameters of this controller.
     */
    @Override
    public String[] getParameterNames() {
        // The array is built on the first call and kept in a static field shared by all instances.
        // Every caller gets the same array, so changing it affects later calls.
        String[] cachedParameterNames = TransporterDensityGridMapController_xjal.cachedParameterNames;
        if( cachedParameterNames == null ) {
            List<String> modifiableCollection = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            modifiableCollection.add("markup");
            TransporterDensityGridMapController_xjal.cachedParameterNames = cachedParameterNames = modifiableCollection.toArray(new String[modifiableCollection.size()]);
        }
        return cachedParameterNames;
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors( TransporterDensityGridMapController_xjal.class );

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    /**
     * Returns the name of the specified event.
     * @param event event (timeout/timeout or condition/cyclic)
     * @return name of the specified event
     */
    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf( final EventTimeout event ) {
        if( event == attenuationStep ) return "attenuationStep";
        return super.getNameOf( event );
    }

    /**
     * Returns the mode of the specified event.
     * @param event event (timeout/timeout or condition/cyclic)
     * @return mode of the specified event
     */
    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf( final EventTimeout event ) {
        // Cyclic: the event fires at time 0 and then every 5 seconds of model time.
        if( event == attenuationStep ) return EVENT_TIMEOUT_MODE_CYCLIC;
        return super.getModeOf( event );
    }

    /**
     * Returns time to first occurrence value of the specified event.
     * @return time to first occurrence value of the specified event
     */
    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime( final EventTimeout event ) {
        if( event == attenuationStep ) return toModelTime( 0.0, MINUTE );
        return super.getFirstOccurrenceTime( event );
    }

    /**
     * Returns timeout value of the specified event.
     * @return timeout value of the specified event
     */
    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf( final EventTimeout event ) {
        if( event == attenuationStep ) return toModelTime( 5.0, SECOND );
        return super.evaluateTimeoutOf( event );
    }

    /**
     * Executes action for the specified event.
     * @param event event (timeout/timeout or condition/cyclic)
     */
    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf( final EventTimeout event ) {
        if( event == attenuationStep ) {
            attenuateMarkup();
            return;
        }
        super.executeActionOf( event );
    }

    private void attenuateMarkup() {
        // markup must be non-null whenever the event fires. The map attenuates only when
        // attenuation is enabled on it.
        if (markup.isEnableAttenuation())
            markup.attenuate();
    }

    /**
     * levelSystem is assigned only in prepareGrid, so calling this earlier throws a
     * NullPointerException.
     */
    protected DensityGrid getGrid() {
        return levelSystem.getDensityGridNavigator();
    }

    @Override
    void prepareGrid() {
        super.prepareGrid();
        levelSystem = this.getSettings().getLevelSystem(markup.getLevel());
        Envelope envelope = getGrid().getEnvelope();
        double minX = envelope.getMinX();
        double minY = envelope.getMinY();
        int columnCount = getGrid().getColumnCount();
        int rowCount = getGrid().getRowCount();
        double cellSize = getGrid().getCellSize();
        // The map uses the navigator's origin, cell size and counts, so column and row indices
        // match one to one. For example, 10 columns by 5 rows gives 50 initializeDensity calls.
        markup.prepareGridBasedMap(minX, minY, columnCount, rowCount, cellSize);
        // The cast goes through Object, so a storage of another type fails here with a
        // ClassCastException.
        densityStorage = (DensityMapGridDataStorage) (Object) markup.getDataStorage();
        for (int c = 0; c < columnCount; c++)
            for (int r = 0; r < rowCount; r++) {
                double density = getGrid().getCell(c, r).getDensity();
                densityStorage.initializeDensity(c, r, density);
            }
    }

    /**
     * Valid only after prepareGrid; before that densityStorage is null. The cell supplies the
     * column and row indices.
     */
    public void densityChanged(DensityGridCell cell, double density) {
        densityStorage.updateDensity(cell.getColumn(), cell.getRow(), density);
    }

    @MireMexInternalCodegenAPI
    @Override
    public boolean isPublicPresentationDefined() { return super.isPublicPresentationDefined(); }

  /**
   * @param agent the embedded agent whose presentation visibility is asked for
   * @return true if the presentation should be drawn
   */
    @MireMexInternalCodegenAPI
    @Override
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) { return super.isEmbeddedAgentPresentationVisible(agent); }

    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // An empty array, so the level gets no markup elements.
        defaultLevel.addAll(new LevelElement[0]);
    }

    @Override
    public Level[] getLevels() {
        return levels;
    }
    @MireMexInternalCodegenAPI
    private void initDefaults(  ) {}
    @MireMexInternalCodegenAPI
    private void initPresentation(  ) {}
    @MireMexInternalCodegenAPI
    private void finishCreate() {}

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() { return R; }
    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() { return S; }

    /**
     * New instance constructor.
     *
     * @param engine     the engine of the model.
     * @param owner      the owner of the agent or the agent's container.
     * @param population the population the agent belongs to.
     */
    public TransporterDensityGridMapController_xjal(Engine engine, Agent owner, AgentList<? extends TransporterDensityGridMapController_xjal> population) {
        super( engine, owner, population );
        initDefaults(  );
        initShapes(  );
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        initAttributes();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        initShapes();
    }

    @MireMexInternalCodegenAPI
    private void initShapes(  ) {
        initAttributes();
    }

    @MireMexInternalCodegenAPI
    private void initAttributes() {

    }

    /**
     * Constructor for main agents.
     */
    public TransporterDensityGridMapController_xjal() {
        // markup stays unset here, and no parameters are marked as set.
        this.initDefaults(  );
    }

    /**
     * Constructor for main agents with the given density map.
     */
    public TransporterDensityGridMapController_xjal(DensityMap markup) {
        // The map is assigned directly, so onMarkupChanged and onChange are not called.
        this.initDefaults(  );
        this.markParametersAreSet();
        this.markup = markup;
    }

    /**
     * Agent creation method.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        // The level is filled and initialized before R is initialized with it.
        // setupInitialConditions_xjal runs only after the presentation is ready.
        super.doCreate();
        initPlainVariables(  );
        initPresentation(  );
        addLevelElements();
        defaultLevel.initialize();
        R.initialize_xjal( false, false, new Object[]{ defaultLevel } );
        S.initialize_xjal( (ModelElementDescriptor[])this.getElementProperty( "com.miremex.libraries.material_handling.TransporterDensityGridMapController_xjal.icon", "modelElementDescriptors" ), false, true, new Object[0] );
        S.setIconOffsets( 0.0 , (double) ( 0.0 ) );
        setupInitialConditions_xjal(  TransporterDensityGridMapController_xjal.class );
        finishCreate();
    }
    /**
     * Agent start method.
     * Calls super's {@link Agent#doStart} and starts the attenuation event.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // The attenuation event is started only after the base start has completed.
        super.doStart();
        attenuationStep.start();
    }
    /**
     * Initializes agent's plain variables.
     */
    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal()
    {
        super.setupPlainVariables_xjal();
        initPlainVariables(  );
    }

    @MireMexInternalCodegenAPI
    private void initPlainVariables(  ) {
    }
    /**
     * Returns the owner if it is a transporter level system, null otherwise
     */
    public TransporterLevelSystem_xjal get_TransporterLevelSystem_xjal() {
        // Returns null when the owner is missing or is not a TransporterLevelSystem_xjal.
        final Agent enclosingAgent = getOwner();
        if( enclosingAgent instanceof TransporterLevelSystem_xjal )
            return (TransporterLevelSystem_xjal)enclosingAgent;
        return null;
    }

    /**
     * Returns the settings of the owning transporter level system, or null if there are none.
     */
    public MHLSettings get_MHLSettings() {
        // Returns null when there is no owning level system or when it has no settings.
        final com.miremex.libraries.material_handling.TransporterLevelSystem_xjal enclosingAgent = get_TransporterLevelSystem_xjal();
        if( enclosingAgent != null ) {
            MHLSettings variable = enclosingAgent.get_MHLSettings();
            if( variable != null ) return variable;
        }
        return null;
    }
    @SuppressWarnings("unchecked")
    @Override
    public AgentList<? extends TransporterDensityGridMapController_xjal> getPopulation() {
        return (AgentList<? extends TransporterDensityGridMapController_xjal>)super.getPopulation();
    }
    @Override @SuppressWarnings("unchecked")
    public List<? extends TransporterDensityGridMapController_xjal> agentsInRange(final double range) {
        return (List<? extends TransporterDensityGridMapController_xjal>)super.agentsInRange( range );
    }
    /**
     * Whether the specified type of statistics should be logged to database.
     * This block never logs any type of statistics.
     * @param loggingType the type of statistics to be logged to database
     * @return whether the specified type of statistics should be logged to database
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB( final LoggingType loggingType ) {
  	 return false;
    }
    /**
     * Whether the specified element should be logged to database.
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB( final EventOriginator originator ) {
        if( originator == attenuationStep ) return false;
        return super.isLoggingToDB( originator );
    }
    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // The event is destroyed before the base teardown, so it cannot fire on a destroyed agent.
        attenuationStep.onDestroy();
        super.onDestroy();
    }
    /**
     * Field initializers run in declaration order. This field must stay above levels, or levels
     * would hold null in its place.
     */
    protected Level defaultLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
    
    @MireMexInternalCodegenAPI
    public DensityMap _markup_DefaultValue_xjal() { return null; }

    /**
     * Appends this controller's level after the levels returned by super.getLevels(). The call to
     * super happens during field initialization.
     */
    private  Level[] levels = UtilitiesArray.concatenateArrays( super.getLevels(), new Level[] { defaultLevel } );

    @MireMexInternalCodegenAPI
    private static final long serialVersionUID = 3071634452487483805L;

}
