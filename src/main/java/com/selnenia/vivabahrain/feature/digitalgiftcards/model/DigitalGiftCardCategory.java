/*
 * Parses a gift card category from JSON and arranges its cards into display rows using
 * DigitalGiftCardsRow. Cards are kept twice, as a flat list and as rows. createObject,
 * sortByPromoted and addAllCards build the rows with the same fill-then-close loop. Only name, id,
 * sort order, image and dgc id go through a Parcel, so a category rebuilt from a Parcel has no
 * cards and no rows.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalGiftCardCategory extends StcParcelable {
    public static final Parcelable.Creator<DigitalGiftCardCategory> CREATOR = new Parcelable.Creator<DigitalGiftCardCategory>() {
        @Override
        public DigitalGiftCardCategory createFromParcel(final Parcel in) {
            return new DigitalGiftCardCategory(in);
        }

        @Override
        public DigitalGiftCardCategory[] newArray(final int size) {
            return new DigitalGiftCardCategory[size];
        }
    };
    private final ArrayList<DigitalGiftCard> cards = new ArrayList<>();
    private final ArrayList<DigitalGiftCardsRow> cardsRows = new ArrayList<>();
    private String name;
    private String id;
    private long sortOrder;
    private String image;
    private String dgcId;

    public DigitalGiftCardCategory() {
    }

    public DigitalGiftCardCategory(final Parcel in) {
        name = in.readString();
        id = in.readString();
        sortOrder = in.readLong();
        image = in.readString();
        dgcId = in.readString();
    }

    public static DigitalGiftCardCategory createObject(JSONObject jsonObject) throws Exception {
        DigitalGiftCardCategory digitalGiftCardCategory = new DigitalGiftCardCategory();
        digitalGiftCardCategory.name = StcObject.readString(jsonObject, "category_name", false);
        // Falls back to the "name" key when "category_name" gives null, so either key works.
        if (digitalGiftCardCategory.name == null) digitalGiftCardCategory.name = StcObject.readString(jsonObject, "name", false);
        digitalGiftCardCategory.id = StcObject.readString(jsonObject, "category_id", true);
        digitalGiftCardCategory.sortOrder = StcObject.readLong(jsonObject, "sort_order", false);
        digitalGiftCardCategory.image = StcObject.readString(jsonObject, "image", false);
        digitalGiftCardCategory.dgcId = StcObject.readString(jsonObject, "dgc_id", false);

        DigitalGiftCardsRow dgcRow = new DigitalGiftCardsRow();

        // optJSONArray returns null when "cards" is missing or is not an array, which leaves both
        // lists empty.
        JSONArray cards = jsonObject.optJSONArray("cards");
        if (cards != null) {
            for (int i = 0; i < cards.length(); i++) {
                try {
                    DigitalGiftCard card = DigitalGiftCard.createObject(cards.getJSONObject(i));
                    digitalGiftCardCategory.cards.add(card);
                    // When addCard returns false, the current row is closed and a new row is
                    // started; the card from that call is not offered to the new row.
                    if (!dgcRow.addCard(card)) {
                        digitalGiftCardCategory.cardsRows.add(dgcRow);
                        dgcRow = new DigitalGiftCardsRow();
                    }
                } catch (Exception e) {
                    // Outside staging, a card that fails to parse is skipped and never reaches
                    // either list.
                    if (Environment.STAGING) throw new Exception(e);
                }
            }
            // The last open row is kept only if hasFirstCard reports true.
            if (dgcRow.hasFirstCard()) {
                digitalGiftCardCategory.cardsRows.add(dgcRow);
            }
        }

        return digitalGiftCardCategory;
    }

    public void sortByPromoted() {
        // Sorts in descending order of the promoted flag. Collections.sort is stable, so flags
        // A=0, B=1, C=0 give the order B, A, C. The rows are then cleared and rebuilt to match.
        Collections.sort(cards, (o1, o2) -> Integer.compare(o2.getPromoted(), o1.getPromoted()));

        cardsRows.clear();
        DigitalGiftCardsRow dgcRow = new DigitalGiftCardsRow();
        for (DigitalGiftCard card : cards) {
            if (!dgcRow.addCard(card)) {
                cardsRows.add(dgcRow);
                dgcRow = new DigitalGiftCardsRow();
            }
        }
        if (dgcRow.hasFirstCard()) {
            cardsRows.add(dgcRow);
        }
    }

    public String getImage() {
        // Relative paths get a fixed base address put in front, and the field itself is rewritten,
        // so later calls and writeToParcel see the full address. Null stays null, and values
        // starting with http are returned unchanged.
        if (image != null && !image.startsWith("http")) {
            image = "https://shop.example/" + image;
        }
        return image;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getDgcId() {
        return dgcId;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeLong(sortOrder);
        dest.writeString(image);
        dest.writeString(dgcId);
    }

    public void addAllCards(ArrayList<DigitalGiftCard> cards) {
        this.cards.addAll(cards);
        // Existing rows are kept and a new row is started, so the added cards never fill a partly
        // used last row from earlier.
        DigitalGiftCardsRow dgcRow = new DigitalGiftCardsRow();
        for (DigitalGiftCard card : cards) {
            if (!dgcRow.addCard(card)) {
                cardsRows.add(dgcRow);
                dgcRow = new DigitalGiftCardsRow();
            }
        }
        if (dgcRow.hasFirstCard()) {
            cardsRows.add(dgcRow);
        }
    }

    public ArrayList<DigitalGiftCard> getCards() {
        return cards;
    }

    public ArrayList<DigitalGiftCardsRow> getCardsRows() {
        return cardsRows;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
