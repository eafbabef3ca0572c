/*
 * The constructor takes a FilesManager but ignores it and does nothing.
 */
package com.fenrivo.mmo.tools;

import com.fenrivo.mmo.common.util.FilesManager;

class TilesExtractorTool {
    public TilesExtractorTool(FilesManager fileManager) {
    }
}
