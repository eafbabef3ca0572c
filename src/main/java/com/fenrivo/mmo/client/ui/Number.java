/*
 * A text label that shows a long value behind a currency prefix. Plain values get digit grouping
 * from String.format("%,d"), and a label can instead end in a one-letter suffix. Every public
 * constructor goes through the private one, which starts the text empty. Each one then sets the
 * rounding flag or the suffix and only after that calls setNumber, so the first text is built with
 * that setting.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;

public class Number extends TextLabel {

    /**
     * The prefix put before every value. It is empty for constructors that take no currency.
     */
    private final String currency;
    private long number = 0;
    /**
     * A suffix given to the constructor is never cleared by setNumber, so later values keep it
     * and lose grouping. Rounding labels recompute it on each call.
     */
    private Character specialCharacter;
    /**
     * When true, setNumber shrinks large values by thousands and picks the suffix itself.
     */
    private boolean round;

    public Number(GameContext ctx, V2d pos, long number, FontType tt, int size, TextAlign textAlign, Character specialChar) {
        this(ctx, pos, tt, size, textAlign, "");
        specialCharacter = specialChar;
        setNumber(number);

    }

    public Number(GameContext ctx, V2d pos, long number, FontType tt, int size, TextAlign textAlign, boolean round) {
        this(ctx, pos, tt, size, textAlign, "");
        this.round = round;
        setNumber(number);

    }

    public Number(GameContext ctx, V2d pos, long number, FontType tt, int size, TextAlign textAlign, boolean round, String currency) {
        this(ctx, pos, tt, size, textAlign, currency);
        this.round = round;
        setNumber(number);

    }

    public Number(GameContext ctx, V2d pos, long number, FontType tt, int size, TextAlign textAlign) {
        this(ctx, pos, tt, size, textAlign, "");
        setNumber(number);
    }

    public Number(GameContext ctx, V2d pos, long number, FontType tt, int size, TextAlign textAlign, String currency) {
        this(ctx, pos, tt, size, textAlign, currency);
        setNumber(number);
    }

    private Number(GameContext ctx, V2d pos, FontType tt, int size, TextAlign textAlign, String currency) {
        // The font, colour and border colour come from the FontType. The text starts empty until
        // setNumber fills it.
        super(ctx, new TextInfo("", size, tt.color, tt.font, textAlign, 0, true, tt.borderColor), pos);
        this.currency = currency;
        getSpriteModel().setContainsRelativePositioning(true);
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        // Example: 2_500_000 is divided once to 2_500 with 'k', which prints "2500k", and
        // 50_000_000 is divided twice to 50 with 'm'. A value of exactly 10_000 is left alone and
        // prints grouped.
        if(round) {
            specialCharacter = null;
            if(number > 10_000) {
                number = number/1_000;
                specialCharacter = 'k';
            }
            if(number > 10_000) {
                number = number/1_000;
                specialCharacter = 'm';
            }
        }

        // The value is stored after rounding, so getNumber returns 2500, not 2_500_000.
        this.number = number;
        if(specialCharacter != null) {
            setText(currency + number + specialCharacter);
        } else {
            setText(currency + String.format("%,d", number));
        }
    }


    @Override
    public ArrayList<Playable> getContainedPlayables() {
        // Returns the inherited playables list itself, not a copy.
        return playables;
    }

    public V2d getPosition() {
        return getSpriteModel().getPosition().toV2d();
    }

    public void setPosition(V2f position) {
        getSpriteModel().setPosition(position);
    }
}
