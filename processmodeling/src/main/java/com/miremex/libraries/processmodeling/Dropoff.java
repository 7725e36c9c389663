/*
 * Models a block that unloads entities from a container entity. A container enters through the
 * embedded input block; onInputEnter moves the selected entities out of the container's contents
 * into the embedded buffer, which sends them through outDropoff, and hands the container to the
 * embedded output block, which sends it through out. The container and idle fields are shared by
 * these callbacks: the input accepts only when the buffer is empty and idle is true, and
 * releaseIfDone runs after each exit to clear the container and pull the next waiting one. The
 * class also carries the dropoffType and pushProtocol parameters and builds the block's icon
 * shapes, wiring the outer ports in doCreate.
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
import com.miremex.engine.FlowchartActivityType;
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
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Dropoff block removes entities carried by a container entity arriving at the
 * <special>in</special> port and sends them out through the
 * <special>outDropoff</special> port, while the container itself leaves through the
 * <special>out</special> port.
 * <p>
 * 
 * Which entities are removed is set by the <special>dropoffType</special> parameter. A new
 * container is accepted only after the previous container has left and all entities dropped from
 * it have exited.
 */
public class Dropoff<TContainer extends Agent, T extends Agent> extends DEBlock implements ResourceCompatibleBlock {

	/**
	 * Dropoff processing type
	 * <ul>
	 * <li><b><i>BY_CONDITION</i></b> - all entities for which the condition returns true will be
	 * dropped from the container</li>
	 * <li><b><i>QUANTITY</i></b> - a specified quantity of entities will be dropped from the
	 * container</li>
	 * <li><b><i>ALL</i></b> - all container entities will be dropped</li>
	 * </ul>
	 * 
	 */
	public static enum DropoffType {
		/**
		 * Entities are dropped from an incoming container only if they meet the custom condition,
		 * defined by the code inside the
		 * <special>Condition</special> property.
		 */
		BY_CONDITION,
		/**
		 * A specified quantity of entities is dropped from an incoming container, defined by the
		 * <special>Quantity</special> property.
		 * <p>
		 * 
		 * If the container holds fewer entities, all of them are dropped.
		 */
		QUANTITY,
		/**
		 * All entities are dropped from the container
		 */
		ALL
	}

	/**
	 * Choose dropoff process by one of the following cases: from a container
	 * <ul>
	 * <li>entities that meet some condition,</li>
	 * <li>or some given amount of entities or</li>
	 * <li>'Dropoff' all entities in container</li>
	 * </ul>
	 * 
	 */
	public DropoffType dropoffType;

	/**
	 * Push protocol setting passed to the embedded blocks that send out the dropped entities and the
	 * container
	 * 
	 */
	public boolean pushProtocol;

	/**
	 * Unqualified aliases of the enum constants, which onInputEnter compares dropoffType against.
	 */
	public static final DropoffType BY_CONDITION = DropoffType.BY_CONDITION;
	public static final DropoffType QUANTITY = DropoffType.QUANTITY;
	public static final DropoffType ALL = DropoffType.ALL;

	/**
	 * Outer ports with no logic of their own; doCreate maps in onto input.in, out onto output.out
	 * and outDropoff onto contents.out, so they carry nothing before doCreate has run.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	public FlowchartMappedPort outDropoff = new FlowchartMappedPort(this);

	@MireMexInternalCodegenAPI
	public DropoffType _dropoffType_DefaultValue_xjal() {
		// With this default and condition() returning true, every carried entity is dropped unless
		// condition is overridden.
		return BY_CONDITION;
	}

	/**
	 * An equal value returns early, so neither the hook nor onChange fires; otherwise the hook
	 * receives the previous value before onChange runs.
	 */
	public void set_dropoffType(DropoffType dropoffType) {
		if (dropoffType == this.dropoffType)
			return;

		final DropoffType oldValue = this.dropoffType;
		this.dropoffType = dropoffType;
		onDropoffTypeChanged(oldValue);
		onChange();
	}

	/**
	 * Re-runs the hook with the current value in place of an old one.
	 */
	protected void refreshDropoffType() {
		onDropoffTypeChanged(dropoffType);
	}

