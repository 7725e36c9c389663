/*
 * Keeps a group of pedestrian agents together with a leader, a formation and a pooled comfortable
 * speed. Public add, remove, disassemble and setFormation pass the request to the group manager
 * and throw RuntimeException when there is none. The protected addPed and removePed, and their
 * bulk forms, change the member list and recompute the pooled speed. Callers get only an
 * unmodifiable view of the members.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PedGroup implements Serializable, Iterable<Agent> {
	private static final long serialVersionUID = 1L;
	private int id;
	@MireMexCustomSerialization
	private transient PedGroupManager_xjal groupManager;
	@MireMexCustomSerialization private transient Agent leader;
	/**
	 * The only mutable member list; pedsView wraps it, so changes here show through getPeds and
	 * iterator.
	 */
	@MireMexCustomSerialization private transient List<Agent> pedsModifiable;
	@MireMexCustomSerialization
	private transient List<Agent> pedsView;
	private AbstractFormation pedFormation;
	private PedConstants.ServiceGroupBehaviorType serviceGroupBehavior;
	private double comfortableSpeed;
	private boolean solidCancelling;
	private boolean assembling;

	protected PedGroup(PedGroupManager_xjal groupManager) {
		this.assembling = false;
		this.groupManager = groupManager;
		// The id stays -1 until setId assigns one.
		this.id = -1;
		this.pedsModifiable = new ArrayList<>();
		this.pedsView = Collections.unmodifiableList(this.pedsModifiable);
		this.solidCancelling = true;
	}

	boolean isAssembling() {
		return this.assembling;
	}

	void setAssembling(boolean assembling) {
		this.assembling = assembling;
	}

	public final int getId() {
		return this.id;
	}

	protected final void setId(int id) {
		this.id = id;
	}

	protected final PedGroupManager_xjal getGroupManager() {
		return this.groupManager;
	}

	public final Agent getLeader() {
		return this.leader;
	}

	protected final void setLeader(Agent leader) {
		this.leader = leader;
		// The pooled speed depends on who leads, so it is recomputed on every leader change.
		this.updateComfortableSpeed();
	}

	public boolean isSolidCancelling() {
		return this.solidCancelling;
	}

	public void setSolidCancelling(boolean solidCancelling) {
		this.solidCancelling = solidCancelling;
	}

	public PedConstants.GroupFormation getFormation() {
		// Throws NullPointerException if no formation has been set.
		return this.pedFormation.getFormation();
	}

	public void setFormation(PedConstants.GroupFormation formation) {
		if(this.groupManager == null) {
			throw new RuntimeException();
		} else {
			this.groupManager.setFormation(this, formation.createFormation());
		}
	}

	protected final PedFormation getPedFormation() {
		return this.pedFormation;
	}

	protected final void setPedFormation(AbstractFormation pedFormation) {
		this.pedFormation = pedFormation;
		// Links the formation back to this group.
		this.pedFormation.setGroup(this);
	}

	public final PedConstants.ServiceGroupBehaviorType getServiceGroupBehavior() {
		return this.serviceGroupBehavior;
	}

	public final void setServiceGroupBehavior(PedConstants.ServiceGroupBehaviorType serviceGroupBehavior) {
		this.serviceGroupBehavior = serviceGroupBehavior;
	}

	public final List<Agent> getPeds() {
		return this.pedsView;
	}

	protected double comforatableSpeed() {
		return this.comfortableSpeed;
	}

	public final void add(Agent ped) {
		if(this.groupManager == null) {
			throw new RuntimeException();
		} else {
			this.groupManager.addPed(this, ped);
		}
	}

	protected final void addPed(Agent ped) {
		this.pedsModifiable.add(ped);
		this.updateComfortableSpeed();
	}

	protected final void addAllPeds(Collection<? extends Agent> peds) {
		this.pedsModifiable.addAll(peds);
		this.updateComfortableSpeed();
	}

	public final void remove(Agent ped) {
		if(this.groupManager == null) {
			throw new RuntimeException();
		} else {
			this.groupManager.removePed(this, ped);
		}
	}

	protected final void removePed(Agent ped) {
		this.pedsModifiable.remove(ped);
		this.updateComfortableSpeed();
	}

	protected final void removeAllPeds(Collection<? extends Agent> peds) {
		this.pedsModifiable.removeAll(peds);
		this.updateComfortableSpeed();
	}

	protected final void clear() {
		// Empties the member list without recomputing the pooled speed.
		this.pedsModifiable.clear();
	}

	public void disassemble() {
		if(this.groupManager == null) {
			throw new RuntimeException();
		} else {
			this.groupManager.disassemble(this);
		}
	}

	@Override
	public final Iterator<Agent> iterator() {
		return this.pedsView.iterator();
	}

	public Agent get(int i) {
		return this.pedsModifiable.get(i);
	}

	public final int size() {
		return this.pedsModifiable.size();
	}

	public boolean contains(Agent ped) {
		return this.pedsModifiable.contains(ped);
	}

	protected final void dispose() {
	}

	protected final void updateComfortableSpeed() {
		// Takes the leader's base speed, lowers it to 80% of any slower non-leader's base speed,
		// and writes the result back as the leader's base speed. For example, a leader at 1.5 with
		// members at 1.4 and 1.0 gives min(1.5, 1.12, 0.8) = 0.8. Does nothing when there is no
		// leader.
		if(this.leader != null) {
			PedExtension leaderExt = PedAgentAccess.getExtension(this.leader);
			this.comfortableSpeed = leaderExt.getBaseComfortableSpeed();
			Iterator iterator = this.pedsModifiable.iterator();

			while(iterator.hasNext()) {
				Agent member = (Agent)iterator.next();
				if(member != this.leader) {
					double memberSpeed = PedAgentAccess.getExtension(member).getBaseComfortableSpeed() * 0.8D;
					if(memberSpeed < this.comfortableSpeed) {
						this.comfortableSpeed = memberSpeed;
					}
				}
			}

			leaderExt.setBaseComfortableSpeed(this.comfortableSpeed);
		}

	}

	double getRadius() {
		// A single pedestrian gets 0.25; otherwise the result is the mean member diameter times 2
		// + size / 8 in integer division. For example, 4 members of radius 0.25 give 0.5 × 2 =
		// 1.0, and 8 give 0.5 × 3 = 1.5. An empty group yields NaN.
		return this.size() == 1?0.25D:(this.getPeds().stream().map((p) -> {
			return Double.valueOf(2.0D * PedAgentAccess.getExtension(p).getRadius());
		}).reduce(Double.valueOf(0.0D), (r, e) -> {
			return Double.valueOf(r.doubleValue() + e.doubleValue());
		})).doubleValue() / this.size() * (2 + this.size() / 8);
	}
}
