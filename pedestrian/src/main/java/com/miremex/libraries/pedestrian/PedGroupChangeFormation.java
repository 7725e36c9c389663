package com.miremex.libraries.pedestrian; public class PedGroupChangeFormation<T extends com.miremex.engine.Agent> extends PedBlock_xjal {}
