package com.miremex.libraries.pedestrian; public class PedAreaDescriptor<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
