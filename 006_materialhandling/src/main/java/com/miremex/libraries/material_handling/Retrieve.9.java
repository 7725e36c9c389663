package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Block that routes each incoming agent through a flowchart of embedded blocks and leaves through
 * plainTransfer. Every agent enters at WA_1 and exits at plainTransfer.
 */
public class Retrieve<T extends Agent> extends MHLBlock_xjal {
    public RackResourceType resourceType;
    public boolean retrieveFromDeepPosition;
    public RackLoadUnloadType loadUnloadDefinedBy;
    public TakeAgentFrom takeAgentFrom;
    public boolean autoselectOutputStationEnabled;
    public DestinationType destinationTypeSRM;
    public DestinationType destinationType;
    public DestinationType destinationTypeTransporter;
    public ReleaseTransporter.DestinationType transporterReleaseDestinationType;
    public boolean customizeResourceChoice;
    public boolean customizeTransporterChoice;
    public SeizeTransporter.DispatchingPolicy dispatchingPolicy;
    private static final boolean debugEnabled = false;
    /**
     * A LinkedHashMap keeps per-agent state in the order the agents were inserted.
     */
    private LinkedHashMap<T, Retrieve<T>.AgentState> agentStates = new LinkedHashMap<>();
    public Release<T> release;
    public PlainTransfer<T> plainTransfer;
    public MoveTo<T> moveToDest;
    public SeizeTransporter<T> seizeTrans;
    public MoveByTransporter<T> moveToDestT;
    public Seize<T> seize;
    public SeizeCrane<T> seizeCr;
    public MoveByCrane<T> moveToDestC;
    public RackRemoveInternal rackRemoveInternal;
    public SelectOutput<Agent> selectOutput;
    public SelectOutputOut<T> transporterSeize;
    public SelectOutputIn<T> selectOutputIn1;
    public SelectOutputOut<T> craneSeize;
    public SelectOutputOut<T> resourceSeize;
    public SelectOutputOut<T> withoutResource;
    public SelectOutputOut<T> transporterRelease;
    public SelectOutputOut<T> craneRelease;
    public SelectOutputOut<T> resourceRelease;
    public SelectOutputIn<T> selectOutputIn2;
    public RackBayQueue rackBayQueue;
    public Delay<T> WA_1;
    public MoveByTransporter<T> moveToDestTWithoutRelease;
    public SelectOutputOut<T> transporterWithoutRelease;
    public SelectOutputOut<T> transporterAlreadySeized;
    public Delay<T> setTransporter;
    public SelectOutputOut<T> resourceAlreadySeized;
    public Delay<T> setPML;
    public Delay<T> clearPML;
    public Delay<T> loadingCrane;
    protected ShapeGroup iconInfo;
    protected ShapeGroup iconMnemonic;
    protected ShapePolyLine iconInfoButton;
    protected ShapeLine iconInfoButtonLine;
    protected Level level;
    private Level[] levels5;
    public FlowchartMappedPort in = new FlowchartMappedPort(this);
    public FlowchartMappedPort out = new FlowchartMappedPort(this);
    /**
     * One instance is shared by all Retrieve blocks: a solid black line, weight 1, with no arrow.
     */
    @MireMexInternalCodegenAPI
    public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(false,
            ColorConstants.black, 1.0, Retrieve.LINE_STYLE_SOLID, Retrieve.ARROW_NONE, 0.0);
    private volatile static int[] aisleIndexMap;
    private volatile static int[] switchTable;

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
    public String getNameOf(Port<?, ?> port) {
        // Ports are matched by identity, so only these two port instances get the names "in" and
        // "out". Any other port is named by the superclass.
        if (port == in) {
            return "in";
        }
        if (port == out) {
            return "out";
        }
        return super.getNameOf(port);
    }

    /**
     * Engine-bound constructor. It builds the embedded blocks at once, so they exist before
     * doCreate configures and connects them.
     */
    public Retrieve(Engine engine, Agent owner, AgentList<? extends Retrieve> population) {
        super(engine, owner, population);
        // instantiateBaseStructure_xjal calls this again. Each call replaces every embedded block
        // with a new instance, so a reference held from an earlier call is left pointing at a
        // block that is no longer wired in.
        resetPlainVariables();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        getRootBlock();
    }

