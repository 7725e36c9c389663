package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.ViewArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Controller of one conveyor position markup: tracks the agents whose items cover the position and
 * the items it blocks, and passes edge events to the markup and the path controller.
 */
public class ConveyorPositionController_xjal<T extends Agent> extends MHLBlock_xjal {

	///// access the parameters of this controller //////////////
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	////////////////////////////////////////////////////////////


	public PositionOnConveyor<T> markup;

	///// Plain Variables ///////////////////////////////////////

	// Controller of the conveyor this position is on
	@MireMexCustomSerialization
	private transient ConveyorPathController_xjal pathController;
	// ConveyorItems blocked by this Position Controller
	@MireMexCustomSerialization
	private transient LinkedList<ConveyorItem> blockedItems = new LinkedList<>();
	// Agents on this position
	@MireMexCustomSerialization
	private transient ArrayList<T> occupyingAgents = new ArrayList<>();

	// ======== Elements of presentation ====================
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(
			ConveyorPositionController_xjal.class);
	
	// View Area Of The Controller
	@MireMexInternalCodegenAPI
	protected static final int BASE_LEVEL_INDEX = 0;
	public ViewArea _origin_VA =  new ViewArea(this, "[Origin]",0, 0, 1000, 600 );
	
	@MireMexInternalCodegenAPI
	protected static final int EXTRA_LEVEL_INDEX = 2;
	protected Level level;
	private Level[] levels;

	@MireMexInternalCodegenAPI
	public PositionOnConveyor<T> _markup_DefaultValue_xjal() {
		return null;
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		level.addAll(new LevelElement[0]);
	}

	@Override
	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void initGraphics() {

	}


	// =================Initializing variables arrays =========================

	// place for the code generator to initialize variables arrays in onCreate method
	@MireMexInternalCodegenAPI
	private void initLevelsData() {

	}

	@MireMexInternalCodegenAPI
	private void cleanupShape() {

	}

	/**
	 * The levels array is the superclass levels followed by this one; level must exist before
	 * doCreate calls level.initialize.
	 */
	private void createLevel() {
		level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
		levels = UtilitiesArray.concatenateArrays( super.getLevels()
				, new Level[] {level}
				);
		initGraphics();
	}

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
	// ============ END code generator generated data ================


	
	public void set_markup(PositionOnConveyor<T> newValue){
		// Setting the same reference returns early, without onMarkupChanged or onChange.
		if (newValue == markup){
			return;
		}
		
		PositionOnConveyor<T> oldValue = markup;
		// set new value to underlying parameter
		markup = newValue;
		onMarkupChanged(oldValue);
		
		onChange();
	}
	

	protected void applyMarkup() {
		// The current markup is passed as the old value.
		onMarkupChanged(this.markup);
	}

	/**
	 * application-specific code when the value of <i>markup</i> is changed
	 */
	@MireMexInternalCodegenAPI
	protected void onMarkupChanged(PositionOnConveyor<T> oldValue) {
	}


	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();

