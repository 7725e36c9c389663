/*
 * Agent extension that owns an optional animator for the selected agent. createAnimator builds it
 * at most once and points it at the agent's current space. setSpace moves an existing animator to
 * the new space before the base class stores it, and onDestroy disposes the animator before the
 * base teardown. getDelegate and findDelegate fetch the extension from an agent, the latter
 * through tryExt.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;

/**
 * Extension to track and animate the selected agent.
 */
class PedSelectedAgentDelegate extends ExtEntityDelegate<ExtEntity>{
  public Class<ExtEntity> extClass() {
    return ExtEntity.class;
  }

  PedSelectedAgentDelegate(Agent agent) {
    super(agent);
  }

  @Override
  public void setSpace(Agent space) {
    if (animator != null) {
      animator.selectAgent(space);
    }
    super.setSpace(space);
  }

  @Override
  public void onDestroy() {
    destroyAnimator();
    super.onDestroy();
  }

  boolean hasAnimator() {
    return animator != null;
  }

  void createAnimator(PedSettings pedSettings) {
    if (animator == null) {
      animator = new PedSelectedAgentAnimator(pedSettings, getAgent());
      animator.selectAgent(getSpace());
    }
  }

  void destroyAnimator() {
    if (animator != null) {
      animator.dispose();
      animator = null;
    }
  }

  private PedSelectedAgentAnimator animator;


  public static PedSelectedAgentDelegate getDelegate(Agent agent) {
    return agent.ext(PedSelectedAgentDelegate.class);
  }

  public static PedSelectedAgentDelegate findDelegate(Agent agent) {
    return (PedSelectedAgentDelegate)agent.tryExt(PedSelectedAgentDelegate.class);
  }

  private static final long serialVersionUID = 1L;
}
