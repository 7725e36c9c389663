package com.miremex.libraries.pedestrian; public class PedGroupAssemble<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
