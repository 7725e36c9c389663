package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Store block made of embedded flowchart blocks. Agents enter through in and pass WA_1. They then
 * reach a rack bay queue by a crane, resource, transporter or no-resource route. After the rack
 * put they leave through plainTransfer to out.
 */
public class Store<T extends Agent> extends MHLBlock_xjal {
	public boolean useAlreadySeized;
	public RackResourceType resourceType;
	public RackLoadUnloadType loadUnloadDefinedBy;
	public AgentDestination moveAgentTo;
	public SeizeTransporter.DestinationType seizeDestinationType;
	public SlottingPolicy slottingPolicy;
	public ReleaseTransporter.DestinationType releaseDestinationType;
	public boolean movingGoHome;
	public boolean customizeTransporterChoice;
	public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
	public boolean customizeResourceChoice;
	private LinkedHashMap<T, AgentState> agentStates = new LinkedHashMap<T, Store<T>.AgentState>();
	
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors9 = createElementDescriptors(Store.class);
	public MoveTo<T> moveToBay;
	public MoveByTransporter<T> moveToTarget;
	public RackPutInternal rackPutInternal;
	public Seize<T> seize;
	public PlainTransfer<Agent> plainTransfer;
	public SeizeCrane<T> seizeCr;
	public MoveByCrane<T> moveByCrane;
	public ReleaseTransporter<T> releaseTrans;
	@MireMexInternalAPI
	public Release<T> release;
	public SelectOutputOut<T> transporterSeize;
	public SelectOutputIn<T> selectOutputIn1;
	public SelectOutputOut<T> craneSeize;
	public SelectOutputOut<T> resourceSeize;
	public SelectOutputOut<T> withoutResource;
	public SelectOutputOut<T> transporterRelease;
	public SelectOutputOut<T> storagePutLogicByCrane;
	public SelectOutputOut<T> resourceRelease;
	public SelectOutputOut<T> withoutResourceExit;
	public SelectOutputIn<T> selectOutputIn2;
	public RackBayQueue rackBayQueue;
	public SeizeTransporter<T> seizeTrans;
	public Delay<T> loading;
	public Delay<T> WA_1;
	public SelectOutputOut<T> transporterAlreadySeized;
	public SelectOutputOut<T> pmlAlreadySeized;
	public Delay<T> setTransporter;
	public Delay<T> setPML;
	public Delay<T> loadingCrane;
	public MoveByCrane<T> moveToCellByCrane;
	public SelectOutputIn<Agent> selectStoragePutLogic;
	public SelectOutputOut<T> storagePutLogicInternal;
	public Delay<T> unloadingCrane;
	public ReleaseCrane<T> releaseCr;
	public SelectOutputOut<T> craneRelease;
	/**
	 * Mapped in doCreate: in to WA_1.in and out to plainTransfer.out.
	 */
	public FlowchartMappedPort in=new FlowchartMappedPort(this);
	public FlowchartMappedPort out=new FlowchartMappedPort(this);
	protected ShapeText iconInfoSize;
	protected ShapeText iconInfoOut;
	protected ShapeText iconInfoIn;
	protected ShapeGroup iconInfo;
	protected ShapeRectangle rectangle;
	protected ShapeRectangle iconBarActive;
	protected ShapeLine line;
	protected ShapeLine line1;
	protected ShapeLine line2;
	protected ShapeRectangle rectangle1;
	protected ShapeRectangle rectangle2;
	protected ShapePolyLine polyline3;
	protected ShapePolyLine polyline4;
	protected ShapeGroup iconMnemonic;
	protected ShapePolyLine iconInfoButton;
	protected ShapeLine iconInfoButtonLine;
	protected Level level2;
	
	private Level[] levels8;
	
