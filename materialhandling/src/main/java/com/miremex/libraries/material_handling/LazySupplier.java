package com.miremex.libraries.material_handling;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * Supplier that computes its value on the first request and then returns the cached value.
 */
class LazySupplier<T> implements Serializable, Supplier<T> {

  private Supplier<T> supplier;
  private T value;

  private static final long serialVersionUID = 1L;

  public LazySupplier(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public T get() {
    // Nulling the supplier makes it run at most once, and a null result is also cached. If get()
    // throws, the supplier is kept and the next call tries again.
    if (supplier != null) {
      value = supplier.get();
      supplier = null;
    }
    return value;
  }

}
