package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@MireMexInternalAPI
public abstract class ResourceRequestGeneral extends ResourceRequest {
	
	//Pools the units are requested from; entries may be set to null when a pool is no longer needed
	final ResourcePool[] pools;
	//"resourceSets" is named as in GUI; entries may be set to null when a set can no longer be used
	final int[][] resourceSets; 
	/* units reserved from each pool */
	final Agent[][] reservedAgents;
	/** number of units reserved from each pool */ 
	final int[] reservedCounts;

	/**
	 * Total number of units in the satisfied set; -1 while the request is not satisfied
	 * */
	int satisfiedSetSize=-1;
	
	ResourceRequestGeneral(Seize seize, Agent reqAgent, double priority, boolean preemptible, TaskPreemptionPolicy preemptionPolicy, ResourcePool[] pools, int[][]resourceSets) {
		super(seize, reqAgent, priority, preemptible, preemptionPolicy);
		if (pools == null) throw seize.error(Messages.get(Messages.nullValue, "resources"));
		if (resourceSets==null || resourceSets.length==0) throw seize.error(Messages.get(Messages.invalidValue, "resourceSets", resourceSets));
		this.pools=pools;
		this.resourceSets=resourceSets;
		final int[] M;
		// Per-pool maximum over all sets. For example, sets {2,0} and {1,3} give M = {2,3}. A
		// single set is used as is. Every set needs at least pools.length entries.
		if(resourceSets.length!=1) {
			M = new int[pools.length];
			for(int[] r:resourceSets) {
				for(int i=0;i<M.length;i++) {
					M[i]=Math.max(M[i], r[i]);
				}
			}
		} else M = resourceSets[0];

		this.reservedCounts=new int[pools.length];
		this.reservedAgents=new Agent[pools.length][];
		for(int i=0;i<reservedAgents.length;i++) {
			// Each slot array is sized for the most units any set may take from that pool.
			reservedAgents[i]=new Agent[M[i]];
		}
	}
	
	protected int indexOfPool(ResourcePool pool) {
		if (pool == null) return -1;
		for (int i=0; i<pools.length; i++) {
			if (pools[i] == pool)
				return i;
		}
		return -1;
	}
	
	/** Represents the maximum number of units this request may reserve from the pool with the given index */
	protected int capacityOf(int i) {
		return reservedAgents[i].length;
	}
	
	public final boolean isNeeded(ResourcePool pool) {
		if (isComplete()) return false;
		
		int k=indexOfPool(pool);
		// Not needed when the pool is not listed, or when this request already holds as many units
		// from it as allowed.
		if (k<0 || reservedCounts[k] >= capacityOf(k)) return false;
		return true;
	}
	
	@Override
	public void release(Agent res) {
		final ResourcePool pool = res.<ResourceUnitExtension>ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool(); 
		for(int i=0; i<pools.length;++i) {
			if (pools[i] != pool) continue;
			Agent[] target=reservedAgents[i];
			boolean removed=false;
			int c;
			// Entries after the match shift left by one. For example, removing b from [a,b,c]
			// gives [a,c,null] with count 2. Only the first matching pool is searched, and an
			// unknown unit changes nothing.
			for(c=0;c<reservedCounts[i];++c) {
				if(removed)target[c-1]=target[c];
				if(target[c]==res)removed=true;
			}
			if(removed){
				reservedCounts[i]--;
				target[c-1]=null;
			}
			break;
		}
	}
		
	void registerWithPools() {
		for (ResourcePool pool: this.pools) {
			if (pool == null)
				continue;
			pool.register(this);
			// Registration stops once a pool completes the request during register, since the
			// remaining pools are no longer needed.
			if (this.isComplete())
				break; //done instantly
		}
	}

	@Override
	boolean isComplete() {
		return this.satisfiedSetSize != -1;
	}
	
	abstract boolean checkSatisfied();
	
	@Override
	void onFullyReserved() {
		// no more needed
		for (Agent[] tab:reservedAgents) {
			for(Agent ru:tab) {
				if (ru==null) continue;
				final ResourcePool pool = ru.<ResourceUnitExtension>ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).resourcePool();
				// Units are assigned before the arrays are cleared. Clearing and zeroing the
				// counts marks all reservations as consumed.
				pool.assignUnit(ru, this);
			}
			Arrays.fill(tab, null);
		}
		Arrays.fill(reservedCounts, 0);
		for(ResourcePool pool:pools) {
			if (pool != null) pool.unregister(this);
		}
	}
	
	@Override
	void enqueueIfNeeded() {
		if (isComplete()) return;
		
		for(ResourcePool pool : this.pools) {
			int k=indexOfPool(pool);
			// Null entries give index -1 and are skipped.
			if (k==-1 ||  reservedCounts[k] >= capacityOf(k)) continue;
			pool.enqueue(this);
		}
	}
	
	@Override
	Set<ResourcePool> getPools() {
		// The set may contain null for discarded pools.
		return new HashSet<>(Arrays.asList(pools));
	}
	
	
	
	private static final long serialVersionUID = 1L;

	public String toString() {
		return String.format("Request %s from %s (at %s) for resources %s with sets %s",
				Utils.describePriority(this), agent.getFullName(), seize.getFullName(), describePools(), Utils.int2DToString(resourceSets)
				);
	}

	private String describePools() {
		if (this.pools == null) return "null";
		final int ln = this.pools.length-1;
		if (ln==-1)return "[]";
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		// The loop exits only through the return on the last index. The empty case was handled
		// above.
		for (int i=0;;++i) {
			sb.append(Utilities.getName(this.pools[i])).append(":").append(this.reservedCounts[i]);
			if (i == ln)
				return sb.append(']').toString();
			sb.append(", ");
		}
	}
}
