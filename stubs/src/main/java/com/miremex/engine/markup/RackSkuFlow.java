// Stand-in for the simulation engine (host): the order in which the cells of a slot give their agents back.
package com.miremex.engine.markup;

public enum RackSkuFlow {
    /** Agents leave on the side they came in (last in, first out). */
    RACK_SKU_FLOW_LIFO,
    /** Agents leave on the far side (first in, first out). */
    RACK_SKU_FLOW_FIFO
}
