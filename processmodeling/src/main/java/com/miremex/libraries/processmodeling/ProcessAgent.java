/*
 * Fetches this agent's PMLSettings lazily on the first getSettings call and caches them. On
 * destruction it destroys and drops those settings only when it is their owner, then marks itself
 * destroyed before the superclass onDestroy runs.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;

import java.io.Serializable;

class ProcessAgent extends Agent implements Serializable {
    PMLSettings settings;
    private boolean destroyed = false;

    private static final long serialVersionUID = 1L;

    ProcessAgent(Engine engine, Agent owner, AgentList<?> parent) {
        super(engine, owner, (AgentList) parent);
    }

    ProcessAgent() {
    }

    @MireMexInternalCodegenAPI
    @Override
    public void onDestroy() {
        if (settings != null) {
            // Settings owned by another agent are left intact for that owner.
            if (settings.getOwner() == this) {
                settings.onDestroy();
                settings = null;
            }
        }
        destroyed = true;
        super.onDestroy();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    PMLSettings getSettings() {
        if (settings == null) {
            settings = PMLSettings.getSettings_xjal(this);
        }
        return settings;
    }
}
