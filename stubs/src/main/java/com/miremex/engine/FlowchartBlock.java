// Stand-in for the simulation engine (host): the base agent of the flowchart blocks of every library.
// A block embedded in another stands for its owner: an agent in it is, for the model, in the owner.
package com.miremex.engine;

public class FlowchartBlock extends Agent {

    private static final long serialVersionUID = 1L;

    private boolean embedded;
    private boolean countersVisible = true;

    public FlowchartBlock() {
    }

    public FlowchartBlock(Engine engine, Agent owner, AgentList<? extends Agent> population) {
        super(engine, owner, population);
    }

    @Override
    public void createAsEmbedded() {
        embedded = true;
        super.createAsEmbedded();
    }

    public FlowchartBlock getFlowchartBlockRepresentative(Agent agent) {
        Agent owner = getOwner();
        if (embedded && owner instanceof FlowchartBlock) {
            return ((FlowchartBlock) owner).getFlowchartBlockRepresentative(agent);
        }
        return this;
    }

    public FlowchartActivityType defaultAgentActivityType() {
        return FlowchartActivityType.NONE;
    }

    public Agent remove(Agent agent) {
        return null;
    }

    public Agent suspend(Agent agent) {
        return null;
    }

    public Agent resume(Agent agent) {
        return null;
    }

    /** Takes the agent out of the block (used when it leaves it other than through a port). */
    public Agent remove_xjal(Agent agent) {
        return remove(agent);
    }

    public boolean isCountersVisible() {
        return countersVisible;
    }

    public void setCountersVisible(boolean visible) {
        countersVisible = visible;
    }
}
