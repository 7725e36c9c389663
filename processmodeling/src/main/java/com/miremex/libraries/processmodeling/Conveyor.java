package com.miremex.libraries.processmodeling;

/**
 * Conveyor block: the enclosing block that embedded blocks look up through their owner.
 */
public abstract class Conveyor extends DEBlock {
}
