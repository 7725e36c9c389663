/*
 * Requests one unit from one fixed pool for a single service subtask, taking the subtask's seize
 * block, entity, priority and preemption settings. The request is complete once reservedAgent is
 * set. onReserve stores the unit, notifies the seize block, assigns the unit and leaves the pool,
 * and it always reports the pool as done. release clears reservedAgent only when it is given that
 * same unit, and after that isNeeded and enqueueIfNeeded accept the pool again.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Request for a single unit from a single pool, made on behalf of one service subtask
 * */
@MireMexInternalAPI
public class ResourceRequestOneUnit extends ResourceRequest implements Serializable {

	final private ResourceUnitEntityServiceSubtask subtask;
	
	private final ResourcePool pool;
	
	/** if != null, request complete. */
	private Agent reservedAgent = null;
	
	public ResourceRequestOneUnit(ResourceUnitEntityServiceSubtask subtask, ResourcePool pool) {
		super(subtask.serviceTask.seize, subtask.getEntity(), subtask.priority(), subtask.mayPreempt(), subtask.preemptionPolicy());
		this.subtask=subtask;
		if(pool==null)seize.error(Messages.get(Messages.nullValue, "pool"));
		this.pool = pool;
	}
	
	ResourceUnitEntityServiceSubtask getSubtask() {return subtask;}

	@Override
	public boolean isNeeded(ResourcePool pool) {
		if (pool==this.pool && reservedAgent==null)return true;
		return false;
	}
	
	@Override
	public CompletionState onReserve(ResourcePool pool, Agent res) {
		reservedAgent = res;
		
		this.seize.onUnitReserved(this, res);
		
		// One unit fills the whole request, so the unit is assigned right after it is reserved.
		this.onFullyReserved();
		
		return CompletionState.YES_CONSUMED_POOL_DONE;
	}
	
	@Override
	public void release(Agent res) {
		if (res==this.reservedAgent)this.reservedAgent=null;
		else return;
	}
	

	@Override
	boolean isComplete() {
		return this.reservedAgent!=null;
	}

	@Override
	void onFullyReserved() {
		pool.assignUnit(this.reservedAgent, this);
		
		pool.unregister(this); //leave pool => we're done
	}

	@Override
	void enqueueInAllPools() {
		pool.enqueue(this);
	}
	
	@Override
	public String toString() {
		return String.format("Request %s from %s (at %s) for resource %s",
				Utils.describePriority(this), agent.getFullName(), seize.getFullName(), Utilities.getName(this.pool)
				);
	}
	
	private static final long serialVersionUID = 1L;


	@Override
	void enqueueIfNeeded() {
		if(isComplete()) return;
		pool.enqueue(this);
	}


	@Override
	Set<ResourcePool> getPools() {
		// Because of this single entry, cancel unregisters the request from its one pool only.
		return Collections.singleton(pool);
	}
	
}
