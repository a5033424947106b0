/*
 * Shows a user's payment-method rows in a RecyclerView: saved cards, an add-card row and message
 * rows, each an RvPmItem in a list the caller owns. Item types map to three view types, each built
 * and bound by its own holder. Saved-card rows are filled from their PaymentMethod, and edit and
 * add taps go straight to the Listener. removeSavedCard removes a card from that shared list after
 * a short delay on the main thread and reports how many cards will be left.
 */
package com.selnenia.vivabahrain.feature.paymentmethods.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.paymentmethods.model.RvPmItem;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterPmManage extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final long         DELAY_MESSAGE = 2500;
    private final Context      context;
    private final ArrayList<RvPmItem> list;
    private final Listener            listener;

    /**
     * The caller's list is stored as given, so removals made here also change the caller's list. A
     * null listener fails at once with a NullPointerException rather than on the first tap.
     */
    public AdapterPmManage(Context context, ArrayList<RvPmItem> list, Listener listener)
    {
        this.context  = context;
        this.list     = list;
        this.listener = Objects.requireNonNull(listener);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Capping the ordinal at 2 folds the three message types into one view type:
        // PAYMENT_METHOD is 0, ADD_NEW_CARD is 1, and MESSAGE_SAVED, MESSAGE_DELETED and
        // MESSAGE_CANCELLED (2, 3 and 4) all become 2.
        return Math.min(this.list.get(position).getType().ordinal(), 2);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Must agree with getItemViewType: 1 and 2 pick the add-card and message layouts, and
        // anything else (in practice 0) builds a saved-card holder.
        switch (viewType) {
            case 1:
                return new ViewHolderAddCard(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_view_pm_add_card, parent, false));
            case 2:
                return new ViewHolderMessage(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_view_pm_message, parent, false));
            default:
                return new ViewHolderSavedCard(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_view_pm_saved_card, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        RvPmItem item = this.list.get(position);
        // Switches on the item type rather than the view type, so each cast relies on
        // onCreateViewHolder having built the matching holder. The default branch covers
        // PAYMENT_METHOD.
        switch (item.getType()) {
            default:
                displaySavedCard((ViewHolderSavedCard) holder, this.list.get(position).getMethod());
                return;
            case ADD_NEW_CARD:
                return;
            case MESSAGE_SAVED:
                displaySavedMessage((ViewHolderMessage) holder);
                return;
            case MESSAGE_DELETED:
                displayDeletedMessage((ViewHolderMessage) holder);
                return;
            case MESSAGE_CANCELLED:
            displayCancelledMessage((ViewHolderMessage) holder);
        }
    }

    @Override
    public int getItemCount()
    {
        return this.list.size();
    }

    /**
     * INTERFACES
     */
    public interface Listener
    {
        void onEditSavedCard(PaymentMethod pm);

        void onAddNewCard();

        void onNoMoreSavedCards();
    }

    /**
     * ViewHolders
     */
    private class ViewHolderAddCard extends RecyclerView.ViewHolder
    {
        private ViewHolderAddCard(View itemView)
        {
            super(itemView);
            itemView.findViewById(R.id.txtAddCard).setOnClickListener(v -> listener.onAddNewCard());
        }
    }

    private class ViewHolderSavedCard extends RecyclerView.ViewHolder
    {
        private final ImageView ivCard;
        private final TextView  txtCardNumber;
        private final TextView  txtCardExpiry;
        private final TextView  txtCardExpirng;
        private final TextView  txtCardEdit;
        private final ImageView ivCardState;

        private ViewHolderSavedCard(View itemView)
        {
            super(itemView);
            ivCard         = itemView.findViewById(R.id.ivCard);
            txtCardNumber  = itemView.findViewById(R.id.txtCardNumber);
            txtCardExpiry  = itemView.findViewById(R.id.txtCardExpiry);
            txtCardExpirng = itemView.findViewById(R.id.txtCardExpirng);
            txtCardEdit    = itemView.findViewById(R.id.txtCardEdit);
            ivCardState    = itemView.findViewById(R.id.ivCardState);
            // The card comes from the button's tag, which displaySavedCard sets on every bind, so
            // a recycled holder reports the card it currently shows.
            txtCardEdit.setOnClickListener(v -> listener.onEditSavedCard((PaymentMethod) v.getTag()));
        }
    }

    private static class ViewHolderMessage extends RecyclerView.ViewHolder
    {
        private ViewHolderMessage(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * GENERIC
     */
    public void addCancelledMessage()
    {
    }

    /**
     * Returns the number of saved cards expected after the removal. With exactly one saved card
     * nothing is removed: the listener is told there are no more cards, and 0 is returned. With
     * three cards and a match, 2 is returned at once and the row goes 300 ms later. With no match,
     * the current count is returned unchanged.
     */
    public int removeSavedCard(PaymentMethod paymentMethod)
    {
        if (getCountOfSavedCards() == 1) {
            this.listener.onNoMoreSavedCards();
            return 0;
        }
        int position = findPosition(paymentMethod);
        if (position >= 0) {
            // The position is looked up again after the delay, since the list may change before
            // the removal runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                int current = findPosition(paymentMethod);
                if (current < 0) return;
                list.remove(current);
                notifyItemRemoved(current);
                if (getCountOfSavedCards() == 0) {
                    // Reached when several removals were posted before any ran. For example, two
                    // calls made while two cards exist both see a count of 2, both rows go, and
                    // the count ends at 0.
                    listener.onNoMoreSavedCards();
                }
            }, 300);
            return getCountOfSavedCards() - 1;
        }
        return getCountOfSavedCards();
    }

    private int getCountOfSavedCards()
    {
        int counter = 0;
        // Only PAYMENT_METHOD rows are counted, so add-card and message rows never affect the
        // totals.
        for (RvPmItem item : list) if (item.getType().equals(RvPmItem.RvPmItemType.PAYMENT_METHOD)) counter++;
        return counter;
    }

    private int findPosition(PaymentMethod paymentMethod)
    {
        int index = 0;
        for (RvPmItem item : list) {
            // Rows without a PaymentMethod are skipped. The first row whose method is equal to the
            // argument wins.
            if (item.getMethod() != null && item.getMethod().equals(paymentMethod))
                return index;
            index++;
        }
        return -1;
    }

    private int findPosition(RvPmItem.RvPmItemType itemType)
    {
        int index = 0;
        for (RvPmItem item : list) {
            if (item.getType().equals(itemType))
                return index;
            index++;
        }
        return -1;
    }

    /**
     * SETTERS
     */
    private void displaySavedCard(ViewHolderSavedCard viewHolder, PaymentMethod pm)
    {
        // The string resources mark bold text with ** and ##. These become <b> and </b> before the
        // text is parsed as HTML.
        String s = String.format(this.context.getString(R.string.pm_main_card_ending_with), pm.getLastFourDigit());
        setTextViewHTML(viewHolder.txtCardNumber,
                s.replace("**", "<b>").replace("##", "</b>"));
        // An invalid card shows its number in the alert colour and hides its expiry line.
        viewHolder.txtCardNumber.setTextColor(!pm.isValid() ? ContextCompat.getColor(this.context, R.color.colorredalert)
                : ContextCompat.getColor(this.context, R.color.colortext));

        viewHolder.txtCardExpiry.setVisibility(!pm.isValid() ? View.GONE : View.VISIBLE);
        String expiryText = String.format(this.context.getString(R.string.pm_main_card_expiry), pm.getExpiryDate());
        setTextViewHTML(viewHolder.txtCardExpiry, expiryText.replace("**", "<b>").replace("##", "</b>"));
        // The status text and the state icon share one rule: they are hidden only for a valid card
        // that is not expiring soon. An invalid card gets the expired text and the alert icon. A
        // valid card that is expiring soon gets the expiring text and the warning icon.
        viewHolder.txtCardExpirng.setVisibility(!pm.isExpiringSoon() && pm.isValid() ? View.GONE : View.VISIBLE);
        viewHolder.txtCardExpirng.setText(!pm.isValid() ? R.string.pm_main_card_expired : R.string.pm_main_card_expiring);

        viewHolder.txtCardEdit.setTag(pm);

        viewHolder.ivCardState.setVisibility(!pm.isExpiringSoon() && pm.isValid() ? View.GONE : View.VISIBLE);
        viewHolder.ivCardState.setImageResource(!pm.isValid() ? R.drawable.ic_pm_card_alert : R.drawable.ic_pm_card_warning);

        viewHolder.ivCard.setImageResource(pm.getCardResID());
    }

    private void setTextViewHTML(TextView view, String html)
    {
        view.setLinksClickable(false);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder span = new SpannableStringBuilder(spanned);
        view.setText(span);
    }

    private void displaySavedMessage(ViewHolderMessage viewHolder)
    {
    }

    private void displayDeletedMessage(ViewHolderMessage viewHolder)
    {
    }

    private void displayCancelledMessage(ViewHolderMessage viewHolder)
    {
    }
}
