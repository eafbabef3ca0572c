/*
 * Shows a server-supplied information text with a settings button, and in FT an extra information
 * button. The constructor requests the text at once; show registers for PacketInformations and
 * builds the frame, caption, buttons and a label from whatever text is stored. Each reply rewraps
 * the text into the label and keeps the raw text, so the next show, which may change orientation,
 * wraps it again for its width.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

public class InfoContent extends TabContent implements PacketListener {
    private TextLabel informationLabel;
    /**
     * Raw unwrapped text, empty until the first reply arrives; kept so show can rebuild the label.
     */
    private String informationText = "";
    private final EntityViewListener entityViewListener;

    public InfoContent(GameContext ctx, EntityViewListener entityViewListener) {
        super(ctx);
        this.entityViewListener = entityViewListener;
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_INFORMATION.ordinal()));
    }

    @Override
    public void show(int slotSize, int margin) {
        entityViewListener.registerPacketListener(MMONetwork.PacketInformations.class, this);

        this.slotSize = slotSize;
        this.margin = margin;


        addFrame();
        addCaption(ctx.getNotificationsManager().getString(
                "informations"));
        super.show(slotSize, margin);
        V2d framePos = frame.getSpriteModel().getPosition().toV2d();

        // Wrapped to a width of 40 in vertical layout or 90 otherwise, at 0.2 slot font size.
        TextInfo ti = new TextInfo(TextUtil.wrapTextCuttingWords(informationText, this.isVertical() ? 40 : 90), (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_FONT);

        int buttonY = (int) (this.isVertical() ? framePos.getY() + slotSize * 2.3 : framePos.getY() + slotSize);
        // In FT the information button sits 0.38 slot left of center and settings 0.38 slot right;
        // without FT, settings alone is centered. The information button gets no click listener.
        if (GS.isFT()) {
            Button informationButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.FRAMES, 2) : new TextureInfo(CommonPack.CLAN_TABS));
            informationButton.setSize(new V2d((int) (slotSize * (GS.isOmega() ? 0.6 : 0.8))));
            informationButton.setPosition(new V2d(getScreenSize().getX() / 2.0 - slotSize * 0.38, buttonY));
            add(informationButton);
        }
        Button settingsButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.FRAMES, 2) : new TextureInfo(CommonPack.CLAN_TABS, 6));
        settingsButton.setSize(new V2d((int) (slotSize * (GS.isOmega() ? 0.6 : 0.8))));
        settingsButton.setPosition(new V2d(getScreenSize().getX() / 2.0 + (GS.isFT() ? slotSize * 0.38 : 0), buttonY));
        add(settingsButton);
        settingsButton.setOnClickListener(() -> {
            // The foreground is closed before the settings window opens.
            entityViewListener.closeForeground();
            ctx.getGameListener().openSettingsWindow();
            return true;
        });

        informationLabel = new TextLabel(ctx, ti, new V2d(getScreenSize().getX() / 2.0 - slotSize * (this.isVertical() ? 2 : 3.5),
                buttonY - slotSize * 0.4));
        add(informationLabel);
    }

    @Override
    public void hide() {
        entityViewListener.unregisterPacketListener(this);
        super.hide();
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketInformations) {
            MMONetwork.PacketInformations packet = (MMONetwork.PacketInformations) object;
            // Packets only arrive after show has registered this listener, so informationLabel
            // already exists here; the raw text is stored as well so it can be rewrapped on the
            // next show.
            String wrapped = TextUtil.wrapTextCuttingWords(packet.txt, this.isVertical() ? 40 : 90);
            informationLabel.setText(wrapped);
            informationText = packet.txt;
        }
    }
}
