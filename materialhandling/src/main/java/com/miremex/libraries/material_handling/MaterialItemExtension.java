/*
 * Per-agent state of a material item, carried through the material handling blocks: the
 * transporter holding it and whether it rides on it, the store and rack flags, the transporter
 * move and destination, and, while it is conveyed, the Convey block and its conveyor item. An
 * instance is reached through ext, which makes one on first use, or tryExt, which returns null
 * when none exists yet. The blocks write the fields through package-private setters and read some
 * of them back through the getters here.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtensionImpl;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomSerialization;

/**
 * The extension of a material item: the transporter carrying it, where it is taken, and while it
 * is conveyed the Convey block and its conveyor item (which holds its place on a conveyor path and
 * the path's controller).
 */
public class MaterialItemExtension extends AgentExtensionImpl {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private transient Agent transporter;
	private boolean onTransporter;
	/** Whether a Store block's put program stores the item (Store clears it when the put ends). */
	private boolean stored;
	/** Whether the item lies in a rack cell (Retrieve clears it when it has taken the item out). */
	private boolean inStorage;
	@MireMexCustomSerialization
	private transient MoveByTransporter<?> moveByTransporter;
	@MireMexCustomSerialization
	private transient ILocation destination;
	@MireMexCustomSerialization
	private transient Convey<?> convey;
	@MireMexCustomSerialization
	private transient ConveyorItem conveyorItem;

	/**
	 * Package-private, so code outside the package reaches an instance only through ext or tryExt.
	 */
	MaterialItemExtension(Agent agent) {
		super(agent);
	}

	/** The extension of {@code agent}, made on first use. */
	public static MaterialItemExtension ext(Agent agent) {
		// Repeated calls for the same agent go through agent.ext with this class as the key;
		// tryExt on the same agent returns null until this has been called.
		return agent.ext(MaterialItemExtension.class);
	}

	/** The extension of {@code agent}, or null if it has none yet. */
	public static MaterialItemExtension tryExt(Agent agent) {
		return agent.tryExt(MaterialItemExtension.class);
	}

	/** The transporter that carries the item (seized for it), or null. */
	public Agent getTransporter() {
		return transporter;
	}

	void setTransporter(Agent transporter) {
		this.transporter = transporter;
	}

	void setOnTransporter(boolean onTransporter) {
		this.onTransporter = onTransporter;
	}

	void setStoredFlag(boolean stored) {
		this.stored = stored;
	}

	void setInStorage(boolean inStorage) {
		this.inStorage = inStorage;
	}

	MoveByTransporter<?> getMoveByTransporter() {
		return moveByTransporter;
	}

	void setMoveByTransporter(MoveByTransporter<?> moveByTransporter) {
		this.moveByTransporter = moveByTransporter;
	}

	void setDestination(ILocation destination) {
		this.destination = destination;
	}

	/** The Convey block that conveys the item now, or null. */
	Convey<?> getConvey() {
		return convey;
	}

	void setConvey(Convey<?> convey) {
		this.convey = convey;
	}

	/** The item's place on a conveyor path while it is on one, else null. */
	ConveyorItem getConveyorItem() {
		return conveyorItem;
	}

	void setConveyorItem(ConveyorItem conveyorItem) {
		this.conveyorItem = conveyorItem;
	}

	/** The controller of the conveyor path the item is on, or null. */
	ConveyorPathController_xjal<?> getPathController() {
		// Derived from the conveyor item rather than stored, so it becomes null as soon as
		// setConveyorItem(null) is called.
		return conveyorItem == null ? null : conveyorItem.getPathController();
	}

	/** The side of the item that faces the direction it is conveyed (front when it is on no conveyor). */
	public AgentOrientation getOrientationOnConveyor() {
		// Never null: with no conveyor item it falls back to AGENT_ORIENTATION_FRONT, so callers
		// can use the result without a null check.
		return conveyorItem == null ? AgentOrientation.AGENT_ORIENTATION_FRONT : conveyorItem.getOrientation();
	}
}
