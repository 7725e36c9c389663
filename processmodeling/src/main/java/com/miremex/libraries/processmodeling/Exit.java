/*
 * Ends a flowchart path: agents sent to the public port in are taken by the embedded InputBlock
 * input, which accepts every agent, detaches it from any flowchart block and then calls the
 * overridable onExit hook. Construction runs in two phases. First, initComponents (run from the
 * engine constructor or from instantiateBaseStructure_xjal) builds input, the level and the
 * count-text and arrow shapes. Later, doCreate wraps those shapes in groups, creates input as an
 * embedded block and maps in onto input.in. doStart, doFinish and onDestroy are passed on to
 * input, clicks on the shapes show or hide a counter label, and the get_ methods find enclosing
 * blocks through the owner.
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
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * T is the agent type that flows through the block; input, onExit and the entry callbacks are all
 * typed with it.
 */
public class Exit<T extends Agent> extends DEBlock {

	/**
	 * Built once per class and shared by every instance; getElementDesciptors hands back this same
	 * map.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Exit.class);

	@MireMexInternalCodegenAPI
	protected static final int TYPE_DEFAULT = 0;

	/**
	 * Only initComponents assigns this, so it stays null on an instance made with the no-argument
	 * constructor until instantiateBaseStructure_xjal runs.
	 */
	@MireMexInternalAPI
	public InputBlock<T> input;

	@MireMexInternalCodegenAPI
	protected static final Font labelFont;
	static {
		labelFont = new Font("SansSerif", 0, 10);
	}
	/**
	 * The true flag makes java.awt.Color read the int's high byte as alpha; the color is used only
	 * as the arrow's line color.
	 */
	protected static final Color lineColor = new Color(-11362349, true);
	/**
	 * Only CLICK_LINE and CLICK_GROUP are handled in onShapeClick; CLICK_TEXT, CLICK_EXTRA and any
	 * other code go to the superclass.
	 */
	@MireMexInternalCodegenAPI
	protected static final int CLICK_TEXT = 1;
	@MireMexInternalCodegenAPI
	protected static final int CLICK_GROUP = 2;
	@MireMexInternalCodegenAPI
	protected static final int CLICK_LINE = 3;
	@MireMexInternalCodegenAPI
	protected static final int CLICK_EXTRA = 4;

	/**
	 * countText must exist before createGroupShape runs, because the group captures this reference
	 * when it is built.
	 */
	protected ShapeText countText;
	protected ShapeGroup textGroup;
	protected ShapePolyLine arrowLine;
	protected Level mainLevel;
	private Level[] levels;

	protected ShapeTopLevelPresentationGroup presentationGroup;

	protected ShapeModelElementsGroup modelElementsGroup;

	/**
	 * The port that other blocks connect to; doCreate maps it onto input.in, so agents sent here
	 * are handled by the embedded block.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	public Exit() {
	}

	/**
	 * Runs after the agent has already been detached from any flowchart block, so the agent is no
	 * longer inside the flowchart when this hook runs.
	 */
	public void onExit(T p_agent) {
	}

	@Override public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@Override
	public String getNameOf(Agent a) {
		// Compares by identity, so only the embedded block itself is named "input".
		if (a == input) {
			return "input";
		}
		return super.getNameOf(a);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent a) {
		return super.getAnimationSettingsOf(a);
	}

	@Override
	public String getNameOf(AgentList<?> a) {
		return super.getNameOf(a);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> a) {
		return super.getAnimationSettingsOf(a);
	}