		// initialize parameters to their default values
		markup = _markup_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String _a_name, Object _a_dollarValue, boolean _a_escapeOnChange) {
		switch (_a_name) {
		// With escapeOnChange false the field is assigned directly and no change callbacks run.
		case "markup": if(_a_escapeOnChange){set_markup((PositionOnConveyor<T>) _a_dollarValue);}else{markup = (PositionOnConveyor<T>) _a_dollarValue;} return true;
		}
		return super.setParameter(_a_name, _a_dollarValue, _a_escapeOnChange);
	}
	
	@Override
	public <T>T getParameter(String _a_name) {
		switch (_a_name) {
			case "markup": return (T) markup;
			}
		return super.getParameter(_a_name);
	}

	@Override
	public String[] getParameterNames() {
		  // Cached in a static field on the first call and shared by all instances.
		  if (parameterNames == null) {
			  List<String> varNames = new ArrayList<String>();
			  varNames.addAll(Arrays.asList(super.getParameterNames()));
	
			  varNames.add("markup");
	
			  parameterNames = varNames.toArray(new String[varNames.size()]);
		  }
		  return parameterNames;
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		// descriptors of all the needed internal elements
		return elementDescriptors;
	}



	////////////////////////////////////////////////////////////////////////
	////////////////////////// Controller Internals ////////////////////////
	////////////////////////////////////////////////////////////////////////

	void clearBlock() {
	}

	void unblockAllItems() {
		ConveyorItem[] items;
		// Iterates over a copy because unblockItem removes from blockedItems; iterating the list
		// itself would throw ConcurrentModificationException.
		for (ConveyorItem item : items = blockedItems.toArray(new ConveyorItem[blockedItems.size()])) {
			unblockItem(item);
		}
	}
	
	private void blockItem(ConveyorItem item) {
		MHLLogger.debug(ConveyorPositionController_xjal.class,
				"blockItem: {markup=%s, item=%s}", markup.getName(), item);
		// The item is listed and registered before the path controller is notified.
		blockedItems.add(item);
		item.addPositionController(this);
		pathController.onPositionEntered(this, item);
	}

	private void unblockItem(ConveyorItem item) {
		MHLLogger.debug(ConveyorPositionController_xjal.class,
				"unblockItem: {markup=%s, item=%s}", markup.getName(), item);
		blockedItems.remove(item);
		item.removePositionController(this);
		pathController.onPositionExited(this, item);
	}
	
	@Override
	void build() {
		super.build();
		// The markup must be non-null; pathController is transient and set only here.
		Objects.requireNonNull( markup );
		((PositionOnConveyorDescriptor) markup.getLibraryDescriptor()).attachController(this);
		// obtain conveyor path controller
		pathController = getSettings().getPathController(markup.getConveyor());
	}

	// callbacks from moving object
	void onLeadingEdgeEnter(ConveyorItem item) {
		MHLLogger.debug(ConveyorPositionController_xjal.class,
				"onLeadingEdgeEnter: {item=%s}", item);
		T agent = (T) item.getAgent();
		// A repeated enter is ignored: no second entry, no markup callback and no block.
		if (occupyingAgents.contains(agent)) {
			//double entry
			return;
		}
		occupyingAgents.add(agent);
		item.setFrontOffset(markup.getOffset(METER));
		markup.onLeadingEdgeEnter(agent);
		// isBlocked is read after the markup callback, so a state change made there applies to
		// this item.
		if (markup.isBlocked()) {
			blockItem(item);
		}
	}

	void onTrailingEdgeExit(ConveyorItem item) {
		MHLLogger.debug(ConveyorPositionController_xjal.class,
				"onTrailingEdgeExit: {item=%s}", item);
		T agent = (T) item.getAgent();
		// An exit without a matching entry is ignored.
		if (!occupyingAgents.remove(agent)) {
			//agent was not on this position
			return;
		}
		item.setRearOffset(markup.getOffset(METER));
		markup.onTrailingEdgeExit(agent);		
	}
	
	void removeItem(ConveyorItem item) {
		// Unlike unblockItem, the path controller is not notified here.
		if (blockedItems.remove(item)){
			item.removePositionController(this);
		}
		occupyingAgents.remove(item.getAgent());
	}

	T getFirstAgent() {
		// The first agent is the earliest added that is still present; null when empty.
		return occupyingAgents.isEmpty() ? null : occupyingAgents.get(0);
	}

	boolean containsAgent(Agent agent) {
		return occupyingAgents.contains(agent);
	}

	/**
	 * Takes the agent out of its holder's list but leaves it in occupyingAgents; null when there
	 * is no agent or no holder.
	 */
	Agent extractFirstAgent() {
		Agent agent = getFirstAgent();
		if (agent == null) {
			return null;
		}
		MaterialItemExtension extension = MaterialItemExtension.ext(agent);
		if (extension.getPathController() != null) {
			extension.getPathController().remove(agent);
			return agent;
		}
		return null;
	}

	void updateItemPosition(ConveyorItem item) {
		double itemPosition = item.getFrontOffset();
		double controllerPosition = markup.getOffset(METER);
		// An exact match of the leading edge counts as an enter.
		if(itemPosition == controllerPosition) {
			onLeadingEdgeEnter(item);
		}
		// An item spanning the position strictly between its edges is added without a markup
		// callback or block.
		if(controllerPosition < itemPosition && controllerPosition > item.getRearOffset()) {
			occupyingAgents.add((T) item.getAgent());
		}
	}
	
	void notifyCellEnter() {
		markup.onCellEnter();
	}
	
	void notifyCellExit() {
		markup.onCellExit();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(java.util.Map<String,ViewArea> viewAreas) {
		if (viewAreas != null) {
			viewAreas.put("_origin_VA", _origin_VA);
		}
		// Counts this controller's view area plus those of the superclass.
		return 1 + super.getViewAreas(viewAreas);
	}
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent reportTo) {
		return super.isEmbeddedAgentPresentationVisible(reportTo);
	}

	/**
	*  The default constructor of <b>ConveyorPositionController_xjal</b> 
	*  <p> Usage: 
	*  <p>{@code
	*  ConveyorPositionController_xjal agent = new ConveyorPositionController_xjal();}
	*/
	public ConveyorPositionController_xjal() {
	}

	/** The main constructor of the class ConveyorPositionController_xjal
	*  @param _a_engine  the engine object where the new agent is created or <code>null</code>
	*  @param _a_owner  the parent agent (owner of the population) or <code>null</code> if there is no any owner
	*  @param _a_environment  the agent population corresponding to this agent's type
	*  or <code>null</code> if the agent can't be added into the population and there is no any owner.
	*/
	public ConveyorPositionController_xjal(Engine _a_engine, 
		Agent _a_owner,
		AgentList<? extends ConveyorPositionController_xjal> _a_environment) {
		super(_a_engine, _a_owner, _a_environment);
		initializeStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
		initializeViews();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initializeStructure();
	}

	@MireMexInternalCodegenAPI
	private void initializeStructure() {
		createLevel();
		// Create view areas
		initializeViews();
	}

	@MireMexInternalCodegenAPI
	private void initializeViews() {
	}
	/**
	 * Stores the markup without calling initializeStructure, unlike the engine constructor.
	 */
	public ConveyorPositionController_xjal(PositionOnConveyor<T> pOnConveyor) {
		markParametersAreSet();
		this.markup=pOnConveyor;
	}

	// =================== start of plain methods of the class ConveyorPositionController_xjal =====================

	/**
	* This method is invoked by MireMex during creation of the agent (recursively at model start and 
	* in response to nested object creation).
	*/
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();

		initializePlainVariables();

		initLevelsData();
		addLevelElements();
		level.initialize();
		// initialize  the inner group of presentation elements
		presentation.initialize_xjal(false,false,new Object[]{level});

		// initialize  the inner group of shape elements
		icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.ConveyorPositionController_xjal.icon","modelElementDescriptors"),false,true,new Object[0]);
		icon.setIconOffsets(0,0);
		//Setting initial conditions on each replication  and creating initial conditions traits
		setupInitialConditions_xjal(ConveyorPositionController_xjal.class);

		cleanupShape();

	}


	/**
	* This method is invoked by MireMex during starting the simulation (recursively on all agents of the model).
	*/
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();

	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		initializePlainVariables();
	}
	////////////////////////////////////////////////////////////////////////////
	//////////  Code generator dedicated methods ///////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	@MireMexInternalCodegenAPI
	private void initializePlainVariables() {
	}

	////////////////////////////////////////////////////////////////////////////
	//----------------- access to owner agents of the active object ---------//
	////////////////////////////////////////////////////////////////////////////

	public ConveyorSystem_xjal get_ConveyorSystem_xjal(){
		// Null when the owner is not a ConveyorSystem_xjal.
		Agent owner = this.getOwner();
		if(owner instanceof ConveyorSystem_xjal){
			return (ConveyorSystem_xjal)owner;
		}
		return null;
	}
	//----------------- access to early-owner agents of the owners: level-0 ---------//
	public MHLSettings get_MHLSettings(){
		ConveyorSystem_xjal owner = this.get_ConveyorSystem_xjal();
		if(owner!=null){
			MHLSettings result = owner.get_MHLSettings();
			if(result!=null){
				return result;
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	//------- support of local typed agent population calls
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	@Override
	public AgentList<? extends ConveyorPositionController_xjal> getPopulation() {
		return (AgentList<? extends
		ConveyorPositionController_xjal>)super.getPopulation();
	}

	@Override
	public List<? extends ConveyorPositionController_xjal> agentsInRange(double dist) {
		return (List<? extends
		ConveyorPositionController_xjal>)super.agentsInRange(dist);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(LoggingType loggingType) {
		return false;
	}

}
