package com.miremex.libraries.pedestrian; public class PedChangeLevel<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
