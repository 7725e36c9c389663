package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;

import java.io.Serializable;
import java.util.Set;

@MireMexInternalLibraryAPI
public abstract class ResourceRequest implements ResourceTaskPrioritySettings, Serializable, Comparable<ResourceRequest>  {

	// Seize block that issued this request
	final Seize seize;
	// Requesting entity
	final Agent agent;

	protected ResourceRequest(Seize seize, Agent causeEntity, double priority, boolean preemptible, TaskPreemptionPolicy preemptionPolicy) {
		this.seize=seize;
		this.agent=causeEntity;
		ExtEntityImpl portState = causeEntity.ext(Utils.ENTITY_CLASS);
		portState.resourceRequests.add(this);
		// NaN is rejected because it has no order against other priorities.
		if (Double.isNaN(priority))
			throw seize.error(Messages.get(Messages.invalidValue, "priority", priority));
		if (preemptionPolicy == null)
			throw seize.error(Messages.get(Messages.nullValue, "preemptionPolicy"));
		this.priority = priority;
		this.preemptible = preemptible;
		this.policy = preemptionPolicy;
	}
	
	public Seize getSeizeBlock() {
		return seize;
	}
	
	public Agent getAgent() {
		return agent;
	}

	//Matches the request to the pool
	public abstract boolean isNeeded(ResourcePool pool);
	//Called by the pool when a suitable resource unit is to be reserved for a request
	@MireMexInternalAPI
	public abstract CompletionState onReserve(ResourcePool pool, Agent res);
	@MireMexInternalAPI
	public abstract void release(Agent res);
	
	// ↓ Methods used internally by request implementation ↓
	abstract boolean isComplete();
	//Adds the request to the pools it still needs units from
	abstract void enqueueInAllPools();
	//Adds the request to all pools of the request but checks if they are needed first
	abstract void enqueueIfNeeded();
	abstract Set<ResourcePool> getPools();
	/**
	 * No-op by default. Subclasses assign units and leave pools here.
	 */
	void onFullyReserved() {} //called when supply part of the request is complete
	// Set while a resource unit holds this request reserved
	private boolean reserved;

	void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	boolean isTaken() {
		return reserved;
	}

	//Withdraws the request from the pools it is still registered with
	void cancel() {
		for (ResourcePool pool : getPools()) {
			if (pool != null) pool.unregister(this);
		}
	}
	
	/**
	 * Represents a currently applied priority of this request.
	 * */
	double priority;
	
	/**
	 * The priority is not final, so it can change while the request waits. preemptible and policy
	 * are fixed at construction.
	 */
	final boolean preemptible;
	final TaskPreemptionPolicy policy;
	
	@Override public double priority() { return priority; }
	@Override public boolean mayPreempt() { return preemptible; }
	@Override public TaskPreemptionPolicy preemptionPolicy() { return policy; }

	@Override
	public int compareTo(ResourceRequest that) {
		return Utils.comparePriority(this, that);
	}
	
	private static final long serialVersionUID = 1L;
}
