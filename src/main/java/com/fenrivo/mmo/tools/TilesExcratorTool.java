package com.fenrivo.mmo.tools;

import com.fenrivo.mmo.common.util.FilesManager;

class TilesExcratorTool {
    /**
     * Constructing has no effect; the file manager is not stored.
     */
    public TilesExcratorTool(FilesManager fileManager) {
    }
}
