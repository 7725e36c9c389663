// Stand-in for the simulation engine (host): a storage tank of the space markup, showing a block's contents.
package com.miremex.engine.markup;

import java.io.Serializable;

public class StorageTank implements Serializable {
    private StorageTankDataSource dataSource;

    public void setDataSource(StorageTankDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
