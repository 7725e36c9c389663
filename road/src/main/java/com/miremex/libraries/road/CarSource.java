package com.miremex.libraries.road;

import com.miremex.engine.Agent;

public class CarSource<T extends Agent> extends CarBlock_xjal {
}