	@MireMexInternalCodegenAPI
	protected void onDropoffTypeChanged(DropoffType dropoffType) {}

	/**
	 * Condition of the entity which dropped off from the container
	 * 
	 * @param c container
	 * @param entity entity that will be checked
	 */
	public boolean condition(TContainer c, T entity) {
		// Consulted only under BY_CONDITION, once per carried entity; a true result moves that
		// entity into the buffer.
		return true;
	}

	/**
	 * Quantity of entities that will be dropped off from specified container
	 * 
	 * @param c container which from entities will be dropped
	 */
	public int quantity(TContainer c) {
		// Read once per container and only under QUANTITY; a result of 0 or below drops nothing,
		// because the loop in onInputEnter breaks at the first entity.
		return 1;
	}

	@MireMexInternalCodegenAPI
	public boolean _pushProtocol_DefaultValue_xjal() {
		return false;
	}

	/**
	 * Same pattern as set_dropoffType: no notifications for an unchanged value.
	 */
	public void set_pushProtocol(boolean pushProtocol) {
		if (pushProtocol == this.pushProtocol)
			return;

		final boolean oldValue = this.pushProtocol;
		this.pushProtocol = pushProtocol;
		onPushProtocolChanged(oldValue);
		onChange();
	}

	/**
	 * Re-applies the current push setting to the embedded blocks.
	 */
	protected void refreshPushProtocol() {
		onPushProtocolChanged(pushProtocol);
	}

	@MireMexInternalCodegenAPI
	protected void onPushProtocolChanged(boolean oldValue) {
		// Pushes the current field value, not oldValue, into the buffer and the output block; the
		// input block gets no push setting.
		contents.set_pushProtocol(pushProtocol);
		output.set_pushProtocol(pushProtocol);
	}