    /**
     * Instantiates embedded objects only, doesn't instantiate connections
     */
    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        resetPlainVariables();
    }

    @MireMexInternalCodegenAPI
    private void resetPlainVariables() {
        this.release = instantiate_release_xjal();
        this.plainTransfer = instantiate_plainTransfer_xjal();
        this.moveToDest = instantiate_moveToDest_xjal();
        this.seizeTrans = instantiate_seizeTrans_xjal();
        this.moveToDestT = instantiate_moveToDestT_xjal();
        this.seize = instantiate_seize_xjal();
        this.seizeCr = instantiate_seizeCr_xjal();
        this.moveToDestC = instantiate_moveToDestC_xjal();
        this.rackRemoveInternal = instantiate_rackRemoveInternal_xjal();
        this.selectOutput = instantiate_selectOutput_xjal();
        this.transporterSeize = instantiate_transporterSeize_xjal();
        this.selectOutputIn1 = instantiate_selectOutputIn1_xjal();
        this.craneSeize = instantiate_craneSeize_xjal();
        this.resourceSeize = instantiate_resourceSeize_xjal();
        this.withoutResource = instantiate_withoutResource_xjal();
        this.transporterRelease = instantiate_transporterRelease_xjal();
        this.craneRelease = instantiate_craneRelease_xjal();
        this.resourceRelease = instantiate_resourceRelease_xjal();
        this.selectOutputIn2 = instantiate_selectOutputIn2_xjal();
        this.rackBayQueue = instantiate_rackBayQueue_xjal();
        this.WA_1 = instantiate_WA_1_xjal();
        this.moveToDestTWithoutRelease = instantiate_moveToDestTWithoutRelease_xjal();
        this.transporterWithoutRelease = instantiate_transporterWithoutRelease_xjal();
        this.transporterAlreadySeized = instantiate_transporterAlreadySeized_xjal();
        this.setTransporter = instantiate_setTransporter_xjal();
        this.resourceAlreadySeized = instantiate_resourceAlreadySeized_xjal();
        this.setPML = instantiate_setPML_xjal();
        this.clearPML = instantiate_clearPML_xjal();
        this.loadingCrane = instantiate_loadingCrane_xjal();
        // onOwnerSet runs only after all embedded fields are assigned, so it never sees a null
        // block.
        this.onOwnerSet();
        this.getRootBlock();
    }

    @MireMexInternalCodegenAPI
    private void getRootBlock() {
    }

    public Retrieve() {
    }

    /**
     * Unlike the engine constructor, this one creates no embedded blocks. Their fields stay null
     * until instantiateBaseStructure_xjal runs.
     */
    public Retrieve(RackResourceType resourceType, boolean retrieveFromDeepPosition, RackLoadUnloadType loadUnloadDefinedBy, Retrieve.TakeAgentFrom takeAgentFrom, boolean autoselectOutputStationEnabled, Retrieve.DestinationType destinationTypeSRM, Retrieve.DestinationType destinationType, Retrieve.DestinationType destinationTypeTransporter, ReleaseTransporter.DestinationType transporterReleaseDestinationType, boolean customizeResourceChoice, boolean customizeTransporterChoice, SeizeTransporter.DispatchingPolicy dispatchingPolicy) {
        // Called before the parameter fields are assigned.
        markParametersAreSet();
        this.resourceType = resourceType;
        this.retrieveFromDeepPosition = retrieveFromDeepPosition;
        this.loadUnloadDefinedBy = loadUnloadDefinedBy;
        this.takeAgentFrom = takeAgentFrom;
        this.autoselectOutputStationEnabled = autoselectOutputStationEnabled;
        this.destinationTypeSRM = destinationTypeSRM;
        this.destinationType = destinationType;
        this.destinationTypeTransporter = destinationTypeTransporter;
        this.transporterReleaseDestinationType = transporterReleaseDestinationType;
        this.customizeResourceChoice = customizeResourceChoice;
        this.customizeTransporterChoice = customizeTransporterChoice;
        this.dispatchingPolicy = dispatchingPolicy;
    }

    @MireMexInternalCodegenAPI
    private void prepareCreate() {
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        prepareCreate();
        setupPlainState();
        // The map is created and stored under "UsdCollections" the first time only. Later calls
        // return the same map.
        Map customObject = ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
        createLevels();
        initEvents();
        // The level must exist from createLevels before it is initialized and handed to the
        // presentation.
        level.initialize();
        presentation.initialize_xjal(false, false, new Object[]{level});
        presentation.getConfiguration3D().setEnvironmentRotationX(0.0f);
        presentation.getConfiguration3D().setEnvironmentRotationY(0.0f);
        presentation.getConfiguration3D().setEnvironmentRotationZ(0.0f);
        presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
        presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
        presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
        presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
        presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
        // prepareCreate has an empty body, so calling it a second time changes nothing.
        prepareCreate();
        icon.initialize_xjal(
                (ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.Retrieve.icon", "modelElementDescriptors"),
                true, true, new Object[]{iconInfo, iconMnemonic, iconInfoButton, iconInfoButtonLine});
        // These offsets place the block icon relative to the flowchart drawn in this block.
        icon.setIconOffsets(480.0, -400.0);
        // create release
        configureRelease(release, null);
        finishRelease(release, null);
        release.createAsEmbedded();
        // create plainTransfer
        configureTransfer(plainTransfer, null);
        finishTransfer(plainTransfer, null);
        plainTransfer.createAsEmbedded();
        // create moveToDest
        configureMoveTo(moveToDest, null);
        finishMoveTo(moveToDest, null);
        moveToDest.createAsEmbedded();
        // create seizeTrans
        configureSeizeTransporter(seizeTrans, null);
        finishSeizeTransporter(seizeTrans, null);
        seizeTrans.createAsEmbedded();
        // create moveToDestT
        configureMoveByTransporter(moveToDestT, null);
        finishMoveByTransporter(moveToDestT, null);
        moveToDestT.createAsEmbedded();
        // create seize
        configureSeize(seize, null);
        finishSeize(seize, null);
        seize.createAsEmbedded();
        // create seizeCr
        configureSeizeCrane(seizeCr, null);
        resetSeizeCrane(seizeCr, null);
        seizeCr.createAsEmbedded();
        // create moveToDestC
        configureMoveByCrane(moveToDestC, null);
        resetMoveByCrane(moveToDestC, null);
        moveToDestC.createAsEmbedded();
        // create rackRemoveInternal
        configureRackRemove(rackRemoveInternal, null);
        resetRackRemove(rackRemoveInternal, null);
        rackRemoveInternal.createAsEmbedded();
        // create selectOutput
        configureSelectOutput(selectOutput, null);
        resetSelectOutput(selectOutput, null);
        selectOutput.createAsEmbedded();
        // create transporterSeize
        configureTransporterSeize(transporterSeize, null);
        resetTransporterSeize(transporterSeize, null);
        transporterSeize.createAsEmbedded();
        // create selectOutputIn1
        configureSelectOutputIn1(selectOutputIn1, null);
        resetSelectOutputIn1(selectOutputIn1, null);
        selectOutputIn1.createAsEmbedded();
        // create craneSeize
        configureCraneSeize(craneSeize, null);
        resetCraneSeize(craneSeize, null);
        craneSeize.createAsEmbedded();
        // create resourceSeize
        configureResourceSeize(resourceSeize, null);
        resetResourceSeize(resourceSeize, null);
        resourceSeize.createAsEmbedded();
        // create withoutResource
        configureWithoutResource(withoutResource, null);
        resetWithoutResource(withoutResource, null);
        withoutResource.createAsEmbedded();
        // create transporterRelease
        configureTransporterRelease(transporterRelease, null);
        resetTransporterRelease(transporterRelease, null);
        transporterRelease.createAsEmbedded();
        // create craneRelease
        configureCraneRelease(craneRelease, null);
        resetCraneRelease(craneRelease, null);
        craneRelease.createAsEmbedded();
        // create resourceRelease
        configureResourceRelease(resourceRelease, null);
        resetResourceRelease(resourceRelease, null);
        resourceRelease.createAsEmbedded();
        // create selectOutputIn2
        configureSelectOutputIn2(selectOutputIn2, null);
        resetSelectOutputIn2(selectOutputIn2, null);
        selectOutputIn2.createAsEmbedded();
        // create rackBayQueue
        configureRackBayQueue(rackBayQueue, null);
        resetRackBayQueue(rackBayQueue, null);
        rackBayQueue.createAsEmbedded();
        // create WA_1
        configureWA1Delay(WA_1, null);
        resetWA1Delay(WA_1, null);
        WA_1.createAsEmbedded();
        // create moveToDestTWithoutRelease
        configureMoveToDestTWithoutRelease(moveToDestTWithoutRelease, null);
        resetMoveToDestTWithoutRelease(moveToDestTWithoutRelease, null);
        moveToDestTWithoutRelease.createAsEmbedded();
        // create transporterWithoutRelease
        configureTransporterWithoutRelease(transporterWithoutRelease, null);
        resetTransporterWithoutRelease(transporterWithoutRelease, null);
        transporterWithoutRelease.createAsEmbedded();
        // create transporterAlreadySeized
        configureTransporterAlreadySeized(transporterAlreadySeized, null);
        resetTransporterAlreadySeized(transporterAlreadySeized, null);
        transporterAlreadySeized.createAsEmbedded();
        // create setTransporter
        configureSetTransporter(setTransporter, null);
        resetSetTransporter(setTransporter, null);
        setTransporter.createAsEmbedded();
        // create resourceAlreadySeized
        configureResourceAlreadySeized(resourceAlreadySeized, null);
        resetResourceAlreadySeized(resourceAlreadySeized, null);
        resourceAlreadySeized.createAsEmbedded();
        // create setPML
        configureSetPML(setPML, null);
        resetSetPML(setPML, null);
        setPML.createAsEmbedded();
        // create clearPML
        configureClearPML(clearPML, null);
        resetClearPML(clearPML, null);
        clearPML.createAsEmbedded();
        // create loadingCrane
        configureLoadingCrane(loadingCrane, null);
        resetLoadingCrane(loadingCrane, null);
        loadingCrane.createAsEmbedded();
        // connections:
        rackBayQueue.in.connect(seize.out);
        rackBayQueue.in.connect(seizeCr.out);
        // plainTransfer.in merges five routes: moveToDestC, release, moveToDestT,
        // moveToDestTWithoutRelease and clearPML. Its out port is the block's only exit.
        moveToDestC.out.connect(plainTransfer.in);
        // The block's own out port delegates to plainTransfer.out. An agent leaving plainTransfer
        // leaves this block.
        out.map(plainTransfer.out);
        selectOutputIn2.in.connect(rackRemoveInternal.out);
        moveToDest.out.connect(selectOutput.in);
        // A false result from selectOutput sends the agent through release. A true result sends it
        // through clearPML and skips release.
        selectOutput.outF.connect(release.in);
        release.out.connect(plainTransfer.in);
        moveToDestT.out.connect(plainTransfer.in);
        transporterSeize.out.connect(seizeTrans.in);
        craneSeize.out.connect(seizeCr.in);
        resourceSeize.out.connect(seize.in);
        withoutResource.out.connect(rackBayQueue.in);
        transporterRelease.out.connect(moveToDestT.in);
        resourceRelease.out.connect(moveToDest.in);
        rackBayQueue.out.connect(rackRemoveInternal.in);
        selectOutputIn1.in.connect(WA_1.out);
        // The block's in port delegates to WA_1.in, so WA_1 sees every incoming agent first.
        in.map(WA_1.in);
        moveToDestTWithoutRelease.out.connect(plainTransfer.in);
        transporterWithoutRelease.out.connect(moveToDestTWithoutRelease.in);
        transporterAlreadySeized.out.connect(setTransporter.in);
        setTransporter.out.connect(rackBayQueue.in);
        resourceAlreadySeized.out.connect(setPML.in);
        setPML.out.connect(rackBayQueue.in);
        selectOutput.outT.connect(clearPML.in);
        clearPML.out.connect(plainTransfer.in);
        // On the crane route, loadingCrane runs between craneRelease and moveToDestC.
        craneRelease.out.connect(loadingCrane.in);
        loadingCrane.out.connect(moveToDestC.in);
        seizeTrans.out.connect(rackBayQueue.in);
        // Initial conditions are applied only after all connections exist. initialize comes last.
        setupInitialConditions_xjal(Retrieve.class);
        this.initialize();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // The blocks start in the same order they were created in doCreate.
        super.doStart();
        release.startAsEmbedded();
        plainTransfer.startAsEmbedded();
        moveToDest.startAsEmbedded();
        seizeTrans.startAsEmbedded();
        moveToDestT.startAsEmbedded();
        seize.startAsEmbedded();
        seizeCr.startAsEmbedded();
        moveToDestC.startAsEmbedded();
        rackRemoveInternal.startAsEmbedded();
        selectOutput.startAsEmbedded();
        transporterSeize.startAsEmbedded();
        selectOutputIn1.startAsEmbedded();
        craneSeize.startAsEmbedded();
        resourceSeize.startAsEmbedded();
        withoutResource.startAsEmbedded();
        transporterRelease.startAsEmbedded();
        craneRelease.startAsEmbedded();
        resourceRelease.startAsEmbedded();
        selectOutputIn2.startAsEmbedded();
        rackBayQueue.startAsEmbedded();
        WA_1.startAsEmbedded();
        moveToDestTWithoutRelease.startAsEmbedded();
        transporterWithoutRelease.startAsEmbedded();
        transporterAlreadySeized.startAsEmbedded();
        setTransporter.startAsEmbedded();
        resourceAlreadySeized.startAsEmbedded();
        setPML.startAsEmbedded();
        clearPML.startAsEmbedded();
        loadingCrane.startAsEmbedded();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        setupPlainState();
    }

    @MireMexInternalCodegenAPI
    private void setupPlainState() {
    }

    @Override
    public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
        return _childrenCommonAnimationSettings_xjal;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void drawLinksToAgents(boolean shouldDrawBelowAgents, LinkToAgentAnimator animator) {
        super.drawLinksToAgents(shouldDrawBelowAgents, animator);
    }

    @Override
    public List<Object> getEmbeddedObjects() {
        // The superclass may return null. In that case a fresh list is used, so the result is
        // never null.
        List<Object> nestedObjects = super.getEmbeddedObjects();
        if (nestedObjects == null) {
            nestedObjects = new LinkedList<>();
        }
        // The blocks are appended in the same order as in resetPlainVariables and doCreate.
        nestedObjects.add(release);
        nestedObjects.add(plainTransfer);
        nestedObjects.add(moveToDest);
        nestedObjects.add(seizeTrans);
        nestedObjects.add(moveToDestT);
        nestedObjects.add(seize);
        nestedObjects.add(seizeCr);
        nestedObjects.add(moveToDestC);
        nestedObjects.add(rackRemoveInternal);
        nestedObjects.add(selectOutput);
        nestedObjects.add(transporterSeize);
        nestedObjects.add(selectOutputIn1);
        nestedObjects.add(craneSeize);
        nestedObjects.add(resourceSeize);
        nestedObjects.add(withoutResource);
        nestedObjects.add(transporterRelease);
        nestedObjects.add(craneRelease);
        nestedObjects.add(resourceRelease);
        nestedObjects.add(selectOutputIn2);
        nestedObjects.add(rackBayQueue);
        nestedObjects.add(WA_1);
        nestedObjects.add(moveToDestTWithoutRelease);
        nestedObjects.add(transporterWithoutRelease);
        nestedObjects.add(transporterAlreadySeized);
        nestedObjects.add(setTransporter);
        nestedObjects.add(resourceAlreadySeized);
        nestedObjects.add(setPML);
        nestedObjects.add(clearPML);
        nestedObjects.add(loadingCrane);
        return nestedObjects;
    }

    @Override
    public AgentList<? extends Retrieve> getPopulation() {
        // The cast is unchecked. It holds only if the population was created for Retrieve agents.
        return (AgentList<? extends Retrieve>) super.getPopulation();
    }

    @Override
    public List<? extends Retrieve> agentsInRange(double radius) {
        // The cast is unchecked. It holds only if the agents in range are Retrieve agents.
        return (List<? extends Retrieve>) super.agentsInRange(radius);
    }

    /**
     * Where the agent is taken from: a rack cell or the aisle.
     */
    public enum TakeAgentFrom {
        TAKE_FROM_CELL,
        TAKE_FROM_AISLE
    }

    /**
     * Target of a move. Each constructor fills one target field, or node and point for
     * DEST_NODE_XYZ, and sets type to match. Every other field stays null, so code reading this
     * object must branch on type before using a field.
     */
    private static class Destination implements Serializable {
        private DestinationType type;
        private INode node;
        private Attractor attractor;
        private ResourcePool resourcePool;
        private Agent agent;
        private Point point;
        private ConveyorPath conveyorPath;

        Destination(INode node) {
            this.node = node;
            type = DestinationType.DEST_NODE;
        }

        Destination(Attractor attractor) {
            this.attractor = attractor;
            type = DestinationType.DEST_ATTRACTOR;
        }

        Destination(ResourcePool pool) {
            this.resourcePool = pool;
            type = DestinationType.DEST_RESOURCE;
        }

        Destination(Agent agent) {
            this.agent = agent;
            type = DestinationType.DEST_AGENT;
        }

        Destination(Point point) {
            this.point = point;
            type = DestinationType.DEST_XYZ;
        }

        /**
         * The only constructor that sets two target fields.
         */
        Destination(INode node, Point point) {
            this.node = node;
            this.point = point;
            type = DestinationType.DEST_NODE_XYZ;
        }

        Destination(ConveyorPath conveyorPath) {
            this.conveyorPath = conveyorPath;
            type = DestinationType.DEST_CONVEYOR;
        }
    }
}
