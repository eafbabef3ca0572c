/*
 * A line of dialogue: its text and a flag that isMy reports.
 */
package com.fenrivo.mmo.common;

import java.util.ArrayList;

public class Sentence {
    private boolean my;
    private String text;

    public Sentence() {
    }

    public Sentence(boolean my, String text) {
        this.my = my;
        this.text = text;
    }

    /**
     * Builds a new list and leaves the input sentences unchanged. Each copy keeps its flag, has
     * every occurrence of replace swapped for text, and has prepend added at the front.
     */
    public static ArrayList<Sentence> replace(ArrayList<Sentence> sentences, String replace, String text, String prepend) {
        ArrayList<Sentence> ret = new ArrayList<>();
        for (Sentence sentence : sentences) {
            // replace and text are both taken literally.
            ret.add(new Sentence(sentence.my, prepend + sentence.text.replace(replace, text)));
        }

        return ret;
    }

    public String getText() {
        return text;
    }

    public boolean isMy() {
        return my;
    }

    @Override public boolean equals(Object anotherObject) {
        if (anotherObject instanceof Sentence) {
            Sentence anotherSentence = (Sentence)anotherObject;
            // A Sentence made with the no-argument constructor has null text, so calling equals on
            // it throws NullPointerException.
            return my == anotherSentence.isMy() && text.equals(anotherSentence.getText());
        }

        return false;
    }
}
