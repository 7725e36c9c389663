package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageResourceManagementUnit;

/**
 * Расширение агента, хранящее ячейку, в которой он находится, его резервирование и захваченный ресурс.
 */
public class RackItemExtension extends ExtEntityDelegate<ExtEntity> {
	private static final long serialVersionUID = 1L;

	/**
	 * At most one reservation is held at a time. Each setReservation call replaces the previous
	 * one.
	 */
	private RackReservation reservation;

	private CellPointer cell;
	private Agent seizedResource;
	/**
	 * Visible by default. Read by the engine through isAnimationVisible_xjal.
	 */
	private boolean animationVisible = true;
	/**
	 * Speed used for movement inside a slot.
	 */
	private double inslotSpeed;
	/** The stacker crane (or crane system) a material-handling Store or Retrieve seized for the agent. */
	private StorageResourceManagementUnit seizedSRMUnit;
	/** The agent's own speed (m/s) when it was stored, given back when it is retrieved. */
	private double savedSpeed;
	/** Set while RackPutInternal or RackRemoveInternal moves the agent into or out of its cell. */
	private boolean insidePutInternal, insideRemoveInternal;

	RackItemExtension(Agent agent) {
		super(agent);
	}

	public double getInslotSpeed() {
		return inslotSpeed;
	}

	public void setInslotSpeed(double inslotSpeed) {
		this.inslotSpeed = inslotSpeed;
	}

	/**
	 * Сигнализирует расширению -- "агент <code>this</code> вошёл в ячейку <code>cell</code>"
	 * <p>
	 * Работает только когда <code>this</code> ещё не находится в ячейке.
	 */

	void enterCell(CellPointer cell) {
		// An agent can occupy only one cell. Entering again without exitCell is reported as an
		// internal error.
		if (this.cell != null) {
			error("Internal error: agent already inside cell");
		}
		this.cell = cell;
	}

	void exitCell() {
		// Exiting twice, or exiting before entering, is reported as an internal error.
		if (cell == null) {
			error("Internal error: agent already not in cell");
		}
		this.cell = null;
	}

	public CellPointer getCurrentCell() {
		return cell;
	}

	public RackReservation getReservation() {
		return reservation;
	}

	void setReservation(BayPointer bay) {
		reservation = new RackReservation(bay);
	}

	void setReservation(CellPointer cell) {
		reservation = new RackReservation(cell);
	}

	void setReservation(SlotPointer slot) {
		reservation = new RackReservation(slot);
	}

	void clearReservation() {
		reservation = null;
	}

	/**
	 * The getCurrent* getters are valid only while the agent is in a cell. Without one they throw
	 * NullPointerException.
	 */
	public int getCurrentBay() {
		return cell.getBay();
	}

	public int getCurrentRackUnit() {
		return cell.getUnit();
	}

	public int getCurrentLevel() {
		return cell.getLevel();
	}

	public int getCurrentDepth() {
		return cell.getDepth();
	}

	/** The cell the agent's reservation names, or the cell it is in when it holds no cell reservation. */
	public CellPointer getReservedCell() {
		CellPointer reserved = reservation == null ? null : reservation.getReservedCell();
		return reserved != null ? reserved : cell;
	}

	public StorageResourceManagementUnit getSeizedSRMUnit() {
		return seizedSRMUnit;
	}

	public void setSeizedSRMUnit(StorageResourceManagementUnit unit) {
		this.seizedSRMUnit = unit;
	}

	public void saveSpeed() {
		savedSpeed = getAgent().getSpeed(com.miremex.engine.AgentConstants.MPS);
	}

	public double getSavedSpeed() {
		return savedSpeed;
	}

	public boolean isInsidePutInternal() {
		return insidePutInternal;
	}

	void setInsidePutInternal(boolean inside) {
		insidePutInternal = inside;
	}

	public boolean isInsideRemoveInternal() {
		return insideRemoveInternal;
	}

	void setInsideRemoveInternal(boolean inside) {
		insideRemoveInternal = inside;
	}

	public void setSeizedResource(Agent resource) {
		this.seizedResource = resource;
	}

	public Agent getSeizedResource() {
		return seizedResource;
	}

	/**
	 * A null seizedResource means no resource is held.
	 */
	public boolean isResourceSeized() {
		return seizedResource != null;
	}

	public Storage getStorage() {
		// A reservation takes precedence over the current cell. The result is null when the agent
		// has neither.
		if (getReservation() != null) {
			return getReservation().getStorage();
		}
		return cell != null ? cell.getStorage() : null;
	}

	void setAnimationVisible(boolean animationVisible) {
		this.animationVisible = animationVisible;
	}

	@Override
	public void updatePosition() {
		super.updatePosition();
	}

	public boolean isAnimationVisible_xjal() {
		return animationVisible;
	}

	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}


  public static RackItemExtension ext(Agent agent) {
    return agent.ext(RackItemExtension.class);
  }

  public static RackItemExtension tryExt(Agent agent) {
    return agent.tryExt(RackItemExtension.class);
  }

	/**
	 * The cell is freed first, then the reservation, so the storage controller keeps no reference
	 * to the destroyed agent. The resource link is dropped last.
	 */
	@Override
	public void onDestroy() {
		if (cell != null) {
			RackModuleHelper
					.getHelper(getAgent())
					.getStorageController(cell.getStorage())
					.removeAgent(cell, getAgent());
		}
		if (reservation != null) {
			RackModuleHelper
					.getHelper(getAgent())
					.getStorageController(reservation.getStorage())
					.unreserve(getAgent());
		}
		seizedResource = null;
		super.onDestroy();
	}
}
