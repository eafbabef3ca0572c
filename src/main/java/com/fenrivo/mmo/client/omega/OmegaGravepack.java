/*
 * A Gravepack variant that builds each added item's view from its id and frames it before handing
 * it to the base class.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.view.texture.TextureInfo;

public class OmegaGravepack extends Gravepack {
    public OmegaGravepack(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener) {
        super(ctx, entityViewListener, itemManager);
    }

    @Override
    public void addItem(int id) {
        // The view gets frame 7 of the common frames texture as a border; the base addItem does
        // the rest.
        ItemView itemView = new ItemView(ctx, itemManager.createItemById(id), false);
        itemView.addBorder(new TextureInfo(CommonPack.FRAMES, 7));
        addItem(itemView);
    }
}
