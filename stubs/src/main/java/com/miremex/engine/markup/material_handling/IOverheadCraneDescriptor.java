// Stand-in for the simulation engine (host): the library's descriptor of an overhead crane, which
// the markup asks where a bridge's hook is and tells what the bridges do.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.OverheadCraneBridge;

public interface IOverheadCraneDescriptor<T extends Agent> {
    void setMarkup(AbstractMarkup markup);

    Position getAbsoluteHookPosition(OverheadCraneBridge bridge);

    void onLoading(OverheadCraneBridge bridge, T agent);

    void onUnloading(OverheadCraneBridge bridge, T agent);
}