	@MireMexInternalCodegenAPI
	private void initialize() {
		// The array takes the current values of the shape fields, so those fields must be assigned
		// before initialize() runs.
		iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 310, -410, 0, 0, new Object[] {
			iconInfoSize,
			iconInfoOut,
			iconInfoIn
		}) {
			@Override
			public void updateDynamicProperties() {
				// Refreshes the info texts before the inherited update runs, on every redraw.
				Store.this.updateInfoGroup(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return Store.this.onShapeClick(5, 0, x, y);
			}
		};
		iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 330, -410, 0, 0, new Object[] {
			rectangle,
			iconBarActive,
			line,
			line1,
			line2,
			rectangle1,
			rectangle2,
			polyline3,
			polyline4
		});
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void onOwnerSet() {
		
	}
	
	
	
	
	
	private void resetPlainVariables() {
		level2 = new Level(this, "level2", SHAPE_DRAW_2D3D, 0, true, true);
		// Holds the inherited levels followed by level2. With one inherited level the array has
		// two entries, and level2 is at index 1.
		levels8 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level2});
		createLevels();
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
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> p) {
		// Ports are matched by identity, and the names returned equal the field names. Any other
		// port is resolved by the superclass.
		if(p == in) {
			return "in";
		}
		if(p == out) {
			return "out";
		}
		return super.getNameOf(p);
	}
	
	
	/** Constructs Store block instance */
	public Store(Engine engine, Agent owner, AgentList<? extends Store> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		getRootBlock();
	}
	
	
	/** Called when the owner of this agent changes */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// The inherited owner handling runs first, and only then is refreshOwner called.
		super.onOwnerChanged_xjal();
		refreshOwner();
	}
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		getRootBlock();
	}
	
	
	
	/** Creates the embedded blocks, then the levels */
	@MireMexInternalCodegenAPI
	private void getRootBlock() {
		moveToBay = instantiate_moveToBay_xjal();
		moveToTarget = instantiate_moveToTarget_xjal();
		rackPutInternal = instantiate_rackPutInternal_xjal();
		seize = instantiate_seize_xjal();
		plainTransfer = instantiate_plainTransfer_xjal();
		seizeCr = instantiate_seizeCr_xjal();
		moveByCrane = instantiate_moveByCrane_xjal();
		releaseTrans = instantiate_releaseTrans_xjal();
		release = instantiate_release_xjal();
		transporterSeize = instantiate_transporterSeize_xjal();
		selectOutputIn1 = instantiate_selectOutputIn1_xjal();
		craneSeize = instantiate_craneSeize_xjal();
		resourceSeize = instantiate_resourceSeize_xjal();
		withoutResource = instantiate_withoutResource_xjal();
		transporterRelease = instantiate_transporterRelease_xjal();
		storagePutLogicByCrane = instantiate_storagePutLogicByCrane_xjal();
		resourceRelease = instantiate_resourceRelease_xjal();
		withoutResourceExit = instantiate_withoutResourceExit_xjal();
		selectOutputIn2 = instantiate_selectOutputIn2_xjal();
		rackBayQueue = instantiate_rackBayQueue_xjal();
		seizeTrans = instantiate_seizeTrans_xjal();
		loading = instantiate_loading_xjal();
		WA_1 = instantiate_WA_1_xjal();
		transporterAlreadySeized = instantiate_transporterAlreadySeized_xjal();
		pmlAlreadySeized = instantiate_pmlAlreadySeized_xjal();
		setTransporter = instantiate_setTransporter_xjal();
		setPML = instantiate_setPML_xjal();
		loadingCrane = instantiate_loadingCrane_xjal();
		moveToCellByCrane = instantiate_moveToCellByCrane_xjal();
		selectStoragePutLogic = instantiate_selectStoragePutLogic_xjal();
		storagePutLogicInternal = instantiate_storagePutLogicInternal_xjal();
		unloadingCrane = instantiate_unloadingCrane_xjal();
		releaseCr = instantiate_releaseCr_xjal();
		craneRelease = instantiate_craneRelease_xjal();
		resetPlainVariables();
		refreshOwner();
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void refreshOwner() {
		
	}
	
	
	/**
	 * No embedded blocks are created here, so those fields stay null until
	 * instantiateBaseStructure_xjal runs.
	 */
	public Store() {
	}
	
	
	
	/** Arguments-based constructor: sets the given parameter values. */
	public Store(boolean useAlreadySeized, RackResourceType resourceType, RackLoadUnloadType loadUnloadDefinedBy, AgentDestination moveAgentTo, SeizeTransporter.DestinationType seizeDestinationType, SlottingPolicy slottingPolicy, ReleaseTransporter.DestinationType releaseDestinationType, boolean movingGoHome, boolean customizeTransporterChoice, SeizeTransporter.DispatchingPolicy dispatchingPolicy, boolean customizeResourceChoice) {
		// Marks the parameters as set and then assigns them. Embedded blocks are not created by
		// this constructor either.
		markParametersAreSet();
        this.useAlreadySeized = useAlreadySeized;
        this.resourceType = resourceType;
        this.loadUnloadDefinedBy = loadUnloadDefinedBy;
        this.moveAgentTo = moveAgentTo;
        this.seizeDestinationType = seizeDestinationType;
        this.slottingPolicy = slottingPolicy;
        this.releaseDestinationType = releaseDestinationType;
        this.movingGoHome = movingGoHome;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.dispatchingPolicy = dispatchingPolicy;
        this.customizeResourceChoice = customizeResourceChoice;
    }
	
	
	
	@MireMexInternalCodegenAPI
	private void preparePresentation() {
		
	}
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		preparePresentation();
		setupVariables();
		// Obtains the "UsdCollections" custom object from the root agent. When it is absent, the
		// supplier provides a new LinkedHashMap.
		Map customObject = ((ExtRootModelAgent)getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<String,Object>());
		// This builds iconInfo and iconMnemonic, which icon.initialize_xjal references further
		// down. Calling it after that point would pass null groups to the icon.
		initialize();
	    initDataSets();
	    // level2 must be initialized before it is handed to presentation.initialize_xjal.
	    level2.initialize();
	    presentation.initialize_xjal(false, false, new Object[] {
	    	level2
	    });
		presentation.getConfiguration3D().setEnvironmentRotationX(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentRotationY(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentRotationZ(((float)(0.0)));
		presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		preparePresentation();
		icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.Store.icon", "modelElementDescriptors"), true, true, new Object[] {
			iconInfo,
			iconMnemonic,
			iconInfoButton,
			iconInfoButtonLine
		});
		// The icon offset point is (310, -420). The groups sit at y = -410, with iconInfo at x =
		// 310 and iconMnemonic at x = 330, so both are 10 units further along y than the offset.
		icon.setIconOffsets(310, -420);
	    // Each embedded block is configured, then given its post-configuration hook, then created.
	    // Parameters must be in place before createAsEmbedded. Every block is created before any
	    // port is wired below.
	    configureMoveTo(moveToBay, (TableInput)null);
	    onMoveToConfigured(moveToBay, (TableInput)null);
	    moveToBay.createAsEmbedded();
	    configureMoveByTransporter(moveToTarget, (TableInput)null);
	    onMoveByTransporterConfigured(moveToTarget, (TableInput)null);
	    moveToTarget.createAsEmbedded();
	    configureRackPutInternal(rackPutInternal, (TableInput)null);
	    onRackPutInternalConfigured(rackPutInternal, (TableInput)null);
	    rackPutInternal.createAsEmbedded();
	    applySeizeDefaults(seize, (TableInput)null);
	    finishSeizeSetup(seize, (TableInput)null);
	    seize.createAsEmbedded();
	    applyPlainTransferDefaults(plainTransfer, (TableInput)null);
	    finishPlainTransferSetup(plainTransfer, null);
	    plainTransfer.createAsEmbedded();
	    applySeizeCraneDefaults(seizeCr, (TableInput)null);
	    finishSeizeCraneSetup(seizeCr, (TableInput)null);
	    seizeCr.createAsEmbedded();
	    applyMoveByCraneDefaults(moveByCrane, (TableInput)null);
	    finishMoveByCraneSetup(moveByCrane, (TableInput)null);
	    moveByCrane.createAsEmbedded();
	    applyReleaseTransporterDefaults(releaseTrans, (TableInput)null);
	    finishReleaseTransporterSetup(releaseTrans, (TableInput)null);
	    releaseTrans.createAsEmbedded();
	    applyReleaseDefaults(release, (TableInput)null);
	    finishReleaseSetup(release, null);
	    release.createAsEmbedded();
	    linkTransporterSeizeOutput(transporterSeize, null);
	    finishTransporterSeizeOutput(transporterSeize, null);
	    transporterSeize.createAsEmbedded();
	    applySelectOutputIn1Defaults(selectOutputIn1, (TableInput)null);
	    finishSelectOutputIn1Setup(selectOutputIn1, (TableInput)null);
	    selectOutputIn1.createAsEmbedded();
	    linkCraneSeizeOutput(craneSeize, null);
	    finishCraneSeizeOutput(craneSeize, null);
	    craneSeize.createAsEmbedded();
	    linkResourceSeizeOutput(resourceSeize, null);
	    finishResourceSeizeOutput(resourceSeize, null);
	    resourceSeize.createAsEmbedded();
	    linkWithoutResourceOutput(withoutResource, null);
	    finishWithoutResourceOutput(withoutResource, null);
	    withoutResource.createAsEmbedded();
	    linkTransporterReleaseOutput(transporterRelease, null);
	    finishTransporterReleaseOutput(transporterRelease, null);
	    transporterRelease.createAsEmbedded();
	    linkStoragePutLogicOutput(storagePutLogicByCrane, null);
	    finishStoragePutLogicOutput(storagePutLogicByCrane, null);
	    storagePutLogicByCrane.createAsEmbedded();
	    linkResourceReleaseOutput(resourceRelease, null);
	    finishResourceReleaseOutput(resourceRelease, null);
	    resourceRelease.createAsEmbedded();
	    linkWithoutResourceExitOutput(withoutResourceExit, null);
	    finishWithoutResourceExitOutput(withoutResourceExit, null);
	    withoutResourceExit.createAsEmbedded();
	    applySelectOutputIn2Defaults(selectOutputIn2, (TableInput)null);
	    finishSelectOutputIn2Setup(selectOutputIn2, (TableInput)null);
	    selectOutputIn2.createAsEmbedded();
	    applyRackBayQueueDefaults(rackBayQueue, (TableInput)null);
	    finishRackBayQueueSetup(rackBayQueue, null);
	    rackBayQueue.createAsEmbedded();
	    configureSeizeTransporter(seizeTrans, (TableInput)null);
	    emptySeizeTransporterSetup(seizeTrans, (TableInput)null);
	    seizeTrans.createAsEmbedded();
	    configureLoadingDelay(loading, (TableInput)null);
	    setLoadingDelaySpeed(loading, (TableInput)null);
	    loading.createAsEmbedded();
	    configureWA1Delay(WA_1, (TableInput)null);
	    emptyWA1DelaySetup(WA_1, (TableInput)null);
	    WA_1.createAsEmbedded();
	    configureTransporterAlreadySeized(transporterAlreadySeized, null);
	    emptyTransporterAlreadySeizedSetup(transporterAlreadySeized, null);
	    transporterAlreadySeized.createAsEmbedded();
	    configurePmlAlreadySeized(pmlAlreadySeized, null);
	    emptyPmlAlreadySeizedSetup(pmlAlreadySeized, null);
	    pmlAlreadySeized.createAsEmbedded();
	    configureSetTransporterDelay(setTransporter, (TableInput)null);
	    setSetTransporterDelaySpeed(setTransporter, (TableInput)null);
	    setTransporter.createAsEmbedded();
	    configureSetPmlDelay(setPML, (TableInput)null);
	    setSetPmlDelaySpeed(setPML, (TableInput)null);
	    setPML.createAsEmbedded();
	    configureLoadingCraneDelay(loadingCrane, (TableInput)null);
	    setLoadingCraneDelaySpeed(loadingCrane, (TableInput)null);
	    loadingCrane.createAsEmbedded();
	    configureMoveToCellByCrane(moveToCellByCrane, (TableInput)null);
	    emptyMoveToCellByCraneSetup(moveToCellByCrane, (TableInput)null);
	    moveToCellByCrane.createAsEmbedded();
	    configureStoragePutSelectIn(selectStoragePutLogic, null);
	    emptyStoragePutSelectInSetup(selectStoragePutLogic, null);
	    selectStoragePutLogic.createAsEmbedded();
	    configureStoragePutLogic(storagePutLogicInternal, null);
	    emptyStoragePutLogicSetup(storagePutLogicInternal, null);
	    storagePutLogicInternal.createAsEmbedded();
	    configureUnloadingCraneDelay(unloadingCrane, (TableInput)null);
	    emptyUnloadingCraneDelaySetup(unloadingCrane, (TableInput)null);
	    unloadingCrane.createAsEmbedded();
	    emptyReleaseCraneSetup(releaseCr, (TableInput)null);
	    postReleaseCraneSetup(releaseCr, (TableInput)null);
	    releaseCr.createAsEmbedded();
	    configureCraneRelease(craneRelease, null);
	    emptyCraneReleaseSetup(craneRelease, null);
	    craneRelease.createAsEmbedded();
	    // wiring of the embedded blocks
	    out.map((Port) plainTransfer.out);
	    // moveToBay.in has three sources: withoutResource, seize and setPML. All three reach the
	    // bay the same way.
	    moveToBay.in.connect((Port) withoutResource.out);
	    rackPutInternal.out.connect((Port) selectOutputIn2.in);
	    moveToBay.in.connect((Port) seize.out);
	    seizeCr.in.connect((Port) craneSeize.out);
	    moveByCrane.out.connect((Port) rackBayQueue.in);
	    plainTransfer.in.connect((Port) releaseTrans.out);
	    plainTransfer.in.connect((Port) release.out);
	    // rackBayQueue.in has three sources: moveByCrane, moveToBay and moveToTarget. The crane,
	    // resource and transporter routes therefore share one bay queue, whose output goes to
	    // selectStoragePutLogic.
	    moveToBay.out.connect((Port) rackBayQueue.in);
	    resourceSeize.out.connect((Port) seize.in);
	    transporterRelease.out.connect((Port) releaseTrans.in);
	    resourceRelease.out.connect((Port) release.in);
	    withoutResourceExit.out.connect((Port) plainTransfer.in);
	    moveToTarget.out.connect((Port) rackBayQueue.in);
	    transporterSeize.out.connect((Port) seizeTrans.in);
	    selectOutputIn1.in.connect((Port) WA_1.out);
	    // Agents entering the block go first to the WA_1 delay. Its output feeds selectOutputIn1,
	    // which is wired just above.
	    in.map((Port) WA_1.in);
	    transporterAlreadySeized.out.connect((Port) setTransporter.in);
	    setTransporter.out.connect((Port) loading.in);
	    pmlAlreadySeized.out.connect((Port) setPML.in);
	    setPML.out.connect((Port) moveToBay.in);
	    loadingCrane.out.connect((Port) moveByCrane.in);
	    // Crane path: seizeCr, then loadingCrane, then moveByCrane into the bay queue. A second
	    // crane leg runs from storagePutLogicByCrane through moveToCellByCrane and unloadingCrane.
	    seizeCr.out.connect((Port) loadingCrane.in);
	    storagePutLogicByCrane.out.connect((Port) moveToCellByCrane.in);
	    selectStoragePutLogic.in.connect((Port) rackBayQueue.out);
	    storagePutLogicInternal.out.connect((Port) rackPutInternal.in);
	    moveToCellByCrane.out.connect((Port) unloadingCrane.in);
	    // rackPutInternal.in is reached from storagePutLogicInternal and, on the crane path, from
	    // unloadingCrane. Its output continues to selectOutputIn2.
	    unloadingCrane.out.connect((Port) rackPutInternal.in);
	    craneRelease.out.connect((Port) releaseCr.in);
	    releaseCr.out.connect((Port) plainTransfer.in);
	    loading.out.connect((Port) moveToTarget.in);
	    // loading.in is fed by both seizeTrans and setTransporter. Newly seized and already seized
	    // transporters pass the same loading delay before moveToTarget.
	    seizeTrans.out.connect((Port) loading.in);
		// Initial conditions are applied only after all embedded blocks exist and are wired.
		setupInitialConditions_xjal(Store.class);
		onOwnerSet();
	}
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// The embedded blocks are started after the inherited start. Each one is created in
		// doCreate, so doStart must not run before doCreate.
		moveToBay.startAsEmbedded();
		moveToTarget.startAsEmbedded();
		rackPutInternal.startAsEmbedded();
		seize.startAsEmbedded();
		plainTransfer.startAsEmbedded();
		seizeCr.startAsEmbedded();
		moveByCrane.startAsEmbedded();
		releaseTrans.startAsEmbedded();
		release.startAsEmbedded();
		transporterSeize.startAsEmbedded();
		selectOutputIn1.startAsEmbedded();
		craneSeize.startAsEmbedded();
		resourceSeize.startAsEmbedded();
		withoutResource.startAsEmbedded();
		transporterRelease.startAsEmbedded();
		storagePutLogicByCrane.startAsEmbedded();
		resourceRelease.startAsEmbedded();
		withoutResourceExit.startAsEmbedded();
		selectOutputIn2.startAsEmbedded();
		rackBayQueue.startAsEmbedded();
		seizeTrans.startAsEmbedded();
		loading.startAsEmbedded();
		WA_1.startAsEmbedded();
		transporterAlreadySeized.startAsEmbedded();
		pmlAlreadySeized.startAsEmbedded();
		setTransporter.startAsEmbedded();
		setPML.startAsEmbedded();
		loadingCrane.startAsEmbedded();
		moveToCellByCrane.startAsEmbedded();
		selectStoragePutLogic.startAsEmbedded();
		storagePutLogicInternal.startAsEmbedded();
		unloadingCrane.startAsEmbedded();
		releaseCr.startAsEmbedded();
		craneRelease.startAsEmbedded();
	}
	
	
	
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupVariables();
	}
	
	
	
	@MireMexInternalCodegenAPI
	private void setupVariables() {
	
	}
	
	@Override
	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
		// Returns the static settings object, which is shared by every Store instance. Changing it
		// changes link animation for all of them.
		return _childrenCommonAnimationSettings_xjal;
	}
	
	/**
	 * One instance for the whole class. It is public and not final, so reassigning it affects
	 * every Store.
	 */
	@MireMexInternalCodegenAPI
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0);
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
		return false;
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void drawLinksToAgents(boolean rise, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(rise, animator);
	}
	
	
	
	
	
	private static volatile int[] cachedIndices;
	
	private static volatile int[] aisleIndexes;
	
	
	
	/**
	 * Values for moveAgentTo: an agent is sent either to a cell or to an aisle.
	 */
	public enum AgentDestination {
		AGENT_DESTINATION_CELL,
		AGENT_DESTINATION_AISLE;
	}
	
	
	
}
