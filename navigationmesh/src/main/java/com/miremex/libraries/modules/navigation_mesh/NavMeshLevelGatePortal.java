/*
 * Portal between levels through a pair of gates; its span comes from the entry gate's left and
 * right points, and both gates are kept for the cross-level movement.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.LiftPortImpl;

import java.io.Serializable;

public class NavMeshLevelGatePortal extends NavMeshEdgePortal implements Serializable {
  private static final long serialVersionUID = 1L;

  @MireMexCustomSerialization
  private final transient LevelGate entryGate;
  @MireMexCustomSerialization
  private final transient LevelGate exitGate;

  NavMeshLevelGatePortal(NavMesh navMesh, LevelGate entryGate, LevelGate exitGate) {
    super(navMesh, entryGate.getLeft(), entryGate.getRight(), null);
    this.entryGate = entryGate;
    this.exitGate = exitGate;
  }

  LevelGate getEntryGate() {
    return entryGate;
  }

  LevelGate getExitGate() {
    return exitGate;
  }

  /**
   * A null paired port yields false, since instanceof rejects null.
   */
  boolean isLiftPortal() {
    return entryGate.getPairedPort() instanceof LiftPortImpl;
  }
}
