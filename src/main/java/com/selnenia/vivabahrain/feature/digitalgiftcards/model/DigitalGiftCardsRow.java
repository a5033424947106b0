package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

/**
 * Holds at most two cards shown side by side in one row.
 */
public class DigitalGiftCardsRow {

    private DigitalGiftCard card1 = null;
    private DigitalGiftCard card2 = null;

    /**
     * Used to add cards to the row
     * @param _card DigitalGiftCard to add
     * @return true = card placed in the first slot, false = card placed in the second slot
     */
    public boolean addCard(DigitalGiftCard _card) {

        // Passing null here leaves slot one empty, so the next card still goes into slot one.
        if (card1 == null) {
            card1 = _card;
            return true;
        }

        // Once slot one is filled, every later call overwrites slot two.
        card2 = _card;

        return false;
    }

    public DigitalGiftCard getCard1() {
        return card1;
    }

    public DigitalGiftCard getCard2() {
        return card2;
    }

    public boolean hasSecondCard(){
        return  (card2 != null);
    }

    public boolean hasFirstCard(){
        return  (card1 != null);
    }
}
