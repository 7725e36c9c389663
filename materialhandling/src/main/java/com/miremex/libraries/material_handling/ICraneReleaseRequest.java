/*
 * CraneHolder that also offers getAgent for reading an Agent.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

public interface ICraneReleaseRequest extends CraneHolder {

    Agent getAgent();

}
