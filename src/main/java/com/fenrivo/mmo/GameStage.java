package com.fenrivo.mmo;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * The one stage that MMOGame shares between its screens. Each screen sets its own viewport on it.
 */
public class GameStage extends Stage {

    public GameStage(Viewport viewport) {
        super(viewport);
    }
}