	@Override
	public void setParametersToDefaultValues() {
		// Assigns the fields directly, so no change hooks or onChange fire here.
		super.setParametersToDefaultValues();
		dropoffType = _dropoffType_DefaultValue_xjal();
		pushProtocol = _pushProtocol_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter(String name, Object value, boolean notifyChanges) {
		switch (name) {
		case "dropoffType":
			// With notifyChanges the setter runs its hook and onChange; without it the field is
			// just assigned. A value of the wrong type throws ClassCastException, and a null
			// pushProtocol value throws NullPointerException on unboxing.
			if (notifyChanges)
				set_dropoffType((DropoffType) value);
			else
				dropoffType = (DropoffType) value;
			return true;
		case "pushProtocol":
			if (notifyChanges)
				set_pushProtocol((boolean) value);
			else
				pushProtocol = (boolean) value;
			return true;
		}
		// Names not handled here fall through to the superclass.
		return super.setParameter(name, value, notifyChanges);
	}

	@Override
	public <T> T getParameter(String name) {
		switch (name) {
		case "dropoffType":
			return (T) dropoffType;
		case "pushProtocol":
			// Boxed explicitly so the primitive fits the generic return type.
			return (T) (Boolean) pushProtocol;
		}
		return (T) super.getParameter(name);
	}

	@MireMexInternalCodegenAPI
	private static String[] parameterNames;

	@Override
	public String[] getParameterNames() {
		// The array is built on the first call and cached in a static field, so every instance
		// receives the same array: superclass names followed by dropoffType and pushProtocol.
		String[] parameterNames0 = parameterNames;
		if (parameterNames0 != null) return parameterNames0;

		List<String> parameterNames1 = new ArrayList<>(Arrays.asList(super.getParameterNames()));
		parameterNames1.add("dropoffType");
		parameterNames1.add("pushProtocol");
		// The presized array is stored in the cache and then filled in place by toArray.
		parameterNames0 = parameterNames = new String[parameterNames1.size()];
		parameterNames1.toArray(parameterNames0);
		return parameterNames0;
	}

	/**
	 * When an entity arrives at the dropoff block as a container
	 * 
	 * @param c new container
	 */
	public void onEnter(TContainer c) {}

	/**
	 * When an entity dropped off from a container
	 * 
	 * @param c container
	 * @param entity entity that has been dropped off
	 */
	public void onDropoff(TContainer c, T entity) {}

	/**
	 * When container has left the dropoff
	 * 
	 * @param c a container that has left the dropoff
	 */
	public void onExit(TContainer c) {}

	/**
	 * When an entity that was dropped off has left the dropoff
	 * 
	 * @param c a container
	 * @param entity an entity that was dropped off from the container
	 */
	public void onDropoffExit(TContainer c, T entity) {}

	/**
	 * Computed once for the class and shared by all instances.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(Dropoff.class);

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	/**
	 * The body, flap and counter group click handlers pass these ids to onShapeClick, which
	 * switches on them.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ID_0 = 0;

	/*
	 * shape ids
	 */
	@MireMexInternalCodegenAPI
	protected static final int ID_BODY_SHAPE = 1;
	@MireMexInternalCodegenAPI
	protected static final int ID_OUT_TEXT = 2;
	@MireMexInternalCodegenAPI
	protected static final int ID_IN_TEXT = 3;
	@MireMexInternalCodegenAPI
	protected static final int ID_OUT_DROPOFF_TEXT = 4;
	@MireMexInternalCodegenAPI
	protected static final int ID_TEXT_GROUP = 5;
	@MireMexInternalCodegenAPI
	protected static final int ID_BOX = 6;
	@MireMexInternalCodegenAPI
	protected static final int ID_FLAP_SHAPE = 7;
	@MireMexInternalCodegenAPI
	protected static final int ID_LINE_SHAPE = 8;
	@MireMexInternalCodegenAPI
	protected static final int ID_TAIL_SHAPE = 9;
	@MireMexInternalCodegenAPI
	protected static final int ID_WING_SHAPE = 10;
	@MireMexInternalCodegenAPI
	protected static final int ID_LEG_SHAPE = 11;
	@MireMexInternalCodegenAPI
	protected static final int ID_LEFT_EYE = 12;
	@MireMexInternalCodegenAPI
	protected static final int ID_RIGHT_EYE = 13;
	@MireMexInternalCodegenAPI
	protected static final int ID_ICON_GROUP = 14;
	@MireMexInternalCodegenAPI
	protected static final int ID_LEVEL = 15;

	/*
	 * embedded objects
	 */
	@MireMexInternalAPI
	public OutputBuffer<T> contents;
	/**
	 * Embedded block where containers arrive
	 */
	@MireMexInternalAPI
	public InputBlock<TContainer> input;
	/**
	 * Embedded block where containers leave after dropoff
	 */
	@MireMexInternalAPI
	public OutputBlock<TContainer> output;

	@Override
	public String getNameOf(Agent child) {
		// Matches the embedded blocks by identity and returns their field names.
		if (child == contents)
			return "contents";
		if (child == input)
			return "input";
		if (child == output)
			return "output";
		return super.getNameOf(child);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent child) {
		return super.getAnimationSettingsOf(child);
	}

	@Override
	public String getNameOf(AgentList<?> pop) {
		return super.getNameOf(pop);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> pop) {
		return super.getAnimationSettingsOf(pop);
	}

	protected OutputBuffer<T> createContents() {
		// The buffer holding dropped entities; database logging is off, and its add and exit
		// events go to onContentsAdded and onContentsExit.
		return new OutputBuffer<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType basicType) {
				return false;
			}

			@Override
			public void onAddedToContents(T dropped) {
				onContentsAdded(this, dropped);
			}

			@Override
			public void onExit(T dropped) {
				onContentsExit(this, dropped);
			}
		};
	}

	private void configureContents(OutputBuffer<T> contents, TableInput dbTable) {
		// Copies the push setting current at creation; later changes arrive through
		// onPushProtocolChanged.
		contents.pushProtocol = pushProtocol;
		contents.allowDisconnectedOutPort = contents._allowDisconnectedOutPort_DefaultValue_xjal();

		contents.onBeforeRemoveListener = contents._onBeforeRemoveListener_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void configureContentsSpeed(OutputBuffer<T> contents, TableInput dbTable) {
		contents.setSpeed(10D, MPS);
	}

	protected InputBlock<TContainer> createInput() {
		// The input block defers its accept test, entry handling and blocked state to canReceive,
		// onInputEnter and isInputBlocked.
		return new InputBlock<TContainer>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType basicType) {
				return false;
			}

			@Override
			public boolean receiveImmediately(TContainer c, boolean removed) {
				return canReceive(this, c, removed);
			}

			@Override
			public void onEnter(TContainer c, boolean removed) {
				onInputEnter(this, c, removed);
			}

			@Override
			public boolean isCannotAccept() {
				return isInputBlocked(this);
			}
		};
	}

	private void configureInput(InputBlock<TContainer> input, TableInput dbTable) {}

	@MireMexInternalCodegenAPI
	private void configureInputSpeed(InputBlock<TContainer> input, TableInput dbTable) {
		input.setSpeed(10D, MPS);
	}

	protected OutputBlock<TContainer> createOutput() {
		// The output block asks getReadyContainer which container to send and reports each
		// departure to onOutputExit.
		return new OutputBlock<TContainer>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType basicType) {
				return false;
			}

			@Override
			public TContainer entityRetrievalByRequest(List<DEPort> activatedPorts, boolean moved) {
				return getReadyContainer(this, activatedPorts, moved);
			}

			@Override
			public void onExit(TContainer dropped) {
				onOutputExit(this, dropped);
			}
		};
	}

	private void configureOutput(OutputBlock<TContainer> output, TableInput dbTable) {
		output.pushProtocol = pushProtocol;
		output.allowDisconnectedOutPort = output._allowDisconnectedOutPort_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI
	private void configureOutputSpeed(OutputBlock<TContainer> output, TableInput dbTable) {
		output.setSpeed(10D, MPS);
	}

	/*
	 * embedded objects callbacks
	 */

	private void onContentsAdded(OutputBuffer<T> contents, T dropped) {
		// Runs inside contents.take during onInputEnter, so container is already set. It records
		// the dropped entity as being in this block and resets its port state before the user
		// onDropoff hook sees it.
		EntityPortState entityPortState = dropped.ext(Utils.ENTITY_CLASS);
		entityPortState.enterFlowchartBlock(getFlowchartBlockRepresentative(dropped));
		entityPortState.reset();
		onDropoff(container, dropped);
	}

	private void onContentsExit(OutputBuffer<T> contents, T dropped) {
		// The user hook runs first while container is still set; releaseIfDone may set it to null,
		// so running it earlier would hand onDropoffExit a null container.
		onDropoffExit(container, dropped);
		onAgentRemoved(dropped);
		releaseIfDone();
	}

	private boolean canReceive(final InputBlock<TContainer> input, TContainer c, boolean removed) {
		// Accepts only when every dropped entity has left and the previous container has gone;
		// isInputBlocked is the exact negation.
		return contents.isEmpty() && idle;
	}

	private void onInputEnter(final InputBlock<TContainer> input, TContainer c, boolean removed) {
		// Container and idle are set before onEnter and before any entity is taken, so the
		// onDropoff callbacks see this container and the input stays blocked.
		container = c;
		idle = false;

		onEnter(container);

		// Example under QUANTITY with quantity 2 and five carried entities: the first two
		// iterations decrement to 0 and move their entities, the third breaks, and three entities
		// stay in the container.
		int quantity = 0;
		if (dropoffType == QUANTITY) {
			quantity = quantity(container);
		}

		final ExtEntityImpl entityPortState = container.ext(Utils.ENTITY_CLASS);
		if (entityPortState.contents != null) {
			// Entities are visited in the container's iteration order; removing through the
			// iterator keeps the iteration valid while entities leave. When the container carries
			// no contents list, nothing is dropped.
			Iterator<Agent> it = entityPortState.contents.iterator();
			while (it.hasNext()) {
				T entity = (T) it.next();

				// ALL matches neither branch, so every entity reaches the removal below.
				if (dropoffType == BY_CONDITION) {
					if (!condition(container, entity))
						continue;
				} else if (dropoffType == QUANTITY) {
					if (quantity > 0)
						quantity--;
					else
						break;
				}

				// The entity leaves the container's list before the buffer takes it.
				it.remove();
				contents.take(entity);
			}
		}

		// The container is announced to the output whether or not anything was dropped, so an
		// empty container passes straight through.
		output.notifyReady(container);
	}

	private boolean isInputBlocked(final InputBlock<TContainer> input) {
		return !contents.isEmpty() || !idle;
	}

	private TContainer getReadyContainer(final OutputBlock<TContainer> output, List<DEPort> activatedPorts, boolean onlyIfUnique) {
		// Returns the current container only when the output reports it ready for the activated
		// ports; after release, container is null and nothing is offered.
		if (container != null) {
			if (output.isReadyForTransmission(container, activatedPorts)) {
				return container;
			}
		}
		return null;
	}

	private void onOutputExit(final OutputBlock<TContainer> output, TContainer dropped) {
		// Setting idle before releaseIfDone lets the release happen once the buffer is also empty;
		// onExit receives the container field, not the dropped parameter.
		idle = true;

		onExit(container);

		releaseIfDone();
	}

	@Override
	public String toString() {
		// Lists the block's full name and its three outer ports, one per line.
		String s = getFullName() + ": Dropoff\n";
		s = s + Messages.get(Messages.IN_PORT_LABEL) + this.in + "\n";
		s = s + Messages.get(Messages.OUT_DROPOFF_LABEL) + this.outDropoff + "\n";
		s = s + Messages.get(Messages.OUT_LABEL) + this.out;
		return s;
	}

	private void releaseIfDone() {
		// Called after each dropped entity and each container leaves, so whichever exit comes last
		// releases. Example: the container leaves while two dropped entities are still buffered;
		// no release yet. After the second entity exits, the buffer is empty and idle is true, so
		// container is cleared and a waiting container, if any, is pulled in. Nothing happens
		// while the input is mid-receipt.
		if (input.isReceivingEntity())
			return;

		if (contents.isEmpty() && idle) {
			container = null;
			if (input.countPendingEntities() > 0)
				input.receiveEntity(false);
		}
	}

	public int size() {
		// Counts dropped entities still waiting in the buffer, not entities left in the container.
		return contents.size();
	}

	/**
	 * true once the current container has left through the output block
	 */
	private boolean idle;

	/**
	 * current holding container
	 */
	private TContainer container;

	@Override
	@MireMexInternalAPI
	public FlowchartActivityType defaultAgentActivityType() {
		// Entities in this block are reported as waiting by default.
		return FlowchartActivityType.WAIT;
	}

	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port<?,?> outPort) {
		// Maps the output block's out port to the input block's in port; every other port yields
		// null.
		if (outPort == output.out)
			return input.in;
		else
			return null;
	}

	@MireMexInternalCodegenAPI
	protected final static Font labelFont = new Font("SansSerif", Font.PLAIN, 10);

	@MireMexInternalCodegenAPI
	protected final static Font rightLabelFont = labelFont;

	@MireMexInternalCodegenAPI
	protected final static Font bottomLabelFont = labelFont;

	protected final static Color fillColor = new Color(0xFF7AA1D9, true);

	/*
	 * shapes
	 */

	protected ShapePolyLine bodyShape;
	protected ShapeText outText;
	protected ShapeText inText;
	protected ShapeText outDropoffText;
	protected ShapeGroup textGroup;

	protected ShapeRectangle box;
	protected ShapePolyLine flapShape;
	protected ShapeLine lineShape;
	protected ShapePolyLine tailShape;
	protected ShapePolyLine wingShape;
	protected ShapePolyLine legShape;
	protected ShapeOval leftEye;
	protected ShapeOval rightEye;
	protected ShapeGroup iconGroup;

	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Each call returns fresh vertex arrays, relative to the shape's position; the point counts
	 * match those passed in createShapes: five for the body and leg, three for the flap, tail and
	 * wing.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] bodyX() {
		return new double[] { 0.0, 0.0, 38.0, 38.0, 30.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] bodyY() {
		return new double[] { 0.0, 28.0, 28.0, 8.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] bodyZ() {
		return new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] flapX() {
		return new double[] { 0.0, 10.0, 10.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] flapY() {
		return new double[] { 0.0, 10.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] flapZ() {
		return new double[] { 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] tailX() {
		return new double[] { 0.0, 0.0, 5.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] tailY() {
		return new double[] { 0.0, 5.0, 5.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] tailZ() {
		return new double[] { 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] wingX() {
		return new double[] { 0.0, 4.000000000000001, 1.959434878635765E-15 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] wingY() {
		return new double[] { 0.0, 3.9999999999999987, 8.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] wingZ() {
		return new double[] { 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] legX() {
		return new double[] { 0.0, -4.0, -4.0, 17.0, 17.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] legY() {
		return new double[] { 0.0, 0.0, -18.0, -18.0, -8.0 };
	}

	@MireMexInternalCodegenAPI
	protected static final double[] legZ() {
		return new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
	}

	@MireMexInternalCodegenAPI
	private void updateOutText(ShapeText shape) {
		// Places the counter right of the body and shows how many entities have passed the out
		// port.
		shape.setX(41.0D);
		shape.setY(0.0D);
		shape.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateInText(ShapeText shape) {
		shape.setX(-1.0D);
		shape.setY(0.0D);
		// Shows how many entities have arrived through the in port.
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateOutDropoffText(ShapeText shape) {
		shape.setX(29.0D);
		shape.setY(14.0D);
		// Shows how many dropped entities have left through outDropoff.
		shape.setText(outDropoff.count());
	}

	@MireMexInternalCodegenAPI
	private void updateTextGroup(ShapeGroup shape) {
		// All three counters follow the flag that onShapeClick toggles.
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI
	private void updateBoxFill(ShapeRectangle shape) {
		// The box takes the active colour once at least one entity has entered through in.
		shape.setFillColor(ShapeColors.activityColor(in.count() > 0));
	}

	@MireMexInternalCodegenAPI
	private void updateFlapFill(ShapePolyLine shape) {
		shape.setFillColor(ShapeColors.LINE_COLOR);
	}

	@MireMexInternalCodegenAPI
	private void updateLineColor(ShapeLine shape) {
		shape.setColor(UtilitiesColor.white);
	}

	/**
	 * Handles clicks on the block icon: the body consumes the click, the counters hide themselves
	 * and the flap toggles the counters' visibility.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int id, int idx, double px, double py) {
		// The body returns true; the counter group and the flap break out and return false.
		switch (id) {
		case ID_BODY_SHAPE: {
			return true;
		}
		case ID_TEXT_GROUP: {
			setCountersVisible(false);
			break;
		}
		case ID_FLAP_SHAPE: {
			// Toggles the flag; the same as setting it to its negation.
			if (!isCountersVisible()) {
				setCountersVisible(true);
			} else {
				setCountersVisible(false);
			}
			break;
		}
		default:
			// Ids not handled here, including icon parts, go to the superclass.
			return super.onShapeClick(id, idx, px, py);
		}
		return false;
	}

	protected Level level;
	private Level[] levels;

	public Level[] getLevels() {
		return levels;
	}

	@MireMexInternalCodegenAPI
	private void createShapes() {
		// Runs from createLevels during initStructure, before doCreate groups these shapes. The
		// body and flap forward clicks with their own ids; each dynamic shape runs its update
		// method before the superclass update so the new values are drawn.
		bodyShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0D, 36.0D, 0.0D, null, null, 5, bodyX(), bodyY(), bodyZ(), true, 10D, 1.0D, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double dx, double dy) {
				return Dropoff.this.onShapeClick(ID_BODY_SHAPE, 0, dx, dy);
			}
		};

		outText = new ShapeText(SHAPE_DRAW_2D, true, 22.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateOutText(this);
				super.updateDynamicProperties();
			}
		};
		inText = new ShapeText(SHAPE_DRAW_2D, true, 8.0D, 1.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInText(this);
				super.updateDynamicProperties();
			}
		};
		outDropoffText = new ShapeText(SHAPE_DRAW_2D, true, 24.0D, 2.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", bottomLabelFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateOutDropoffText(this);
				super.updateDynamicProperties();
			}
		};

		box = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0D, 35.0D, 0.0D, 0.0D, null, fillColor, 40.0D, 30.0D, 10D, 1.0D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBoxFill(this);
				super.updateDynamicProperties();
			}
		};
		flapShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0D, 35.0D, 0.0D, null, null, 3, flapX(), flapY(), flapZ(), true, 10D, 1.0D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateFlapFill(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double dx, double dy) {
				return Dropoff.this.onShapeClick(ID_FLAP_SHAPE, 0, dx, dy);
			}
		};
		lineShape = new ShapeLine(SHAPE_DRAW_2D, true, 80.0D, 35.0D, 0.0D, null, 10D, 10D, 0.0D, 1.0D, 10D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLineColor(this);
				super.updateDynamicProperties();
			}
		};
		// Plain icon parts with no click or update logic; createGroups gathers them into
		// iconGroup.
		tailShape = new ShapePolyLine(SHAPE_DRAW_2D, true, -4.0D, 1.0D, 0.0D, UtilitiesColor.white, null, 3, tailX(), tailY(), tailZ(), false, 10D, 2D, LINE_STYLE_SOLID);
		wingShape = new ShapePolyLine(SHAPE_DRAW_2D, true, 1.0D, 2.0D, 0.0D, UtilitiesColor.white, null, 3, wingX(), wingY(), wingZ(), false, 10D, 2D, LINE_STYLE_SOLID);
		legShape = new ShapePolyLine(SHAPE_DRAW_2D, true, -8.0D, 6.0D, 0.0D, UtilitiesColor.white, null, 5, legX(), legY(), legZ(), false, 10D, 2D, LINE_STYLE_SOLID);
		leftEye = new ShapeOval(SHAPE_DRAW_2D, true, -5.0D, -5.0D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.5D, 2.5D, 10D, 1.0D, LINE_STYLE_SOLID);
		rightEye = new ShapeOval(SHAPE_DRAW_2D, true, 2.0D, -5.0D, 0.0D, 0.0D, null, UtilitiesColor.white, 2.5D, 2.5D, 10D, 1.0D, LINE_STYLE_SOLID);
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?,?> port) {
		if (port == in)
			return "in";
		if (port == out)
			return "out";
		if (port == outDropoff)
			return "outDropoff";
		return super.getNameOf(port);
	}

	public Dropoff(Engine engine, Agent owner, AgentList<? extends Dropoff> agentList) {
		// Builds the embedded blocks and shapes at once, since doCreate configures and starts them
		// later.
		super(engine, owner, agentList);
		initStructure();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		// Re-runs the structure-ready hook, empty here, after the owner changes.
		onStructureReady();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	@MireMexInternalCodegenAPI
	private void initStructure() {
		// The embedded blocks must exist before the shapes and before onPushProtocolChanged or
		// doCreate touch them.
		contents = createContents();
		input = createInput();
		output = createOutput();

		createLevels();

		onStructureReady();
	}

	@MireMexInternalCodegenAPI
	private void onStructureReady() {
	}

	/**
	 * Leaves the embedded blocks and shapes unset; instantiateBaseStructure_xjal builds them.
	 */
	public Dropoff() {}

	public Dropoff(DropoffType dropoffType, boolean pushProtocol) {
		// Assigns both fields directly, so no change hooks run and contents need not exist yet.
		markParametersAreSet();

		this.dropoffType = dropoffType;
		this.pushProtocol = pushProtocol;
	}

	@MireMexInternalCodegenAPI
	private void beforeCreate() {}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		// Adds no elements; the level gets its shapes through the presentation groups instead.
		level.addAll(new LevelElement[0]);
	}

	private void createLevels() {
		// A single level, drawn in 2D and 3D, holds the block's presentation.
		level = new Level(this, "level", SHAPE_DRAW_2D3D, 0D, true, true);
		levels = new Level[] { level };

		createShapes();
	}

	@MireMexInternalCodegenAPI
	protected ShapeTopLevelPresentationGroup presentationGroup;

	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationGroup;
	}

	@MireMexInternalCodegenAPI
	protected ShapeModelElementsGroup modelElementsGroup;

	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsGroup;
	}

	@MireMexInternalCodegenAPI
	private void createGroups() {
		// Must run after createShapes, because the groups capture the shape references; a click on
		// the counters is forwarded with ID_TEXT_GROUP.
		textGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0D, 50.0D, 0.0D, 0.0D, new Object[] { outText, inText, outDropoffText }) {
			@Override
			public void updateDynamicProperties() {
				updateTextGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double dx, double dy) {
				return Dropoff.this.onShapeClick(ID_TEXT_GROUP, 0, dx, dy);
			}
		};
		iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 71.0D, 53.0D, 0.0D, 0.0D, new Object[] { tailShape, wingShape, legShape, leftEye, rightEye });
	}

	@MireMexInternalCodegenAPI
	private void afterCreate() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order matters: idle is initialized, the groups and presentation are built, each embedded
		// block is configured and then created, and only then are the outer ports mapped onto the
		// embedded ports.
		super.doCreate();

		beforeCreate();

		initPlainVariables();

		createGroups();

		addLevelElements();
		level.initialize();

		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0D, 0D, 0D, 0D, new Object[] { level });

		beforeCreate();
		modelElementsGroup = new ShapeModelElementsGroup(this, (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.processmodeling.Dropoff.icon", "modelElementDescriptors"), new Object[] { bodyShape, textGroup, box, flapShape, lineShape, iconGroup });
		modelElementsGroup.setIconOffsets(50.0D, 30.0D);

		// Each block is configured before createAsEmbedded, with no database table supplied.
		configureContents(contents, null);
		configureContentsSpeed(contents, null);
		contents.createAsEmbedded();
		configureInput(input, null);
		configureInputSpeed(input, null);
		input.createAsEmbedded();
		configureOutput(output, null);
		configureOutputSpeed(output, null);
		output.createAsEmbedded();

		// Mapping comes after the embedded blocks are created so their ports exist.
		outDropoff.map(contents.out);
		in.map(input.in);
		out.map(output.out);

		setupInitialConditions_xjal(Dropoff.class);

		afterCreate();
	}

	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// Sets a default speed of 1/60 MPS, about 0.0167, only when the new extension has a space
		// type and the agent does not already carry a spatial-metrics extension with a space type.
		if (ext instanceof ExtAgentWithSpatialMetrics) {
			if (ext instanceof ExtWithSpaceType) {
				//check if "another" with local coordinate and space support
				//in this case we don't need to set up default speed value
				ExtAgentWithSpatialMetrics another = tryExt(ExtAgentWithSpatialMetrics.class);
				if (!(another instanceof ExtWithSpaceType)) {
					ExtAgentWithSpatialMetrics extAgentWithSpatialMetrics = (ExtAgentWithSpatialMetrics) ext;
					extAgentWithSpatialMetrics.setSpeed(1 / (double) 60, MPS);
				}
			}
		}
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// Embedded blocks start after the block itself, in creation order.
		super.doStart();
		contents.startAsEmbedded();
		input.startAsEmbedded();
		output.startAsEmbedded();
	}

	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
		// Starting idle lets the first container be accepted.
		idle = true;
	}

	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> result = super.getEmbeddedObjects();
		// Falls back to a new list when the superclass returns none, then appends the three
		// embedded blocks.
		if (result == null) result = new LinkedList<Object>();
		result.add(contents);
		result.add(input);
		result.add(output);
		return result;
	}

	@Override
	public AgentList<? extends Dropoff> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends Dropoff> agentsInRange(double range) {
		return super.agentsInRange(range);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// Outer ports are torn down first, then the embedded blocks, then the superclass.
		in.onDestroy();
		out.onDestroy();
		outDropoff.onDestroy();
		contents.onDestroy();
		input.onDestroy();
		output.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		// The superclass finishes first, then each embedded block.
		contents.doFinish();
		input.doFinish();
		output.doFinish();
	}

}
