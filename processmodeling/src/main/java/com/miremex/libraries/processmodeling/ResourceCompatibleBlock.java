/*
 * Lets a resource unit's route be traced back through a block, from the out port it leaves by to
 * the in port it came in by.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Port;

/**
 * A block resource units can pass through: it tells which of its in ports an agent leaving
 * through a given out port came in by.
 */
public interface ResourceCompatibleBlock {

	InPort getInPort(Port<?, ?> outPort);
}
