/*
 * Lets embedded blocks reach the block they serve. get_Assembler returns the owner cast to
 * Assembler, or null when the owner is not an Assembler.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;

/**
 * Service block: the enclosing block that embedded blocks look up through their owner.
 */
public abstract class Service extends DEBlock {

    /**
     * Returns the Assembler this service is embedded in, if any.
     */
    public Assembler get_Assembler() {
        Agent owner = getOwner();
        return owner instanceof Assembler ? (Assembler) owner : null;
    }
}
