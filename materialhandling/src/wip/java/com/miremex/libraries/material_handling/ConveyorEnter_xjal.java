package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;

public class ConveyorEnter_xjal<T extends Agent> extends MHLBlock_xjal {
}
