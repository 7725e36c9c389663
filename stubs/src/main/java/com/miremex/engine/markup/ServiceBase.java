// Stand-in for the simulation engine (host): ServiceBase.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public abstract class ServiceBase<T extends Agent> extends MarkupShape {
}