	/**
	 * Database logging is switched off for the embedded block, and its two callbacks are routed
	 * back into this Exit: receiveImmediately asks canReceiveAgent, which always returns true, so
	 * every agent is accepted, and onEnter goes to onAgentEntered.
	 */
	protected InputBlock<T> createInputBlock() {
		InputBlock<T> block = new InputBlock<T>(getEngine(), this, null /* no embedded agent */) {
			@Override @MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) { return false; }
			@Override
			public boolean receiveImmediately(T p_agent, boolean p_entering) {
				return canReceiveAgent(this, p_agent, p_entering);
			}
			@Override
			public void onEnter(T p_agent, boolean p_entering) {
				onAgentEntered(this, p_agent, p_entering);
			}
		};
		return block;
	}
	private void onInputTableSet(InputBlock<T> block, TableInput tableInput) {
	}
	@MireMexInternalCodegenAPI
	private void setInputSpeed(InputBlock<T> block, TableInput tableInput){
		block.setSpeed(10.0, MPS);
	}
	private boolean canReceiveAgent(InputBlock<T> block, T a, boolean entering) {
		return true;
	}
	/**
	 * Detaching comes first so that onExit sees the agent outside every block.
	 */
	private void onAgentEntered(InputBlock<T> block, T a, boolean entering) {
		// the agent leaves the flowchart, so it no longer belongs to any block
		a.ext(Utils.ENTITY_CLASS).enterFlowchartBlock((FlowchartBlock) null);
		onExit(a);
	}

	@Override
	public String toString() {
		// The first line holds the full name, and the second holds the "in" label followed by the
		// port's own text.
		String value = getFullName() + ": Exit\n";
		value += Messages.get(Messages.IN_LABEL) + in;
		return value;
	}

	/**
	 * Delegates to the embedded block, so this fails with a NullPointerException if input has not
	 * been created yet.
	 */
	public int count() {
		return input.count();
	}

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
	  return  false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * The three arrays describe seven points relative to arrowLine's position (63, 53): (0,0),
	 * (-9,0), (-9,-6), (0,-6), (0,-11), (9,-3), (0,5), all with z 0. Each call returns fresh
	 * arrays.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] getPolyLineXs() { return new double[] { 0.0, -9.0, -9.0, 0.0, 0.0, 9.0, 0.0}; }
	@MireMexInternalCodegenAPI
	protected static final double[] getPolyLineYs() { return new double[] { 0.0, 0.0, -6.0, -6.0, -11.0, -3.0, 5.0}; }
	@MireMexInternalCodegenAPI
	protected static final double[] getPolyLineZs() { return new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}; }
	@MireMexInternalCodegenAPI
	private void addLevelElements(){
		mainLevel.addAll(new LevelElement[0]);
	}
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeType, int shapeIndex, double x, double y){
		switch (shapeType) {
			case CLICK_LINE: {
				if (!isCountersVisible()) {
					setCountersVisible(true);
				} else {
					setCountersVisible(false);
				}
				return false;

			}
			case CLICK_GROUP: {
				setCountersVisible(false);
				return false;

			}
			default:
				return super.onShapeClick(shapeType, shapeIndex, x, y);
		}
	}
	@MireMexInternalCodegenAPI
	private void updateCountText(ShapeText shape){
		shape.setX(11.0);
		shape.setY(2.0);
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateGroupVisibility(ShapeGroup shape){
		// The group holds only countText, so the count label appears exactly while counters are
		// visible.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateLineFill(ShapePolyLine shape){
		shape.setFillColor(ShapeColors.activityColor(in.count() > 0));
	}
	public Level[] getLevels(){
	  return levels;
	}
	@MireMexInternalCodegenAPI
	private void createShapes(){
		countText = new ShapeText(SHAPE_DRAW_2D, true, 0.0 + 19.0, 0.0 + -7.0, 0.0 + 0.0,
				0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateCountText(this);
				super.updateDynamicProperties();
			}
		};
		arrowLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 0.0 + 63.0, 0.0 + 53.0,
				0.0 + 0.0, null, lineColor, 7, getPolyLineXs(), getPolyLineYs(), getPolyLineZs(), false, 10, 1, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLineFill(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double mouseX, double mouseY) {
				return Exit.this.onShapeClick(CLICK_LINE, 0, mouseX, mouseY);
			}
		};
	}
	@MireMexInternalCodegenAPI
	private void createGroupShape() {
		textGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 0.0 + 50, 0.0 + 50, 0.0 + 0, 0.0, new Object[] {
			countText}) {
			@Override
			public void updateDynamicProperties() {
				updateGroupVisibility(this);
				super.updateDynamicProperties();
			}
			@MireMexInternalCodegenAPI
			public boolean onClick(double mouseX, double mouseY) {
				return Exit.this.onShapeClick(CLICK_GROUP, 0, mouseX, mouseY);
			}
		};
	}
	@MireMexInternalCodegenAPI
	private void finishCreate() {
	}

	/**
	 * There is a single level. The shapes are created here, during initComponents, so that
	 * doCreate can group them later.
	 */
	private void createLevels() {
		this.mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
		levels = new Level[] {
			this.mainLevel,
		};
		createShapes();
	}
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() { return presentationGroup; }
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() { return modelElementsGroup; }

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		return super.getNameOf(port);
	}

	/**
	 * Calls initComponents directly. instantiateBaseStructure_xjal also calls it, and each call
	 * replaces input, the level and the shapes.
	 */
	public Exit(Engine engine, Agent owner, AgentList<? extends Exit> ownerList) {
		super(engine, owner, ownerList);
		initComponents();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onOwnerUpdated();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initComponents();
	}

	@MireMexInternalCodegenAPI
	private void initComponents() {
		input = createInputBlock();

		createLevels();
		onOwnerUpdated();
	}

	@MireMexInternalCodegenAPI private void onOwnerUpdated() {}
	@MireMexInternalCodegenAPI private void prepareCreate() {}
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		prepareCreate();
		initPlainVariables();
		// Create shapes for each level
		createGroupShape();
		addLevelElements();
		mainLevel.initialize();

		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, new Object[] {
			this.mainLevel
		});
		prepareCreate();
		modelElementsGroup = new ShapeModelElementsGroup(
				this, 
				(ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.Exit.icon", "modelElementDescriptors"),
				new Object[] {
					this.textGroup, 
					this.arrowLine, 
			}
		);
		modelElementsGroup.setIconOffsets(50, 40);
		onInputTableSet(input, null);
		setInputSpeed(input, null);
		input.createAsEmbedded();
		// From here on, agents arriving at in reach input.in and therefore the onEnter override in
		// createInputBlock.
		in.map(input.in);

		setupInitialConditions_xjal(Exit.class);
		finishCreate();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension p_ext) {
		if (p_ext instanceof ExtAgentWithSpatialMetrics && p_ext instanceof ExtWithSpaceType) {
			if (!(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics)p_ext).setSpeed(  1.0/60.0, MPS);
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// The embedded block starts after the block's own start logic has run.
		super.doStart();
		input.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}

	@MireMexInternalCodegenAPI private void initPlainVariables() {

	}

	/** Returns the owner if it is a <code>Seize</code>, otherwise null. */
	public Seize get_Seize() {
		Agent owner = getOwner();
		if (owner instanceof Seize) {
			return (Seize) owner;
		}
		return null;
	}
	/** Returns the owner if it is a <code>ResourceTaskEnd</code>, otherwise null. */
	public ResourceTaskEnd get_ResourceTaskEnd() {
		Agent owner = getOwner();
		if (owner instanceof ResourceTaskEnd) {
			return (ResourceTaskEnd) owner;
		}
		return null;
	}
	/** Returns the owner if it is a <code>ResourceSendTo</code>, otherwise null. */
	public ResourceSendTo get_ResourceSendTo() {
		Agent owner = getOwner();
		if (owner instanceof ResourceSendTo) {
			return (ResourceSendTo) owner;
		}
		return null;
	}
	/** Returns the <code>Service</code> of the enclosing <code>Seize</code> or <code>ResourceTaskEnd</code>, if any. */
	public Service get_Service() {
		{
			// Seize is tried before ResourceTaskEnd. A Seize owner whose get_Service gives null
			// falls through to the second check, and the result is null when neither yields one.
			// The next four getters follow the same order.
			Seize agent = get_Seize();
			if (agent != null) {
				Service candidate = agent.get_Service();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		{
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				Service candidate = agent.get_Service();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns the <code>Assembler</code> of the enclosing <code>Seize</code> or <code>ResourceTaskEnd</code>, if any. */
	public Assembler get_Assembler() {
		{
			Seize agent = get_Seize();
			if (agent != null) {
				Assembler candidate = agent.get_Assembler();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		{
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				Assembler candidate = agent.get_Assembler();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns the <code>RackPick</code> of the enclosing <code>Seize</code> or <code>ResourceTaskEnd</code>, if any. */
	public RackPick get_RackPick() {
		{
			Seize agent = get_Seize();
			if (agent != null) {
				RackPick candidate = agent.get_RackPick();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		{
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				RackPick candidate = agent.get_RackPick();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns the <code>RackStore</code> of the enclosing <code>Seize</code> or <code>ResourceTaskEnd</code>, if any. */
	public RackStore get_RackStore() {
		{
			Seize agent = get_Seize();
			if (agent != null) {
				RackStore candidate = agent.get_RackStore();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		{
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				RackStore candidate = agent.get_RackStore();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns the <code>Downtime</code> of the enclosing <code>Seize</code> or <code>ResourceTaskEnd</code>, if any. */
	public Downtime get_Downtime() {
		{
			Seize agent = get_Seize();
			if (agent != null) {
				Downtime candidate = agent.get_Downtime();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		{
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				Downtime candidate = agent.get_Downtime();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns the <code>Release</code> of the enclosing <code>ResourceTaskEnd</code>, if any. */
	public Release get_Release() {
		{
			// Only ResourceTaskEnd is consulted, so a Seize owner always gets null here.
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				Release candidate = agent.get_Release();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}
	/** Returns <code>PMLSettings</code> of enclosing <code>ResourceTaskEnd</code>, if any. */
	public PMLSettings get_PMLSettings() {
		{
			// As with get_Release, only a ResourceTaskEnd owner can supply this.
			ResourceTaskEnd agent = get_ResourceTaskEnd();
			if (agent != null) {
				PMLSettings candidate = agent.get_PMLSettings();
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		// When super returns null, a new list is used. input is appended last to whichever list is
		// returned.
		List<Object> parentObjects = super.getEmbeddedObjects();
		if (parentObjects == null) {
			parentObjects = new LinkedList<Object>();
		}
		parentObjects.add(this.input);
		return parentObjects;
	}

	@Override
	public AgentList<? extends Exit> getPopulation() {
		return (AgentList<? extends Exit>) super.getPopulation();
	}

	@Override
	public List<? extends Exit> agentsInRange(double range) {
		return (List<? extends Exit>) super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy(){
		// The mapped port is torn down first, then the embedded block, then the block itself.
		in.onDestroy();
		input.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// The block finishes its own work before the embedded block is finished.
		super.doFinish();
		input.doFinish();
	}
}
