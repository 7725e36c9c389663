package com.miremex.libraries.pedestrian; public class PedWait<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
