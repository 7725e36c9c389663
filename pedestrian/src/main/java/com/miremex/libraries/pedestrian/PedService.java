package com.miremex.libraries.pedestrian; public class PedService<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
