package com.miremex.libraries.processmodeling;

/**
 * RackStore block: the enclosing block that embedded blocks look up through their owner.
 */
public abstract class RackStore extends DEBlock {
}
