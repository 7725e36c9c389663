package com.miremex.libraries.processmodeling;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator that can be saved with the model state.
 */
public interface SerializableComparator<T> extends Comparator<T>, Serializable {
}
