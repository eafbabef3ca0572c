/*
 * Builds an end-of-match popup that shows the winning side, a grid of player cards, the play time
 * and a restart countdown. The constructor reports the window as opened to the listener, builds
 * every widget in display(), then starts the countdown from the first stats entry. updateLabel and
 * onEvent form a loop that runs once per second: each call lowers the counter, rewrites the label
 * and schedules one tick event 1000 ms later, and that tick calls updateLabel again. The close
 * button empties the popup layer, zeroes the counter and notifies the listener.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;

public class GameOverWindow implements Window, EventReceiver {
    private final GameContext ctx;
    private final UIWindowListener windowListener;

    private final String win;
    private final ArrayList<String> players;
    private final ArrayList<Integer> stats;
    private final EntityView skeletonEntity;
    private int seconds;

    TextLabel restartLabel;

    /**
     * Takes stats positionally: index 0 is the countdown start and index 1 is the play time passed
     * to TextUtil.secondsToText. display() must run before updateLabel(), because restartLabel is
     * only created inside display().
     */
    public GameOverWindow(GameContext ctx, Scenario windowListener, String win, ArrayList<Integer> stats, ArrayList<String> players,
                          EntityView skeletonEntity) {
        this.ctx = ctx;
        this.windowListener = windowListener;
        this.win = win;
        this.players = players;
        this.stats = stats;
        this.skeletonEntity = skeletonEntity;
        windowListener.onWindowOpened();
        display();
        seconds = stats.get(0);
        updateLabel();
    }

    /**
     * The counter is decremented before it is shown. A start value of 10 therefore displays 9
     * first, then counts down to 0, and the tick after that takes it to -1, so no further tick is
     * scheduled.
     */
    private void updateLabel(){
        seconds--;
        if(seconds >= 0) {
            restartLabel.setText(ctx.getNotificationsManager().getString("reset").replaceAll("%1", String.valueOf(seconds)));
            ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 1_000L);
        }
    }

    private void display(){
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        // The base unit is one sixth of the shorter screen side, and the whole layout scales from
        // it. For example, a 1920x1080 screen gives 1080 / 6 = 180.
        int iconSize = screenSize.getX() > screenSize.getY() ? screenSize.getY() / 6 : screenSize.getX() / 6;

        // Multiplication happens before integer division, so with iconSize 180 the frame is 38880
        // / 40 = 972 wide and 31320 / 40 = 783 high.
        V2d frameSize = new V2d(216 * iconSize / 40, 174 * iconSize / 40);
        Icon itemFrame = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), center, frameSize);
        ctx.getLayerManager().getPopupLayer().addPlayable(itemFrame);

        // The winner name is localized through the key "race_" followed by win, and it is
        // uppercased after lookup.
        String winsText = ctx.getNotificationsManager().getString("winners") + ": " +
                ctx.getNotificationsManager().getString("race_" + win).toUpperCase() + "!";
        TextLabel winsLabel = new TextLabel(ctx, new TextInfo(winsText, iconSize / 5, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
        winsLabel.getSpriteModel().setPosition(new V2d(0, iconSize * 1.9));
        TextLabel topPlayersLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("top_players") + ":",
                iconSize / 7, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
        topPlayersLabel.getSpriteModel().setPosition(new V2d(0, iconSize * 1.4));
        itemFrame.add(winsLabel);
        itemFrame.add(topPlayersLabel);

        int col = 0;
        int row = 0;
        for (String playerStr : players) {
            // fields: name, level, score, clan, '&'-separated composition
            String[] player = playerStr.split(" ");
            String clan = player[3];

            Button skinButton = new Button(ctx, new TextureInfo(CommonPack.ITEM_FRAME));
            // Each card gets its own Unit made from the skeleton view, so setting the composition
            // never touches another player's unit.
            Unit entity = (Unit)skeletonEntity.create();
            ArrayList<String> composition = new ArrayList<>(Arrays.asList(player[4].split("&")));
            entity.setComposition(composition);

            TextureInfo textureInfo = entity.getTextureInfo(UnitStateDefinitions.STOP);

            // The packs for the STOP-state texture are loaded before that texture is used for the
            // skin icon.
            for (Pack pack : textureInfo.getPacks()) {
                ctx.getGameListener().loadEntityPack(entity, pack);
            }

            TextLabel nameLabel = new TextLabel(ctx, new TextInfo(player[0], iconSize / 8, ClientGS.settings.DEFAULT_FONT_COLOR,
                    ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            nameLabel.getSpriteModel().setPosition(new V2d(0, -iconSize * 0.3));
            TextLabel levelLabel = new TextLabel(ctx, new TextInfo(player[1], iconSize / 8, ClientGS.settings.DEFAULT_FONT_COLOR,
                    ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            levelLabel.getSpriteModel().setPosition(new V2d(iconSize * 0.25, iconSize * 0.35));
            TextLabel scoreLabel = new TextLabel(ctx, new TextInfo(player[2], iconSize / 8, 0xFFFFFF00,
                    ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            scoreLabel.getSpriteModel().setPosition(new V2d(-iconSize * 0.25, iconSize * 0.35));

            Icon skin = new Icon(ctx, textureInfo);
            skinButton.add(skin);
            skinButton.add(nameLabel);
            skinButton.add(levelLabel);
            // The clan token is compared exactly with win, so only players on the winning side get
            // the extra icon.
            if(clan.equals(win)) {
                Icon winnerIcon = new Icon(ctx, new TextureInfo(TexturePack.getTexture("items/beer")),
                        new V2d(iconSize * 0.2, iconSize * 0.05));
                skinButton.add(winnerIcon);
            }
            // This is a string comparison, so only the exact text "0" hides the score label.
            if(!player[2].equals("0")) {
                skinButton.add(scoreLabel);
            }
            itemFrame.add(skinButton);

            skin.getSpriteModel().setRequestedSize(new V2d((int)(iconSize * 1.2)));
            skinButton.getSpriteModel().setRequestedSize(new V2d((int)(iconSize * 0.9)));
            // Cards fill a grid five columns wide. Columns span x from -2 to +2 iconSize, and each
            // row sits one iconSize lower, starting at 0.6 iconSize. For example, the seventh
            // player (col 1, row 1) lands at x = -iconSize, y = -0.4 iconSize.
            skinButton.setPosition(new V2d(-iconSize * 2 + col * iconSize, iconSize * 0.6 - iconSize * 1.0 * row));

            if(++col == 5) {
                col = 0;
                row++;
            }
        }

        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11),
                new V2d(2.35 * iconSize, (int)(1.85 * iconSize)));

        closeButton.setSize(new V2d((int)(iconSize * 0.5)));
        closeButton.setOnClickListener(() -> {
            // Removes everything on the popup layer, including the frame and all cards added
            // above.
            ctx.getLayerManager().getPopupLayer().clear();
            // Stops the countdown: the next tick drops seconds below 0 and queues nothing further.
            seconds = 0;
            close();
            return true;
        });
        itemFrame.add(closeButton);

        restartLabel = new TextLabel(ctx, new TextInfo("", iconSize / 6, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT));
        restartLabel.getSpriteModel().setPosition(new V2d(-iconSize * 2.44, -iconSize * 1.96));
        itemFrame.add(restartLabel);

        String playText = ctx.getNotificationsManager().getString("play_time").replaceAll("%1",
                TextUtil.secondsToText(stats.get(1)));
        TextLabel playTimeLabel = new TextLabel(ctx, new TextInfo(playText, iconSize / 6, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_FONT, TextAlign.RIGHT));
        playTimeLabel.getSpriteModel().setPosition(new V2d(iconSize * 2.44, -iconSize * 1.96));
        itemFrame.add(playTimeLabel);
    }

    private void clear(){

    }

    @Override
    public void refresh() {
        clear();
        display();
    }

    @Override
    public void close() {
        clear();
        windowListener.onWindowClosed();
    }

    @Override
    public void fling(V2d direction, V2d position) {

    }

    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == Event.TICK) {
            updateLabel();
            return true;
        }
        return false;
    }
}
