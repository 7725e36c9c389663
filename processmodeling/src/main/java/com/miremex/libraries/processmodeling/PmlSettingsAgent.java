/*
 * Holds a PMLSettings object for this agent, fetched through PMLSettings.getSettings_xjal on the
 * first getSettings call and cached. On destruction it tears the settings down only when this
 * agent is their owner, then records that it was destroyed.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;

import java.io.Serializable;

class PmlSettingsAgent extends Agent implements Serializable {

  PMLSettings settings;

  private boolean destroyed = false;

  private static final long serialVersionUID = 1L;

  PmlSettingsAgent(Engine container, Agent owner, AgentList<?> parentPopulation) {
    super(container, owner, parentPopulation);
  }

  PmlSettingsAgent() {
    super();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void onDestroy() {
    if (settings != null && settings.getOwner() == this) {
      settings.onDestroy();
      settings = null;
    }
    destroyed = true;
    super.onDestroy();
  }

  boolean isDestroyed() {
    return destroyed;
  }

  PMLSettings getSettings() {
    // The lookup runs only while the field is null, so repeated calls return the cached object
    // until onDestroy clears an owned instance.
    if (settings == null) {
      settings = PMLSettings.getSettings_xjal(this);
    }
    return settings;
  }
}
